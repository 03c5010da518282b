package org.lorlerix.agent.dependency.resolver.conda.dto;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.google.gson.annotations.SerializedName;

/**
 * An entry of "pipdeptree --json": a package and the packages it requires, named as keys (lower
 * case, with underscores for dashes).
 */
public class PipDep {

    /**
     * Named pkg because package is a Java keyword; the annotation maps the JSON key.
     */
    @SerializedName("package")
    private Package pkg;
    private List<Package> dependencies;

    public String getName() {
        return pkg.key();
    }

    public Set<String> getChildren() {
        // A missing dependency list gives an empty set; duplicate keys collapse.
        Set<String> children = new HashSet<>();
        if (dependencies != null) {
            for (Package dependency : dependencies) {
                children.add(dependency.key());
            }
        }
        return children;
    }

    private static class Package {
        private String key;

        String key() {
            // "Typing-Extensions" gives "typing_extensions", the same form as PipInfo's direct
            // names.
            return key.toLowerCase().replace("-", "_");
        }
    }
}
