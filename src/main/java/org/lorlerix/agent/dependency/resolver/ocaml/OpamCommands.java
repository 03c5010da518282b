/*
 * Builds the argument arrays for the opam command lines that the OCaml resolver and collector run
 * through Cli. The switch name and ignored scopes are fixed in the constructor. A non-empty switch
 * name adds "--switch <name>" to the config, install, list and repository commands. Install and
 * list commands also get --with-doc and --with-test unless the matching scope is ignored, while
 * the version and switch-list commands carry neither. Every call builds a new array.
 */
package org.lorlerix.agent.dependency.resolver.ocaml;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class OpamCommands {

    private String switchName;
    private String directory;
    private String[] ignoredScopes;


    /**
     * Both start false, so unless a scope is ignored both --with-doc and --with-test are added.
     */
    private boolean ignoreTest;
    private boolean ignoreDoc;

    /* --- Static members --- */

    private static final String OPAM = "opam";
    private static final String SWITCH = "switch";
    private static final String SHOW = "show";
    private static final String INSTALL = "install";
    private static final String LIST = "list";
    private static final String CONFIG = "config";
    private static final String REPOSITORY = "repository";
    private static final String VERSION = "--version";
    private static final String SWITCH_PARAM = "--switch";
    private static final String WITH_DOC_PARAM = "--with-doc";
    private static final String WITH_TEST_PARAM = "--with-test";
    private static final String REQUIRED_BY_PARAM = "--required-by";
    private static final String RECURSIVE_PARAM = "--recursive";
    private static final String SHORT_PARAM = "--short";
    private static final String COLUMNS_PARAM = "--columns";
    private static final String SEPARATOR_PARAM = "--separator";

    /* --- Constructors --- */
    public OpamCommands(String switchName, String[] ignoredScopes) {
        this.switchName = switchName;
        this.ignoredScopes = ignoredScopes;
        // Matching is exact and case-sensitive, so {"doc"} sets only ignoreDoc and "Doc" sets
        // nothing.
        for(String scope : ignoredScopes) {
            if (scope.equals("test") || scope.equals("with-test")) {
                this.ignoreTest = true;
            }
            if (scope.equals("doc") || scope.equals("with-doc")) {
                this.ignoreDoc = true;
            }
        }
    }


    /* --- Commands params --- */

    public String[] getOpamVersionCmdParams() {
        return new String[] {OPAM, VERSION};
    }

    public String[] getOpamConfigCmdParams() {
        // Copied into a LinkedList because the list from Arrays.asList is fixed-size and the add
        // calls below would throw UnsupportedOperationException.
        List<String> cmdParams = new LinkedList<>(Arrays.asList(OPAM, CONFIG, LIST));
        addSwitchParam(cmdParams);
        return cmdParams.toArray(new String[0]);
    }

    public String[] getOpamInstallCmdParams(String bomFile) {
        // For example, bom "a.opam" with switch "s1" and no ignored scopes gives: opam install
        // a.opam -y --switch s1 --with-doc --with-test.
        List<String> cmdParams = new LinkedList<>(Arrays.asList(OPAM, INSTALL, bomFile, "-y"));
        addSwitchParam(cmdParams);
        addScopesParams(cmdParams);
        return cmdParams.toArray(new String[0]);
    }

    public String[] getOpamListCmdParams(String packageName, boolean pinned) {
        List<String> cmdParams;
        // Both forms list the recursive requirements of packageName with "|" separators and
        // --short. The pinned form shows only the package column and adds --pinned; the other
        // shows name, version and package.
        if (pinned) {
            cmdParams = new LinkedList<>(Arrays.asList(OPAM, LIST, REQUIRED_BY_PARAM, packageName, RECURSIVE_PARAM, SEPARATOR_PARAM, "|", SHORT_PARAM, COLUMNS_PARAM, "package", "-i", "--pinned"));
        }
        else {
            cmdParams = new LinkedList<>(Arrays.asList(OPAM, LIST, REQUIRED_BY_PARAM, packageName, RECURSIVE_PARAM, SEPARATOR_PARAM, "|", SHORT_PARAM, COLUMNS_PARAM, "name,version,package", "-i"));
        }
        addSwitchParam(cmdParams);
        addScopesParams(cmdParams);
        return cmdParams.toArray(new String[0]);
    }

    public String[] getOpamSwitchesList() {
        // Takes no switch parameter, since it lists every switch for the resolver to compare
        // against.
        List<String> cmdParams = new LinkedList<>(Arrays.asList(OPAM, SWITCH, LIST, SHORT_PARAM));
        return cmdParams.toArray(new String[0]);
    }

    public String[] getOpamSwitchRepositoriesList() {
        List<String> cmdParams = new LinkedList<>(Arrays.asList(OPAM, REPOSITORY, LIST, SHORT_PARAM));
        addSwitchParam(cmdParams);
        return cmdParams.toArray(new String[0]);
    }


    /* --- Utils --- */

    private void addSwitchParam(List<String> cmdParams) {
        // A null or empty name, as left by the resolver after a failed switch check, adds nothing,
        // so opam uses its current switch.
        if (StringUtils.isNotEmpty(this.switchName)) {
            cmdParams.add(OpamCommands.SWITCH_PARAM);
            cmdParams.add(this.switchName);
        }
    }

    private void addScopesParams(List<String> cmdParams) {
        // The flags are appended at the end, after any switch parameter.
        if (!this.ignoreDoc) {
            cmdParams.add(WITH_DOC_PARAM);
        }
        if (!this.ignoreTest) {
            cmdParams.add(WITH_TEST_PARAM);
        }
    }
}
