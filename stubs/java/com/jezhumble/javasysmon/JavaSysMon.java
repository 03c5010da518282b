package com.jezhumble.javasysmon;

/**
 * Stand-in for the JavaSysMon library (not served by Maven Central): only the member that Command
 * calls, killing a process tree through the JDK's ProcessHandle.
 */
public class JavaSysMon {

    public void killProcessTree(int pid, boolean descendantsOnly) {
        ProcessHandle.of(pid).ifPresent(process -> {
            process.descendants().forEach(ProcessHandle::destroyForcibly);
            if (!descendantsOnly) {
                process.destroyForcibly();
            }
        });
    }
}
