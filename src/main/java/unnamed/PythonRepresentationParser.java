package unnamed;

import java.io.File;

import org.lorlerix.analysis.ar.nodes.ARClass;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARMethod;
import org.lorlerix.analysis.ar.nodes.ARType;

/**
 * A class containing all methods that are needed to analyze Python sources
 */
public final class PythonRepresentationParser extends RepresentationParser {

    public final File baseDir;
    public String pythonExe;
    public String pipPath;

    /**
     * Initialize a new parser
     * @param baseFile Path to directory containing python parser files
     */
    protected PythonRepresentationParser(final File baseFile) {
        this.baseDir = baseFile;
        this.library = PythonCoreLib.defaultLib;
    }

    @Override
    protected final void markConstructors(final ARType type) {
        type.getDescendants().forEach(d -> {
            if (d instanceof ARMethod && d.getParent() instanceof ARClass) {
                if (((ARMethod) d).getName().equals("__init__")) {
                    ((ARMethod) d).setConstructor(true);
                }
            }
        });
    }

    @Override
    protected final ARType parseSource(final AbstractKey key, final String importsFile, final File parserFile) {
        // The parserFile argument is used, not baseDir.

        // Determine which python (python 2 or python 3) to use
        if (pythonExe == null) {
            // Chosen once and kept for the lifetime of this parser.
            pythonExe = AnalysisUtils.selectForPlatform("python", "python3");
        }

        // Set the runner's base command once
        if (runner.baseCommand == null) {
            // The base command is fixed on the first call; a different parserFile later has no
            // effect until reset replaces the runner.
            this.runner.baseCommand = AnalysisUtils.resolveCanonicalPath(
                    AnalysisUtils.selectForPlatform(parserFile + File.separator + "run.bat",
                            parserFile + File.separator + "run.sh")
            );

            if (runner.baseCommand.endsWith("run.sh")) {
                // The shell script gets the interpreter name as its first argument; run.bat gets
                // none. The script's path is quoted, so that a path with spaces stays one word.
                this.runner.baseCommand = "sh \"" + this.runner.baseCommand + "\" " + pythonExe;
            }
        }

        // The parser's stdout must be a JSON ARFile.
        String json = this.runner.runQuoted(key.text, importsFile);
        return this.gson.fromJson(json, ARFile.class);
    }
}
