/*
 * Resolves GOPATH and GO111MODULE once at class load, preferring the output of "go env <name>" and
 * falling back to the process environment. The results are cached in a static map that the two
 * getters read.
 */
package org.lorlerix.agent.dependency.resolver.go;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.lorlerix.utils.cli.Cli;
import org.lorlerix.utils.logger.LoggerFactory;

public class GoUtils {

    private static final Logger logger = LoggerFactory.getLogger(GoUtils.class);
    private static final String ENV = "env";
    private static final String[] ENV_VARS = {"GOPATH", "GO111MODULE"};
    /**
     * Filled only by init during static initialisation. A value stays null when neither source
     * provides it.
     */
    private static final Map<String, String> goEnvValues = new HashMap<>();

    static {
        init();
    }

    public static String getEnvVariableGoPath() {
        return goEnvValues.get("GOPATH");
    }

    public static String getEnvVariableGo111Module() {
        return goEnvValues.get("GO111MODULE");
    }

    /**
     * Each variable's failure is caught separately, so one failing lookup does not stop the other.
     * Blank "go env" output is treated as missing.
     */
    private static synchronized void init() {
        for (String envVar : ENV_VARS) {
            String goEnv = null;
            try {
                goEnv = extractValueFromGoEnv(envVar);
            } catch (Exception ex) {
                logger.warn("GoUtils - init - failed initializing {}, error message: {}", envVar, ex.getMessage());
                logger.debug("GoUtils - init - failed initializing {}", envVar, ex);
            }
            if (StringUtils.isBlank(goEnv)) {
                goEnv = System.getenv(envVar);
                logger.debug("GoUtils - init - value for {} from system environment set to {}", envVar, goEnv);
            } else {
                logger.debug("GoUtils - init - value for {} from 'go env' set to {}", envVar, goEnv);
            }
            goEnvValues.put(envVar, goEnv);
        }
    }

    /**
     * Runs "go env NAME" in the current directory with a fresh Cli and takes the first non-blank
     * output line. Returns null on a process error or when only blank lines are printed.
     */
    private static String extractValueFromGoEnv(String varName) {
        String varValue = null;
        Cli cli = new Cli();
        String[] params = cli.getCommandParams("go", ENV, varName);
        List<String> resultLines = cli.runCmd(".", params);
        if (!cli.isErrorInProcess()){
            for (String line: resultLines){
                if (StringUtils.isNotBlank(line)){
                    varValue = line;
                    break;
                }
            }
        }
        return varValue;
    }
}
