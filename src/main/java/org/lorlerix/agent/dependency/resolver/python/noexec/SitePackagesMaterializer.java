package org.lorlerix.agent.dependency.resolver.python.noexec;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.slf4j.Logger;
import org.lorlerix.agent.dependency.resolver.python.PythonPackageNameUtils;
import org.lorlerix.utils.logger.LoggerFactory;

/**
 * Lays out downloaded Python artifacts into a plain {@code site-packages} tree for effective usage
 * analysis. Nothing is compiled or executed; entry paths are validated against the destination
 * directory (zip-slip) and total bytes are capped (zip bombs).
 */
public final class SitePackagesMaterializer {

    private static final Logger logger = LoggerFactory.getLogger(SitePackagesMaterializer.class);
    /** Hard cap on bytes written per package; guards against decompression bombs. */
    private static final long MAX_TOTAL_BYTES = 2L * 1024L * 1024L * 1024L;
    /** Hard cap on entries read from any single archive; guards against entry-count bombs. */
    private static final int MAX_ENTRIES = 500_000;
    /** Root-level modules that are not laid out (test and build scripts). */
    private static final Set<String> SKIPPED_TOP_LEVEL_MODULES = new LinkedHashSet<>(Arrays.asList(
            "setup.py", "conftest.py", "noxfile.py", "fabfile.py", "tasks.py"));
    /** Top-level directories that are not laid out (tests, docs, examples, build output). */
    private static final Set<String> SKIPPED_TOP_LEVEL_DIRS = new LinkedHashSet<>(Arrays.asList(
            "test", "tests", "testing", "docs", "doc", "examples", "example",
            "benchmarks", "build", "dist"));

    private SitePackagesMaterializer() {
    }

    /**
     * A byte/file allowance shared across every extraction of one scan. The per-package cap
     * bounds each artifact; this bounds the <i>total</i>.
     */
    public static final class Budget {
        private final AtomicLong left;
        /**
         * Every budget starts with the same 2,000,000-file allowance; only the byte allowance is
         * configurable.
         */
        private final AtomicLong files = new AtomicLong(MAX_SCAN_FILES);

        public Budget(long bytes) {
            this.left = new AtomicLong(bytes);
        }

        public boolean exhausted() {
            // Either counter can go negative because it is decremented before checking; any value
            // at or below zero counts as exhausted.
            return left.get() <= 0 || files.get() <= 0;
        }

        /** Allowance for a whole scan. */
        public static Budget perScan() {
            return new Budget(MAX_SCAN_BYTES);
        }
    }

    /** Total bytes laid out across one scan. */
    static final long MAX_SCAN_BYTES = 16L * 1024L * 1024L * 1024L;
    /** Total files laid out across one scan. */
    static final long MAX_SCAN_FILES = 2_000_000L;

    /**
     * Materialize one downloaded artifact (a {@code .whl} or an sdist) into {@code sitePackages}.
     *
     * @param artifact     local file of the downloaded package
     * @param packageName  distribution name
     * @param version      resolved version
     * @param sitePackages destination tree (created if missing)
     * @return a textual location line, or {@code null} on failure
     */
    public static String materialize(File artifact, String packageName, String version, File sitePackages) {
        // Without a shared budget, a fresh one limited to the per-package 2 GiB cap is used for
        // this single artifact.
        return materialize(artifact, packageName, version, sitePackages, new Budget(MAX_TOTAL_BYTES));
    }

    /** Materializes under a shared scan-wide {@link Budget}. */
    public static String materialize(File artifact, String packageName, String version, File sitePackages, Budget budget) {
        if (artifact == null || !artifact.isFile()) {
            return null;
        }
        try {
            // Created up front so even an archive with no usable entries leaves a valid
            // destination.
            Files.createDirectories(sitePackages.toPath());
            String name = artifact.getName().toLowerCase(Locale.ROOT);
            if (name.endsWith(".whl")) {
                extractWheel(artifact, sitePackages, budget);
            } else if (!layOutSdist(artifact, packageName, version, sitePackages, budget)) {
                // Only reached when the file is neither a wheel nor a recognized sdist extension;
                // nothing is written in that case.
                return null; // unsupported format: no RECORD was written, so not installed
            }
            return packageName + "==" + version + " (" + sitePackages.getAbsolutePath() + ")";
        } catch (IOException | RuntimeException e) {
            logger.warn("Could not lay out {} for effective usage analysis: {}", artifact.getName(), e.getMessage());
            return null;
        }
    }

