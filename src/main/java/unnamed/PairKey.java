/*
 * A key made of two strings, text and second. It is equal to another PairKey only when both
 * strings match.
 */
package unnamed;

import com.google.common.base.Objects;

public final class PairKey extends AbstractKey {

    public String second;

    public PairKey(final String text, final String second) {
        super(text);
        this.second = second;
    }

    @Override
    public final AbstractKey copy() {
        return new PairKey(text, second);
    }

    @Override
    public final boolean equals(final Object obj) {
        if (obj instanceof PairKey) {
            final PairKey other = (PairKey) obj;
            // Both fields take part in equality. hashCode combines the same two fields through
            // Guava, so equal keys hash alike.
            return other.second.equals(second) && other.text.equals(text);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return Objects.hashCode(text, second);
    }
}
