/*
 * A key made of a single string.
 */
package unnamed;

public final class SimpleKey extends AbstractKey {

    public SimpleKey(final String text) {
        super(text);
    }

    @Override
    public final AbstractKey copy() {
        return new SimpleKey(text);
    }

    /**
     * Equality and hashing use text alone, so copies compare equal.
     */
    @Override
    public final boolean equals(final Object obj) {
        if (obj instanceof SimpleKey) {
            return text.equals(((SimpleKey) obj).text);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return text.hashCode();
    }
}
