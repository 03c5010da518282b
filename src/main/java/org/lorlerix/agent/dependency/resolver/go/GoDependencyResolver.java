/*
 * Chooses one Go dependency manager from the configured name and forwards resolution and most
 * resolver settings to it. Recommendations are different: they draw on the fixed list of managers,
 * whichever one was chosen. The map constructor must run for a manager to be chosen, and each
 * resolution passes the impact-analysis flag to the manager before resolving. Without a chosen
 * manager, manifest failures fall back to the resolver's own list and the bom pattern to an empty
 * array.
 */
package org.lorlerix.agent.dependency.resolver.go;

import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.agent.dependency.resolver.AbstractDependencyResolver;
import org.lorlerix.config.interfaces.EnableDependencyResolver;
import org.lorlerix.config.interfaces.EnableRecommendation;
import org.lorlerix.modules.ResolutionResult;
import org.lorlerix.utils.logger.LoggerFactory;

/**
 * Go resolver: resolves with the Go dependency manager that `go.dependencyManager` names; its
 * recommendation is that of the managers.
 */
@EnableRecommendation(prefix = "go")
@EnableDependencyResolver(enableFlags = "go.resolveDependencies")
public class GoDependencyResolver extends AbstractDependencyResolver {

    private static final Logger logger = LoggerFactory.getLogger(GoDependencyResolver.class);

    /**
     * VGO's recommendation comes first, so go.mod decides over vendor.conf; Modules shares VGO's.
     */
    private final List<GoDependencyManagerAbstract> managers = Arrays.asList(new GoDependencyManagerVGO(),
            new GoDependencyManagerVNDR(), new GoDependencyManagerModules());
    /**
     * Null until the map constructor finds a matching manager; the no-arg constructor leaves it
     * null.
     */
    private GoDependencyManagerAbstract manager;

    public GoDependencyResolver() {
    }

    public GoDependencyResolver(Map<String, Object> properties) {
        Object name = properties.get("go.dependencyManager");
        // The loop does not break, so if several managers report the same type, the last match in
        // the list wins.
        for (GoDependencyManagerAbstract candidate : managers) {
            // A property that equals no manager's type, including an absent one, leaves manager
            // null and triggers the warning below.
            if (candidate.getDependencyManager().getType().equals(name)) {
                manager = candidate;
            }
        }
        if (manager == null) {
            logger.warn("go.dependencyManager '{}' is none of vgo, modules, vndr: Go is not resolved", name);
        }
    }

    @Override
    protected ResolutionResult resolveDependencies(String projectFolder, String topLevelFolder, Set<String> bomFiles) throws FileNotFoundException {
        // Set on every call, so the manager resolves with the flag's current value rather than one
        // fixed at construction.
        manager.setImpactAnalysisEnabled(isImpactAnalysisEnabled);
        return manager.resolve(projectFolder, topLevelFolder, bomFiles);
    }

    @Override
    public Collection<String> getManifestFailures() {
        // Falls back to the resolver's own failure list when no manager was chosen.
        return manager == null ? manifestFailures : manager.getManifestFailures();
    }

    @Override
    public DependencyType getDependencyType() {
        return manager.getDependencyType();
    }

    @Override
    public String getDependencyTypeName() {
        return manager.getDependencyTypeName();
    }

    @Override
    public String[] getBomPattern() {
        // An empty pattern array when no manager was chosen.
        return manager == null ? new String[0] : manager.getBomPattern();
    }

    @Override
    public Collection<String> getManifestFiles() {
        return manager.getManifestFiles();
    }

    @Override
    protected Collection<String> getLanguageExcludes() {
        return manager.getLanguageExcludes();
    }

    @Override
    public Collection<String> getSourceFileExtensions() {
        return manager.getSourceFileExtensions();
    }

    @Override
    public String[] getValidateCommandParams() {
        return manager.getValidateCommandParams();
    }

    @Override
    public Collection<String> getRecommendationIncludes() {
        // Gathers the includes of every manager in list order, VGO, VNDR then Modules, whichever
        // manager was chosen; duplicates are kept.
        Collection<String> includes = new LinkedList<>();
        for (GoDependencyManagerAbstract candidate : managers) {
            includes.addAll(candidate.getRecommendationIncludes());
        }
        return includes;
    }

    @Override
    public void recommendationHandler(Set<String> filesSet, Map<String, Object> params) {
        // subList(0, 2) is VGO then VNDR, so Modules is skipped, and the chosen manager plays no
        // part here.
        for (GoDependencyManagerAbstract candidate : managers.subList(0, 2)) {
            candidate.recommendationHandler(filesSet, params);
        }
    }
}
