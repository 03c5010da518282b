/*
 * This is the ecosystem of a dependency, and it takes part in DependencyInfo equality and hashing.
 */
package org.lorlerix.agent.api.model;

public enum DependencyType {
    MAVEN,
    JAVA,
    CONDA,
    GO,
    OPAM,
    PUB,
    R,
    SWIFT,
    PYTHON
}
