/*
 * Base for keys holding a public, mutable text; subclasses supply copy.
 */
package unnamed;

public abstract class AbstractKey {
    public String text;

    public AbstractKey(final String text) {
        this.text = text;
    }

    public abstract AbstractKey copy();
}
