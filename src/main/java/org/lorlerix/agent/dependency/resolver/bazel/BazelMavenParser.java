package org.lorlerix.agent.dependency.resolver.bazel;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.lorlerix.agent.DependencyCalculator;
import org.lorlerix.agent.api.model.ChecksumType;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.agent.utils.DependencyInfoUtils;
import org.lorlerix.utils.cli.Cli;
import org.lorlerix.utils.logger.LoggerFactory;

/**
 * Turns maven_jar, maven_repository and coursier_fetch blocks into DependencyInfo lists. For
 * coursier_fetch it also builds a tree from a bazel query of the import targets. dependenciesFound
 * lives as long as the parser instance, so its duplicate checks span every maven_repository block
 * parsed.
 */
public class BazelMavenParser extends AbstractBazelLanguage {

    private static final Logger logger = LoggerFactory.getLogger(BazelMavenParser.class);
    private static final String MAVEN_JAR = "maven_jar";
    private static final String MAVEN_REPOSITORY = "maven_repository";
    private static final String MAVEN_COORDINATES = "maven_coordinates";
    private static final String MAVEN_DEPS_SEPARATOR = ", ";
    private static final String QUOTED_ITEMS_SEPARATOR = "\", \"";
    private static final String MAVEN_TARGET = "@maven//:";
    private static final String COURSIER_FETCH = "coursier_fetch";
    /**
     * Only letters, digits and . _ ~ + - are allowed. The repository name is checked against this
     * before it is spliced into the bazel query command line.
     */
    private static final String REPOSITORY_NAME_PATTERN = "[A-Za-z0-9._~+-]+";
    public static final String ARTIFACTS = "artifacts";
    /**
     * Keyed by artifactId-version, with the group ignored.
     */
    private HashMap<String, DependencyInfo> dependenciesFound = new HashMap<>();

    public BazelMavenParser() {
        // setting the relevant java blocks related to maven resolver
        rules = new LinkedList<>();
        rules.add(MAVEN_JAR);
        rules.add(MAVEN_REPOSITORY);
        rules.add(COURSIER_FETCH);
    }

    /**
     * parse java line representation of the jar information
     * Example:
     * maven_jar(
     *         name = "com_beust_jcommander",
     *         artifact = "com.beust:jcommander:1.27",
     *         sha1 = "5a17e9308f82e135025f033b71d1d9df356b9b5a", ...)
     *
     * @param javaBlock java block to be parsed
     * @return list of DependencyInfo containing data about java block
     */
    @Override
    public List<DependencyInfo> parseBlock(RuleBlock javaBlock, String workspaceFile) {
        List<DependencyInfo> dependencies = null;
        // A block name outside the three rules leaves the result null, not an empty list.
        switch (javaBlock.getBlockName()) {
            case MAVEN_JAR:
                dependencies = parseMavenJar(javaBlock, workspaceFile);
                break;
            case MAVEN_REPOSITORY:
                dependencies = parseMavenRepository(javaBlock, workspaceFile);
                break;
            case COURSIER_FETCH:
                dependencies = parseMavenInstall(javaBlock, workspaceFile);
                break;
        }
        return dependencies;
    }

