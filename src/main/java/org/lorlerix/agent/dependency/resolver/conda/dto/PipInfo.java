package org.lorlerix.agent.dependency.resolver.conda.dto;

/**
 * An entry of "pip list --format=json".
 */
public class PipInfo {

    private String name;

    /** The name as a key: lower case, with underscores for dashes. */
    public String getDirectName() {
        // The same form as PipDep's keys, e.g. "Foo-Bar" gives "foo_bar".
        return name.toLowerCase().replace("-", "_");
    }
}
