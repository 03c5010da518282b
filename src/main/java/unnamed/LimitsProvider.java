package unnamed;

/**
 * The limits that a language's analyzer works within.
 */
public interface LimitsProvider {
}
