package unnamed;

/**
 * The limits of the analyzers that work within a time limit, in milliseconds.
 */
public class ThresholdConfig implements LimitsProvider {

    /**
     * Set once in the constructor; no range is checked, so zero or negative values pass through.
     */
    public final int timeoutMs;

    public ThresholdConfig(int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }
}
