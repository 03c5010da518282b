/*
 * Captures a target interpreter's version, implementation and platform by running a small Python
 * script once, then answers questions about that target without running it again. probe runs the
 * script, and parse turns the last output line into a version pair, an optional ABI tag and a map
 * of environment-marker values. pipArgs, resolveMarkers and allows read only that captured state,
 * and instances never change after construction.
 */
package org.lorlerix.agent.dependency.resolver.python.noexec;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.lorlerix.agent.dependency.resolver.python.constraints.PythonVersionUtils;

public final class PythonTarget {
    /**
     * Prints one line of 13 tab-separated fields: major, minor, full version, implementation name
     * and version, platform fields, and an ABI tag such as cp311 with debug, pymalloc and
     * wide-unicode suffixes only where those builds apply.
     */
    private static final String PROBE = "import sys,os,platform;"
            + "v=sys.version_info;i=getattr(sys,'implementation',None);"
            + "c=__import__('sysconfig').get_config_var;"
            + "print('\\t'.join(map(str,[v[0],v[1],platform.python_version(),"
            + "i.name if i else platform.python_implementation().lower(),"
            + "('%d.%d.%d'%tuple(i.version[:3])+('' if i.version[3]=='final' else i.version[3][0]+str(i.version[4]))) if i else '0',"
            + "platform.python_implementation(),sys.platform,platform.system(),"
            + "platform.machine(),os.name,platform.release(),platform.version(),"
            + "'cp%d%d%s%s%s'%(v[0],v[1],'d' if hasattr(sys,'gettotalrefcount') else '',"
            + "'m' if v<(3,8) and c('WITH_PYMALLOC') is not False and c('WITH_PYMALLOC') != 0 else '',"
            + "'u' if v<(3,3) and sys.maxunicode==0x10FFFF else '')])))";

    private static final Pattern NUMBER = Pattern.compile("^\\d{1,3}$");
    private static final Pattern SAFE_TOKEN = Pattern.compile("^[a-z0-9_]{1,20}$");
    private static final Pattern CLAUSE = Pattern.compile(
            "^\\s*(~=|===|==|!=|<=|>=|<|>)\\s*(\\S+)\\s*$");

    private final List<String> command;
    private final int major;
    private final int minor;
    private final String abi;
    private final Map<String, String> markers;

    /**
     * Copies the command list and marker map, so later changes by the caller do not reach this
     * instance.
     */
    PythonTarget(List<String> command, int major, int minor, String abi, Map<String, String> markers) {
        this.command = Collections.unmodifiableList(new ArrayList<>(command));
        this.major = major;
        this.minor = minor;
        this.abi = abi;
        this.markers = Collections.unmodifiableMap(new HashMap<>(markers));
    }

    static PythonTarget probe(List<String> pythonCommand, NoExecPipResolution.ProcessRunner runner, File workDir) {
        return probe(pythonCommand, Collections.<String, String>emptyMap(), runner, workDir);
    }

    /**
     * Runs the interpreter with the given environment and reads its version,
     * implementation and platform markers from the last line of its output.
     */
    static PythonTarget probe(List<String> pythonCommand, Map<String, String> env,
            NoExecPipResolution.ProcessRunner runner, File workDir) {
        List<String> probe = new ArrayList<>(pythonCommand);
        // -E, -s and -S make the interpreter ignore PYTHON* environment variables, the user site
        // directory and the site module, so startup configuration cannot change what it reports.
        probe.addAll(Arrays.asList("-E", "-s", "-S", "-c", PROBE));
        List<String> out = new ArrayList<>();
        try {
            // A nonzero exit, no output or an IOException all yield null; only the last line is
            // parsed, so anything printed before it is ignored.
            if (runner.run(probe, env, workDir, out, new ArrayList<String>()) != 0 || out.isEmpty()) return null;
        } catch (IOException e) {
            return null;
        }
        return parse(pythonCommand, out.get(out.size() - 1));
    }

