package unnamed;

import java.util.function.Predicate;

/**
 * A filter of class names that accepts every class.
 */
public class AcceptAllFilter2 implements Predicate<Object> {

    public boolean accept(String className) {
        return true;
    }

    @Override
    public boolean test(Object className) {
        return accept((String) className);
    }
}
