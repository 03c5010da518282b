import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.lorlerix.agent.api.model.AgentProjectInfo;
import org.lorlerix.agent.api.model.Coordinates;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.client.LorlerixService;

import lorlerix.analysis.server.FSAgentServer;
import lorlerix.analysis.vulnerabilities.VulnerabilitiesAnalysis;

/**
 * A reachability analysis of any type and level, as a caller makes it:
 * java -cp target/security-agent-1.0.0.jar examples/Reachability.java TYPE LEVEL APPLICATION SERVICE_URL API_KEY USER_KEY [PATH=SHA1 ...]
 * TYPE: java, javascript, python or dotnet; LEVEL: 0 rough, 1 JavaScript front end, 2 Java reflection;
 * each PATH=SHA1 is a dependency's file (or folder) and its sha1. Prints what the analysis gives.
 */
public class Reachability {

    public static void main(String[] args) throws Exception {
        List<DependencyInfo> dependencies = new ArrayList<>();
        for (int i = 6; i < args.length; i++) {
            String[] dependency = args[i].split("=", 2);
            DependencyInfo info = new DependencyInfo(null, new File(dependency[0]).getName(), null);
            info.setSystemPath(new File(dependency[0]).getAbsolutePath());
            info.setSha1(dependency[1]);
            info.initAnalysisInputs();
            dependencies.add(info);
        }
        AgentProjectInfo project = new AgentProjectInfo();
        project.setCoordinates(new Coordinates(null, new File(args[2]).getName(), null));
        project.setDependencies(dependencies);
        FSAgentServer server = new FSAgentServer(project, new LorlerixService("example", "1.0.0", "1.0.0", args[3]), args[4], args[5]);

        VulnerabilitiesAnalysis analysis = VulnerabilitiesAnalysis.getAnalysis(args[0], Integer.parseInt(args[1]));
        if (!analysis.checkFile(new File(args[2]).getAbsoluteFile())) {
            System.out.println("The " + args[0] + " analysis does not take " + args[2]);
        }
        analysis.runAnalysis(server, dependencies, new HashMap<>()).forEach(System.out::println);
        System.exit(0);
    }
}
