package via;

import java.util.Map;

/**
 * The type (language) and level of an analysis, with settings that override its defaults.
 */
public class AnalysisConfig {

    public final String type;
    public final AnalysisLevel level;
    public final Map<String, String> overrides;

    public AnalysisConfig(String type, AnalysisLevel level, Map<String, String> overrides) {
        this.type = type;
        this.level = level;
        // The map is kept as given, without a copy, so later changes by the caller show here.
        this.overrides = overrides;
    }
}
