/*
 * Uses the conda command-line tool to build a temporary environment from an environment yaml, and
 * reads installed-package data back from an environment. createEnvironment runs `conda env create`
 * into a fresh temporary prefix. If that fails because channel terms of service were not accepted,
 * it accepts them and retries once. getPackages pairs each JSON record under the environment's
 * conda-meta folder with an info/index.json from the packages directories reported by a cached
 * `conda info --json`. The parse helpers log at debug level and return null on failure, so callers
 * check for null instead of catching.
 */
package org.lorlerix.agent.dependency.resolver.conda;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.lorlerix.agent.dependency.resolver.conda.dto.CondaInfo;
import org.lorlerix.agent.dependency.resolver.conda.dto.CondaPackage;
import org.lorlerix.agent.dependency.resolver.conda.dto.DependenciesSection;
import org.lorlerix.agent.dependency.resolver.conda.dto.EnvironmentYaml;
import org.lorlerix.agent.dependency.resolver.conda.dto.PackageIndex;
import org.lorlerix.agent.dependency.resolver.conda.dto.PackageMetadata;
import org.lorlerix.utils.command.Command;
import org.lorlerix.utils.files.FilesUtils;
import org.lorlerix.utils.files.TempFolders;
import org.lorlerix.utils.logger.LoggerFactory;

class CondaUtils {
    /* --- Static members --- */

    private static final Logger logger = LoggerFactory.getLogger(CondaUtils.class);


    /**
     * Argument tokens shared by the conda command lines built in this class.
     */
    private static final String CONDA = "conda";
    private static final String INFO = "info";
    private static final String JSON = "--json";
    private static final String ENV = "env";
    private static final String CREATE = "create";
    private static final String FILE = "--file";
    private static final String INDEX_JSON = "index.json";
    private static final String PREFIX = "--prefix";
    private static final String CONDA_META = "conda-meta";
    private static final String TOS = "tos";
    private static final String ACCEPT = "accept";
    private static final String OVERRIDE_CHANNELS = "--override-channels";
    private static final String CHANNEL = "--channel";

    /**
     * Conda's error output is searched for this substring, and only when it is present are the
     * lines scanned for channel URLs.
     */
    private static final String TOS_NOT_ACCEPTED_ERROR = "CondaToSNonInteractiveError";

    // starts with dash and space, followed by a URL with optional whitespaces
    private static final Pattern TOS_CHANNEL_PATTERN = Pattern.compile("^\\s*-\\s+(https?://\\S+)\\s*$");

    /**
     * fetchCondaInfo fills this on its first call and keeps it, so `conda info` runs at most once;
     * a failed run leaves an empty CondaInfo here, which later calls return without retrying.
     */
    private static CondaInfo condaInfo = null;
    private static final ObjectMapper jsonMapper = new ObjectMapper();
    private static final ObjectMapper yamlMapper = new ObjectMapper(new YAMLFactory());

    private CondaUtils() {
    }

    /* Creates a new conda environment from an environment yaml file. */
    static String createEnvironment(String envYamlPath) {
        // create a temporary directory for the environment
        String prefix = new FilesUtils().createTmpFolder(false, TempFolders.UNIQUE_CONDA_FOLDER);
        // With no prefix folder there is nowhere to create the environment; null marks failure
        // here as on every other failure path.
        if (null == prefix) { return null; }

        // The create command runs from the yaml file's own folder.
        String parent = new File(envYamlPath).getParent();
        Command cmd = envCreateCommand(parent, envYamlPath, prefix);
        if (cmd.execute()) {
            return prefix;
        } else { // env creation may have failed because of needing to accept conda's terms of service
            // Only a terms-of-service failure yields channels; any other failure gives an empty
            // list and returns null at once, without accepting anything.
            List<String> channels = pendingTosChannels(cmd.getErrorOutputLines());
            if (channels.isEmpty() || !acceptTermsOfService(channels)) {
                return null;
            }
        }

        // retry after accepting the terms of service
        FileUtils.deleteQuietly(new File(prefix));
        // Before this, the prefix from the failed attempt is deleted, ignoring errors, so the
        // second run starts from an empty folder at the same path; only one retry is made.
        return envCreateCommand(parent, envYamlPath, prefix).execute() ? prefix : null;
    }

    /**
     * A new Command is built for each attempt, so the retry does not reuse the first run's object
     * or its output.
     */
    private static Command envCreateCommand(String directory, String envYamlPath, String prefix) {
        return new Command(directory, CONDA, ENV, CREATE, FILE, envYamlPath, PREFIX, prefix);
    }