    /**
     * parse java line representation of the jar information
     * e.g
     * maven_install(
     *     artifacts = [
     *         "com.beust:jcommander:1.43"
     *     ])
     *
     * @param javaBlock java block to be parsed
     * @return list of DependencyInfo containing data about java block
     */
    public List<DependencyInfo> parseMavenInstall(RuleBlock javaBlock, String workspaceFile) {
        logger.debug("BazelMavenParser - parseMavenInstall  Start");
        List<DependencyInfo> depInfos = new LinkedList<>();
        List<MavenJavaObject> directDependencies = new LinkedList<>();
        Map<String, String> paramValueMap = blockInfoToMap(javaBlock, new String[]{ARTIFACTS, "name"});
        String mavenInstallRuleName = "maven";
        if (paramValueMap.containsKey(ARTIFACTS)) {
            String allMavenCoordinates = paramValueMap.get(ARTIFACTS);
            directDependencies = findDirectDependencies(allMavenCoordinates);

        }
        if (paramValueMap.containsKey("name")) {
            String nameTemp = paramValueMap.get("name");
            // Drops the first character and the last two, so a value shaped like "maven", becomes
            // maven.
            mavenInstallRuleName = nameTemp.substring(1, nameTemp.length() - 2);
        }
        // The query runs even with no direct dependencies; the check below then leaves the result
        // empty.
        List<MavenJavaObject> mavenDependencies = getMavenObjectFromMavenTarget(workspaceFile, mavenInstallRuleName);
        if (!mavenDependencies.isEmpty() && !directDependencies.isEmpty()) {
            depInfos = getMavenDependencyTree(mavenDependencies, workspaceFile, directDependencies);

        }
        logger.debug("BazelMavenParser - parseMavenInstall End");
        return depInfos;
    }

    /**
     * The following string is a possible input
     * [
     * "com.beust:jcommander:1.1",
     * "com.beust:jcommander:1.2",
     * ]
     * This can be multiple artifacts each one is going to end with newline or not
     * For each artifact we only care that this contains group,artifact,version like the example above
     *
     * @param allMavenCoordinates raw string representation
     * @return list of maven objects containing
     * group,artifact ids, will be marked as direct dependencies
     */
    public List<MavenJavaObject> findDirectDependencies(String allMavenCoordinates) {
        List<MavenJavaObject> mavenObjects = new LinkedList<>();
        logger.debug("BazelMavenParser - findDirectDependencies START");
        logger.debug("Parsing direct maven coordinates: {}",allMavenCoordinates);
        String[] mavenCoordinatesPerDependency;
        String allArtifactsWithoutAdditions;
        // Entries are split on the quote, comma, space, quote that separates quoted items. With no
        // such separator, the whole text is one entry.
        if (allMavenCoordinates.contains(QUOTED_ITEMS_SEPARATOR)) {
            mavenCoordinatesPerDependency =  allMavenCoordinates.split(QUOTED_ITEMS_SEPARATOR);
        } else {
            mavenCoordinatesPerDependency = new String[] { allMavenCoordinates } ;
        }

        for (String unParsedDependency: mavenCoordinatesPerDependency) {
            try {
                // remove brackets, braces, quotes, backslashes and spaces
                allArtifactsWithoutAdditions = unParsedDependency.replaceAll("[\\[\\\\\\\"{}\\]\\s+]", "");
                // Only an entry with a comma and at least three comma parts produces an object,
                // taking the text after the first colon of each part. A bare coordinate string has
                // no comma after the cleanup, so it yields nothing here.
                if (allArtifactsWithoutAdditions.contains(",")) {
                    String[] mavenCoordinates = allArtifactsWithoutAdditions.split(",");
                    if (mavenCoordinates.length>2) {
                        // it looks like group:com.beust,artifact:j-commander,version:1.43
                        MavenJavaObject mvnObj = new MavenJavaObject();
                        mvnObj.setGroup(mavenCoordinates[0].split(":")[1]);
                        mvnObj.setArtifact(mavenCoordinates[1].split(":")[1]);
                        mvnObj.setVersion(mavenCoordinates[2].split(":")[1]);
                        mvnObj.setDirect(true);
                        mavenObjects.add(mvnObj);
                    }
                }
            } catch (Exception e) {
                logger.warn("Issue when trying to parse line: {}",unParsedDependency, e);
            }
        }
        logger.debug("BazelMavenParser - findDirectDependencies END, with result {}", mavenObjects.size());
        return mavenObjects;
    }

    /*
    Dependencies that have no dependency file get the workspace file
    */
    @Override
    public void dependencyResolutionPostParsing(String workspaceFile, List<DependencyInfo> depInfos, String externalDependenciesPath) {
        logger.debug("BazelMavenParser - dependencyResolutionPostParsing - Start");
        depInfos.forEach(dep -> {
            // Only a blank dependency file is filled; one set earlier is kept.
            if (StringUtils.isBlank(dep.getDependencyFile())) {
                dep.setDependencyFile(workspaceFile);
            }
        });
        logger.debug("BazelMavenParser - dependencyResolutionPostParsing - End");
    }

