package unnamed;

import java.util.Set;
import java.util.function.Consumer;

import org.lorlerix.analysis.Transformer;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.AbstractRepresentationNode;
import org.lorlerix.analysis.types.analysis.TypeAnalysisState;

public abstract class ResolverFactory {

    /**
     *
     * @param file current AR node
     * @param arFiles set of all AR files
     * @param filter import filter
     * @param stubOrigin stub origin
     * @param analysisBridge analysis bridge
     * @return Transformer for the current state
     */

    public final Transformer<TypeAnalysisState> transform(final AbstractRepresentationNode file,
                                                          final Set<ARFile> arFiles, final ImportFilter filter,
                                                          final String stubOrigin, final AnalysisBridge analysisBridge) {
        // The resolver and the consumer are built once here and shared by every application of the
        // returned transformer.
        TypeResolver typeResolver = createResolver(arFiles, filter, stubOrigin, analysisBridge);
        Consumer<TypeAnalysisState> consumer = (Consumer<TypeAnalysisState>) file.accept(typeResolver, null);

        // Works on a clone so the input state is never mutated; each call returns a new state.
        return state -> {
            final TypeAnalysisState clone = state.clone();
            consumer.accept(clone);
            return clone;
        };
    }

    abstract TypeResolver createResolver(final Set<ARFile> arFiles, final ImportFilter filter,
                                         final String stubOrigin, final AnalysisBridge analysisBridge);
}
