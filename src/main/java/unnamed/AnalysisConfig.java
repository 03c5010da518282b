package unnamed;

/**
 * The configuration of an analysis as its analyzers take it.
 */
public class AnalysisConfig extends via.AnalysisConfig {

    public AnalysisConfig(via.AnalysisConfig config) {
        // Takes type, level and overrides from the given config.
        super(config.type, config.level, config.overrides);
    }
}
