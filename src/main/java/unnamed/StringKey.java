/*
 * Wraps a possibly null string as a key whose equality and hash follow its value; two null values
 * are equal and hash to 0, and toString can return null.
 */
package unnamed;

public final class StringKey {
    public String value;

    public StringKey(String value) {
        this.value = value;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        StringKey stringKey = (StringKey) o;

        return value != null ? value.equals(stringKey.value) : stringKey.value == null;

    }

    @Override
    public final int hashCode() {
        return value != null ? value.hashCode() : 0;
    }

    @Override
    public final String toString() {
        return this.value;
    }
}
