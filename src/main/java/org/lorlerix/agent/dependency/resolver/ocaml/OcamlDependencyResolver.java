/*
 * Resolves OPAM dependencies for OCaml projects by running opam through a shared Cli and handing
 * the project folder and .opam files to OcamlDependencyCollector. resolveDependencies checks that
 * opam answers a version call, validates the configured switch, optionally runs opam install for
 * each .opam file, then wraps the collected projects, exclude globs and dependency type in a
 * ResolutionResult. The switch name, the collector and the OpamCommands builder are shared state
 * that handleOpamSwitch may replace mid-run, so the later steps see the switch that check leaves.
 * The properties constructor builds every helper these steps use.
 */
package org.lorlerix.agent.dependency.resolver.ocaml;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.lorlerix.agent.api.model.AgentProjectInfo;
import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.agent.dependency.resolver.AbstractDependencyResolver;
import org.lorlerix.config.interfaces.EnableDependencyResolver;
import org.lorlerix.modules.ResolutionResult;
import org.lorlerix.utils.OsUtils;
import org.lorlerix.utils.cli.Cli;
import org.lorlerix.utils.logger.LoggerFactory;

@EnableDependencyResolver(enableFlags = {"ocaml.resolveDependencies"}, disableFlags = {"quickMode"})
public class OcamlDependencyResolver extends AbstractDependencyResolver {
    private final static Logger logger = LoggerFactory.getLogger(OcamlDependencyResolver.class);

    private OcamlDependencyCollector ocamlDependencyCollector;
    private String ocamlSwitchName;
    // When true, opam install runs once per bom file before collection.
    private boolean ocamlRunPreStep;
    // Inverted into the result's multi-project flag, so true yields a single, non-multi-project
    // result.
    private boolean ocamlAggregateModules;
    private boolean ocamlIgnoreSourceFiles;
    // Given to both the collector and OpamCommands, where "test"/"with-test" and "doc"/"with-doc"
    // drop the matching opam flags.
    private String[] ocamlIgnoredScopes;
    private Cli cli;
    private OpamCommands opamCommands;

    private static final String OPAM_EXTENSION = ".opam";

    private List<String> OCAML_EXTENSIONS = Arrays.asList(".cma", ".cmo", ".cmx", ".cmxa", ".cmi", ".cmti",
            ".cmt", ".cmxs", ".ml", ".mli", ".mll", ".mly", ".ml4");

    /* --- Constructors --- */

    public OcamlDependencyResolver() {}

    // Each key must be present with the expected type: a missing boolean fails on unboxing with
    // NullPointerException, and a wrong type fails with ClassCastException. The scopes array must
    // not be null, because OpamCommands iterates over it.
    public OcamlDependencyResolver(Map<String, Object> properties) {
        ocamlIgnoreSourceFiles = (boolean) properties.get("ocaml.ignoreSourceFiles");
        ocamlSwitchName = (String) properties.get("ocaml.switchName");
        ocamlAggregateModules = (boolean) properties.get("ocaml.aggregateModules");
        ocamlRunPreStep = (boolean) properties.get("ocaml.runPreStep");
        ocamlIgnoredScopes = (String[]) properties.get("ocaml.ignoredScopes");
        // The collector and the command builder get the switch name as configured; handleOpamSwitch
        // builds them again when it clears the name.
        this.ocamlDependencyCollector = new OcamlDependencyCollector(this.ocamlSwitchName, ocamlIgnoredScopes);
        this.cli = new Cli();
        this.opamCommands = new OpamCommands(this.ocamlSwitchName, ocamlIgnoredScopes);
    }

    /* --- Overridden methods --- */

