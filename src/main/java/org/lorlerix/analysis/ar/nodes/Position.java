package org.lorlerix.analysis.ar.nodes;

/**
 * Line and column of a node in its source; equal by value.
 */
public final class Position {

    private final int line;
    private final int column;

    public Position(int line, int column) {
        this.line = line;
        this.column = column;
    }

    public int getLine() {
        return line;
    }

    @Override
    public boolean equals(Object o) {
        // Equal when both line and column match.
        return o instanceof Position && ((Position) o).line == line && ((Position) o).column == column;
    }

    @Override
    public int hashCode() {
        return 31 * line + column;
    }
}
