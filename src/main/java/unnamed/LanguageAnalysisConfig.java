/*
 * Holds the settings of one language's analysis: its limits provider, the analysis level, a
 * timeout that the optional settings map can override, and output and resource paths rooted at the
 * path from LoggerQueueSingleton. The settings map is public and may stay null; the getters treat
 * null as empty.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import via.AnalysisLevel;

import lorlerix.analysis.utils.LoggerQueueSingleton;

public final class LanguageAnalysisConfig {
    public static String PYTHON = "python";
    public static String JAVA = "java";
    public static String DOTNET = "dotnet";
    public static String JAVASCRIPT = "javascript";
    public static String C_LANGUAGE = "c";

    public final String language;
    private final Map<String, LimitsProvider> limitsByLanguage = new HashMap<>();
    public final AnalysisLevel analysisLevel;
    private final int timeoutMs;
    private final int shortTimeoutMs;
    public Map<String, String> settings;
    public String outputDir = LoggerQueueSingleton.getInstance().getLorlerixPath().toString() + File.separator + "out";
    public boolean analysisDone;
    /**
     * Where the analyses extract the resources they run.
     */
    public String resourcesRoot = LoggerQueueSingleton.getInstance().getLorlerixPath().resolve("resources").toString();

    /**
     * language must be non-null because equals is called on it; only a value equal to PYTHON gets
     * DefaultThresholdConfig, any other gets ThresholdConfig(240000).
     */
    public LanguageAnalysisConfig(String language, AnalysisLevel analysisLevel) {
        this.language = language;
        if (language.equals(PYTHON)) {
            this.limitsByLanguage.put(language,
                    new DefaultThresholdConfig());
        } else {
            this.limitsByLanguage.put(language,
                    new ThresholdConfig(240000));
        }
        this.analysisLevel = analysisLevel;
        this.timeoutMs = 240000;
        this.shortTimeoutMs = 180000;
        analysisDone = false;
    }

    public final String dotsFolderPath() {
        try {
            // outputDir plus ../dots names the sibling folder of out, so /a/b/out gives /a/b/dots
            // once made canonical; an IOException yields a fixed placeholder string instead of an
            // error.
            return Paths.get(outputDir + File.separator, "../dots").toFile().getCanonicalPath();
        } catch (IOException e) {
            return "wrong-dot-folder";
        }
    }

    /**
     * The folder of the settings files of the analysis: its DOT folder.
     */
    public final String getSettingsDir() {
        return dotsFolderPath();
    }

    public final int getEuaTimeout() {
        // A euaCx100 entry replaces the default 240000 ms; a non-numeric value makes
        // Integer.valueOf throw NumberFormatException.
        if (settings != null && settings.containsKey("euaCx100")) {
            return Integer.valueOf(settings.get("euaCx100"));
        }
        return timeoutMs;
    }

    public final LimitsProvider getLimits() {
        return limitsByLanguage.get(language);
    }

    public final Optional<String> getSetting(String name) {
        if (settings != null) {
            String val = settings.get(name);
            if (val != null) {
                return Optional.of(val);
            }
        }
        return Optional.empty();
    }
}