    @Override
    protected ResolutionResult resolveDependencies(String projectFolder, String topLevelFolder, Set<String> bomFiles) {
        // Returns null before any opam command is run.
        if (OsUtils.isWindows()) {
            logger.warn("Ocaml resolver isn't supported on Windows");
            return null;
        }

        // Runs "opam --version" in the top-level folder; only the Cli error flag is checked and
        // the output is discarded.
        cli.runCmd(topLevelFolder, opamCommands.getOpamVersionCmdParams());
        if (cli.isErrorInProcess()) {
            logger.debug("Failed to get opam version.");
            logger.warn("Please install opam.");
            return null;
        }
        // Must run before the pre-step, so that the install and the collection use the switch that
        // the check leaves.
        handleOpamSwitch(topLevelFolder);

        // run pre step if configured
        if (ocamlRunPreStep) {
            // A failed install is only logged inside runPreStep, so the remaining bom files are
            // still installed and collection still runs.
            for (String bomFile : bomFiles) {
                runPreStep(topLevelFolder, bomFile);
            }
        }


        Collection<String> excludes = new HashSet<>();
        if (this.ocamlIgnoreSourceFiles) {
            getSourceFileExtensions().forEach(s -> excludes.add("**/*" + s));
        }

        Map<AgentProjectInfo, Path> projects = ocamlDependencyCollector.collectDependencies(topLevelFolder, bomFiles);
        ResolutionResult resolutionResult = new ResolutionResult(projects, excludes, getDependencyType(), topLevelFolder);
        // With aggregation off (false) the result is multi-project, one entry per collected
        // project.
        resolutionResult.setMultiProject(!ocamlAggregateModules);

        return resolutionResult;
    }

    // A blank name skips the check entirely. If listing fails, or no line of "opam switch list
    // --short" equals the name after trimming, the name is cleared here, and with it the switch of
    // the commands, so that opam's current switch is used.
    private void handleOpamSwitch(String rootDirectory) {
        if (StringUtils.isNotBlank(this.ocamlSwitchName)) {
            boolean switchFound = false;
            // The listing carries no switch argument, so it returns every switch, one per line.
            List<String> opamSwitchesListResult = cli.runCmd(rootDirectory, opamCommands.getOpamSwitchesList());
            if (!cli.isErrorInProcess()) {
                for (String opamSwitchValue : opamSwitchesListResult) {
                    // Lines are trimmed before the exact comparison, so "  default " matches a
                    // configured "default", while a different case does not.
                    if (opamSwitchValue.trim().equals(ocamlSwitchName)) {
                        switchFound = true;
                        break;
                    }
                }
            }
            else {
                logger.warn("Failed to get opam switches list");
            }
            if (!switchFound) {
                logger.warn("Ocaml opam switch '{}' was not found", this.ocamlSwitchName);
                this.ocamlSwitchName = "";
                this.ocamlDependencyCollector = new OcamlDependencyCollector(this.ocamlSwitchName, ocamlIgnoredScopes);
                this.opamCommands = new OpamCommands(this.ocamlSwitchName, ocamlIgnoredScopes);
            }
        }
    }

    // Builds "opam install <bomFile> -y" plus any switch and scope flags; an error is logged, not
    // thrown.
    private void runPreStep(String rootDirectory, String bomFile) {
        cli.runCmd(rootDirectory, opamCommands.getOpamInstallCmdParams(bomFile));
        if (cli.isErrorInProcess()) {
            logger.debug("Failed to run ocaml pre step");
            logger.warn("Error while running ocaml pre step opam install");
        }
    }

    @Override
    public String[] getValidateCommandParams() {
        // Uses the same "opam --version" call that resolveDependencies runs first.
        return opamCommands.getOpamVersionCmdParams();
    }

    @Override
    public Collection<String> getExcludes() {
        return new LinkedList<>();
    }

    @Override
    public DependencyType getDependencyType() {
        return DependencyType.OPAM;
    }

    @Override
    public String getDependencyTypeName() {
        return DependencyType.OPAM.name();
    }

    @Override
    public String[] getBomPattern() {
        // Matches .opam files at any depth below the scanned folder.
        return new String[]{"**/*" + OPAM_EXTENSION};
    }

    @Override
    public Collection<String> getManifestFiles() {
        return Collections.singletonList(OPAM_EXTENSION);
    }

    @Override
    protected Collection<String> getLanguageExcludes() {
        return new LinkedList<>();
    }

    @Override
    public Collection<String> getSourceFileExtensions() {
        return OCAML_EXTENSIONS;
    }

    @Override
    public Collection<String> getRecommendationIncludes() {
        // Returns null rather than an empty collection.
        return null;
    }

    @Override
    public void recommendationHandler(Set<String> filesSet, Map<String, Object> params) {
    }
}
