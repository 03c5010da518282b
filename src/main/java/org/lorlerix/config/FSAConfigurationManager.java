package org.lorlerix.config;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.lorlerix.config.scan.config.RequestConfiguration;

/**
 * The settings of a run: the folders to scan, and the typed settings map that the resolvers read.
 */
public class FSAConfigurationManager {

    /**
     * These keys are read directly rather than through DEFAULTS, so a text value that is exactly
     * true or false becomes a Boolean.
     */
    public static final String PROJECT_NAME = "projectName";
    public static final String API_KEY = "apiKey";
    public static final String USER_KEY = "userKey";
    public static final String LOG_LEVEL = "log.level";

    /**
     * A default for every setting that the resolvers unbox; its type is the type a setting given
     * as text is read as. The switches that the recommendation step sets have none.
     */
    private static final Map<String, Object> DEFAULTS = new LinkedHashMap<>();

    static {
        // One empty array serves as the default of every array-typed key, and an empty array
        // cannot be changed through any of them.
        String[] none = new String[0];
        for (String key : Arrays.asList("enableImpactAnalysis", "ant.ivy.resolveDependencies",
                "ocaml.ignoreSourceFiles", "ocaml.runPreStep", "pub.ignoreSourceFiles", "pub.runPreStep",
                "pub.includeDevDependencies", "python.ignorePipInstallErrors", "python.resolvePipEditablePackages",
                "python.installVirtualenv", "python.isEmptyEnvironment", "python.applyConstraints",
                "swift.ignoreSourceFiles", "r.runPreStep", "r.ignoreSourceFiles")) {
            DEFAULTS.put(key, false);
        }
        DEFAULTS.put("ocaml.aggregateModules", true);
        DEFAULTS.put("python.resolveHierarchyTree", true);
        for (String key : Arrays.asList("excludes", "ant.pathIdIncludes", "ant.external.parameters", "ocaml.ignoredScopes",
                "python.localPackagePathsToInstall")) {
            DEFAULTS.put(key, none);
        }
        for (String key : Arrays.asList("ant.ivy.ignoredConfigurations", "pub.dependencySourceExclude")) {
            DEFAULTS.put(key, Collections.emptyList());
        }
        DEFAULTS.put(LOG_LEVEL, "info");
    }

    private final List<String> dependencyDirs;
    private final Map<String, Object> propertiesMap = new HashMap<>();
    private final RequestConfiguration request;

    public FSAConfigurationManager(Properties properties, List<String> dependencyDirs) {
        this.dependencyDirs = dependencyDirs;
        for (String key : properties.stringPropertyNames()) {
            // Values are trimmed before typing, so "a, b " and "a, b" give the same result.
            propertiesMap.put(key, toTypedValue(key, properties.getProperty(key).trim()));
        }
        // These three settings have no default and stay null when absent.
        request = new RequestConfiguration((String) propertiesMap.get(PROJECT_NAME), (String) propertiesMap.get(API_KEY),
                (String) propertiesMap.get(USER_KEY));
    }

    /**
     * Adds the default of every setting that the map lacks.
     */
    public static void addDefaults(Map<String, Object> settings) {
        // putIfAbsent keeps the given settings and the switches that a recommendation set, and
        // fills only keys that are missing or mapped to null.
        DEFAULTS.forEach(settings::putIfAbsent);
    }

    /**
     * The type comes from the key's default. For example "a, b  c" becomes {"a","b","c"} for an
     * array key, and empty text gives an empty array or list.
     */
    private static Object toTypedValue(String key, String value) {
        Object defaultValue = DEFAULTS.get(key);
        if (defaultValue instanceof String[]) {
            return value.isEmpty() ? new String[0] : value.split("[,\\s]+");
        }
        if (defaultValue instanceof List) {
            return value.isEmpty() ? Collections.emptyList() : Arrays.asList(value.split("[,\\s]+"));
        }
        // A key without a default becomes a Boolean only when its text is exactly true or false,
        // in any case. A Boolean key that holds any other text, such as "yes", reads as false.
        if (defaultValue instanceof Boolean || "true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) {
            return Boolean.parseBoolean(value);
        }
        return value;
    }

    public List<String> getDependencyDirs() {
        return dependencyDirs;
    }

    /**
     * The settings as given, each typed; the defaults are added by whoever creates the resolvers.
     */
    public Map<String, Object> getPropertiesMap() {
        return propertiesMap;
    }

    public RequestConfiguration getRequest() {
        return request;
    }
}
