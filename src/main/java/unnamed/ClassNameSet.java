/*
 * Holds a public, mutable set of class name strings that starts empty.
 */
package unnamed;

import java.util.HashSet;
import java.util.Set;

public final class ClassNameSet {

    public Set<String> classNames;

    public ClassNameSet() {
        this.classNames = new HashSet<>();
    }
}
