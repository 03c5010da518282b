/*
 * Reads Python package archives without running any of their code and builds a CoreMetadata with
 * name, version, Requires-Python, requirements and extras. For a wheel it parses the headers of
 * the METADATA file found directly inside a top-level .dist-info directory. For a source archive
 * (zip or tar, plain or gzip, bzip2 or xz compressed) it first keeps the text of a small set of
 * metadata-bearing files in a path-to-text map. fromSdistFiles then chooses one of those files as
 * the source in a fixed priority order. Limits on entry count, per-entry size, retained files and
 * bytes, and total decompressed bytes bound the memory and work spent on any one archive.
 */
package org.lorlerix.agent.dependency.resolver.python.noexec;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.compressors.xz.XZCompressorInputStream;

final class StaticMetadataExtractor {

    private StaticMetadataExtractor() {
    }

    /**
     * Wheels are scanned through ZipFile and the first matching METADATA entry is returned. Zips
     * are filtered into a map for fromSdistFiles. Any other name is passed as a buffered stream to
     * the stream overload, which picks the format from the extension.
     */
    static CoreMetadata extract(String fileName, File file) throws IOException {
        if (fileName.toLowerCase(Locale.ROOT).endsWith(".whl")) {
            try (ZipFile zip = new ZipFile(file)) {
                Enumeration<? extends ZipEntry> entries = zip.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    String[] parts = entry.getName().split("/");
                    // Exactly two path parts means METADATA sits directly in a top-level
                    // directory: "pkg-1.0.dist-info/METADATA" matches,
                    // "a/pkg-1.0.dist-info/METADATA" does not.
                    if (parts.length == 2 && parts[0].endsWith(".dist-info") && "METADATA".equals(parts[1])) {
                        try (InputStream in = zip.getInputStream(entry)) {
                            byte[] data = readCapped(in);
                            // A METADATA entry over MAX_METADATA_ENTRY_BYTES gives null for the
                            // whole wheel rather than a parse of truncated text.
                            return data == null ? null : parseHeaders(new String(data, StandardCharsets.UTF_8),
                                    CoreMetadata.Source.WHEEL, true);
                        }
                    }
                }
                return null;
            }
        }
        if (fileName.toLowerCase(Locale.ROOT).endsWith(".zip")) {
            try (ZipFile zip = new ZipFile(file)) {
                // ZipFile reads the central directory, so the entry count is known and checked
                // before any entry is read.
                if (zip.size() > MAX_ENTRIES) {
                    throw new IOException("archive has too many entries: " + fileName);
                }
                Map<String, String> files = new HashMap<>();
                // A one-element array lets retain add to a running byte total shared across calls.
                long[] retained = new long[]{0};
                Enumeration<? extends ZipEntry> entries = zip.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    // Backslash separators are turned into slashes so the same path checks apply
                    // to archives that use them.
                    String path = entry.getName().replace('\\', '/');
                    if (!entry.isDirectory() && isInteresting(path, false)) {
                        try (InputStream in = zip.getInputStream(entry)) {
                            retain(files, path, readCapped(in), retained, fileName);
                        }
                    }
                }
                return fromSdistFiles(files);
            }
        }
        try (InputStream in = new BufferedInputStream(Files.newInputStream(file.toPath()))) {
            return extract(fileName, in);
        }
    }

    /**
     * A null result means the wheel has no matching METADATA, the extension is not a supported
     * archive type, or a compression library could not be loaded.
     */
    static CoreMetadata extract(String fileName, InputStream content) throws IOException {
        String lower = fileName.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".whl")) {
            // In wheel mode isInteresting keeps only top-level .dist-info/METADATA entries. If
            // there are several, the first one in the map's iteration order is used.
            Map<String, String> files = readEntries(new ZipArchiveInputStream(content), true);
            for (Map.Entry<String, String> entry : files.entrySet()) {
                String[] parts = entry.getKey().split("/");
                if (parts.length == 2 && parts[0].endsWith(".dist-info") && "METADATA".equals(parts[1])) {
                    return parseHeaders(entry.getValue(), CoreMetadata.Source.WHEEL, true);
                }
            }
            return null;
        }
        ArchiveInputStream<?> archive = openSdist(lower, content);
        if (archive == null) {
            return null;
        }
        Map<String, String> files = readEntries(archive, false);
        return fromSdistFiles(files);
    }

    /**
     * Per-entry cap used by readCapped: 4 MiB.
     */
    static final long MAX_METADATA_ENTRY_BYTES = 4L * 1024 * 1024;

    private static final int MAX_ENTRIES = 200000;

    /**
     * 2 GiB limit on bytes read from a decompressed stream, enforced by capped.
     */
    static final long MAX_DECOMPRESSED_BYTES = 2048L * 1024 * 1024;

    /**
     * Memory limit passed to the xz decoder, in KiB (100 MiB).
     */
    private static final int MAX_XZ_MEMORY_KIB = 100 * 1024;

    static final int MAX_RETAINED_FILES = 256;

    /**
     * Total text kept across all retained files: 16 MiB.
     */
    static final long MAX_RETAINED_BYTES = 16L * 1024 * 1024;

    /**
     * Source priority: PKG-INFO with static Requires-Dist, a fully static setup.py, egg-info
     * requires.txt, complete pyproject.toml, setup.cfg when setup.py declares nothing, setup.py
     * together with its requirement files, bare PKG-INFO, then NONE. Files are looked up relative
     * to the shortest directory that holds a metadata file.
     */
    static CoreMetadata fromSdistFiles(Map<String, String> files) {
        String root = commonRoot(files);
        String pkgInfo = files.get(root + "PKG-INFO");
        CoreMetadata headers = pkgInfo == null ? null
                : parseHeaders(pkgInfo, CoreMetadata.Source.PKG_INFO, true);
        String name = headers == null ? null : headers.getName();
        String version = headers == null ? null : headers.getVersion();
        String requiresPython = headers == null ? null : headers.getRequiresPython();

        // PKG-INFO is returned as is only when hasStaticRequiresDist says its Requires-Dist can be
        // trusted. Otherwise its name, version and Requires-Python still serve as defaults for the
        // steps below.
        if (headers != null && hasStaticRequiresDist(pkgInfo)) {
            return headers;
        }

        String setupPy = files.get(root + "setup.py");
        if (setupPy != null) {
            SetupFilesStaticParser.Declared chosen = SetupFilesStaticParser.fromSetupPy(setupPy);
            // setup.py wins here only when its parse sets all three flags: found, complete and
            // environmentMarkers. Name and version from PKG-INFO still take precedence over those
            // parsed from setup.py.
            if (chosen.found && chosen.complete && chosen.environmentMarkers) {
                List<String> reqs = chosen.toRequiresDist();
                return new CoreMetadata(name != null ? name : chosen.name,
                        version != null ? version : chosen.version,
                        requiresPython, reqs, extrasOf(reqs), CoreMetadata.Source.SETUP_PY, true);
            }
        }

        String eggInfo = findEggInfoDir(files, root);
        if (eggInfo != null) {
            String requires = files.get(eggInfo + "requires.txt");
            // An egg-info directory with no requires.txt is still reported as complete with an
            // empty requirement list.
            List<String> reqs = requires == null ? new ArrayList<String>() : parseEggInfoRequires(requires);
            return new CoreMetadata(name, version, requiresPython, reqs, extrasOf(reqs),
                    CoreMetadata.Source.EGG_INFO_REQUIRES, true);
        }

        String pyproject = files.get(root + "pyproject.toml");
        SetupFilesStaticParser.Declared pp = pyproject == null ? null : SetupFilesStaticParser.fromPyproject(pyproject);
        String setupCfg = files.get(root + "setup.cfg");
        SetupFilesStaticParser.Declared cfg = setupCfg == null ? null : SetupFilesStaticParser.fromSetupCfg(setupCfg);
        SetupFilesStaticParser.Declared spy = setupPy == null ? null : SetupFilesStaticParser.fromSetupPy(setupPy);
        // The first non-null value wins, so name and version come from PKG-INFO, then
        // pyproject.toml, then setup.cfg, then setup.py.
        for (SetupFilesStaticParser.Declared d : Arrays.asList(pp, cfg, spy)) {
            if (d != null) {
                name = name != null ? name : d.name;
                version = version != null ? version : d.version;
            }
        }

        if (pp != null && pp.found && pp.complete) {
            List<String> reqs = pp.toRequiresDist();
            return new CoreMetadata(name, version, requiresPython, reqs, extrasOf(reqs),
                    CoreMetadata.Source.PYPROJECT, true);
        }
        // setup.cfg is used only when setup.py is absent or declares nothing. An incomplete
        // setup.cfg is returned with complete set to false.
        if (cfg != null && cfg.found && !cfg.complete && (spy == null || !spy.found)) {
            List<String> reqs = cfg.toRequiresDist();
            return new CoreMetadata(name, version, requiresPython, reqs, extrasOf(reqs),
                    CoreMetadata.Source.SETUP_CFG, false);
        }
        if (cfg != null && cfg.found && cfg.complete && (spy == null || !spy.found)) {
            List<String> reqs = cfg.toRequiresDist();
            return new CoreMetadata(name, version, requiresPython, reqs, extrasOf(reqs),
                    CoreMetadata.Source.SETUP_CFG, true);
        }
        // spy is non-null here because setupPy is non-null. Referenced requirement files are
        // resolved against the root with any leading "./" removed, and their lines are appended to
        // spy.requires. Only files that isInteresting kept can be found, for example
        // "pkg-1.0/requirements.txt".
        if (setupPy != null) {
            for (String requirementFile : spy.requirementFiles) {
                String text = files.get(root + requirementFile.replaceFirst("^\\./", ""));
                if (text != null) {
                    spy.requires.addAll(requirementLines(text));
                }
            }
            if (spy.found) {
                List<String> reqs = spy.toRequiresDist();
                return new CoreMetadata(name, version, requiresPython, reqs, extrasOf(reqs),
                        CoreMetadata.Source.SETUP_PY, spy.complete);
            }
            // When setup.py declares nothing the parser can read, the result counts as complete
            // only if the text never mentions install_requires or extras_require. Either keyword
            // hints at requirements that could not be read statically.
            boolean mentionsRequires = setupPy.contains("install_requires") || setupPy.contains("extras_require");
            return new CoreMetadata(name, version, requiresPython, null, null,
                    CoreMetadata.Source.SETUP_PY, !mentionsRequires);
        }

        if (headers != null) {
            // This fallback counts as complete only when PKG-INFO lists at least one
            // Requires-Dist.
            return new CoreMetadata(name, version, requiresPython, headers.getRequiresDist(), headers.getProvidesExtra(),
                    CoreMetadata.Source.PKG_INFO, headers.getRequiresDist().size() > 0);
        }
        return new CoreMetadata(name, version, requiresPython, null, null,
                CoreMetadata.Source.NONE, false);
    }

    /**
     * A LinkageError means a compression class could not be loaded at run time. The archive is
     * then treated like an unsupported type and gives null.
     */
    private static ArchiveInputStream<?> openSdist(String lower, InputStream content) throws IOException {
        try {
            return openSdistUnchecked(lower, content);
        } catch (LinkageError unavailable) {
            return null;
        }
    }

    /**
     * Every tar variant and zip is wrapped in capped after decompression, so the 2 GiB limit
     * applies to the expanded bytes. ".tar.gz" and the other compressed suffixes are tested before
     * plain ".tar".
     */
    private static ArchiveInputStream<?> openSdistUnchecked(String lower, InputStream in) throws IOException {
        if (lower.endsWith(".tar.gz") || lower.endsWith(".tgz")) {
            return new SafeTar(capped(new GZIPInputStream(in)));
        }
        if (lower.endsWith(".tar.bz2") || lower.endsWith(".tbz")) {
            return new SafeTar(capped(new BZip2CompressorInputStream(in)));
        }
        if (lower.endsWith(".tar.xz") || lower.endsWith(".txz")) {
            // In commons-compress the false argument turns off decoding of concatenated xz
            // streams, and the last argument is the decoder memory limit in KiB.
            return new SafeTar(capped(new XZCompressorInputStream(in, false, MAX_XZ_MEMORY_KIB)));
        }
        if (lower.endsWith(".tar")) {
            return new SafeTar(capped(in));
        }
        if (lower.endsWith(".zip")) {
            return new ZipArchiveInputStream(capped(in));
        }
        return null;
    }

    static InputStream capped(InputStream in) {
        return capped(in, MAX_DECOMPRESSED_BYTES);
    }

    // Fails once more than max bytes have been read or skipped through the stream.
    static InputStream capped(InputStream in, final long max) {
        return new FilterInputStream(in) {
            private long total;

            @Override
            public int read() throws IOException {
                int b = super.read();
                count(b < 0 ? 0 : 1);
                return b;
            }

            @Override
            public int read(byte[] buf, int off, int len) throws IOException {
                int n = super.read(buf, off, len);
                count(Math.max(n, 0));
                return n;
            }

            @Override
            public long skip(long n) throws IOException {
                long skipped = super.skip(n);
                count(skipped);
                return skipped;
            }

            private void count(long n) throws IOException {
                total += n;
                if (total > max) {
                    throw new IOException("archive expands beyond " + max + " bytes");
                }
            }
        };
    }

    /**
     * Reading stops without error once MAX_ENTRIES entries have been seen, and the map holds
     * whatever was kept up to then. The try block closes the archive stream, and with it the
     * caller's stream. readCapped reads from the archive stream, which returns only the current
     * entry's data.
     */
    private static Map<String, String> readEntries(ArchiveInputStream<?> archive, boolean wheel) throws IOException {
        Map<String, String> files = new HashMap<>();
        long[] retained = new long[]{0};
        int count = 0;
        try (ArchiveInputStream<?> in = archive) {
            ArchiveEntry entry;
            // Because of short-circuit evaluation, count grows only when another entry exists.
            while ((entry = in.getNextEntry()) != null && ++count <= MAX_ENTRIES) {
                if (entry.isDirectory()) {
                    continue;
                }
                String path = entry.getName().replace('\\', '/');
                // Tar members are often stored as "./pkg-1.0/PKG-INFO". Stripping the prefix gives
                // "pkg-1.0/PKG-INFO", which matches the root and egg-info lookups.
                if (path.startsWith("./")) {
                    path = path.substring(2);
                }
                if (isInteresting(path, wheel)) {
                    retain(files, path, readCapped(in), retained, "the archive");
                }
            }
        }
        return files;
    }

    /**
     * An entry over the per-entry cap arrives as null and is skipped without counting. The limits
     * are checked before insertion, counting the current entry's bytes, so the 257th file or the
     * byte that passes 16 MiB fails the whole extraction.
     */
    private static void retain(Map<String, String> files, String path, byte[] data,
                               long[] retained, String archive) throws IOException {
        if (data == null) {
            return;
        }
        retained[0] += data.length;
        if (files.size() >= MAX_RETAINED_FILES || retained[0] > MAX_RETAINED_BYTES) {
            throw new IOException("too many or too large metadata files in " + archive);
        }
        files.put(path, new String(data, StandardCharsets.UTF_8));
    }

    /**
     * In sdist mode only paths of at most four parts qualify. The fixed names are matched
     * case-sensitively, and requires.txt must sit in a .egg-info directory. A requirement file
     * needs at most three parts and a case-insensitive leaf that contains "requirement" and ends
     * in .txt or .in, so "pkg-1.0/requirements-dev.txt" matches and "pkg-1.0/reqs/dev.in" does
     * not.
     */
    private static boolean isInteresting(String path, boolean wheel) {
        String[] parts = path.split("/");
        String leaf = parts[parts.length - 1];
        if (wheel) {
            return parts.length == 2 && parts[0].endsWith(".dist-info") && "METADATA".equals(leaf);
        }
        if (parts.length > 4) {
            return false;
        }
        boolean inEggInfo = parts.length >= 2 && parts[parts.length - 2].endsWith(".egg-info");
        String lowerLeaf = leaf.toLowerCase(Locale.ROOT);
        boolean requirementsFile = parts.length <= 3
                && lowerLeaf.contains("requirement")
                && (lowerLeaf.endsWith(".txt") || lowerLeaf.endsWith(".in"));
        return "PKG-INFO".equals(leaf) || "setup.py".equals(leaf) || "setup.cfg".equals(leaf)
                || "pyproject.toml".equals(leaf)
                || (inEggInfo && "requires.txt".equals(leaf))
                || requirementsFile;
    }

    /**
     * Returns null as soon as the running total passes 4 MiB and stops reading, so oversized
     * entries are dropped rather than truncated.
     */
    private static byte[] readCapped(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        long total = 0;
        int n;
        while ((n = in.read(buf)) != -1) {
            if ((total += n) > MAX_METADATA_ENTRY_BYTES) {
                return null;
            }
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * The shortest directory of any PKG-INFO, setup.py, pyproject.toml or setup.cfg is taken as
     * the root. For example, "pkg-1.0/PKG-INFO" and "pkg-1.0/pkg.egg-info/PKG-INFO" give
     * "pkg-1.0/". Ties keep the first path seen in map order, and an empty map gives "".
     */
    private static String commonRoot(Map<String, String> files) {
        String best = null;
        for (String path : files.keySet()) {
            if (!(path.endsWith("PKG-INFO") || path.endsWith("setup.py")
                    || path.endsWith("pyproject.toml") || path.endsWith("setup.cfg"))) {
                continue;
            }
            int slash = path.lastIndexOf('/');
            String dir = slash < 0 ? "" : path.substring(0, slash + 1);
            if (best == null || dir.length() < best.length()) {
                best = dir;
            }
        }
        return best == null ? "" : best;
    }

    /**
     * Accepts a .egg-info directory directly under the root, or under root + "src/". The bound i <
     * parts.length - 1 makes sure the match is a directory, not the file name. For example, root
     * "pkg-1.0/" and "pkg-1.0/src/pkg.egg-info/requires.txt" give "pkg-1.0/src/pkg.egg-info/". If
     * several match, the last one in map order wins.
     */
    private static String findEggInfoDir(Map<String, String> files, String root) {
        String found = null;
        for (String path : files.keySet()) {
            if (!path.startsWith(root)) {
                continue;
            }
            String rel = path.substring(root.length());
            String[] parts = rel.split("/");
            for (int i = 0; i < parts.length - 1 && i < 2; i++) {
                if (parts[i].endsWith(".egg-info") && (i == 0 || "src".equals(parts[0]))) {
                    StringBuilder dir = new StringBuilder(root);
                    for (int j = 0; j <= i; j++) {
                        dir.append(parts[j]).append('/');
                    }
                    found = dir.toString();
                }
            }
        }
        return found;
    }

    /**
     * Counts the lines that still have non-blank text after stripComment removes the comment.
     */
    static int meaningfulLines(String text) {
        int count = 0;
        for (String line : RequirementsFileParser.LINE_BREAKS.split(text)) {
            if (!RequirementsFileParser.stripComment(line).trim().isEmpty()) {
                count++;
            }
        }
        return count;
    }

    static List<String> requirementLines(String text) {
        List<String> out = new ArrayList<>();
        for (String line : RequirementsFileParser.LINE_BREAKS.split(text)) {
            String trimmed = RequirementsFileParser.stripComment(line).trim();
            // Option lines starting with "-", such as "-r other.txt" or "-e .", are dropped, and
            // so are lines that PythonRequirement.forPip rejects with null.
            if (!trimmed.isEmpty() && !trimmed.startsWith("-") && PythonRequirement.forPip(trimmed) != null) {
                out.add(trimmed);
            }
        }
        return out;
    }

    /**
     * A section header "[extra:marker]" applies to every line after it until the next header.
     * After "[test:python_version<\"3.8\"]", the line "mock" becomes mock; (python_version<"3.8")
     * and extra == "test". The parentheses keep an "or" inside the marker from escaping the extra
     * condition. "[:sys_platform==\"win32\"]" has an empty extra, so only the marker is appended.
     */
    static List<String> parseEggInfoRequires(String content) {
        List<String> out = new ArrayList<>();
        String extra = null;
        String marker = null;
        for (String raw : content.split("\\r?\\n")) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.startsWith("[") && line.endsWith("]")) {
                String section = line.substring(1, line.length() - 1);
                int colon = section.indexOf(':');
                extra = colon < 0 ? section.trim() : section.substring(0, colon).trim();
                marker = colon < 0 ? null : section.substring(colon + 1).trim();
                if (extra.isEmpty()) {
                    extra = null;
                }
                continue;
            }
            StringBuilder req = new StringBuilder(line);
            if (marker != null && extra != null) {
                req.append("; (").append(marker).append(") and extra == \"").append(extra).append('"');
            } else if (marker != null) {
                req.append("; ").append(marker);
            } else if (extra != null) {
                req.append("; extra == \"").append(extra).append('"');
            }
            out.add(req.toString());
        }
        return out;
    }

    /**
     * Only the header block is read, up to the first empty line, so the description body after it
     * is ignored. Lines with leading whitespace (continuations) and lines with no colon, or a
     * colon first, are skipped. Keys are case-insensitive. For Name, Version and Requires-Python
     * the last value wins, while Requires-Dist and Provides-Extra add up.
     */
    static CoreMetadata parseHeaders(String text, CoreMetadata.Source source, boolean complete) {
        String name = null;
        String version = null;
        String requiresPython = null;
        List<String> requiresDist = new ArrayList<>();
        List<String> providesExtra = new ArrayList<>();
        for (String line : RequirementsFileParser.LINE_BREAKS.split(text, -1)) {
            if (line.isEmpty()) {
                break;
            }
            int colon = line.indexOf(':');
            if (colon <= 0 || Character.isWhitespace(line.charAt(0))) {
                continue;
            }
            String key = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
            String value = line.substring(colon + 1).trim();
            switch (key) {
                case "name":
                    name = value;
                    break;
                case "version":
                    version = value;
                    break;
                case "requires-python":
                    requiresPython = value;
                    break;
                case "requires-dist":
                    requiresDist.add(value);
                    break;
                case "provides-extra":
                    providesExtra.add(value);
                    break;
                default:
                    break;
            }
        }
        return new CoreMetadata(name, version, requiresPython, requiresDist, providesExtra, source, complete);
    }

    // Requires-Dist counts as static from Metadata-Version 2.2 on, unless it is listed as Dynamic.
    private static boolean hasStaticRequiresDist(String pkgInfo) {
        String metadataVersion = null;
        boolean dynamicRequires = false;
        boolean hasRequires = false;
        for (String line : pkgInfo.split("\\r?\\n")) {
            if (line.isEmpty()) {
                break;
            }
            String lower = line.toLowerCase(Locale.ROOT);
            if (lower.startsWith("metadata-version:")) {
                metadataVersion = line.substring(line.indexOf(':') + 1).trim();
            } else if (lower.startsWith("dynamic:") && lower.contains("requires-dist")) {
                dynamicRequires = true;
            } else if (lower.startsWith("requires-dist:")) {
                hasRequires = true;
            }
        }
        if (dynamicRequires) {
            return false;
        }
        boolean pep643 = metadataVersion != null && compareMetadataVersion(metadataVersion, "2.2") >= 0;
        return pep643 || hasRequires;
    }

    /**
     * Compares dot-separated parts as integers, treating missing or non-numeric parts as 0. So
     * "2.10" is above "2.2" because 10 > 2, and "2" equals "2.0".
     */
    private static int compareMetadataVersion(String left, String right) {
        String[] pa = left.split("\\.");
        String[] pb = right.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int x = i < pa.length ? parseIntSafe(pa[i]) : 0;
            int y = i < pb.length ? parseIntSafe(pb[i]) : 0;
            if (x != y) {
                return Integer.compare(x, y);
            }
        }
        return 0;
    }

    private static int parseIntSafe(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Collects the names in extra == "x" or extra=='x' markers, without duplicates and in order of
     * first appearance. For example, "a; extra == \"dev\"" and "b; extra=='dev'" give ["dev"].
     */
    private static List<String> extrasOf(List<String> requiresDist) {
        Set<String> extras = new LinkedHashSet<>();
        Pattern p = Pattern.compile("extra\\s*==\\s*[\"']([^\"']+)[\"']");
        for (String req : requiresDist) {
            Matcher m = p.matcher(req);
            while (m.find()) {
                extras.add(m.group(1));
            }
        }
        return new ArrayList<>(extras);
    }
}
