package org.lorlerix.agent.dependency.resolver.paket;

import java.util.List;

/**
 * Provides  methods required in order to collect the dependency info and the direct dependencies names of PaKet projects
 */
public class MainGroupPaketDependencyCollector extends AbstractPaketDependencyCollector {
    /**
     * Paket's unnamed top section is the Main group, so it has no header line of its own.
     */
    private static final String MAIN = "Main";

    /* --- Constructor --- */
    public MainGroupPaketDependencyCollector(List<String> directDependenciesNames, String[] paketIgnoredGroups, boolean isImpactAnalysisEnabled) {
        super(directDependenciesNames, paketIgnoredGroups, isImpactAnalysisEnabled);
    }

    /* -- AbstractPaketDependencyCollector implementation -- */
    @Override
    protected String getGroupName() {
        return MAIN;
    }

    @Override
    protected String beginGroupLine() {
        // Empty because Main starts the file with no group header, unlike named groups.
        return "";
    }

    @Override
    protected String getFolderPathOfDependency(String dependencyName) {
        // Main-group packages sit directly under the packages folder, e.g.
        // "packages/Newtonsoft.Json", with no group subfolder.
        return getPackagesFolder() + "/" + dependencyName;
    }
}