    /**
     * Create maven tree starting from the bottom and link the direct dependencies from parsedDependency
     * while avoiding loops
     *
     * @param mavenDependencies raw data created from running bazel query in maven target
     * @param workspaceFile     workspaceFile to set if needed
     * @param directDependencies list of direct dependencies without children for each maven object
     */
    private List<DependencyInfo> getMavenDependencyTree(List<MavenJavaObject> mavenDependencies, String workspaceFile, List<MavenJavaObject> directDependencies) {
        logger.debug("BazelMavenParser - getMavenDependencyTree Start");
        List<DependencyInfo> dependencies = new LinkedList<>();
        // Swaps the parsed direct list for the matching query objects, which carry target names
        // and children. A direct entry with no exact group, artifact and version match is dropped.
        directDependencies = getDirectDependenciesFromMavenTarget(mavenDependencies, directDependencies);
        //key is the @maven name
        Map<String, MavenJavaObject> mavenNameToDependencyMap = mavenDependencies.stream().
                collect(Collectors.toMap(MavenJavaObject::getName, mvnDep -> mvnDep));
        for (MavenJavaObject mavenDirectDependency : directDependencies) {
            // Each direct dependency gets a fresh visited list, so a transitive dependency shared
            // by two direct ones appears under each.
            List<String> stopCircularDependencies = new LinkedList<>();
            DependencyInfo dependency = createDependencyHierarchy(mavenNameToDependencyMap, mavenDirectDependency.getName(), stopCircularDependencies, workspaceFile);
            if (dependency != null) {
                dependencies.add(dependency);
            }
        }
        logger.debug("BazelMavenParser - getMavenDependencyTree Ended with direct dependencies count: {} and total count {}", dependencies.size(), DependencyInfoUtils.countTreeSize(dependencies));
        return dependencies;
    }

    public List<MavenJavaObject> getDirectDependenciesFromMavenTarget(List<MavenJavaObject> mavenDependencies, List<MavenJavaObject> directDependencies) {
        return mavenDependencies.stream().filter(mvnDep -> {
            for (MavenJavaObject mavenObj : directDependencies) {
                if (mvnDep.getGroup().equals(mavenObj.getGroup()) && mvnDep.getArtifact().equals(mavenObj.getArtifact()) && mvnDep.getVersion().equals(mavenObj.getVersion())) {
                    return true;
                }
            }
            return false;
        }).collect(Collectors.toList());
    }

    /**
     * The visited list is never trimmed on return. So within one direct dependency's tree, a name
     * reached by a second path is dropped, not only a name already on the current path.
     */
    public DependencyInfo createDependencyHierarchy(Map<String, MavenJavaObject> mavenNameToDependencyMap, String mavenDependencyName, List<String> stopCircularDependencies, String workspaceFile) {
        MavenJavaObject mvnDependency = mavenNameToDependencyMap.get(mavenDependencyName);
        // if a non-direct dependency repeats, return null
        if (stopCircularDependencies.contains(mavenDependencyName) && !mvnDependency.isDirect()) {
            return null;
        }
        stopCircularDependencies.add(mavenDependencyName);

        DependencyInfo currDependency = new DependencyInfo(mvnDependency.getGroup(), mvnDependency.getArtifact(), mvnDependency.getVersion());
        currDependency.setDependencyType(DependencyType.MAVEN);
        currDependency.setFilename(mvnDependency.getFileName());
        currDependency.setDependencyFile(workspaceFile);

        // Artifact and version are lower-cased first, so the additional SHA-1 does not depend on
        // their case.
        String additionalSha1 = DependencyInfoUtils.calculateAdditionalSha1(currDependency.getArtifactId().toLowerCase(), currDependency.getVersion().toLowerCase(), currDependency.getDependencyType());

        currDependency.setAdditionalSha1(additionalSha1);
        currDependency.getChecksums().put(ChecksumType.ADDITIONAL_SHA1, additionalSha1);

        if (!mvnDependency.getChildren().isEmpty()) {
            for (String childName : mvnDependency.getChildren()) {
                DependencyInfo childDep = createDependencyHierarchy(mavenNameToDependencyMap, childName, stopCircularDependencies, workspaceFile);
                if (childDep != null) {
                    currDependency.getChildren().add(childDep);
                }
            }
        }
        return currDependency;
    }

