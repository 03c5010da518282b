/*
 * Splits a conda environment's mixed "dependencies" list into conda specs and pip requirements.
 */
package org.lorlerix.agent.dependency.resolver.conda.dto;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonCreator;

/**
 * The "dependencies" list of an environment specification: conda match specs as plain strings,
 * and the requirements pip installs under a "pip:" map.
 */
public class DependenciesSection {

    private final List<String> condaDependencies = new ArrayList<>();
    private final List<String> pipSection = new ArrayList<>();

    /**
     * In delegating mode Jackson binds the whole "dependencies" array to entries and passes it to
     * this constructor.
     */
    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    public DependenciesSection(List<Object> entries) {
        for (Object entry : entries) {
            // Example: ["python=3.9", {"pip": ["requests==2.31"]}] gives conda ["python=3.9"] and
            // pip ["requests==2.31"]. A map whose "pip" value is not a list, and a null entry, are
            // dropped.
            if (entry instanceof Map) {
                Object pip = ((Map<?, ?>) entry).get("pip");
                if (pip instanceof List) {
                    for (Object requirement : (List<?>) pip) {
                        pipSection.add(String.valueOf(requirement));
                    }
                }
            } else if (entry != null) {
                condaDependencies.add(String.valueOf(entry));
            }
        }
    }

    public List<String> getCondaDependencies() {
        return condaDependencies;
    }

    public List<String> getPipSection() {
        return pipSection;
    }
}
