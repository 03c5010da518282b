package unnamed;

import java.util.function.BiPredicate;
import java.util.function.Function;

/**
 * Matches names against the keys of an index, by default when they are equal (an analyzer can
 * match a name by the end of a key instead).
 */
public final class SuffixMatcher<T> {

    private final Function<String, T> index;
    /**
     * Public and mutable, so an analyzer can replace it after construction; it defaults to plain
     * equality.
     */
    public BiPredicate<String, String> matchPredicate = String::equals;

    public SuffixMatcher(Function<String, T> index) {
        this.index = index;
    }
}
