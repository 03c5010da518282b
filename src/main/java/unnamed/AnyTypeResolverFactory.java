/*
 * ResolverFactory whose createResolver builds an AnyTypeResolver from its four arguments, so the
 * inherited transform resolves both class and non-class types.
 */
package unnamed;

import java.util.Set;

import org.lorlerix.analysis.ar.nodes.ARFile;

public final class AnyTypeResolverFactory extends ResolverFactory {
    @Override
    final TypeResolver createResolver(final Set<ARFile> arFiles, final ImportFilter filter,
                                      final String stubOrigin, final AnalysisBridge analysisBridge) {
        return new AnyTypeResolver(arFiles, filter, stubOrigin, analysisBridge);
    }
}
