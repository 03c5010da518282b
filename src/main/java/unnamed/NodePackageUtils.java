/*
 * Reads Node.js package.json files: one string property, whether a name appears under
 * "dependencies", the module's entry script, and the name and version as a PackageId. The methods
 * marked @SneakyThrows let IO and JSON errors escape unchecked. readPackageId catches IOExceptions
 * and returns empty instead. findMainFile asks resolveMainFile not to throw and filters out
 * missing files.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.Optional;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

import lorlerix.analysis.utils.LoggerQueueSingleton;
import lorlerix.analysis.utils.MessageCode;

public final class NodePackageUtils {
    private static LoggerQueueSingleton logger = LoggerQueueSingleton.getInstance();

    @SneakyThrows
    public static String readPackageProperty(File moduleRootPath, String property) {
        if (!moduleRootPath.isDirectory()) {
            return null;
        }

        File packageFile = new File(moduleRootPath, "package.json");
        if (packageFile.isFile()) {
            String packageText = FileUtils.readFileToString(packageFile);
            JSONObject json = new JSONObject(packageText);
            if (json.has(property)) {
                return json.getString(property);
            }
        }

        return null;
    }

    @SneakyThrows
    public static boolean hasDependency(File moduleRootPath, String dependencyName) {
        if (!moduleRootPath.isDirectory()) {
            throw new JdepsException("Could not open package.json file: " + moduleRootPath.toString());
        }

        File packageFile = new File(moduleRootPath, "package.json");
        if (packageFile.isFile()) {
            String packageText = FileUtils.readFileToString(packageFile);
            JSONObject json = new JSONObject(packageText);
            String depsProp = "dependencies";
            if (json.has(depsProp)) {
                JSONObject dependencies = json.getJSONObject(depsProp);
                return dependencies.has(dependencyName);
            }
        }

        return false;
    }

    @SneakyThrows
    public static File resolveMainFile(File modulePath, boolean exitOnError) {
        File moduleRoot = modulePath;

        // Climbs to the package root inside node_modules, stopping below node_modules or a scoped
        // "@" folder. For example, /app/node_modules/lib/dist/x.js gives /app/node_modules/lib,
        // and /app/node_modules/@s/pkg/a gives /app/node_modules/@s/pkg. A path without
        // node_modules stays unchanged.
        while (moduleRoot.getParentFile() != null
                && !moduleRoot.getParentFile().getName().equals("node_modules")
                && !moduleRoot.getParentFile().getName().startsWith("@")
                && moduleRoot.getPath().contains("node_modules"))
            moduleRoot = moduleRoot.getParentFile();

        final String mainDistTag = "main";
        String moduleRootFullName = moduleRoot.getName();

        File startScriptFile = null;
        String startScriptPath = null;
        if (moduleRoot.isDirectory()) {
            File packageFile = new File(moduleRoot, "package.json");
            if (packageFile.isFile()) {
                String packageText = FileUtils.readFileToString(packageFile);
                JSONObject json = new JSONObject(packageText);
                if (json.has(mainDistTag)) {
                    startScriptPath = json.getString(mainDistTag);
                    startScriptFile = new File(moduleRoot, startScriptPath);
                    // A "main" value that is missing on disk or lacks .js is retried with ".js"
                    // appended, e.g. "lib/index" becomes lib/index.js if that file exists.
                    if (!startScriptFile.exists() || !startScriptFile.getName().endsWith(".js")) {
                        File startScriptFileWithExt = new File(startScriptFile.getCanonicalPath() + ".js");
                        if (startScriptFileWithExt.exists())
                            startScriptFile = startScriptFileWithExt;
                    }
                    startScriptPath = startScriptFile.getCanonicalPath();
                }
            }

            // Without a "main" entry, index.js is tried first, then a script named after the
            // folder, such as lib/lib.js.
            if (startScriptPath == null) {
                startScriptFile = new File(moduleRoot.getCanonicalPath() + File.separator + "index.js");
                if (!startScriptFile.exists())
                    startScriptFile = new File(moduleRoot.getCanonicalPath() + File.separator + moduleRootFullName + ".js");
                if (!startScriptFile.exists())
                    startScriptFile = null;
            } else {
                startScriptFile = new File(startScriptPath);
                // A "main" value that names a directory falls back to that directory's index.js.
                if (startScriptFile.isDirectory()) {
                    startScriptFile = new File(startScriptFile.getCanonicalPath() + File.separator + "index.js");
                    if (!startScriptFile.exists())
                        startScriptFile = null;
                }
            }
        }

        if (startScriptFile == null || !startScriptFile.exists()) {
            String errorMessage = " The module in path " + moduleRoot.getCanonicalPath() + " does not point to a valid entry file.";
            String reportedMessage = String.format(" The module %s does not point to a valid entry file (%s).", moduleRoot.getName(), moduleRoot.getCanonicalPath());
            if (exitOnError) {
                LoggerQueueSingleton.getInstance().error(MessageCode.EUA250, reportedMessage, errorMessage);
                throw new JdepsException("Failed to get main file of module " + moduleRoot.getName());
            } else {
                LoggerQueueSingleton.getInstance().error(MessageCode.EUA255, reportedMessage, errorMessage);
            }
        }

        return startScriptFile;
    }

    /**
     * The main file of the package whose package.json (or folder) the path names, if it has one.
     */
    public static Optional<File> findMainFile(String path) {
        // A file path is replaced by its parent directory; the Optional is empty when no existing
        // entry file is found.
        File dir = new File(path).isFile() ? new File(path).getParentFile() : new File(path);
        return Optional.ofNullable(resolveMainFile(dir, false)).filter(File::exists);
    }

    /**
     * Empty unless both name and version are present. When the path is not a directory, its parent
     * directory is used.
     */
    public static Optional<PackageId> readPackageId(String modulePath) {
        try {
            // normalizing path to package.json - it does not always exist, it might be under the
            // module root folder.
            File moduleRootPath = new File(modulePath);
            if (!moduleRootPath.isDirectory())
                moduleRootPath = moduleRootPath.getParentFile();

            final String nameProp = "name";
            final String versionProp = "version";

            final String moduleName = readPackageProperty(moduleRootPath, nameProp);
            final String moduleVersion = readPackageProperty(moduleRootPath, versionProp);

            if (moduleName != null && moduleVersion != null) {
                return Optional.of(new PackageId(moduleName, moduleVersion));
            }
        } catch (Exception e) {
            // readPackageProperty may rethrow an IOException without declaring it
            if (!(e instanceof IOException)) {
                throw e;
            }
            logger.log(MessageCode.EUA110 + ": failed to read package identifier in " + modulePath);
        }
        return Optional.empty();
    }
}