    /**
     * deps sample example
     * "@maven//:com_beust_jcommander"
     *
     * @param mavenObj  java object to be filled
     * @param valuesMap map of attributes
     */
    private void parseDeps(MavenJavaObject mavenObj, Map<String, String> valuesMap) {
        // Same trimming as the name: the first character and the last two are dropped.
        String deps = valuesMap.get("deps").substring(1, valuesMap.get("deps").length() - 2);
        List<String> children = mavenObj.getChildren();
        String withoutQuotes;
        // A deps value with no @maven//: target leaves the children untouched. Items are split on
        // comma plus space.
        if (deps.contains(MAVEN_TARGET)) {
            String[] allDependencies = deps.split(MAVEN_DEPS_SEPARATOR);
            for (String dependency : allDependencies) {
                // removing first and last index which should be the quotes ("")
                withoutQuotes = dependency.trim().substring(1, dependency.length() - 1);
                // removing dep path, only leaving  "com_beust_jcommander"
                children.add(withoutQuotes.replace(MAVEN_TARGET, ""));
            }
            mavenObj.setChildren(children);
        }
    }

    /**
     * java operation
     * The following method will use CLI to trigger the relevant bazel query command
     * From the retrieved text lines it will create RuleBlocks with relevant data
     * Then will parse it into maven java objects
     *
     * @param workspaceFile workspace file
     * @return List of MavenObject
     */
    private List<MavenJavaObject> getMavenObjectFromMavenTarget(String workspaceFile, String mavenInstallRuleName) {
        if (mavenInstallRuleName == null || !mavenInstallRuleName.matches(REPOSITORY_NAME_PATTERN)) {
            logger.warn("Skipping bazel query, '{}' is not a valid repository name", mavenInstallRuleName);
            return new LinkedList<>();
        }
        Cli cli = new Cli();
        String workspaceFolder = Paths.get(workspaceFile).getParent().toString();
        List<String> lines = cli.copyCommandToScriptAndExecute("bazel query 'kind(.*_import,@" + mavenInstallRuleName + "//:all)' --noimplicit_deps --output build", workspaceFolder);
        if (lines.isEmpty()) {
            logger.warn("Result returned from running 'bazel query 'kind(.*_import,@" + mavenInstallRuleName + "//:all)' --noimplicit_deps --output build' is empty");
        }
        if (cli.isErrorInProcess()) {
            logger.warn("Failed to run command 'bazel query 'kind(.*_import,@" + mavenInstallRuleName + "//:all)' --noimplicit_deps --output build' please try to run manually and resolve issue ");
        }
        // for each jar, separate next line after ")"
        List<RuleBlock> ruleBlocks = BazelUtils.bazelRuleBlocksParser(lines);
        List<MavenJavaObject> mavenJavaObjects = parseMavenImports(ruleBlocks);
        logger.debug("maven target dependencies found: {}", mavenJavaObjects.size());
        return mavenJavaObjects;
    }

