package lorlerix.analysis.vulnerabilities;

import lorlerix.via.api.vulnerability.mapping.VulnerableElement;

/**
 * A vulnerable element that the analysis could not find in its library's files, and whether a
 * syntax error or a failed parse was why.
 */
public final class BadElement {

    private final VulnerableElement element;
    private final String artifactId;
    private final String cve;
    private final String sha1;
    private final boolean syntaxError;
    private final boolean parseFailed;

    public BadElement(VulnerableElement element, String artifactId, String cve, String sha1, boolean syntaxError, boolean parseFailed) {
        this.element = element;
        this.artifactId = artifactId;
        this.cve = cve;
        this.sha1 = sha1;
        this.syntaxError = syntaxError;
        this.parseFailed = parseFailed;
    }
}
