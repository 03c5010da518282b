/*
 * Print stream whose output goes to a NullOutputStream and is discarded.
 */
package unnamed;

import java.io.PrintStream;

public final class NullPrintStream extends PrintStream {

    public NullPrintStream() {
        super(new NullOutputStream());
    }
}
