package unnamed;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.SneakyThrows;
import org.apache.commons.lang3.StringUtils;
import org.zeroturnaround.exec.ProcessExecutor;
import org.zeroturnaround.exec.ProcessResult;

import lorlerix.analysis.utils.LoggerQueueSingleton;
import lorlerix.analysis.utils.MessageCode;

/**
 * A jdeps run that writes the DOT graphs of archives, at one level of detail, into a folder. The
 * modular variant reads the versioned classes of multi-release jars for the running Java.
 */
public class DotTask {

    protected final File dotDir;
    protected final LoggerQueueSingleton logger;
    protected final boolean modular;
    private final String detail;
    private final String folderSuffix;

    /**
     * detail: the jdeps option of the level of detail; the graphs go to the DOT folder's path
     * followed by the folder suffix.
     */
    protected DotTask(File dotDir, LoggerQueueSingleton logger, boolean modular, String detail, String folderSuffix) {
        this.dotDir = dotDir;
        this.logger = logger;
        this.modular = modular;
        this.detail = detail;
        this.folderSuffix = folderSuffix;
    }

    /**
     * The suffix is appended to the path text, not added as a child name. A path of "out/dot" with
     * the suffix "_cls" gives the sibling folder "out/dot_cls".
     */
    private File outputDir() {
        return new File(dotDir.getPath() + folderSuffix);
    }

    protected final List<String> command(List<String> options, String classPath, List<String> targets) {
        // The output folder and the detail option come first and the targets come last, because
        // jdeps reads everything after the options as inputs.
        List<String> command = new ArrayList<>(Arrays.asList(JavaTools.jdeps, "-dotoutput", outputDir().getPath()));
        command.add(detail);
        if (modular) {
            // This is the feature number of the running Java. On 17.0.15 it is 17, so the
            // versioned classes up to release 17 are read.
            command.addAll(Arrays.asList("--multi-release", String.valueOf(Runtime.version().feature())));
        }
        // A null or blank class path adds no -cp at all, rather than an empty one.
        if (StringUtils.isNotBlank(classPath)) {
            command.addAll(Arrays.asList("-cp", classPath));
        }
        command.addAll(options);
        command.addAll(targets);
        return command;
    }

    /**
     * Runs jdeps on the targets with the class path; false, and the output logged, when it fails.
     */
    @SneakyThrows
    protected final boolean run(List<String> options, String classPath, List<String> targets, boolean verbose) {
        // The result of mkdirs is ignored, and a folder that already exists is kept as it is.
        outputDir().mkdirs();
        List<String> command = command(options, classPath, targets);
        // Error output is merged into the read output, so a failure's log shows the jdeps messages
        // in order.
        ProcessResult result = new ProcessExecutor(command).redirectErrorStream(true).readOutput(true).execute();
        // Any nonzero exit counts as a failure.
        if (result.getExitValue() != 0) {
            logger.log(MessageCode.EUA140 + ": " + String.join(" ", command) + " failed: " + result.outputUTF8());
            return false;
        }
        if (verbose) {
            logger.log(String.join(" ", command) + ": " + result.outputUTF8());
        }
        return true;
    }
}
