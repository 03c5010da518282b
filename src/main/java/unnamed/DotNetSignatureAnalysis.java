/*
 * Specializes signature analysis for .NET. It builds the rough analysis over an import filter made
 * from a class set. It resolves type names through the inherited typeNames map. It collects a
 * class together with its methods from a parsed file. It splits "Class:Member" element strings
 * into references.
 */
package unnamed;

import com.google.gson.Gson;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import org.lorlerix.analysis.ar.nodes.ARClass;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARMethod;
import org.lorlerix.analysis.ar.nodes.ARType;

import lorlerix.via.api.vulnerability.mapping.VulnerableElement;

public final class DotNetSignatureAnalysis extends SignatureAnalysis {
    @Override
    protected final RoughAnalysis createRoughAnalysis(Set<String> classSet, Consumer<String> errorHandler) {
        return RoughAnalysis.create(Language.DotNet, new File(baseDir), createImportFilter(classSet), errorHandler, pathMapper);
    }

    @Override
    protected final String lookupTypeName(String signature, File baseDir) {
        // The baseDir argument is not used; the result is null when the signature has no entry.
        return typeNames.get(signature);
    }

    private ImportFilterFactory createImportFilter(Set<String> signatures) {
        try {
            // Logging sits in a catch-all, so a failure to serialize the set never stops the
            // filter from being built.
            logger.log("Rough set of classes: " + (new Gson().toJson(signatures)));
        } catch (Throwable ignore) {
        }

        return ImportFilters.create(signatures);
    }

    @Override
    protected final Set<ARType> collectTypeMembers(ARFile parsedFile, String typeName) {
        final HashSet<ARType> types = new HashSet<>();
        parsedFile.getDeclarations().stream()
                .filter(declaration -> declaration instanceof ARClass && declaration.getName().equals(typeName))
                .map(declaration -> {
                    types.add(declaration);
                    return declaration.getDeclarations();
                })
                .flatMap(Collection::stream)
                .filter(t -> t instanceof ARMethod) // add only methods
                .forEach(types::add);
        return types;
    }

    @Override
    protected final ElementReference toElementReference(VulnerableElement element) {
        String className = element.getElement();
        String memberName = "";
        // A trailing colon is dropped first, so "Ns.Type:" gives class "Ns.Type" and an empty
        // member. "Ns.Type:Run" gives ("Ns.Type", "Run"), and text after a second colon is
        // ignored. typeName is null when the class has no typeNames entry.
        if (className.endsWith(":")) {
            className = className.substring(0, className.lastIndexOf(":"));
        }
        if (className.contains(":")) {
            String[] split = className.split(":");
            className = split[0];
            memberName = split[1];
        }
        String typeName = typeNames.get(className);
        return new ElementReference(typeName, className, memberName);
    }

    @Override
    protected final boolean isInFile(ARType dec, File path) {
        return dec.getFilepath().equals(filePath);
    }
}
