package org.lorlerix.utils.files;

/**
 * Prefixes of the temporary folders the agent creates.
 */
public final class TempFolders {

    /**
     * These are prefixes only. createTempDirectory adds a random part to each.
     */
    public static final String UNIQUE_CMD = "lorlerix_cmd";
    public static final String UNIQUE_PYTHON_TEMP_FOLDER = "lorlerix_python";
    public static final String UNIQUE_CONDA_FOLDER = "lorlerix_conda";
    public static final String UNIQUE_R_FOLDER = "lorlerix_r";

    private TempFolders() {
    }
}
