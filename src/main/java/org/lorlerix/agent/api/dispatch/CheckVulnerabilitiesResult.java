package org.lorlerix.agent.api.dispatch;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.lorlerix.agent.api.model.VulnerabilityInfo;

/**
 * The service's answer to a vulnerability check: the vulnerabilities of each library found, by
 * its sha1.
 */
public class CheckVulnerabilitiesResult {

    private Map<String, Collection<VulnerabilityInfo>> sha1ToVulnerabilitiesMap = new HashMap<>();

    public Map<String, Collection<VulnerabilityInfo>> getSha1ToVulnerabilitiesMap() {
        return sha1ToVulnerabilitiesMap;
    }

    public void setSha1ToVulnerabilitiesMap(Map<String, Collection<VulnerabilityInfo>> sha1ToVulnerabilitiesMap) {
        this.sha1ToVulnerabilitiesMap = sha1ToVulnerabilitiesMap;
    }

    /**
     * Each sha1 with the names of its vulnerabilities.
     */
    @Override
    public String toString() {
        return sha1ToVulnerabilitiesMap.entrySet().stream()
                .map(e -> e.getKey() + "=" + e.getValue().stream().map(VulnerabilityInfo::getName).collect(Collectors.toList()))
                .collect(Collectors.joining(", ", "{", "}"));
    }
}
