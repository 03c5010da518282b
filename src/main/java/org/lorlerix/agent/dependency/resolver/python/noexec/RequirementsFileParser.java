package org.lorlerix.agent.dependency.resolver.python.noexec;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.lorlerix.agent.dependency.resolver.python.constraints.PythonVersionUtils;

/**
 * Structured parser for pip requirements files. It is purely syntactic: it reads the text and never
 * imports or executes anything.
 * 
 * <p>Handles:
 * <ul>
 *   <li>backslash line continuation and inline comments;</li>
 *   <li>requirement specifiers, direct URL and VCS requirements;</li>
 *   <li>local-path requirements, carried as non-index requirements;</li>
 *   <li>index and placement options: <code>--index-url</code>, <code>--extra-index-url</code>,
 *       <code>--no-index</code>, <code>--find-links</code>, <code>--trusted-host</code>;</li>
 *   <li>hash pins, accumulated per requirement;</li>
 *   <li>nested <code>-r</code> inclusion with cycle, depth and size limits;</li>
 *   <li>environment variable references, expanded only in restricted positions.</li>
 * </ul>
 */
final class RequirementsFileParser {

	/**
	 * What was parsed from a requirements file tree (one file plus its nested includes).
	 */
	static final class Parsed {
		/** index-resolvable requirement specifiers, in file order */
		final List<String> requirements = new ArrayList<>();
		/**
		 * Local-path/URL/VCS requirement specifiers (local paths made absolute where possible).
		 */
		final List<String> nonIndexRequirements = new ArrayList<>();
		/**
		 * The editable requirements as originally written. In {@link #nonIndexRequirements} as well.
		 */
		final List<String> editableRequirements = new ArrayList<>();
		/** {@code -c file} constraint files encountered */
		final List<Path> constraintFiles = new ArrayList<>();
		/** from {@code --extra-index-url} */
		final Set<String> extraIndexUrls = new LinkedHashSet<>();
		/** from {@code --find-links} (local paths made absolute) */
		final List<String> findLinks = new ArrayList<>();
		final List<String> trustedHosts = new ArrayList<>();
		/** project name to its lowercase hash pins */
		final Map<String, Set<String>> hashes = new HashMap<>();
		/** from {@code --no-binary}: normalized project names, with {@code :all:} as-is */
		final Set<String> noBinary = new LinkedHashSet<>();
		/** true when any {@code --prefer-binary} was seen */
		boolean preferBinary;
		/** human-readable notes for lines the parser could not apply */
		final List<String> unsupportedLines = new ArrayList<>();
		/** variable references that could not be expanded from the environment */
		final Set<String> unexpandedVariables = new LinkedHashSet<>();
		long bytesRead;
		/** logical line counter across the whole file tree - bounded by {@link #MAX_LINES} */
		int lines;
		/** true once any record cap was reached (notes already appended once) */
		boolean truncated;
		final List<String> ignoredTrustedHosts = new ArrayList<>();
		/** the last {@code --index-url} value seen */
		String indexUrl;
		boolean noIndex;
		/** true when {@code --pre} was seen */
		boolean pre;
	}
	static final Pattern LINE_BREAKS = Pattern.compile("");
	private static final Pattern ENV_VAR = Pattern.compile("");
	private static final Pattern HASH = Pattern.compile("");
	private static final Pattern VCS_OR_URL = Pattern.compile("");
	private static final String[] ARCHIVE_SUFFIXES = {
			"", "", "", "", "", "", ""};

	private static final int MAX_INCLUDE_DEPTH = 10;
	/** input safety limits: a hostile requirements tree stops being read before exhausting memory */
	static final long MAX_FILE_BYTES = 4L * 1024 * 1024;
	static final int MAX_FILES = 1_000;
	static final long MAX_TOTAL_BYTES = 16L * 1024 * 1024;
	static final int MAX_REQUIREMENTS = 100_000;
	static final int MAX_LINES = 200_000;

	private final Map<String, String> environment;
	private final Set<String> expandable;
	private final Path projectRoot;