    /* If the error lines include "TOS_NOT_ACCEPTED_ERROR" messages, returns a list of URL's specified
       in those lines. Otherwise, returns an empty list. */
    static List<String> pendingTosChannels(List<String> errorLines) {
        List<String> channels = new ArrayList<>();
        // A null list, or one with no line containing the error marker, gives an empty list.
        if (errorLines == null || errorLines.stream().noneMatch(l -> l.contains(TOS_NOT_ACCEPTED_ERROR))) {
            return channels;
        }
        // Every line is tested, not just those after the marker, and duplicate URLs are kept; for
        // example a line of spaces, a dash, one or more spaces and an http(s) URL is captured,
        // while "-" followed directly by the URL is not.
        for (String line : errorLines) {
            Matcher matcher = TOS_CHANNEL_PATTERN.matcher(line);
            if (matcher.matches()) {
                channels.add(matcher.group(1));
            }
        }
        return channels;
    }

    /* Accepts the conda terms of service of the specified channels and returns 'true' if successful, 'false' otherwise. */
    private static boolean acceptTermsOfService(List<String> channels) {
        logger.warn("Accepting the conda terms of service of {} in order to create a temporary conda environment", channels);
        // Channels are accepted in order and the loop stops at the first failure; acceptances
        // already made for earlier channels stay in effect.
        for (String channel : channels) {
            Command cmd = new Command(".", CONDA, TOS, ACCEPT, OVERRIDE_CHANNELS, CHANNEL, channel);
            if (!cmd.execute()) {
                logger.warn("failed to accept the conda terms of service of {}", channel);
                return false;
            }
        }
        return true;
    }

    /**
     * Every failure path returns an empty list, never null, so callers can iterate the result
     * directly.
     */
    static List<CondaPackage> getPackages(String envDirPath) {
        logger.debug("CondaUtils - getPackages - START - {}", envDirPath);
        CondaInfo info = fetchCondaInfo();
        // An empty packages-directory list, which includes the cached empty result of a failed
        // `conda info`, leaves nowhere to look up index.json files.
        if (info.getPackagesDirs().isEmpty()) {
            logger.debug("CondaUtils - getPackages - END - packages directory is empty");
            return Collections.emptyList();
        }

        File[] metaFiles = listCondaMetaFiles(envDirPath);
        // File.listFiles returns null when conda-meta is missing, is not a directory, or cannot be
        // read.
        if (metaFiles == null) {
            logger.debug("CondaUtils - getPackages - END - failed to list metadata json files");
            return Collections.emptyList();
        }

        List<CondaPackage> packages = loadPackages(info.getPackagesDirs(), metaFiles);
        logger.debug("CondaUtils - getPackages - END - {}", packages.size());
        return packages;
    }

    private static File[] listCondaMetaFiles(String envDirPath) {
        File metaDir = new File(envDirPath, CONDA_META);
        return metaDir.listFiles(f -> FilenameUtils.isExtension(f.getName(), "json"));
    }

    private static List<CondaPackage> loadPackages(List<String> pkgDirs, File[] metaFiles) {
        List<CondaPackage> packages = new ArrayList<>();
        for (File f : metaFiles) {
            CondaPackage pkg = null;
            // Packages directories are tried in order and the first that yields both the metadata
            // and the index wins; the metadata file is parsed again for each directory tried.
            for (String pkgDir: pkgDirs) {
                pkg = loadPackage(f.getPath(), pkgDir);
                if (pkg != null) { break; }
            }

            // A record that no directory can resolve is logged and skipped, so the result can be
            // shorter than metaFiles.
            if (pkg != null) {
                packages.add(pkg);
            } else {
                String pkgIdentifier = FilenameUtils.getBaseName(f.getPath());
                logger.debug("failed to load package metadata for {}", pkgIdentifier);
            }
        }
        return packages;
    }

    private static CondaPackage loadPackage(String pkgCondaMetaPath, String pkgsDir) {
        PackageMetadata meta = parsePackageMetadata(pkgCondaMetaPath);
        if (meta == null) return null;

        // Example: a conda-meta file named numpy-1.26.4-py311h.json gives the base name
        // numpy-1.26.4-py311h, which is looked up as
        // <pkgsDir>/numpy-1.26.4-py311h/info/index.json.
        String pkgDir = FilenameUtils.getBaseName(pkgCondaMetaPath);
        String indexJsonPath = Paths.get(pkgsDir, pkgDir, INFO, INDEX_JSON).toString();

        PackageIndex index = parseIndexJson(indexJsonPath);
        if (index == null) return null;

        return new CondaPackage(meta, index);
    }

