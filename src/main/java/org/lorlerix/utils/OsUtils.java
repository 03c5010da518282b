/*
 * Answers questions about the host operating system: whether it is Windows, and where a command's
 * executable sits. findCommandOnPath walks the PATH folders in order and, on Windows, also tries
 * the usual program and script extensions. isCommandOnPath just tests that result for null.
 */
package org.lorlerix.utils;

import java.io.File;

public final class OsUtils {

    public static final String SYS_FILE_SEPARATOR = File.separator;
    public static final String NEW_LINE = System.lineSeparator();

    private OsUtils() {
    }

    public static boolean isWindows() {
        // Any os.name starting with Windows matches in any letter case; a missing property falls
        // back to the empty string and gives false.
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }

    public static boolean isCommandOnPath(String command) {
        return findCommandOnPath(command) != null;
    }

    /**
     * Returns the full path of the command found on the PATH, or null; a command given with a path
     * is returned when that file is executable.
     */
    public static String findCommandOnPath(String command) {
        if (command == null || command.isEmpty()) {
            return null;
        }
        // A name holding the separator, such as bin/tool on Unix, is taken as a path and is not
        // searched for.
        if (command.contains(File.separator)) {
            return new File(command).canExecute() ? command : null;
        }
        // The empty extension is tried first, so a file named exactly like the command wins over
        // tool.exe in the same folder; folders earlier on PATH win over later ones.
        String[] extensions = isWindows() ? new String[]{"", ".exe", ".cmd", ".bat"} : new String[]{""};
        for (String dir : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator)) {
            for (String extension : extensions) {
                File candidate = new File(dir, command + extension);
                if (candidate.isFile() && candidate.canExecute()) {
                    return candidate.getAbsolutePath();
                }
            }
        }
        return null;
    }
}