	RequirementsFileParser(Map<String, String> environment) {
		this(environment, Collections.<String> emptySet(), null);
	}

	RequirementsFileParser(Map<String, String> environment, Set<String> expandable, Path projectRoot) {
		this.environment = environment;
		this.expandable = expandable;
		this.projectRoot = projectRoot;
	}

	/**
	 * Parse a requirements file (and its nested {@code -r} includes) into structured data.
	 * 
	 * @param root the top-level requirements file
	 */
	Parsed parse(Path root) throws IOException {
	        Parsed parsed = new Parsed();
	        if (containedFile(root, "", String.valueOf(root.getFileName()), parsed) != null) {
	                parseInto(root, parsed, new HashSet<Path>(), 0);
	        }
		return parsed;
	}

	/**
	 * Parse without the containment check on the top-level file.
	 */
	Parsed parseChecked(Path root) throws IOException {
		Parsed parsed = new Parsed();
		parseInto(root, parsed, new HashSet<Path>(), 0);
		return parsed;
	}

	private void parseInto(Path file, Parsed parsed, Set<Path> visited, int depth) throws IOException {
		Path real = file.toRealPath();
		if (depth > MAX_INCLUDE_DEPTH || !visited.add(real)) {
			return; // depth cap, or cycle
		}
		if (!Files.isRegularFile(real)) {
			parsed.unsupportedLines.add(real.getFileName() + " (not a regular file)");
			return;
		}
		if (visited.size() > MAX_FILES
				|| parsed.bytesRead + Files.size(real) > MAX_TOTAL_BYTES) {
			parsed.unsupportedLines.add(real.getFileName() + " (the requirements and their includes exceed "
					+ MAX_FILES + " files / " + (MAX_TOTAL_BYTES / (1024 * 1024)) + "");
			return;
		}
		Path dir = file.toAbsolutePath().getParent();
		if (Files.size(real) > MAX_FILE_BYTES) {
			parsed.unsupportedLines.add(real.getFileName() + " (larger than " + (MAX_FILE_BYTES / (1024 * 1024)) + "");
			return;
		}
		parsed.bytesRead += Files.size(real);
		for (String line : logicalLines(new String(Files.readAllBytes(real), StandardCharsets.UTF_8), parsed)) {
			handleLine(line, dir, parsed, visited, depth);
		}
	}

	/**
	 * Containment check for file options: paths resolving outside the scanned project root are
	 * unsupported. Returns the physical path, or null when the file must not be read.
	 */
	private Path containedFile(Path candidate, String option, String value, Parsed parsed) {
		try {
			Path real = candidate.toRealPath();
			if (projectRoot == null || real.startsWith(projectRoot.toRealPath())) {
				return real;
			}
			parsed.unsupportedLines.add(option + " " + value + " (outside the scanned project)");
		} catch (IOException | RuntimeException e) {
			parsed.unsupportedLines.add(option + " " + value + " (not found)");
		}
		return null;
	}

	/**
	 * Join backslash-continued lines, drop comments and expand variables, returning logical lines.
	 */
	List<String> logicalLines(String content) {
		return logicalLines(content, new Parsed());
	}

	List<String> logicalLines(String content, Parsed parsed) {
		List<String> out = new ArrayList<>();
		StringBuilder current = new StringBuilder();
		for (String raw : LINE_BREAKS.split(content, -1)) {
			String line = raw;
			if (line.endsWith("\\") && stripComment(line).length() == line.length()) {
				// a trailing backslash joins this line with the next one
				current.append(line, 0, line.length() - 1);
				continue;
			}
			current.append(line);
			String joined = stripComment(current.toString()).trim();
			current.setLength(0);
			if (!joined.isEmpty()) {
				out.add(expandEnv(joined, parsed));
			}
		}
		String tail = stripComment(current.toString()).trim();
		if (!tail.isEmpty()) {
			out.add(expandEnv(tail, parsed));
		}
		return out;
	}

