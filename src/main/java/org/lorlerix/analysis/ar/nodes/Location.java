package org.lorlerix.analysis.ar.nodes;

/**
 * A place in the code that a type corresponds to.
 */
public final class Location {
}
