/*
 * Runs sbt commands in the manifest's folder and turns their [info] output into per-project
 * records (sbt version, directory, id, lock file), plus coordinates for the report. The project
 * map, dot map, current project and temp-path set are injected through setters and shared across
 * the methods, so they must be set before any step runs. sbtCommander returns cleaned output in
 * reverse order. sbtProjFieldSetter reads a value from that list and passes it to
 * projFieldChooser, which fills the record and marks finished steps. sbtRunnerPerProj reads those
 * marks to choose which projects still need a sub-task, and cleanUp removes temporary files
 * afterwards.
 */
package org.lorlerix.agent.dependency.resolver.sbt.New;

import com.google.gson.Gson;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.lorlerix.agent.api.model.AgentProjectInfo;
import org.lorlerix.agent.api.model.Coordinates;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.dependency.resolver.sbt.New.model.SbtLock;
import org.lorlerix.agent.dependency.resolver.sbt.New.model.SbtProj;
import org.lorlerix.utils.command.Command;
import org.lorlerix.utils.command.ToolVersion;
import org.lorlerix.utils.files.FilesUtils;
import org.lorlerix.utils.logger.LoggerFactory;
import org.lorlerix.utils.metrics.MetricsUtils;
import org.lorlerix.utils.scaResults.dto.CmdRes;

public class SbtUtils {
    private static final String SBT_VERSION_METRIC = "SBT";
    private final Logger logger;
    private final String manifest;
    private final String baseDir;
    /**
     * None of these four fields is initialized here; each must be injected through its setter
     * before the methods that read it run, or they throw on the null.
     */
    private Map<String, SbtProj> projects;
    /**
     * Maps each value reported for the dot field back to the project it was read for; filled by
     * projFieldChooser.
     */
    private Map<String, String> dotToProj;
    private String curProj;
    /**
     * Paths deleted by cleanUp; a path stays in the set until its delete succeeds.
     */
    private Set<String> tempPaths;

    public final String LOCK_FILE = "build.sbt.lock";
    public final String PLUGINS_FILE = "mend-plugins.sbt";
    public final String DOT = "dot";
    public final String VER = "ver";
    public final String DIR = "dir";
    public final String ID = "id";
    /**
     * Captures three colon-separated parts with no space in the last, e.g. "[info]
     * com.acme:core_2.13:1.0" yields "com.acme:core_2.13:1.0"; the first two parts may be empty.
     */
    public final Pattern projIdRgx = Pattern.compile("\\[info]\\s{1,2}([^:]*:[^:]*:\\S*)");

    public SbtUtils(String manifest) {
        this.logger = LoggerFactory.getLogger(SbtUtils.class);
        this.manifest = manifest;
        // The manifest path must have a parent directory, otherwise getParent returns null and
        // this throws; every sbt command runs from this directory.
        this.baseDir = Paths.get(manifest).getParent().toString();
    }

    // a function for executing the sbt Command Line and processing the output
    public List<String> sbtCommander(List<String> args) {
        // Every run is prefixed with the sbt launcher and a setting that forces the info log level
        // before the caller's arguments run.
        List<String> fixedArgs = Arrays.asList("sbt", "set every logLevel := Level.Info");
        args = ListUtils.union(fixedArgs, args);
        Command cmd = new Command(baseDir, args);
        cmd.setCmdRes(new CmdRes("sbt", manifest, true));
        cmd.setAppendFailure(false);
        cmd.execute();
        List<String> output = cmd.getOutputLines().stream().map(line -> {
            // remove ansi escape sequences
            line = line.replaceAll("\u001b\\[[0-9;]+[mA-K]", "");
            // replace tabs with spaces
            line = line.replaceAll("\t", " ");
            return line;
        }).collect(Collectors.toList());
        // The list is returned last line first, so for a caller holding index i, index i - 1 is
        // the line sbt printed right after line i.
        Collections.reverse(output);
        return output;
    }

    /**
     * Runs subTask for the project named after the base folder, then for curProj, then for each
     * project whose steps lack the step. The base project runs unconditionally and is then marked.
     * curProj is skipped if already marked, e.g. when it is the base project. The final loop does
     * not mark the step itself, so only the two projects handled above are skipped there because
     * of this call.
     */
    public void sbtRunnerPerProj(String step, Function<String, Void> subTask) {
        // run the sbt Command Line per project
        String baseName = Paths.get(baseDir).getFileName().toString();
        if (projects.containsKey(baseName)) {
            subTask.apply(baseName);
            projects.get(baseName).getSteps().add(step);
        }
        if (projects.containsKey(curProj)) {
            SbtProj proj = projects.get(curProj);
            if (!proj.getSteps().contains(step)) {
                subTask.apply(curProj);
                proj.getSteps().add(step);
            }
        }
        for (String projName : projects.keySet()) {
            SbtProj proj = projects.get(projName);
            if (!proj.getSteps().contains(step))
                subTask.apply(projName);
        }
    }

    /**
     * Reads the value from lines.get(i - 1), the line after the matched one in sbtCommander's
     * reversed output, so i must be at least 1. A non-empty headName overrides projName. An
     * unknown project or a line without [info] content logs a warning and changes nothing.
     */
    public void sbtProjFieldSetter(int i, String projName, String headName, String field, List<String> lines) {
        String name = headName;
        if (StringUtils.isEmpty(name))
            name = projName;
        if (!projects.containsKey(name)) {
            logger.warn("sbtProjFieldSetter - there is no match between project name {} and the list of identified project names", name);
            return;
        }
        SbtProj proj = projects.get(name);

        String val = parseInfoLine(lines.get(i - 1));
        if (val.equals("")) {
            logger.warn("sbtProjFieldSetter - failed to parse the {} field for the {} project", field, name);
            return;
        }
        projFieldChooser(proj, field, val, name);
    }