	/**
	 * Remove a trailing inline comment: a {@code #} at the start of the line or directly after one of
	 * the comment-separating characters. Any other {@code #} is kept.
	 */
	static String stripComment(String line) {
		for (int i = 0; i < line.length(); i++) {
			if (line.charAt(i) == '#' && (i == 0 || "".indexOf(line.charAt(i - 1)) >= 0)) {
				return line.substring(0, i);
			}
		}
		return line;
	}

	// Scanner-platform and cloud credentials are never expanded unless explicitly listed as expandable.
	private static final Pattern PLATFORM_SECRET = Pattern.compile(
			"^(WS_|WSS_|MEND_|LORLERIX).*|^(AWS_SECRET_ACCESS_KEY|AWS_SESSION_TOKEN|AWS_ACCESS_KEY_ID"
			+ "|AZURE_CLIENT_SECRET|GOOGLE_APPLICATION_CREDENTIALS)$");

	/**
	 * Expand environment variable references. Unexpandable references are left literal and recorded.
	 */
	private String expandEnv(String line, Parsed parsed) {
		Matcher m = ENV_VAR.matcher(line);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String name = m.group(1);
			String value;
			if (!expandable.isEmpty()) {
				// only the explicitly expandable names are expanded
				value = expandable.contains(name) ? environment.get(name) : null;
			} else if (PLATFORM_SECRET.matcher(name).matches()) {
				value = null;
			} else if (inUserInfo(line, m.start(), m.end())) {
				value = environment.get(name); // credentials in a URL's user information
			} else {
				value = positionedValue(line, m.start(), m.end(), environment.get(name));
			}
			if (value == null) {
				parsed.unexpandedVariables.add(name);
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(value != null ? value : m.group(0)));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * True when the reference lies in the user-information part of a URL: after a scheme separator
	 * with no '/', '@' or whitespace in between, and followed by an '@' before any '/' or whitespace.
	 */
	private static boolean inUserInfo(String line, int start, int end) {
		int scheme = line.lastIndexOf("://", start);
		if (scheme < 0) {
			return false;
		}
		for (int i = scheme + 3; i < start; i++) {
			char c = line.charAt(i);
			if (c == '/' || c == '@' || Character.isWhitespace(c)) {
				return false;
			}
		}
		for (int i = end; i < line.length(); i++) {
			char c = line.charAt(i);
			if (c == '@') {
				return true;
			}
			if (c == '/' || Character.isWhitespace(c)) {
				return false;
			}
		}
		return false;
	}

	private static final Pattern HOST_VALUE = Pattern.compile("");
	private static final Pattern PORT_VALUE = Pattern.compile("");
	private static final Pattern VERSION_VALUE = Pattern.compile("");
	private static final Pattern VERSION_OPERATOR = Pattern.compile("");

	private static boolean atFollows(String line, int from) {
		for (int i = from; i < line.length(); i++) {
			char c = line.charAt(i);
			if (c == '@') {
				return true;
			}
			if (c == '/' || Character.isWhitespace(c)) {
				return false;
			}
		}
		return false;
	}

	/**
	 * The value to substitute for a reference outside user information: only when its position and
	 * shape make it a whole URL, a host, a port or a version; otherwise null.
	 */
	private static String positionedValue(String line, int start, int end, String value) {
		if (value == null) {
			return null;
		}
		value = value.trim();
		char before = start == 0 ? ' ' : line.charAt(start - 1);
		char after = end >= line.length() ? ' ' : line.charAt(end);
		boolean tokenStart = Character.isWhitespace(before) || before == '=';
		boolean tokenEnd = Character.isWhitespace(after);
		if (tokenStart && isUrl(value) && (tokenEnd || (after == '/' && !value.contains("@")))) {
			return value; // a complete URL
		}
		boolean hostStart = line.startsWith("://", start - 3) || before == '@';
		if (hostStart && (tokenEnd || after == '/' || after == ':')
				// an '@' following the reference makes it user information, not the host
				&& !atFollows(line, end) && HOST_VALUE.matcher(value).matches()) {
			return value; // a host
		}
		if (before == ':' && !hostStart && (tokenEnd || after == '/') && PORT_VALUE.matcher(value).matches()) {
			return value; // a port
		}
		if (VERSION_OPERATOR.matcher(line.substring(0, start)).find() && line.lastIndexOf("://", start) < 0
				&& VERSION_VALUE.matcher(value).matches()) {
			return value; // a version
		}
		return null; // other positions stay literal
	}

	private void handleLine(String line, Path dir, Parsed parsed, Set<Path> visited, int depth)
			throws IOException {
		if (++parsed.lines > MAX_LINES) {
			if (!parsed.truncated) {
				parsed.truncated = true;
				parsed.unsupportedLines.add("lines beyond the first " + MAX_LINES);
			}
			return; // the absolute parse budget
		}
		if (line.startsWith("-")) {
			String[] opt = splitOption(line);
			String name = opt[0];
			String value = opt[1];
			switch (name) {
				case "-r":
				case "--requirement":
					if (isUrl(value)) {
						parsed.unsupportedLines.add(line); // a remote includes file cannot be read
					} else {
						Path includeRaw = dir.resolve(value);
						// containment runs BEFORE the isRegularFile read inside parseInto
						if (containedFile(includeRaw, "", value, parsed) != null) {
							parseInto(includeRaw, parsed, visited, depth + 1);
						}
					}
					break;
				case "-c":
				case "--constraint":
					if (isUrl(value)) {
						parsed.unsupportedLines.add(line);
					} else {
						// keep the validated physical file, not the raw dir.resolve(value)
						Path constraints = containedFile(dir.resolve(value), "", value, parsed);
						if (constraints != null) {
							parsed.constraintFiles.add(constraints);
						}
					}
					break;
				case "-i":
				case "--index-url":
					parsed.indexUrl = value;
					break;
				case "--extra-index-url":
					parsed.extraIndexUrls.add(value);
					break;
				case "--no-index":
					parsed.noIndex = true;
					break;
				case "-f":
				case "--find-links":
					// local paths resolve relative to the requirements file's folder; URLs stay as-is
					parsed.findLinks.add(isUrl(value) ? value : physical(dir.resolve(value)).toString());
					break;
				case "--pre":
					parsed.pre = true;
					break;
				case "-e":
				case "--editable": {
					// an editable requirement is a non-index requirement, also recorded as written
					parsed.nonIndexRequirements.add(absolutizeLocalPath(value, dir));
					parsed.editableRequirements.add(value);
					break;
				}
				case "--trusted-host":
					parsed.ignoredTrustedHosts.add(value);
					break;
				case "--prefer-binary":
					parsed.preferBinary = true;
					break;
				case "--no-binary":
					for (String project : value.split(",")) {
						if (!project.trim().isEmpty()) {
							// stored in normalized form so lookups by project name match directly
							parsed.noBinary.add(":all:".equals(project.trim()) ? ":all:"
									: PythonVersionUtils.normalizeName(project.trim()));
						}
					}
					break;
				default:
					break; // other options are ignored
			}
			return;
		}
		String requirement = stripPerRequirementOptions(line);
		if (requirement.isEmpty()) {
			return;
		}
		Matcher hash = HASH.matcher(line); // the whole line: hashes follow the specifier
		PythonRequirement pinned = PythonRequirement.parse(requirement);
		while (hash.find() && pinned != null) {
			Set<String> pins = parsed.hashes.get(pinned.getNormalizedName());
			if (pins == null) {
				pins = new HashSet<>();
				parsed.hashes.put(pinned.getNormalizedName(), pins);
			}
			pins.add(hash.group(1).toLowerCase(Locale.ROOT));
		}
		// the cap counts index requirements AND non-index ones
		if (parsed.requirements.size() + parsed.nonIndexRequirements.size() >= MAX_REQUIREMENTS) {
			if (!parsed.truncated) {
				parsed.truncated = true; // noted once
				parsed.unsupportedLines.add("requirements beyond the first " + MAX_REQUIREMENTS);
			}
			return;
		}
		if (isNonIndex(requirement)) {
			parsed.nonIndexRequirements.add(absolutizeLocalPath(requirement, dir));
		} else {
			parsed.requirements.add(requirement);
		}
	}

	/**
	 * Split an option line into name and value, accepting {@code --option=value},
	 * {@code option value} and attached short forms such as {@code -rbase.txt}. The value is trimmed.
	 */
	private static String[] splitOption(String line) {
		int eq = line.indexOf('=');
		int ws = indexOfWhitespace(line);
		String name;
		String value;
		if (line.startsWith("--") && eq > 0 && (ws < 0 || eq < ws)) {
			name = line.substring(0, eq);
			value = line.substring(eq + 1).trim();
		} else if (ws > 0) {
			name = line.substring(0, ws);
			value = line.substring(ws).trim();
		} else if (line.startsWith("-") && !line.startsWith("--") && line.length() > 2) {
			// short option with its value attached: split after the 2-char name
			name = line.substring(0, 2);
			value = line.substring(2).trim();
		} else {
			name = line;
			value = "";
		}
		return new String[] {name, value};
	}

	/**
	 * Drop per-requirement options (such as {@code --hash}) that follow the specifier.
	 */
	private static String stripPerRequirementOptions(String line) {
		int idx = line.indexOf(" --");
		int tabIdx = line.indexOf("\t--");
		if (tabIdx >= 0 && (idx < 0 || tabIdx < idx)) {
			idx = tabIdx;
		}
		return (idx >= 0 ? line.substring(0, idx) : line).trim();
	}

	/**
	 * True when the requirement cannot be resolved by pip's index resolver: a URL, VCS or direct
	 * reference, a local path, an archive file name, or a requirement that does not parse.
	 */
	static boolean isNonIndex(String requirement) {
		if (VCS_OR_URL.matcher(requirement).find()) {
			return true;
		}
		PythonRequirement parsed = PythonRequirement.parse(requirement);
		if (parsed != null && parsed.getUrl() != null) {
			return true; // URL or named direct reference
		}
		String lower = requirement.toLowerCase(Locale.ROOT);
		if (lower.equals(".") || lower.startsWith("./") || lower.startsWith("../")
				|| lower.startsWith("/") || lower.startsWith("~") || lower.startsWith(".\\")
				|| lower.matches("")) {
			return true;
		}
		for (String suffix : ARCHIVE_SUFFIXES) {
			if (lower.endsWith(suffix)) {
				return true;
			}
		}
		// a parsable requirement stays indexable; only an unparsable one takes the local route
		return parsed == null;
	}

	/**
	 * Resolve symlinks when the entry exists; on any failure fall back to the normalized absolute
	 * path, so invalid or dangling paths cannot fail the run.
	 */
	private static Path physical(Path path) {
		try {
			return path.toRealPath();
		} catch (IOException | RuntimeException e) {
			return path.toAbsolutePath().normalize();
		}
	}

	/**
	 * Make a local-path requirement absolute, relative to the requirements file's folder, dropping an
	 * extras suffix. URLs, VCS references and direct references stay as-is.
	 */
	private static String absolutizeLocalPath(String requirement, Path dir) {
		if (isUrl(requirement) || VCS_OR_URL.matcher(requirement).find()) {
			return requirement;
		}
		PythonRequirement parsed = PythonRequirement.parse(requirement);
		if (parsed != null && parsed.getUrl() != null) {
			return requirement;
		}
		String path = requirement.trim();
		int bracket = path.indexOf('[');
		if (bracket > 0) {
			path = path.substring(0, bracket);
		}
		try {
			return physical(dir.resolve(path)).toString();
		} catch (RuntimeException e) {
			// invalid path text must not abort the scan - keep the raw specifier
			return requirement;
		}
	}

	private static boolean isUrl(String value) {
		return value.matches("");
	}

	private static int indexOfWhitespace(String s) {
		for (int i = 0; i < s.length(); i++) {
			if (Character.isWhitespace(s.charAt(i))) {
				return i;
			}
		}
		return -1;
	}
}
