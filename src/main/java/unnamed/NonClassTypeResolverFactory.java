/*
 * ResolverFactory whose createResolver builds a NonClassTypeResolver from the same four arguments,
 * so the inherited transform applies the non-class filter.
 */
package unnamed;

import java.util.Set;

import org.lorlerix.analysis.ar.nodes.ARFile;

public final class NonClassTypeResolverFactory extends ResolverFactory {
    @Override
    final TypeResolver createResolver(final Set<ARFile> arFiles, final ImportFilter filter,
                                      final String stubOrigin, final AnalysisBridge analysisBridge) {
        return new NonClassTypeResolver(arFiles, filter, stubOrigin, analysisBridge);
    }
}
