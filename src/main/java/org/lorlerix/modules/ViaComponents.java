/*
 * Holds an application path, its language and the dependencies found for it, with equality defined
 * over all three fields.
 */
package org.lorlerix.modules;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.utils.eua.ViaLanguage;

public class ViaComponents {
    private String appPath;
    private ViaLanguage language;
    /**
     * Starts as an empty list so the two-argument constructor never leaves dependencies null.
     */
    private List<DependencyInfo> dependencies = new ArrayList<>();

    public ViaComponents(String appPath, ViaLanguage language) {
        this.appPath = appPath;
        this.language = language;
    }

    public ViaComponents(String appPath, ViaLanguage language, Collection<DependencyInfo> dependencies) {
        this.appPath = appPath;
        this.language = language;
        // The collection must be a List at runtime or this cast throws ClassCastException; the
        // given instance itself is kept, so later changes made through the caller's reference show
        // through getDependencies.
        this.dependencies = (List<DependencyInfo>) dependencies;
    }

    public String getAppPath() {
        return appPath;
    }

    public ViaLanguage getLanguage() {
        return language;
    }

    public List<DependencyInfo> getDependencies() {
        return dependencies;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ViaComponents)) return false;
        ViaComponents other = (ViaComponents) o;
        // Dependencies compare as lists, so the same entries in a different order make two objects
        // unequal.
        return Objects.equals(language, other.language)
                && Objects.equals(appPath, other.appPath)
                && Objects.equals(dependencies, other.dependencies);
    }
}
