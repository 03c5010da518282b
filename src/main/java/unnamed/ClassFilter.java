package unnamed;

import java.util.function.Predicate;

/**
 * A filter of class names; this one accepts every class, and its subclasses choose.
 */
public class ClassFilter implements Predicate<Object> {

    public boolean accept(String className) {
        return true;
    }

    @Override
    public boolean test(Object className) {
        // A non-String argument fails with ClassCastException; null passes through to accept.
        return accept((String) className);
    }
}
