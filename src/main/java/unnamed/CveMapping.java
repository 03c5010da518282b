/*
 * Maps string keys to sets of CVE objects in a public, mutable hash map that starts empty.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import lorlerix.via.api.vulnerability.mapping.CVE;

public final class CveMapping {
    public Map<String, Set<CVE>> cvesByKey;

    public CveMapping() {
        this.cvesByKey = new HashMap<>();
    }
}
