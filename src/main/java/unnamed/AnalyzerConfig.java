package unnamed;

/**
 * The settings shared by the JavaScript analyzers: how a module is located for the call graph.
 */
public final class AnalyzerConfig {

    /**
     * Shared by every analyzer, and null until something assigns it.
     */
    public static FileResolver fallbackResolver;

    private AnalyzerConfig() {
    }
}
