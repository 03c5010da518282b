/*
 * Byte-array stream that overrides both write methods and writeTo to do nothing, so written bytes
 * are dropped.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

final class NullOutputStream extends ByteArrayOutputStream {
    NullOutputStream() {}

    @Override
    public final void write(int b) {}

    @Override
    public final void write(byte[] b, int off, int len) {}

    @Override
    public final void writeTo(OutputStream out) {}
}