    static PythonTarget parse(List<String> command, String line) {
        // The -1 limit keeps trailing empty fields, so an empty ABI tag still counts toward the
        // required 13. The version numbers are checked first, which keeps Integer.parseInt to one
        // to three digits.
        String[] f = line.trim().split("\t", -1);
        if (f.length != 13 || !NUMBER.matcher(f[0]).matches() || !NUMBER.matcher(f[1]).matches()) return null;
        // Keep every field printable and bounded; the ABI tag travels back into
        // `pip --abi`, so it must be a strict token or it is dropped.
        for (int i = 0; i < f.length; i++) {
            String printable = f[i].replaceAll("[^\\x20-\\x7E]", "?");
            f[i] = printable.length() > 200 ? printable.substring(0, 200) : printable;
        }
        if (!SAFE_TOKEN.matcher(f[12]).matches()) f[12] = "";
        Map<String, String> m = new HashMap<>();
        m.put("python_version", f[0] + "." + f[1]);
        m.put("python_full_version", f[2]);
        m.put("implementation_name", f[3]);
        m.put("implementation_version", f[4]);
        m.put("platform_python_implementation", f[5]);
        m.put("sys_platform", f[6]);
        m.put("platform_system", f[7]);
        m.put("platform_machine", f[8]);
        m.put("os_name", f[9]);
        m.put("platform_release", f[10]);
        m.put("platform_version", f[11]);
        // For a line starting "3\t11\t3.11.4\tcpython" and ending "cp311", the version is 3.11,
        // python_version is "3.11" and the ABI is cp311. For any implementation other than cpython
        // the ABI is null.
        return new PythonTarget(command, Integer.parseInt(f[0]), Integer.parseInt(f[1]),
                "cpython".equals(f[3]) && !f[12].isEmpty() ? f[12] : null, m);
    }

    List<String> getCommand() { return command; }
    Map<String, String> getMarkers() { return markers; }
    String getVersion() { return major + "." + minor; }

    boolean atLeast(int wantMajor, int wantMinor) {
        return major > wantMajor || (major == wantMajor && minor >= wantMinor);
    }

    /**
     * Targets that are neither CPython nor PyPy get only --python-version, and --abi is added only
     * when parse kept a CPython tag that passed SAFE_TOKEN.
     */
    List<String> pipArgs() {
        List<String> args = new ArrayList<>(Arrays.asList("--python-version", getVersion()));
        String implementation = markers.get("implementation_name");
        if ("cpython".equals(implementation)) {
            args.addAll(Arrays.asList("--implementation", "cp"));
            if (abi != null) args.addAll(Arrays.asList("--abi", abi));
        } else if ("pypy".equals(implementation)) {
            args.addAll(Arrays.asList("--implementation", "pp"));
        }
        return args;
    }

    String syntheticTag() { return major == 2 ? "py20-none-any" : "py30-none-any"; }

    private static final Pattern QUOTED = Pattern.compile("\"([A-Za-z0-9._-]{1,100})\"|'([A-Za-z0-9._-]{1,100})'");

    /**
     * Takes a line in the forPip format. If its marker holds with no extras, the marker is
     * dropped. Otherwise each distinct quoted token in the marker is tried as the only active
     * extra, and those that make it true are rebuilt as extra == "x" clauses joined by "or".
     * Returns null when none do, meaning the requirement does not apply to this target.
     */
    String resolveMarkers(String requirement) {
        int at = requirement.indexOf(" ; ");
        if (at < 0) return requirement;
        String base = requirement.substring(0, at), marker = requirement.substring(at + 3);
        PythonMarkerEvaluator evaluator = new PythonMarkerEvaluator(markers);
        if (evaluator.evaluate(marker, Collections.<String>emptySet())) return base;
        List<String> active = new ArrayList<>();
        Matcher quoted = QUOTED.matcher(marker);
        while (quoted.find()) {
            String extra = PythonVersionUtils.normalizeName(quoted.group(1) != null ? quoted.group(1) : quoted.group(2));
            if (!active.contains(extra) && evaluator.evaluate(marker, Collections.singleton(extra)))
                active.add(extra);
        }
        if (active.isEmpty()) return null;
        StringBuilder sb = new StringBuilder(base).append(" ; ");
        for (int i = 0; i < active.size(); i++) sb.append(i > 0 ? " or " : "").append("extra == \"").append(active.get(i)).append('"');
        return sb.toString();
    }

    boolean allows(String requiresPython) {
        // A null or blank range allows every target. Each comma-separated clause is matched on its
        // own and skipped if it does not parse; === compares the full version as a plain string,
        // other operators use the marker evaluator's comparison, and the first failing clause
        // returns false.
        if (requiresPython == null || requiresPython.trim().isEmpty()) return true;
        String version = markers.get("python_full_version");
        for (String clause : requiresPython.split(",")) {
            Matcher c = CLAUSE.matcher(clause);
            if (!c.matches()) continue;
            boolean ok = "===".equals(c.group(1))
                    ? version.equals(c.group(2))
                    : PythonMarkerEvaluator.compareVersionsOrStrings(version, c.group(1), c.group(2));
            if (!ok) return false;
        }
        return true;
    }
}
