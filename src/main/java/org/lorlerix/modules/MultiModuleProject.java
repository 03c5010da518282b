/*
 * Carries the list of module project infos for a multi-module project, set through the constructor
 * or setter and kept as the given list instance.
 */
package org.lorlerix.modules;

import java.io.Serializable;
import java.util.List;

/**
 * Information for a multi-module project
 *
 */
public class MultiModuleProject implements Serializable {

    List<ModuleProjectInfo> moduleProjectInfos;

    public List<ModuleProjectInfo> getModuleProjectInfos() {
        return moduleProjectInfos;
    }

    public void setModuleProjectInfos(List<ModuleProjectInfo> moduleProjectInfos) {
        this.moduleProjectInfos = moduleProjectInfos;
    }

    public MultiModuleProject(List<ModuleProjectInfo> moduleProjectInfos) {
        this.moduleProjectInfos = moduleProjectInfos;
    }
}
