package unnamed;

import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * How the program runs.
 */
public final class Environment {

    private Environment() {
    }

    /**
     * Whether it runs from the class folders of its build rather than from its jar.
     */
    public static boolean isDevelopment() {
        try {
            // A directory code source means the classes run from a folder. A jar gives a regular
            // file.
            return Files.isDirectory(Paths.get(Environment.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        } catch (URISyntaxException e) {
            // A location that cannot become a URI counts as running from a jar.
            return false;
        }
    }
}
