/*
 * TypeResolver variant whose isTypeAllowed accepts every type except ARClass instances and their
 * subclasses; construction passes all four arguments straight to the base class.
 */
package unnamed;

import java.util.Set;

import org.lorlerix.analysis.ar.nodes.ARClass;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARType;

public final class NonClassTypeResolver extends TypeResolver {
    public NonClassTypeResolver(final Set<ARFile> arFiles, final ImportFilter filter, final String stubOrigin,
                                final AnalysisBridge analysisBridge) {
        super(arFiles, filter, stubOrigin, analysisBridge);
    }

    @Override
    final boolean isTypeAllowed(final ARType type) {
        // return all non-class types
        return !(type instanceof ARClass);
    }
}