    /**
     * java operation
     * Each rule block string is having all the relevant values for the Maven target object
     *
     * @param allMavenImports List of RuleBlock
     * @return list of MavenJavaObject
     */
    public List<MavenJavaObject> parseMavenImports(List<RuleBlock> allMavenImports) {
        List<MavenJavaObject> mavenObjects = new LinkedList<>();
        for (RuleBlock mavenImport : allMavenImports) {
            MavenJavaObject mavenObj = new MavenJavaObject();
            // get all params, it could be from different lines except the deps block
            Map<String, String> valuesMap = blockInfoToMap(mavenImport, new String[]{"name", "tags", "jars", "deps", "aar"});

            // Same trimming as in parseMavenInstall. The name must be set before parseUrl, which
            // derives the group from it.
            if (valuesMap.containsKey("name")) {
                String name = valuesMap.get("name").substring(1, valuesMap.get("name").length() - 2);
                mavenObj.setName(name);
            }

            // tag example in bazel query
            // tags = [
            // "__WS_DO_NOT_USE_fetch_artifact_javax_annotation_jsr250_api_1_0",
            //"maven_coordinates=javax.annotation:jsr250-api:1.0",
            //"naming=__WS_DO_NOT_USE_fetch_artifact",
            //"rule_name=javax_annotation_jsr250_api"
            //],
            if (valuesMap.containsKey("tags")) {
                // Tags must be handled before jars and aar, because parseUrl only derives
                // coordinates from the URL when the artifact is still unset.
                parseTags(mavenObj, valuesMap);
            }
            // jar example jars = [".../artifactory/3rdparty/com/google/code/gson/gson/2.8.6/com.google.code.gson-gson-2.8.6.jar"],
            if (valuesMap.containsKey("jars")) {
                String url = valuesMap.get("jars");
                parseUrl(mavenObj, url, "jar");
            }
            // jar example aar = "https://jitpack.io/com/github/lorlerix/build-java/v15.0.11/build-java-v15.0.11.aar",
            if (valuesMap.containsKey("aar")) {
                String url = valuesMap.get("aar");
                // When both jars and aar are present, a URL ending in .aar overwrites the file
                // name taken from jars.
                parseUrl(mavenObj, url, "aar");
            }
            // dependencies
            if (valuesMap.containsKey("deps")) {
                parseDeps(mavenObj, valuesMap);
            }
            mavenObjects.add(mavenObj);
        }
        return mavenObjects;
    }

    /**
     * The following parsing will handle tags as below:
     * <p>
     * tags = [
     * "__WS_DO_NOT_USE_fetch_artifact_javax_annotation_jsr250_api_1_0",
     * "maven_coordinates=javax.annotation:jsr250-api:1.0",
     * "naming=__WS_DO_NOT_USE_fetch_artifact",
     * "rule_name=javax_annotation_jsr250_api"
     * ],
     *
     * @param mavenObj  java object to be filled
     * @param valuesMap map of attributes
     */
    private void parseTags(MavenJavaObject mavenObj, Map<String, String> valuesMap) {
        // remove the first 2 characters and last 3 (" ],")
        String tags = valuesMap.get("tags").substring(2, valuesMap.get("tags").length() - 3);
        // Coordinates are read only when the trimmed text begins with maven_coordinates; otherwise
        // nothing is set here.
        if (tags.startsWith(MAVEN_COORDINATES) && tags.contains("=")) {
            String[] mavenTags = tags.split("=");

            //e.g mavenTags[1] "org.opentest4j:opentest4j:1.1.1-SNAPSHOT"
            String[] mavenCoordinates = mavenTags[1].split(":");

            // Fewer than three colon parts leaves group, artifact and version unset; beyond three,
            // only the first three are used.
            if (mavenCoordinates.length>2) {
                String group =mavenCoordinates[0];
                String artifact =mavenCoordinates[1];
                String version =mavenCoordinates[2];

                mavenObj.setGroup(group);
                mavenObj.setArtifact(artifact);
                mavenObj.setVersion(version);
            }
        }
    }

