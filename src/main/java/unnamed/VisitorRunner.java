/*
 * Runs a ScopeNameVisitor over a file and every ARType among its descendants, each with a null
 * argument; prepareFile calls it right after parent linking.
 */
package unnamed;

import java.util.stream.Stream;

import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARType;

final class VisitorRunner {

    private ScopeNameVisitor visitor;

    public VisitorRunner(ScopeNameVisitor visitor) {
        this.visitor = visitor;
    }

    final void visitFile(ARFile file) {
        Stream.concat(Stream.of(file), file.getDescendants().stream())
                .filter(d -> d instanceof ARType)
                .forEach(e -> e.accept(this.visitor, null));
    }
}
