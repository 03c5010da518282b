package unnamed;

import java.io.File;
import java.io.IOException;

public final class GccCfgDumper extends AbstractCommandExecutor {

    public GccCfgDumper() {
        super("gcc");
    }

    /**
     * Returns the dump file even when gcc exits with code 1, provided the dump exists and is
     * non-empty.
     */
    public final File dumpCfg(final String gccOptions) {
        final var tempFile = createTempDumpFile();
        try {
            // Builds "-c -fdump-tree-cfg-lineno=<path> " and appends the caller's options, so
            // gccOptions must include the source file.
            execute(String.format("%s=%s ", "-c -fdump-tree-cfg-lineno", tempFile.getAbsolutePath()) + gccOptions);
        } catch (final CommandFailedException e) {
            // Any other exit code, or a missing or empty dump, is rethrown as failure, and the
            // dump file is deleted.
            if (e.exitCode != 1 || !tempFile.exists() || tempFile.length() == 0) {
                tempFile.delete();
                throw e;
            }
        }
        return tempFile;
    }

    private static File createTempDumpFile() {
        try {
            // The file is created empty up front; an empty result afterwards therefore means gcc
            // wrote nothing.
            return File.createTempFile("gcc_cfg_dump", ".cfg");
        } catch (final IOException e) {
            throw new RuntimeException("Couldn't generate a temp filepath while dumping gcc's cfg", e);
        }
    }
}