    /**
     * parse URL  example 
     * .../artifactory/3rdparty/com/google/code/gson/gson/2.8.6/com.google.code.gson-gson-2.8.6.jar
     *
     * @param mavenObj    java object to be filled
     * @param url         url input
     * @param archiveType jar or aar
     */
    private void parseUrl(MavenJavaObject mavenObj, String url, String archiveType) {
        // Cuts off whatever follows the last occurrence of the archive type, such as a closing
        // quote and bracket. If the type never occurs, lastIndexOf gives -1 and the cut keeps a
        // two-character prefix, which fails the check below.
        String urlInput = url.substring(0, url.lastIndexOf(archiveType) + archiveType.length());
        // The type text can also appear elsewhere in the URL; only a real .jar or .aar ending sets
        // anything.
        if (urlInput.endsWith("." + archiveType)) {
            //this is parsing parse url for jar
            //  .../artifactory/3rdparty/com/google/code/gson/gson/2.8.6/com.google.code.gson-gson-2.8.6.jar
            int indexOfJarSlash = urlInput.lastIndexOf('/');
            // including '/'                    /com.google.code.gson-gson-2.8.6.jar
            String jar = urlInput.substring(indexOfJarSlash + 1);

            mavenObj.setFileName(jar);

            // in case we don't have tags and coordinates we will parse it from jar name
            if (mavenObj.getArtifact() == null) {

                //.../artifactory/3rdparty/com/google/code/gson/gson/2.8.6
                String urlWithoutJarName = urlInput.substring(0, indexOfJarSlash);
                // for com_google_code_gson_gson_2_8_6 will be 2.8.6
                int indexOfVersionSlash = urlWithoutJarName.lastIndexOf('/');

                String version = urlWithoutJarName.substring(indexOfVersionSlash + 1);
                mavenObj.setVersion(version);

                //.../artifactory/3rdparty/com/google/code/gson/gson
                String urlWithoutJarAndVersion = urlInput.substring(0, indexOfVersionSlash);
                // for com_google_code_gson_gson_2_8_6 will be gson
                int indexOfArtifactSlash = urlWithoutJarAndVersion.lastIndexOf('/');
                String artifact = urlWithoutJarAndVersion.substring(indexOfArtifactSlash + 1);

                mavenObj.setArtifact(artifact);
                // The +2 counts the underscores before the artifact and before the version in the
                // name. E.g. name com_google_code_gson_gson_2_8_6 (31 chars), artifact gson (4)
                // and version 2.8.6 (5) give 11. The first 20 characters, com_google_code_gson,
                // become group com.google.code.gson. This relies on each dot of the version
                // appearing as one underscore.
                int artifactVersionLength = artifact.length() + version.length() + 2;
                String name = mavenObj.getName();
                // If the name is not longer than that, the group stays unset.
                if (name.length() > artifactVersionLength) {
                    //com_google_code_gson from  "com_google_code_gson_gson_2_8_6",
                    String group = name.substring(0, name.length() - artifactVersionLength).replace("_",".");
                    mavenObj.setGroup(group);
                }
            }
        }
    }


    /**
     * excepted blockLine
     * name = "junit_junit",
     * "c01d11279a99b6a42b5ff914577321d4ec27f2c1:junit:junit:4.13.2",
     */
    private List<DependencyInfo> parseMavenRepository(RuleBlock javaBlock, String workspaceFile) {
        List<String> blockLines = javaBlock.getBlockInfo();
        List<DependencyInfo> dependencyInfos = new LinkedList<>();
        // Drops the "(" marker and the ")" line that bazelRuleBlocksParser adds, since neither is
        // an attribute.
        blockLines.removeIf(line -> line.equals("(") || line.equals(")"));
        boolean insideBlock = false;
        // Only lines after one containing '[' and before one containing ']' are read as artifacts.
        // The state flips after a line is handled, so the '[' line itself is never parsed.
        for (String line : blockLines) {
            if (insideBlock) {
                DependencyInfo depInfo = new DependencyInfo();
                String depLine = line.replaceAll("[\",]", "").trim();
                String[] splitLine = depLine.split(":");
                // Four colon parts mean sha1:group:artifact:version, three mean
                // group:artifact:version; any other count skips the line.
                if (splitLine.length == 4) {
                    depInfo.setSha1(splitLine[0]);
                    depInfo.setGroupId(splitLine[1]);
                    depInfo.setArtifactId(splitLine[2]);
                    depInfo.setVersion(splitLine[3]);
                } else if (splitLine.length == 3) {
                    depInfo.setGroupId(splitLine[0]);
                    depInfo.setArtifactId(splitLine[1]);
                    depInfo.setVersion(splitLine[2]);
                } else {
                    continue;
                }
                depInfo.setDependencyType(DependencyType.MAVEN);

                // update dependencies found
                String artifactVersion = depInfo.getArtifactId() + "-" + depInfo.getVersion();
                // A repeated artifact-version is kept only if the stored one has a blank sha1. It
                // then replaces the stored one in the map and is returned by this call; otherwise
                // it is dropped.
                if (dependenciesFound.containsKey(artifactVersion)) {
                    if (StringUtils.isBlank(dependenciesFound.get(artifactVersion).getSha1())) {
                        dependenciesFound.put(artifactVersion, depInfo);
                        depInfo.setDependencyFile(workspaceFile);
                        dependencyInfos.add(depInfo);
                    }
                } else {
                    dependenciesFound.put(depInfo.getArtifactId() + "-" + depInfo.getVersion(), depInfo);
                    depInfo.setDependencyFile(workspaceFile);
                    dependencyInfos.add(depInfo);
                }

                String additionalSha1 = DependencyInfoUtils.calculateAdditionalSha1(depInfo.getArtifactId().toLowerCase(), depInfo.getVersion().toLowerCase(), depInfo.getDependencyType());
                depInfo.setAdditionalSha1(additionalSha1);
                depInfo.getChecksums().put(ChecksumType.ADDITIONAL_SHA1, additionalSha1);
            }
            if (line.contains("[")) {
                insideBlock = true;
            } else if (line.contains("]")) {
                insideBlock = false;
            }
        }
        return dependencyInfos;
    }

