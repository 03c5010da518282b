/*
 * A statistics entry that carries a list of other integration types and reports them as strings.
 * It is registered as a top-level step named "Integrations Statistics" with scanner type
 * "Integration", and it logs no start or end banners.
 */
package org.lorlerix.statistics;

import java.util.List;
import java.util.stream.Collectors;

import org.lorlerix.utils.OtherIntegrationsTypes;

public class IntegrationsStatistics extends Statistics {

    public static final String INTEGRATION = "Integration";
    List<OtherIntegrationsTypes> integrationsType;

    public IntegrationsStatistics(List<OtherIntegrationsTypes> integrationsType) {
        super("Integrations Statistics", false, false);
        this.integrationsType = integrationsType;
        scannerType = INTEGRATION;
    }

    @Override
    public String toString() {
        // An empty string makes this step print as a blank line in the summary table, since the
        // summary appends each row followed by a newline.
        return "";
    }

    @Override
    public void createComments() {
    }

    public List<OtherIntegrationsTypes> getIntegrationsType() {
        return integrationsType;
    }

    public void setIntegrationsType(List<OtherIntegrationsTypes> integrationsType) {
        this.integrationsType = integrationsType;
    }

    @Override
    public List<String> getTypesAsString(){
        // Each type becomes its String.valueOf text, in list order; a null list throws
        // NullPointerException.
        return integrationsType.stream().map(String::valueOf).collect(Collectors.toList());
    }
}
