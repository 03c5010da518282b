package org.lorlerix.utils.files;

import java.util.Map;
import java.util.Set;

/**
 * The bom files a resolver found, by the top folder they were found under.
 */
public class ResolvedFolder {

    /**
     * The given map itself is stored and returned by the getter.
     */
    private Map<String, Set<String>> topFoldersFound;

    public ResolvedFolder(Map<String, Set<String>> topFoldersFound) {
        this.topFoldersFound = topFoldersFound;
    }

    public Map<String, Set<String>> getTopFoldersFound() {
        return topFoldersFound;
    }

    public void setTopFoldersFound(Map<String, Set<String>> topFoldersFound) {
        this.topFoldersFound = topFoldersFound;
    }
}
