package org.lorlerix.analysis.ar.nodes;

/**
 * A type under an id of its own, so that it is told apart from the type it wraps (ARType.equals
 * compares ids); everything else is the wrapped type's.
 */
public class TypeWithId extends ARTypeWrapper {

    public TypeWithId(ARType wrapped, int id) {
        super(wrapped);
        // Set after super, so this id replaces the wrapped type's id.
        this.id = id;
    }
}
