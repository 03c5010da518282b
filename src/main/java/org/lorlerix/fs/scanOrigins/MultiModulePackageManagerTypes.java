/*
 * Holds the package managers that multi-module analysis supports and converts them to and from
 * configuration strings.
 */
package org.lorlerix.fs.scanOrigins;

import java.util.ArrayList;
import java.util.List;

public enum MultiModulePackageManagerTypes {
    MAVEN, GRADLE, NPM, SBT;


    /**
     * Case-insensitive lookup by constant name, so "npm" maps to NPM. Returns null for unknown
     * names and for a null argument, because equalsIgnoreCase(null) is false.
     */
    public static MultiModulePackageManagerTypes fromString(String packageManagerString) {
        for (MultiModulePackageManagerTypes type : MultiModulePackageManagerTypes.values()) {
            if (type.toString().equalsIgnoreCase(packageManagerString)) {
                return type;
            }
        }
        return null;
    }
    /**
     * Upper-case constant names in declaration order, used as the default package manager list.
     */
    public static List<String> getStringValues() {
        List<String> values = new ArrayList<>();
        for (MultiModulePackageManagerTypes type : MultiModulePackageManagerTypes.values()) {
            values.add(type.toString());
        }
        return values;
    }
}
