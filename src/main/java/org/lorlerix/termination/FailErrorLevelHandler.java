package org.lorlerix.termination;

import org.slf4j.Logger;

/**
 * Reports the failures of the resolvers, each with the level it failed at ("error" or "preStep").
 */
public final class FailErrorLevelHandler {

    /**
     * Created eagerly, so every caller shares one handler, which holds no state.
     */
    private static final FailErrorLevelHandler INSTANCE = new FailErrorLevelHandler();

    private FailErrorLevelHandler() {
    }

    public static FailErrorLevelHandler getInstance() {
        return INSTANCE;
    }

    public void handleFailErrorLevel(String message, Logger logger, String level) {
        // Impact analysis counts as off here, so only the failure line is logged.
        handleFailErrorLevel(message, logger, level, false);
    }

    /**
     * Logs the failure as an error; with impact analysis on, it also says that the analysis of
     * the dependencies concerned is incomplete.
     */
    public void handleFailErrorLevel(String message, Logger logger, String level, boolean impactAnalysisEnabled) {
        // For example: "[preStep] could not run the install". The level only labels the line;
        // every level is logged as an error.
        logger.error("[{}] {}", level, message);
        if (impactAnalysisEnabled) {
            logger.error("[{}] the impact analysis lacks the dependencies of this failure", level);
        }
    }
}
