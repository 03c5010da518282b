/*
 * Checks whether a vulnerable element can be found in a source file, and can widen an element to
 * global scope. isValidElement accepts elements with no method, or of type global, directly. Other
 * elements go to hasMatchingElement, which searches base by method name and keeps only hits whose
 * known line bounds match.
 */
package via;

import java.io.IOException;
import java.util.Set;

import lorlerix.analysis.call.graph.ast.reachability.Element;
import lorlerix.analysis.call.graph.ast.reachability.NameGetterData;
import lorlerix.analysis.utils.ViaLogger;
import lorlerix.via.api.vulnerability.mapping.VulnerableElement;

public final class VulnerableElementValidator {
    private static final ViaLogger logger;

    static {
        logger = ViaLogger.INSTANCE;
    }

    private static boolean hasMatchingElement(String base, VulnerableElement element) {
        try {
            String name;
            String type;
            // An empty method falls back to a LINE search on the start line as text, e.g. 42
            // becomes "42".
            if (!element.getMethod().equals("")) {
                name = element.getMethod();
                type = "METHOD";
            } else {
                name = String.valueOf(element.getStartLine());
                type = "LINE";
            }
            NameGetterData nameGetterData = new NameGetterData(name, base, type, "", (byte) 0);
            Set<Element> foundElements;
            // A found element stays when each of its start and end lines is null or equal to the
            // element's; a null result from find counts as no match.
            if ((foundElements = nameGetterData.find()) != null) {
                // keep only elements whose line range matches the vulnerable element
                foundElements.removeIf(e -> !((e.getStartLine() != null && e.getStartLine().equals(element.getStartLine()) || e.getStartLine() == null) &&
                        (e.getEndLine() != null && e.getEndLine().equals(element.getEndLine()) || e.getEndLine() == null)));
                return !foundElements.isEmpty();
            }
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            logger.error("Could not parse file " + base + " upon element validation.");
            return false;
        }
    }

    /**
     * Clearing the method makes isValidElement accept the element without a search; the regex
     * drops everything from the first colon, e.g. a.js:foo:bar becomes a.js.
     */
    public static void makeGlobal(VulnerableElement element) {
        element.setType("global");
        element.setMethod(null);
        element.setStartLine(0);
        element.setEndLine(Integer.MAX_VALUE);
        element.setElement(element.getElement().replaceAll(":.*$", ""));
    }

    public static boolean isValidElement(VulnerableElement element, String base) {
        return !(element.getMethod() != null && (element.getType() == null || !element.getType().equals("global"))) || hasMatchingElement(base, element);
    }
}
