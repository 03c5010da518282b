/*
 * Creates a fresh prefixed folder under the JVM's temporary directory, rethrowing any IOException
 * unchecked so callers declare nothing.
 */
package via;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * New temporary folders for the reachability analysis logs.
 */
public class TempPathProvider {

    public static Path newTempPath() {
        try {
            return Files.createTempDirectory("lorlerix_via");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