    public static void recordSbtVersion(String sbtVersion) {
        MetricsUtils.recordPMVersion(SBT_VERSION_METRIC, ToolVersion.parse(Collections.singletonList(sbtVersion)));
    }

    public String parseInfoLine(String line) {
        // parse a line that starts with [info] to get its content
        Matcher info = Pattern.compile("\\[info]\\s{1,2}(.*)").matcher(line);
        if (info.find()) {
            return info.group(1);
        }
        return "";
    }

    /**
     * A version is stored and recorded as a metric on each call. An id must fit projIdRgx, and it
     * marks the "info" step only if version and directory are already set, so those fields must
     * come first. A dot value is mapped to the project and marks "deps"; other field names change
     * nothing.
     */
    public void projFieldChooser(SbtProj proj, String field, String val, String projName) {
        switch (field) {
            case VER:
                proj.setSbtVer(val);
                recordSbtVersion(val);
                break;
            case DIR:
                proj.setDir(val);
                break;
            case ID:
                Matcher id = this.projIdRgx.matcher("[info] " + val);
                if (id.find()) {
                    proj.setId(id.group(1));
                    if (StringUtils.isNotEmpty(proj.getSbtVer()) && StringUtils.isNotEmpty(proj.getDir()))
                        proj.getSteps().add("info");
                } else {
                    logger.warn("projFieldChooser - failed to parse the id of the {} project", projName);
                    return;
                }
                break;
            case DOT:
                dotToProj.put(val, projName);
                proj.getSteps().add("deps");
                break;
        }
        projects.put(projName, proj);
    }

    /**
     * For each project with a directory, loads build.sbt.lock from it and keeps it only if it has
     * lock version 1 or more and a dependency list. Nothing is thrown: a missing file is noted
     * under "missinglockFile" and a parse or validity failure under "parsinglockFile" in the
     * project's result map.
     */
    public void lockfileParser() {
        // Parse the lockfile to make sure it is complete and valid.
        for (String projName : projects.keySet()) {
            SbtProj proj = projects.get(projName);
            if (StringUtils.isEmpty(proj.getDir()))
                continue;
            Path lock = Paths.get(proj.getDir(), LOCK_FILE);
            if (!lock.toFile().exists()) {
                logger.debug("Failed to create temporary lockfile for the {} project", projName);
                proj.getRes().put("missinglockFile", "");
                continue;
            }
            try {
                // Gson returns null for an empty file, which the check below turns into the
                // "invalid lock file" failure.
                SbtLock lockFile = new Gson().fromJson(FilesUtils.readAsString(lock.toString()), SbtLock.class);
                if (lockFile == null || lockFile.getLockVersion() < 1 || lockFile.getDependencies() == null) {
                    throw new Exception("invalid lock file");
                } else {
                    proj.setLock(lockFile);
                }
            } catch (Exception e) {
                logger.warn("lockfileParser - Failed to parse the lockfile {} for the {} project - {}", lock, projName, e.getMessage());
                proj.getRes().put("parsinglockFile", "Failed to parse the lockfile *" + lock + "* for the *" + projName + "* project - " + e.getMessage());
            }
        }
    }

    /**
     * An empty tree yields a project info with neither coordinates nor dependencies.
     */
    public AgentProjectInfo createProjectInfo(List<DependencyInfo> libsTree, Coordinates coordinates) {
        AgentProjectInfo agentProjectInfo = new AgentProjectInfo();
        if (!libsTree.isEmpty()) {
            agentProjectInfo.setCoordinates(coordinates);
            agentProjectInfo.getDependencies().addAll(libsTree);
        }
        return agentProjectInfo;
    }

    /**
     * With no current project the root is named after the base folder, e.g. base directory
     * /work/shop gives ("", "shop", "").
     */
    public Coordinates getRootCoordinates() {
        if (StringUtils.isNotEmpty(getCurProj())) {
            return getProjCoordinates(getCurProj());
        }
        String rootProjName = Paths.get(this.baseDir).getFileName().toString();
        return new Coordinates("", rootProjName, "");
    }

    /**
     * Takes group, artifact and version from the project's own entry in its libs, found by its id;
     * an unknown project, or one whose id is not among its libs, falls back to the name as
     * artifact with empty group and version.
     */
    public Coordinates getProjCoordinates(String projName) {
        SbtProj proj = projects.get(projName);
        if (proj != null && proj.getLibs().containsKey(proj.getId())) {
            DependencyInfo projLib = proj.getLibs().get(proj.getId());
            return new Coordinates(projLib.getGroupId(), projLib.getArtifactId(), projLib.getVersion());
        }
        return new Coordinates("", projName, "");
    }

    /**
     * Removes a path through the iterator, so the set can change while it is walked, and only
     * after its delete succeeds; failed paths stay and are logged at debug level.
     */
    public void cleanUp() {
        logger.debug("Cleaning up temporary sbt resolution files");
        for (Iterator<String> it = tempPaths.iterator(); it.hasNext();) {
            String path = it.next();
            try {
                FileUtils.forceDelete(FileUtils.getFile(path));
                it.remove();
            } catch (Exception e) {
                logger.debug("Failed to delete temporary file: {} - {}", path, e.getMessage());
            }
        }
    }

    public void setProjects(Map<String, SbtProj> projects) {
        this.projects = projects;
    }

    public void setDotToProj(Map<String, String> dotToProj) {
        this.dotToProj = dotToProj;
    }

    public void setCurProj(String curProj) {
        this.curProj = curProj;
    }

    public String getCurProj() {
        return this.curProj;
    }

    public void setTempPaths(Set<String> tempPaths) {
        this.tempPaths = tempPaths;
    }
}
