/*
 * Collects the run's results as one-line strings in one shared instance. Failed commands come in
 * through addCmdFailure and per-manifest messages through addProjRes. Every entry passes through
 * add, which logs it at debug level and appends it to a copy-on-write list, so resolvers on
 * different threads can report at once.
 */
package org.lorlerix.utils.scaResults;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.lorlerix.utils.logger.LoggerFactory;
import org.lorlerix.utils.scaResults.dto.CmdRes;
import org.lorlerix.utils.scaResults.enums.LevelEnum;
import org.lorlerix.utils.scaResults.enums.ResTypeEnum;

/**
 * The results of the run per manifest: failed commands and what each resolver reported.
 */
public final class ScaRes {

    private static final Logger logger = LoggerFactory.getLogger(ScaRes.class);
    private static final ScaRes INSTANCE = new ScaRes();

    private final List<String> results = new CopyOnWriteArrayList<>();

    private ScaRes() {
    }

    public static ScaRes getInstance() {
        return INSTANCE;
    }

    public void addCmdFailure(CmdRes cmdRes, String command, String stdErr, String stdOut, ResTypeEnum type, int exitCode) {
        // Uses CmdRes.toString, so a mandatory command shows "(mandatory)" after its manifest.
        add(cmdRes + " " + type + ": '" + command + "' exit code " + exitCode + ", errors " + stdErr + ", output " + stdOut);
    }

    public void addProjRes(String manifest, String packageManager, LevelEnum level, ResTypeEnum type, String message) {
        // Same as the six-argument form with fallback set to false.
        addProjRes(manifest, packageManager, level, type, message, false);
    }

    public void addProjRes(String manifest, String packageManager, LevelEnum level, ResTypeEnum type, String message, boolean fallback) {
        // Example: manager pm, manifest a.txt, WARN, FILE_PARSING and message m give "pm a.txt
        // WARN FILE_PARSING: m"; with fallback true, " (fallback)" comes before the colon.
        add(packageManager + " " + manifest + " " + level + " " + type + (fallback ? " (fallback)" : "") + ": " + message);
    }

    private void add(String result) {
        logger.debug("SCA result: {}", result);
        results.add(result);
    }
}