    /**
     * parse java line representation of the jar information
     *
     * @param javaBlock java block to be parsed
     * @return singleton list with the DependencyInfo containing data about java block
     */
    private List<DependencyInfo> parseMavenJar(RuleBlock javaBlock, String workspaceFile) {
        List<String> blockLines = javaBlock.getBlockInfo();
        DependencyInfo depInfo = new DependencyInfo();
        Map<String, String> mapValues = new HashMap<>();
        String[] splitLine;
        String depLine;

        blockLines.removeIf(line -> line.equals("(") || line.equals(")"));

        for (String line:blockLines) {
            // Each remaining line is read as key = value, and the value loses its quotes and
            // commas.
            splitLine = line.split("=");
            depLine = splitLine[1].replaceAll("[\",]","").trim();
            mapValues.put(splitLine[0].trim(), depLine);
        }

        // Handle artifact attributes
        String artifacts = mapValues.get("artifact");
        if (artifacts != null) {
            // The artifact string needs at least group:artifact:version.
            String[] mavenArtifact = artifacts.split(":");
            depInfo.setGroupId(mavenArtifact[0]);
            depInfo.setArtifactId(mavenArtifact[1]);
            depInfo.setVersion(mavenArtifact[2]);
        }
        String sha1 = mapValues.get("sha1");
        if (sha1 != null) {
            depInfo.setSha1(sha1);
        }
        // artifact_id, group_id and version are applied after artifact, so they win over it.
        String artifact_id = mapValues.get("artifact_id");
        if (artifact_id != null) {
            depInfo.setArtifactId(artifact_id);
        }
        String group_id = mapValues.get("group_id");
        if (group_id != null) {
            depInfo.setGroupId(group_id);
        }
        String version = mapValues.get("version");
        if (version != null) {
            depInfo.setVersion(version);
        }

        depInfo.setDependencyType(DependencyType.MAVEN);

        String additionalSha1 = DependencyInfoUtils.calculateAdditionalSha1(depInfo.getArtifactId().toLowerCase(), depInfo.getVersion().toLowerCase(), depInfo.getDependencyType());
        depInfo.setAdditionalSha1(additionalSha1);
        depInfo.getChecksums().put(ChecksumType.ADDITIONAL_SHA1, additionalSha1);
        depInfo.setDependencyFile(workspaceFile);
        return Collections.singletonList(depInfo);
    }


