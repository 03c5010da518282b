package unnamed;

import java.io.File;

/**
 * The tools of the Java that runs the analysis: the command that prints its version, and jdeps.
 */
public final class JavaTools {

    public static String versionCommand;
    public static String jdeps;

    /**
     * The constructor sets static fields, so both commands stay null until an instance has been
     * made.
     */
    public JavaTools() {
        String bin = System.getProperty("java.home") + File.separator + "bin" + File.separator;
        // This is one string with a space, so it must be split before it can run as a command.
        versionCommand = bin + "java -version";
        jdeps = bin + "jdeps";
    }
}
