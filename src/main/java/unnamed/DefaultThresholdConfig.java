package unnamed;

/**
 * The limits of the analyzers that set none of their own.
 */
public class DefaultThresholdConfig implements LimitsProvider {
}