    /**
     * exclude all sha1 maven files
     *
     * @return List of all exclude regex of maven files.
     */
    @Override
    public List<String> getExcludes() {
        List<String> excludes = new LinkedList<>();
        // Keeps checksum files, source archives and anything under a jar folder out of the scan.
        excludes.add("**/*.sha1");
        excludes.add("**/*sources*");
        excludes.add("**/jar/**/*");
        return excludes;
    }

    /**
     * getter for the resolver name
     *
     * @return resolver name
     */
    @Override
    public String getResolverName() {
        return "maven";
    }


    /**
     * fetch the sha1 value from the resolved dependency binary file
     *
     * @param dependencies list of dependencies
     * @param binaryFiles  files found inside external folder
     */
    @Override
    public void fetchSha1FromBinary(String[] binaryFiles, List<DependencyInfo> dependencies) {
        logger.debug("BazelMavenParser - fetchSha1FromBinary - Start");
        try {
            fetchDependencySha1AndSystemPath(dependencies, binaryFiles);
        } catch (IOException e) {
            // The failure is only logged at debug level; dependencies handled before it keep their
            // values.
            logger.debug("IOException: {}", e.getMessage());
        }
        logger.debug("BazelMavenParser - fetchSha1FromBinary - End");
    }

    private void fetchDependencySha1AndSystemPath(Collection<DependencyInfo> dependencies, String[] binaryFiles) throws IOException {
        for (DependencyInfo dependency : dependencies) {
            for (String filePath : binaryFiles) {
                File file = Paths.get(filePath).toFile();

                // A known file name must match exactly. Without one, any file starting with
                // artifact-version. matches, and the first match wins.
                if ((dependency.getFilename() != null && file.getName().equals(dependency.getFilename())) || (dependency.getFilename() == null && file.getName().startsWith(dependency.getArtifactId() + "-" + dependency.getVersion() + "."))) {
                    // An existing sha1 is kept, and only the system path is updated. A file that
                    // cannot be read leaves this sha1 unset; the walk goes on.
                    if (dependency.getSha1() == null) {
                        try {
                            dependency.setSha1(DependencyCalculator.calculateSHA1(file));
                        } catch (IOException e) {
                            logger.warn("Failed to calculate the sha1 of {}: {}", filePath, e.getMessage());
                        }
                    }
                    dependency.setSystemPath(filePath);
                    break;
                }
            }

            // Children are searched even when the parent found no file.
            Collection<DependencyInfo> children = dependency.getChildren();
            if (children != null && !children.isEmpty()) {
                fetchDependencySha1AndSystemPath(children, binaryFiles);
            }
        }
    }

    /**
     * Based on the name of the dependency and the version,
     * create the general regex to be found under the external folder
     *
     * @param dependencyInfosWithoutSha1 list of dependencies without Sha1
     * @return all regex of all relevant files to include
     */
    @Override
    public List<String> getIncludes(List<DependencyInfo> dependencyInfosWithoutSha1) {
        List<String> includes = new LinkedList<>();
        if (!dependencyInfosWithoutSha1.isEmpty()) {
            fillIncludes(dependencyInfosWithoutSha1, includes);
        }
        return includes;
    }

    private void fillIncludes(Collection<DependencyInfo> dependencyInfosWithoutSha1, List<String> includes) {
        for (DependencyInfo depInfo: dependencyInfosWithoutSha1) {
            if (StringUtils.isNotBlank(depInfo.getFilename())) {
                includes.add("**/*" + depInfo.getFilename());
            // we will try to guess the name
            } else if (StringUtils.isNotBlank(depInfo.getArtifactId()) && StringUtils.isNotBlank((depInfo.getVersion()))) {
                // Guesses artifact-version.* when no file name is known. A dependency with neither
                // a file name nor artifact and version adds no pattern.
                includes.add("**/*" + depInfo.getArtifactId() +"-" + depInfo.getVersion() + "." + "*");
            }
            // Children are added whether or not they already have a sha1.
            Collection<DependencyInfo> children = depInfo.getChildren();
            if (children != null && !children.isEmpty()) {
                fillIncludes(children, includes);
            }
        }
    }
}