    /**
     * Lay out a plain directory of Python sources under a shared budget.
     */
    public static String materializeDirectory(File sources, String packageName, String version,
            File sitePackages, Budget budget) {
        if (sources == null || !sources.isDirectory()) {
            return null;
        }
        try {
            Files.createDirectories(sitePackages.toPath());
            Set<String> topLevel = new LinkedHashSet<>();
            List<String> record = new ArrayList<>();
            long[] total = {0};
            Path root = sources.toPath();
            try (Stream<Path> files = Files.walk(root)) {
                for (Path file : (Iterable<Path>) files::iterator) {
                    // Symbolic links are not followed, so files reached only through links outside
                    // the source tree are never copied.
                    if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)
                            || file.toString().contains(File.separator + ".git" + File.separator)) {
                        continue;
                    }
                    // A synthetic "root/" prefix stands in for the sdist top directory that
                    // sdistTarget strips, so directory sources get the same src/ and skip rules as
                    // archives.
                    String relative = sdistTarget("root/"
                            + root.relativize(file).toString().replace('\\', '/'));
                    if (relative == null) {
                        continue;
                    }
                    try (InputStream in = Files.newInputStream(file)) {
                        // Each directory gets its own per-package cap on top of the shared scan
                        // budget.
                        total[0] += copy(in, sitePackages, relative, MAX_TOTAL_BYTES - total[0], budget);
                    }
                    record.add(relative);
                    topLevel.add(relative.contains("/")
                            ? relative.substring(0, relative.indexOf('/'))
                            : relative.replaceAll("\\.pyi?$", ""));
                }
            }
            writeDistInfo(sitePackages, packageName, version, topLevel, record);
            return packageName + "==" + version + " (" + sitePackages.getAbsolutePath() + ")";
        } catch (IOException | RuntimeException e) {
            logger.debug("Could not lay out {} for analysis: {}", sources, e.getMessage());
            return null;
        }
    }

    private static void extractWheel(File wheel, File sitePackages, Budget budget) throws IOException {
        try (ZipFile zip = new ZipFile(wheel)) {
            // Zip counts come from the central directory, so an oversized archive is refused
            // before any byte is written.
            if (zip.size() > MAX_ENTRIES) {
                throw new IOException("wheel has too many entries: " + wheel.getName());
            }
            long total = 0L;
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String path = entry.isDirectory() ? null : installPath(entry.getName());
                // Native binaries (.so/.pyd/.dll/.dylib) are skipped; only non-native files are laid out.
                if (path != null && !nativeLibrary(path)) {
                    try (InputStream in = zip.getInputStream(entry)) {
                        // The remaining per-archive allowance shrinks with each entry: after 1.5
                        // GiB written, the next entry may write at most 0.5 GiB.
                        total += copy(in, sitePackages, path, MAX_TOTAL_BYTES - total, budget);
                    }
                }
            }
        }
    }

    private static boolean nativeLibrary(String installPath) {
        String p = installPath.toLowerCase(Locale.ROOT);
        // The ".so." test also catches versioned shared objects such as "libfoo.so.1".
        return p.endsWith(".so") || p.contains(".so.") || p.endsWith(".pyd")
                || p.endsWith(".dll") || p.endsWith(".dylib");
    }

    /**
     * Maps a wheel entry to its install path, handling the {@code .data} scheme: files under
     * {@code name-ver.data/purelib/} and {@code .data/platlib/} install to site-packages. Other
     * {@code .data} buckets (scripts/headers/data) are not on the import path, so they are skipped.
     */
    private static String installPath(String entryName) {
        String n = entryName.replace('\\', '/');
        String[] parts = n.split("/");
        // At least three parts are required so a bare "x.data/purelib" file with no path below it
        // is treated as an ordinary entry.
        if (parts.length >= 3 && parts[0].endsWith(".data")) {
            if ("purelib".equals(parts[1]) || "platlib".equals(parts[1])) {
                // Drops "name-ver.data/purelib/" including both slashes; "x.data/purelib/pkg/a.py"
                // becomes "pkg/a.py".
                return n.substring(parts[0].length() + parts[1].length() + 2);
            }
            return null;
        }
        return n;
    }

    private static boolean layOutSdist(File sdist, String packageName, String version,
                                       File sitePackages, Budget budget) throws IOException {
        Set<String> topLevelModules = new LinkedHashSet<>();
        List<String> record = new ArrayList<>();
        String name = sdist.getName().toLowerCase(Locale.ROOT);
        if (name.endsWith(".zip")) {
            try (ZipFile zip = new ZipFile(sdist)) {
                if (zip.size() > MAX_ENTRIES) {
                    throw new IOException("sdist has too many entries: " + sdist.getName());
                }
                long total = 0L;
                Enumeration<? extends ZipEntry> entries = zip.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    String relative = entry.isDirectory() ? null : sdistTarget(entry.getName());
                    if (relative == null) {
                        continue;
                    }
                    try (InputStream in = zip.getInputStream(entry)) {
                        total += copy(in, sitePackages, relative, MAX_TOTAL_BYTES - total, budget);
                    }
                    record.add(relative);
                    String top = relative.contains("/") ? relative.substring(0, relative.indexOf('/'))
                            : relative.replaceAll("\\.pyi?$", "");
                    topLevelModules.add(top);
                }
            }
            writeDistInfo(sitePackages, packageName, version, topLevelModules, record);
            return true;
        }
        // Unsupported sdist format: write no RECORD, so the package is not reported as installed.
        long total = 0L;
        try (ArchiveInputStream<?> tar = openSdist(sdist)) {
            if (tar == null) {
                return false;
            }
            ArchiveEntry entry;
            int entries = 0;
            // The counter is checked after reading each entry, so a tar with more than MAX_ENTRIES
            // entries stops silently after the 500,000th instead of failing like the zip paths do.
            while ((entry = tar.getNextEntry()) != null && ++entries <= MAX_ENTRIES) {
                if (entry.isDirectory()) {
                    continue;
                }
                String relative = sdistTarget(entry.getName());
                if (relative == null) {
                    continue;
                }
                // The tar stream is passed directly; copy reads until the stream reports the end
                // of the current entry, then the loop advances to the next entry.
                total += copy(tar, sitePackages, relative, MAX_TOTAL_BYTES - total, budget);
                record.add(relative);
                String top = relative.contains("/") ? relative.substring(0, relative.indexOf('/'))
                        : relative.replaceAll("\\.pyi?$", "");
                topLevelModules.add(top);
            }
        }
        writeDistInfo(sitePackages, packageName, version, topLevelModules, record);
        return true;
    }

    /**
     * Writes minimal dist-info metadata so installed-package discovery can map the declared name to
     * these files (including the top-level import names it provides).
     */
    private static void writeDistInfo(File sitePackages, String packageName, String version,
                                      Set<String> topLevel, List<String> record) throws IOException {
        // Guard every dist-info path component: the name/version is interpolated into the directory
        // and .dist-info/* filenames, so reject anything beyond the PEP 440 / PEP 508 shapes, then
        // re-check the resolved path stays inside the site-packages root.
        if (!packageName.matches("^[A-Za-z0-9](?:[A-Za-z0-9._-]*[A-Za-z0-9])?$")
                || !version.matches("^[A-Za-z0-9][A-Za-z0-9.+!_-]*$")) {
            throw new IOException("invalid name or version for " + packageName);
        }
        String distInfo = PythonPackageNameUtils.escapeDistributionName(packageName) + "-" + version + ".dist-info";
        File dir = new File(sitePackages, distInfo);
        // A second containment check on the resolved directory, independent of the regex.
        if (!dir.toPath().toAbsolutePath().normalize()
                .startsWith(sitePackages.toPath().toAbsolutePath().normalize())) {
            throw new IOException("dist-info outside site-packages for " + packageName);
        }
        Files.createDirectories(dir.toPath());
        write(new File(dir, "METADATA"), "Metadata-Version: 2.1\nName: " + packageName + "\nVersion: " + version + "\n");
        // An empty set yields an empty file rather than a single blank line.
        write(new File(dir, "top_level.txt"), String.join("\n", topLevel) + (topLevel.isEmpty() ? "" : "\n"));
        write(new File(dir, "INSTALLER"), "mend-unified-agent\n");
        StringBuilder recordBody = new StringBuilder();
        for (String relative : record) {
            recordBody.append(relative).append(",,\n");
        }
        // RECORD lists itself and METADATA but not top_level.txt or INSTALLER; hash and size
        // columns are left empty.
        recordBody.append(distInfo).append("/METADATA,,\n").append(distInfo).append("/RECORD,,\n");
        write(new File(dir, "RECORD"), recordBody.toString());
    }

    /**
     * Strips the sdist's top directory and routes python sources into site-packages. Tests, docs,
     * and build scripts are skipped.
     */
    private static String sdistTarget(String entryName) {
        String n = entryName.replace('\\', '/');
        int first = n.indexOf('/');
        // Entries with no top directory are ignored because every sdist member is expected under
        // one.
        if (first < 0) {
            return null;
        }
        String relative = n.substring(first + 1);
        // A src layout is flattened so "proj-1.0/src/pkg/a.py" installs as "pkg/a.py".
        if (relative.startsWith("src/")) {
            relative = relative.substring("src/".length());
        }
        String[] relativeParts = relative.split("/");
        if (relativeParts.length == 1) {
            // Root-level python modules, except the known build and test scripts.
            boolean python = relative.endsWith(".py") || relative.endsWith(".pyi");
            return python && !SKIPPED_TOP_LEVEL_MODULES.contains(relative) ? relative : null;
        }
        // Package directories must be identifier-shaped names; anything else (egg-info, hidden
        // directories, names with spaces or other characters) is skipped.
        String topDir = relativeParts[0];
        // The skip list is compared case-insensitively, so "Tests" and "DOCS" are dropped as well.
        if (SKIPPED_TOP_LEVEL_DIRS.contains(topDir.toLowerCase(Locale.ROOT))
                || topDir.startsWith(".") || topDir.endsWith(".egg-info")
                || !topDir.matches("[A-Za-z_][A-Za-z0-9_]*")) {
            return null;
        }
        return relative;
    }

    private static ArchiveInputStream<?> openSdist(File sdist) throws IOException {
        String name = sdist.getName().toLowerCase(Locale.ROOT);
        // The stream is owned by the returned archive on success; on an unrecognized extension, or
        // a compressed header that does not read, it is closed here.
        InputStream in = new BufferedInputStream(Files.newInputStream(sdist.toPath()));
        try {
            if (name.endsWith(".tar.gz") || name.endsWith(".tgz")) {
                return new SafeTar(StaticMetadataExtractor.capped(new GZIPInputStream(in)));
            }
            if (name.endsWith(".tar.bz2") || name.endsWith(".tbz")) {
                return new SafeTar(StaticMetadataExtractor.capped(new BZip2CompressorInputStream(in)));
            }
        } catch (IOException e) {
            in.close();
            throw e;
        }
        if (name.endsWith(".tar")) {
            return new SafeTar(StaticMetadataExtractor.capped(in));
        }
        in.close();
        return null;
    }

    private static long copy(InputStream in, File root, String relative, long archiveLeft, Budget budget) throws IOException {
        // The file allowance is taken before any path checks, so entries that are later rejected
        // as unsafe still consume one file from the scan budget.
        if (budget.files.decrementAndGet() < 0) {
            throw new IOException("the scan laid out its maximum number of files");
        }
        return copyEntry(in, root, relative, archiveLeft, budget);
    }

    private static long copyEntry(InputStream in, File root, String relative, long archiveLeft, Budget budget) throws IOException {
        // Absolute paths and drive-letter paths such as "C:foo" are refused before resolving,
        // because resolve() would otherwise replace base with them.
        if (relative.isEmpty() || relative.startsWith("/") || relative.matches("^[A-Za-z]:.*")) {
            return 0L;
        }
        Path base = root.toPath().toAbsolutePath().normalize();
        Path target = base.resolve(relative).normalize();
        // Normalizing both sides first means "pkg/../../x" resolves outside base and is dropped;
        // target equal to base would mean writing over the root directory itself.
        if (!target.startsWith(base) || target.equals(base)) {
            return 0L; // zip/tar-slip: never write outside site-packages
        }
        Files.createDirectories(target.getParent());
        long written = 0L;
        byte[] buf = new byte[64 * 1024];
        boolean complete = false;
        try (OutputStream out = Files.newOutputStream(target)) {
            int n;
            while ((n = in.read(buf)) != -1) {
                written += n;
                // Both budgets stop the copy MID-entry: a per-entry check would write any entry in
                // full, so a single decompression bomb could overshoot the absolute caps.
                if (written > archiveLeft || budget.left.addAndGet(-n) < 0) {
                    throw new IOException("archive exceeds size limit");
                }
                out.write(buf, 0, n);
            }
            complete = true;
        } finally {
            // Remove a partially written file.
            if (!complete) {
                // Runs on any failure, including the size-limit exception, so a rejected entry
                // never leaves a truncated file behind; the exception still propagates.
                Files.deleteIfExists(target);
            }
        }
        return written;
    }

    private static void write(File file, String content) throws IOException {
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }
}