    static CondaInfo fetchCondaInfo() {
        logger.debug("CondaUtils - fetchCondaInfo - START");
        if (condaInfo != null) { return condaInfo; }

        // The empty placeholder is stored before the command runs, so a failed run or a parse
        // failure still leaves a non-null value cached.
        condaInfo = new CondaInfo(); // empty
        Command cmd = new Command(".", CONDA, INFO, JSON);
        if (!cmd.execute()) {
            logger.debug("CondaUtils - fetchCondaInfo - END - failed to fetch conda info - {}", cmd.getExitStatus());
            return condaInfo;
        }
        boolean success = false;
        try {
            // The JSON is read from the file that the command wrote its output to.
            condaInfo = jsonMapper.readValue(cmd.getOutputFile(), CondaInfo.class);
            success = true;
        } catch (Exception e) {
            logger.debug("CondaUtils - parseIndexJson - error while parsing {}: ", cmd.getOutputFile(), e);
        }
        logger.debug("CondaUtils - fetchCondaInfo - END - {}", success);
        return condaInfo;
    }

    /**
     * Returns null when the file cannot be read or mapped; on success, the parsed object also
     * records the path it came from.
     */
    static EnvironmentYaml parseEnvironmentYml(String path) {
        logger.debug("CondaUtils - parseEnvironmentYml - START - {}", path);
        EnvironmentYaml env = null;
        try {
            env = yamlMapper.readValue(new File(path), EnvironmentYaml.class);
            env.setPath(path);
        } catch (Exception e) {
            logger.debug("CondaUtils - parseEnvironmentYml - error while parsing {}: {}", path, e.getMessage());
        }
        logger.debug("CondaUtils - parseEnvironmentYml - END - {}", env != null);
        return env;
    }


    /* Determines if a yaml file specifies a conda environment -- i.e., it has either a non-empty conda
       dependencies section, or a non-empty pip section. */
    static boolean specifiesCondaEnvironment(EnvironmentYaml envYaml) {
        DependenciesSection dependencies  = envYaml.getDependenciesSection();
        // envYaml must not be null; the result is true only when a dependencies section exists and
        // its conda list or its pip section is non-empty.
        return (dependencies != null && (!dependencies.getCondaDependencies().isEmpty() || !dependencies.getPipSection().isEmpty()));
    }

    /* Extracts a `PackageMetadata` from the JSON file specified by the given path. */
    static PackageMetadata parsePackageMetadata(String path) {
        // Any failure, from a missing file to malformed JSON, is logged and yields null, which
        // loadPackage treats as a cue to try the next packages directory.
        PackageMetadata meta = null;
        try {
            meta = jsonMapper.readValue(new File(path), PackageMetadata.class);
        } catch (Exception e) {
            logger.debug("CondaUtils - parsePackageMetadata - error while parsing {}: ", path, e);
        }
        return meta;
    }

    /* Extracts a `PackageIndex` from the JSON file specified by the given path. */
    public static PackageIndex parseIndexJson(String path) {
        PackageIndex index = null;
        try {
            // As with package metadata, a missing or malformed index.json gives null rather than
            // an exception.
            index =  jsonMapper.readValue(new File(path), PackageIndex.class);
        } catch (Exception e) {
            logger.debug("CondaUtils - parseIndexJson - error while parsing {}: ", path, e);
        }
        return index;
    }

    public static String dependencyNameFromMatchSpec(String matchSpec) {
        String channelSeparator = "::";
        // Example: "conda-forge::numpy>=1.20" keeps only the part after the separator,
        // "numpy>=1.20"; with several separators, only the second piece is kept.
        if (matchSpec.contains(channelSeparator)) {
            // the match spec contains the channel -- remove it
            matchSpec = matchSpec.split(channelSeparator)[1];
        }

        // A name may contain only letters, digits, underscores, dashes and dots, so the first
        // other character (such as =, <, >, a space or a bracket) ends it; for example
        // "PyYAML=6.0" gives "PyYAML", which is returned as "pyyaml".
        String packageNameSeparator = "[^\\w\\-.]";
        String name = matchSpec.split(packageNameSeparator)[0];
        return name.toLowerCase();
    }
}
