/*
 * Checks Command on shell commands: separate stdout and stderr lines, exit status, the timeout,
 * refusal to run twice, and the result when the calling thread is already interrupted. Also checks
 * ToolVersion.probe on a tool that exists and on one that does not.
 */
package org.lorlerix.utils.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class CommandTest {

    @Test
    void runsACommandAndReadsItsOutputAndStatus() {
        Command command = new Command(".", "sh", "-c", "echo one; echo two; echo bad >&2; exit 3");
        // Exit status 3 makes execute return false, yet both outputs are still collected.
        assertFalse(command.execute());
        assertEquals(Arrays.asList("one", "two"), command.getOutputLines());
        assertEquals(Arrays.asList("bad"), command.getErrorOutputLines());
        assertEquals(3, command.getExitStatus());
        assertTrue(new Command(".", "true").execute());
    }

    @Test
    void stopsACommandPastItsTimeout() {
        Command command = new Command(".", "sleep", "30").setTimeout(1);
        long start = System.currentTimeMillis();
        assertFalse(command.execute());
        assertTrue(command.isTimeOutErrorInProcess());
        // A one-second timeout on a 30-second sleep; the 20-second bound shows the process was
        // stopped early, with room for slow machines.
        assertTrue(System.currentTimeMillis() - start < 20000);
    }

    @Test
    void failsWhenRunAgainOrWhenItsWaitIsInterrupted() {
        Command command = new Command(".", "true");
        assertTrue(command.execute());
        // A second execute of the same Command returns false.
        assertFalse(command.execute());
        // With the interrupt flag already set, execute returns false; Thread.interrupted() then
        // confirms the flag survived and also clears it for later code on this thread.
        Thread.currentThread().interrupt();
        assertFalse(new Command(".", "sleep", "5").execute());
        assertTrue(Thread.interrupted());
    }

    @Test
    void probesAToolVersion() {
        // java -version must yield a version that starts with digits and a dot; a tool that cannot
        // be found gives null.
        assertTrue(ToolVersion.probe(".", "java", "-version").matches("\\d+\\..*"));
        assertEquals(null, ToolVersion.probe(".", "no-such-tool-here", "--version"));
    }
}
