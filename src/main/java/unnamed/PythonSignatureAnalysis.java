package unnamed;

import java.io.File;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.commons.lang.ArrayUtils;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARType;

import lorlerix.via.api.vulnerability.mapping.VulnerableElement;

/**
 * The signature analysis of Python elements, each as the Python analysis located it in its
 * library's sources: "&lt;file&gt;@@@[&amp;&amp;&amp;&lt;inner path&gt;]%%%&lt;name&gt;", the
 * inner path naming the function or class in the file from the innermost out, joined by ###
 * (without it, the element is the file). The files are parsed by the Python parser of the
 * parser folder, which resolves imports through the modules of the imports file.
 */
public final class PythonSignatureAnalysis extends SignatureAnalysis {

    @Override
    protected RoughAnalysis createRoughAnalysis(Set<String> classSet, Consumer<String> errorHandler) {
        // The parser folder and imports file are set after create, before the rough analysis
        // parses any file.
        RoughAnalysis rough = RoughAnalysis.create(Language.Python, new File(baseDir), ImportFilters.create(classSet), errorHandler, pathMapper);
        rough.parserDir = parserDir;
        rough.importsFile = importsFile;
        return rough;
    }

    /**
     * A Python type is loaded with its file.
     */
    @Override
    protected String lookupTypeName(String signature, File baseDir) {
        return signature;
    }

    @Override
    protected Set<ARType> collectTypeMembers(ARFile parsedFile, String typeName) {
        ARType type = parsedFile;
        // A null type name means the element is the file itself.
        if (typeName != null) {
            // The inner path runs innermost first, so it is reversed: "run###Worker" looks up
            // Worker, then run inside it.
            String[] names = typeName.split("###");
            ArrayUtils.reverse(names);
            // Stops at the first name that is not found, which gives an empty set.
            for (int i = 0; i < names.length && type != null; i++) {
                type = type.getAccessibleType(names[i]);
            }
        }
        return type == null ? Collections.emptySet() : Collections.singleton(type);
    }

    /**
     * An element not located in its sources (without @@@) has no path.
     */
    @Override
    protected ElementReference toElementReference(VulnerableElement element) {
        String text = element.getElement();
        int delimiter = text.indexOf("@@@");
        if (delimiter < 0) {
            return new ElementReference(null, null, null);
        }
        String inner = text.substring(delimiter + 3);
        int name = inner.indexOf("%%%");
        // Without &&& the inner path is null, so the element is the whole file; without %%% after
        // &&&, substring throws StringIndexOutOfBoundsException.
        return new ElementReference(text.substring(0, delimiter), inner.startsWith("&&&") ? inner.substring(3, name) : null, null);
    }

    @Override
    protected boolean isInFile(ARType dec, File path) {
        // Path.startsWith compares whole name elements, so /a/lib does not contain /a/library/x.
        return dec.getFilepath() != null && Paths.get(dec.getFilepath()).startsWith(path.toPath());
    }
}
