/*
 * Checks Main.run by the status it returns: a folder with no package manager files succeeds and
 * the console shows the exit summary, while a missing folder argument or an unknown option is a
 * client failure.
 */
package org.lorlerix.fs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lorlerix.utils.StatusCode;

class MainTest {

    @Test
    void startLogsTheSummaryAndReturnsItsStatus(@TempDir Path folder) throws Exception {
        Files.writeString(folder.resolve("README.txt"), "no package manager here");
        // System.out is swapped for a buffer to capture what run prints; it is restored in finally
        // so that a throwing run does not leave later code writing into the buffer.
        PrintStream console = System.out;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        System.setOut(new PrintStream(output, true));
        StatusCode status;
        try {
            status = Main.run(new String[]{"-d", folder.toString()});
        } finally {
            System.setOut(console);
        }
        assertEquals(StatusCode.SUCCESS, status);
        assertTrue(output.toString().contains("Process finished with exit code SUCCESS (0)"), output.toString());
    }

    @Test
    void startWithoutFolderIsAClientFailure() {
        assertEquals(StatusCode.CLIENT_FAILURE, Main.run(new String[0]));
        // An unknown option "-x" with a value also fails.
        assertEquals(StatusCode.CLIENT_FAILURE, Main.run(new String[]{"-x", "y"}));
    }
}
