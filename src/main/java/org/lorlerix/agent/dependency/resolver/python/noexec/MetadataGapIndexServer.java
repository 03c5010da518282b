package org.lorlerix.agent.dependency.resolver.python.noexec;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.lorlerix.agent.dependency.resolver.python.constraints.PythonVersionUtils;
import org.lorlerix.utils.logger.LoggerFactory;

/**
 * A throw-away PEP 503 index on the loopback interface, backed by the given
 * sources.
 *
 * <p>Sources are queried lazily and files are downloaded to a scan-scoped cache.
 * pip only ever sees loopback URLs of this server, never a URL of a source.
 *
 * <p>Real wheels are served as wheels that contain only their core metadata.
 * Each version that has a source distribution is also advertised as a synthetic
 * wheel, whose metadata is read from the files of that version.
 */
final class MetadataGapIndexServer implements Closeable {

    private static final Logger logger = LoggerFactory.getLogger(MetadataGapIndexServer.class);

    /** Wheel tag used when no target is set. */
    static final String SYNTHETIC_TAG = "py30-none-any";

    private static final String HTML = "text/html; charset=utf-8";
    private static final int THREADS = 8;

    /** A real wheel of a source, served under a token. */
    static final class ServedFile {
        /** Identity of the underlying package file; the wheel bytes are derived from it. */
        final IndexFile file;
        final String token;

        ServedFile(IndexFile file, String token) {
            this.file = file;
            this.token = token;
        }
    }

    /** A synthetic wheel for a version that has a source distribution. */
    static final class SyntheticWheel {
        final String project;
        final String version;
        final String filename;
        final String token;
        /** Files of the same version, used to find metadata. */
        final List<IndexFile> versionFiles;
        final String requiresPython;
        /** Whether every source distribution of this version is yanked. */
        final boolean yanked;

        /** Core metadata, computed lazily and at most once. */
        private volatile CoreMetadata metadata;
        /** File the metadata came from, or {@code null} when there is none. */
        private volatile IndexFile metadataSource;

        SyntheticWheel(String project, String version, String token,
                       List<IndexFile> versionFiles, String requiresPython,
                       boolean yanked, String tag) {
            this.project = project;
            this.version = version;
            this.token = token;
            this.versionFiles = versionFiles;
            this.requiresPython = requiresPython;
            this.yanked = yanked;
            this.filename = escape(project) + "-" + normalizedVersion(version) + "-" + tag + ".whl";
        }

        CoreMetadata getMetadata() {
            return metadata;
        }

        IndexFile getMetadataSource() {
            return metadataSource;
        }

        /** The source distribution of this version, if it has one. */
        IndexFile getSdist() {
            IndexFile best = null;
            for (IndexFile f : versionFiles) {
                DistributionFilename d = DistributionFilename.parse(f.getFilename(), project);
                if (d == null || d.isWheel()) continue;
                // A later file replaces the choice when the current choice is yanked and this one
                // is not, or when this one is a .tar.gz; so the last .tar.gz wins, even a yanked
                // one.
                if (best == null || (best.isYanked() && !f.isYanked())
                        || f.getFilename().toLowerCase(Locale.ROOT).endsWith(".tar.gz")) {
                    best = f;
                }
            }
            return best;
        }
    }

    private final List<IndexSource> sources;
    private final File cacheDir;
    private final String secret;
    private final Map<String, ServedFile> files = new ConcurrentHashMap<>();
    private final Map<String, SyntheticWheel> synthetic = new ConcurrentHashMap<>();
    private final Map<String, File> downloaded = new ConcurrentHashMap<>();
    /** Core metadata of served real wheels, by token. */
    private final Map<String, CoreMetadata> wheelMetadata = new ConcurrentHashMap<>();

    /** Index transport failures seen during the resolution, at most 20. */
    private final List<String> transportErrors = Collections.synchronizedList(new ArrayList<>());

    /** Upper bound on how long one resolution may take, across all serving (two hours). */
    static final long MAX_RESOLUTION_MILLIS = 2 * 60 * 60 * 1000L;
    private final long deadline;

    /** Files listed per project and version, keyed by normalized name and version. */
    private final Map<String, List<IndexFile>> filesByVersion = new ConcurrentHashMap<>();

    /** Whether synthetic wheels may be advertised. See {@link #setOfferSynthetic}. */
    private volatile boolean offerSynthetic = true;

    private final AtomicInteger ids = new AtomicInteger();

    /** Maximum number of bytes downloaded during one scan (32 GB). */
    static final long MAX_TOTAL_DOWNLOAD_BYTES = 32L * 1024 * 1024 * 1024;

    private long downloadedBytes;

    private HttpServer server;
    private ExecutorService executor;

    /**
     * The environment pip will install into, used for the served wheels' tag and
     * metadata text. Null falls back to {@link #SYNTHETIC_TAG}.
     */
    private volatile PythonTarget target;

    MetadataGapIndexServer(List<IndexSource> sources, File cacheDir) {
        this(sources, cacheDir, System.currentTimeMillis() + MAX_RESOLUTION_MILLIS);
    }

    MetadataGapIndexServer(List<IndexSource> sources, File cacheDir, long deadline) {
        this.deadline = deadline;
        this.sources = sources;
        this.cacheDir = cacheDir;
        byte[] random = new byte[16];
        new SecureRandom().nextBytes(random);
        // The random secret is the first path segment, so only a holder of an index URL can reach
        // the handlers.
        this.secret = UUID.nameUUIDFromBytes(random).toString().replace("-", "");
    }

    void start() throws IOException {
        // Port 0 lets the system choose a free port on loopback only; base() reads it back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        executor = Executors.newFixedThreadPool(THREADS);
        server.setExecutor(executor);
        server.createContext("/" + secret + "/", this::handle);
        server.start();
    }

    /** Simple index URL for the {@code i}-th source. */
    String indexUrl(int i) {
        return base() + i + "/simple/";
    }

    int sourceCount() {
        return sources.size();
    }

    @Override
    public void close() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
    }

    ServedFile servedFileFor(String url) {
        String token = tokenOf(url, "/f/");
        return token == null ? null : files.get(token);
    }

    SyntheticWheel syntheticFor(String url) {
        String token = tokenOf(url, "/s/");
        return token == null ? null : synthetic.get(token);
    }

    /**
     * The file's bytes on this machine, downloaded into the scan's cache once per
     * source and URL, within the time and download budgets.
     */
    File localCopy(IndexFile file) throws IOException {
        // The source is part of the key because two sources may list the same URL with different
        // credentials or contents.
        String key = file.getSource().describe() + "|" + file.getUrl();
        File cached = downloaded.get(key);
        // The first lookup has no lock for speed. The file is checked again because the cache
        // directory may have been cleared.
        if (cached != null && cached.isFile()) return cached;
        if (System.currentTimeMillis() > deadline) {
            throw new IOException("python resolution exceeded its time budget");
        }
        // Downloads are serialized under this lock, which also guards downloadedBytes, a plain
        // long that has no other protection.
        synchronized (downloaded) {
            cached = downloaded.get(key);
            if (cached != null && cached.isFile()) return cached;
            // Each download gets its own numbered directory so equal file names from different
            // sources never collide.
            File dir = new File(cacheDir, String.valueOf(ids.incrementAndGet()));
            if (!dir.mkdirs() && !dir.isDirectory()) {
                throw new IOException("cannot create " + dir);
            }
            File target = new File(dir, safeFilename(file.getFilename()));
            downloadedBytes += file.getSource().download(file.getUrl(), target);
            // The budget is checked after the download, so the total may go above 32 GB by the
            // size of the last file. That file is not cached, and a later request downloads it
            // again.
            if (downloadedBytes > MAX_TOTAL_DOWNLOAD_BYTES) {
                throw new IOException("python resolution exceeded its total download budget");
            }
            downloaded.put(key, target);
            return target;
        }
    }

    private String base() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress()
                + ":" + server.getAddress().getPort() + "/" + secret + "/";
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (System.currentTimeMillis() > deadline) {
                throw new IOException("python resolution exceeded its time budget");
            }
            // Strips the leading "/" + secret + "/" (secret length plus two characters), leaving
            // e.g. "0/simple/requests/" or "f/7/name.whl". The context only routes paths under
            // that prefix, so the substring cannot go out of range.
            String path = exchange.getRequestURI().getPath().substring(secret.length() + 2);
            // Index pages split as [source, "simple", project]; real and synthetic files split as
            // ["f" or "s", token, file name]. Any other shape gets a 404.
            String[] parts = path.split("/");
            if (parts.length >= 3 && "simple".equals(parts[1])) {
                // A non-numeric source index throws NumberFormatException, which the generic catch
                // below answers with 502 and counts as a transport error.
                serveProjectPage(exchange, Integer.parseInt(parts[0]), parts[2]);
            } else if (parts.length >= 3 && "f".equals(parts[0])) {
                serveRealFile(exchange, parts[1], parts[2]);
            } else if (parts.length >= 3 && "s".equals(parts[0])) {
                serveSynthetic(exchange, parts[1], parts[2]);
            } else {
                send(exchange, 404, HTML, new byte[0]);
            }
        } catch (IndexSource.NotFound e) {
            send(exchange, 404, HTML, new byte[0]);
        } catch (Exception e) {
            logger.warn("package index request failed: {}", e.getMessage());
            // Only the first 20 messages are kept so that a failing source cannot grow the list
            // without bound; later failures are still logged.
            if (transportErrors.size() < 20) transportErrors.add(String.valueOf(e.getMessage()));
            send(exchange, 502, HTML, new byte[0]);
        } finally {
            // Closing in finally releases the exchange even when send itself failed.
            exchange.close();
        }
    }

    private void serveProjectPage(HttpExchange exchange, int sourceIndex, String project) throws IOException {
        if (sourceIndex < 0 || sourceIndex >= sources.size()) {
            send(exchange, 404, HTML, new byte[0]);
            return;
        }
        List<IndexFile> listed = sources.get(sourceIndex).listProject(project);

        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><body>\n");
        Map<String, List<IndexFile>> byVersion = new LinkedHashMap<>();
        for (IndexFile f : listed) {
            DistributionFilename d = DistributionFilename.parse(f.getFilename(), project);
            if (d == null) continue;
            if (d.isWheel()) {
                // Each listing registers fresh tokens, so serving the same page twice yields
                // different URLs for the same file; tokens and synthetic ids share one counter.
                String token = register(f);
                appendAnchor(html, "f/" + token + "/" + urlSegment(f.getFilename()),
                        f.getFilename(), null, f.getRequiresPython(), f.isYanked(), true);
            }
            // Wheels and source distributions are grouped by their parsed version so each version
            // can get one synthetic wheel and be found later by sdistOf.
            List<IndexFile> versionFiles = byVersion.get(d.getVersion());
            if (versionFiles == null) {
                versionFiles = new ArrayList<>();
                byVersion.put(d.getVersion(), versionFiles);
            }
            versionFiles.add(f);
        }
        for (Map.Entry<String, List<IndexFile>> e : byVersion.entrySet()) {
            // The key is "<normalized name>==<version as listed>", e.g. "my-pkg==1.0"; sdistOf
            // must build the same key, and a later listing of the same project replaces the entry.
            filesByVersion.put(
                    PythonVersionUtils.normalizeName(project) + "==" + e.getKey(), e.getValue());
            // Versions are still recorded above when synthetic wheels are off, so sdistOf keeps
            // working.
            if (!offerSynthetic) continue;
            SyntheticWheel wheel = registerSynthetic(project, e.getKey(), e.getValue());
            if (wheel == null) continue;
            // Synthetic wheels are always advertised with core metadata, so pip can fetch the
            // ".metadata" URL instead of the wheel.
            appendAnchor(html, "s/" + wheel.token + "/" + urlSegment(wheel.filename),
                    wheel.filename, null, wheel.requiresPython, wheel.yanked, true);
        }
        html.append("</body></html>\n");
        send(exchange, 200, HTML, html.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void serveRealFile(HttpExchange exchange, String token, String name) throws IOException {
        ServedFile served = files.get(token);
        if (served == null) {
            send(exchange, 404, HTML, new byte[0]);
            return;
        }
        // The core metadata of the wheel pip receives must match its identity in
        // the page.
        CoreMetadata metadata = wheelMetadataOf(served);

        // The same bytes go out as the ".metadata" body and inside the wheel, so pip sees one
        // identity either way.
        byte[] metadataBytes = metadata.toMetadataText(target).getBytes(StandardCharsets.UTF_8);
        if (name.endsWith(".metadata")) {
            send(exchange, 200, "application/octet-stream", metadataBytes);
        } else {
            // Wheel file names are "<name>-<version>-<tags>.whl", so the first two dash-separated
            // parts name the .dist-info directory, e.g. "foo_bar-1.0.dist-info/".
            String[] parts = served.file.getFilename().split("-");
            send(exchange, 200, "application/octet-stream", wheelBytes(
                    parts[0] + "-" + parts[1] + ".dist-info/", metadataBytes, syntheticTag()));
        }
    }

    /**
     * Core metadata of a locally-served wheel, reconciled with its identity in
     * the page. Cached so all bytes pip sees come from one snapshot.
     */
    CoreMetadata wheelMetadataOf(ServedFile served) throws IOException {
        // Two concurrent requests may both compute the metadata; the last put wins, but both
        // derive it from the same file.
        CoreMetadata cached = wheelMetadata.get(served.token);
        if (cached != null) return cached;
        CoreMetadata metadata = readMetadata(served.file);
        if (metadata == null) {
            throw new IOException("no METADATA in " + served.file.getFilename());
        }
        String[] parts = served.file.getFilename().split("-");
        // A wheel version cannot contain "-", so "_" in the file name is mapped back to "-" before
        // the SAFE_VERSION check.
        String version = parts[1].replace('_', '-');
        // A name that escaped validation would break the zip record and every
        // Requires-Dist line sent to pip. Fail closed.
        if (!CoreMetadata.SAFE_NAME.matcher(parts[0]).matches()
                || !CoreMetadata.SAFE_VERSION.matcher(version).matches()) {
            throw new IOException("refusing wheel with an invalid name or version: "
                    + served.file.getFilename());
        }
        // The version always comes from the file name, so the served METADATA matches the link pip
        // followed.
        metadata = metadata.withIdentity(displayName(metadata.getName(), parts[0]), version);
        wheelMetadata.put(served.token, metadata);
        return metadata;
    }

    private void serveSynthetic(HttpExchange exchange, String token, String name) throws IOException {
        SyntheticWheel wheel = synthetic.get(token);
        if (wheel == null) {
            send(exchange, 404, HTML, new byte[0]);
            return;
        }
        CoreMetadata metadata = metadataOf(wheel);
        byte[] metadataBytes = metadata.toMetadataText(target).getBytes(StandardCharsets.UTF_8);
        if (name.endsWith(".metadata")) {
            send(exchange, 200, "application/octet-stream", metadataBytes);
        } else {
            send(exchange, 200, "application/octet-stream", wheelBytes(
                    escape(wheel.project) + "-" + normalizedVersion(wheel.version) + ".dist-info/",
                    metadataBytes, syntheticTag()));
        }
    }

    private String register(IndexFile file) {
        String token = String.valueOf(ids.incrementAndGet());
        files.put(token, new ServedFile(file, token));
        return token;
    }

    private SyntheticWheel registerSynthetic(String project, String version,
                                             List<IndexFile> versionFiles) {
        // Only names that cannot escape the zip record or a Requires-Dist line
        // are ever used as a wheel name, in a URL, or as metadata.
        if (!CoreMetadata.SAFE_NAME.matcher(project).matches()
                || !CoreMetadata.SAFE_VERSION.matcher(version).matches()) return null;
        String requiresPython = null;
        boolean hasSdist = false;
        boolean allYanked = true;
        for (IndexFile f : versionFiles) {
            DistributionFilename d = DistributionFilename.parse(f.getFilename(), project);
            if (d == null || d.isWheel()) continue;
            hasSdist = true;
            // A synthetic wheel is yanked only when every source distribution of the version is
            // yanked; one unyanked sdist keeps it offered.
            allYanked &= f.isYanked();
            // The first source distribution that has a Requires-Python supplies the value; wheels
            // never contribute.
            if (requiresPython == null) requiresPython = f.getRequiresPython();
        }
        if (!hasSdist) return null;
        String token = String.valueOf(ids.incrementAndGet());
        SyntheticWheel wheel = new SyntheticWheel(project, version, token, versionFiles,
                requiresPython, allYanked, syntheticTag());
        synthetic.put(token, wheel);
        return wheel;
    }

    /** Requirements not passed to pip for the wheel served at {@code url}, if it was served. */
    List<String> requirementsNotPassedToPip(String url) {
        // Reads cached metadata only; nothing is downloaded here.
        ServedFile served = servedFileFor(url);
        CoreMetadata metadata = served != null ? wheelMetadata.get(served.token) : null;
        SyntheticWheel synthetic = syntheticFor(url);
        // A URL that is synthetic takes its metadata from the synthetic wheel. Metadata not yet
        // computed yields an empty list.
        if (synthetic != null) metadata = synthetic.getMetadata();
        return metadata == null ? Collections.emptyList() : metadata.requirementsNotForPip();
    }

    /** Transport failures seen during the resolution. */
    List<String> transportErrors() {
        synchronized (transportErrors) {
            // A copy is taken under the list's lock because iterating a synchronized list needs
            // the lock held.
            return new ArrayList<>(transportErrors);
        }
    }

    /** Sets the target that tags served wheels; without it {@link #SYNTHETIC_TAG} is used. */
    void setTarget(PythonTarget target) {
        this.target = target;
    }

    /** The tag of served wheels: the target's, or {@link #SYNTHETIC_TAG}. */
    private String syntheticTag() {
        return target == null ? SYNTHETIC_TAG : target.syntheticTag();
    }

    /** Whether project pages advertise synthetic wheels. */
    void setOfferSynthetic(boolean offer) {
        this.offerSynthetic = offer;
    }

    /** The source distribution of {@code project}=={@code version}, if listed. */
    IndexFile sdistOf(String project, String version) {
        List<IndexFile> files = filesByVersion.get(
                PythonVersionUtils.normalizeName(project) + "==" + version);
        if (files == null) return null;
        for (IndexFile f : files) {
            DistributionFilename d = DistributionFilename.parse(f.getFilename(), project);
            if (d != null && !d.isWheel()) return f;
        }
        return null;
    }

    /** All synthetic wheels advertised during the resolution. */
    Collection<SyntheticWheel> syntheticWheels() {
        return synthetic.values();
    }

    /**
     * Core metadata for a synthetic wheel, read from the first readable file of
     * the same version and computed at most once.
     */
    CoreMetadata metadataOf(SyntheticWheel wheel) {
        // Double-checked locking on the wheel: the volatile field makes a published value visible
        // without the lock.
        CoreMetadata cached = wheel.metadata;
        if (cached != null) return cached;
        synchronized (wheel) {
            if (wheel.metadata != null) return wheel.metadata;

            CoreMetadata found = null;
            IndexFile from = null;
            for (IndexFile candidate : orderedMetadataCandidates(wheel)) {
                try {
                    found = readMetadata(candidate);
                    // A file without METADATA is skipped quietly; a read failure is logged and the
                    // next candidate is tried.
                    if (found == null) continue;
                    from = candidate;
                    break;
                } catch (IOException | RuntimeException e) {
                    logger.debug("could not read metadata of {}: {}",
                            candidate.getFilename(), e.getMessage());
                }
            }
            // When no file gives metadata, fallback metadata from the index data is used, with
            // source NONE and marked incomplete.
            if (found == null) {
                found = new CoreMetadata(wheel.project, wheel.version, wheel.requiresPython,
                        null, null, CoreMetadata.Source.NONE, false);
            }

            // Without a Requires-Python in the metadata, the index's value is used.
            String requiresPython = found.getRequiresPython() != null
                    ? found.getRequiresPython() : wheel.requiresPython;

            // The name and version always match the synthetic file name, whatever the source file
            // claimed.
            wheel.metadata = new CoreMetadata(
                    displayName(found.getName(), wheel.project),
                    normalizedVersion(wheel.version),
                    requiresPython, found.getRequiresDist(), found.getProvidesExtra(),
                    found.getSource(), found.isComplete());
            // Set after metadata, and both are read without the lock, so a reader can briefly see
            // metadata while metadataSource is still null.
            wheel.metadataSource = from;
            return wheel.metadata;
        }
    }

    private List<IndexFile> orderedMetadataCandidates(SyntheticWheel wheel) {
        // Order: wheels with a metadata sibling, pure wheels, other wheels, the
        // preferred source distribution, then the remaining source distributions.
        List<IndexFile> withMetadata = new ArrayList<>();
        List<IndexFile> pure = new ArrayList<>();
        List<IndexFile> otherWheels = new ArrayList<>();
        List<IndexFile> sdists = new ArrayList<>();
        for (IndexFile f : wheel.versionFiles) {
            DistributionFilename d = DistributionFilename.parse(f.getFilename(), wheel.project);
            if (d == null) continue;
            if (d.isWheel() && f.hasCoreMetadata()) {
                withMetadata.add(f);
            } else if (d.isPureWheel()) {
                pure.add(f);
            } else if (d.isWheel()) {
                otherWheels.add(f);
            } else {
                sdists.add(f);
            }
        }
        List<IndexFile> ordered = new ArrayList<>(withMetadata);
        ordered.addAll(pure);
        ordered.addAll(otherWheels);
        // The preferred sdist goes ahead of the other source distributions; remove drops it so it
        // is not tried twice.
        IndexFile sdist = wheel.getSdist();
        if (sdist != null) {
            ordered.add(sdist);
            sdists.remove(sdist);
        }
        ordered.addAll(sdists);
        return ordered;
    }

    /**
     * Reads core metadata from a file. A wheel's {@code .metadata} sibling
     * ({@code data-dist-info-metadata}) is read directly as a METADATA body,
     * without opening the wheel; anything else is downloaded and extracted.
     */
    private CoreMetadata readMetadata(IndexFile file) throws IOException {
        if (file.getFilename().toLowerCase(Locale.ROOT).endsWith(".whl") && file.hasCoreMetadata()) {
            try (InputStream in = file.getSource().open(file.getUrl() + ".metadata")) {
                // Metadata bodies are read up to a 4 MB limit.
                String text = new String(IndexSource.readAll(in, StaticMetadataExtractor.MAX_METADATA_ENTRY_BYTES), StandardCharsets.UTF_8);
                return StaticMetadataExtractor.parseHeaders(text, CoreMetadata.Source.WHEEL, true);
            }
        }
        return StaticMetadataExtractor.extract(file.getFilename(), localCopy(file));
    }

    /**
     * Chooses the project name for metadata served under {@code project}'s
     * name. The metadata's spelling is kept only when it is a safe name that
     * normalizes to the same name as {@code project}; otherwise {@code project}
     * is used.
     */
    private static String displayName(String metadataName, String project) {
        if (metadataName != null
                && CoreMetadata.SAFE_NAME.matcher(metadataName).matches()
                && PythonVersionUtils.normalizeName(metadataName)
                        .equals(PythonVersionUtils.normalizeName(project))) {
            return metadataName;
        }
        return project;
    }

    /** A wheel consisting of nothing but its METADATA, WHEEL and RECORD. */
    private static byte[] wheelBytes(String distInfo, byte[] metadata, String tag) throws IOException {
        String wheel = "Wheel-Version: 1.0\n"
                + "Generator: mend-unified-agent\n"
                + "Root-Is-Purelib: true\n"
                + "Tag: " + tag + "\n";
        String record = distInfo + "METADATA,,\n"
                + distInfo + "WHEEL,,\n"
                + distInfo + "RECORD,,\n";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            put(zip, distInfo + "METADATA", metadata);
            put(zip, distInfo + "WHEEL", wheel.getBytes(StandardCharsets.UTF_8));
            put(zip, distInfo + "RECORD", record.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    private static void put(ZipOutputStream zip, String name, byte[] data) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }

    private static void appendAnchor(StringBuilder html, String href, String text, String sha256,
                                     String requiresPython, boolean yanked, boolean coreMetadata) {
        // Hrefs are relative to a page at "<secret>/<i>/simple/<project>/", so three ".." steps
        // lead back to "<secret>/", where the "f/" and "s/" routes live.
        html.append("<a href=\"../../../").append(href);
        if (sha256 != null) html.append("#sha256=").append(sha256);
        html.append('"');
        if (requiresPython != null) {
            html.append(" data-requires-python=\"").append(escapeHtml(requiresPython)).append('"');
        }
        if (yanked) html.append(" data-yanked=\"\"");
        // The .metadata sibling is advertised under both attribute names.
        if (coreMetadata) html.append(" data-dist-info-metadata=\"true\" data-core-metadata=\"true\"");
        html.append('>').append(escapeHtml(text)).append("</a><br/>\n");
    }

    private static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        // A length of -1 sends the response without a body.
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private String tokenOf(String url, String marker) {
        if (url == null || server == null || !url.startsWith(base())) return null;
        // Keeps the trailing "/" of the base so that markers such as "/f/" match at the start.
        String rest = url.substring(base().length() - 1);
        if (!rest.startsWith(marker)) return null;
        String[] parts = rest.substring(marker.length()).split("/");
        // A URL ending right after the marker gives an empty token, which finds no entry.
        return parts.length > 0 ? parts[0] : null;
    }

    /** Simplified PEP 440 normalization of a version found in the index. */
    static String normalizedVersion(String version) {
        String v = version.toLowerCase(Locale.ROOT);
        // Example: "1.0-2" becomes "1.0.post2", then remaining "-" and "_" become ".", e.g.
        // "1.0_rc1" becomes "1.0.rc1".
        v = v.replaceAll("-(\\d+)$", ".post$1");   // implicit post release
        return v.replace('-', '.').replace('_', '.');
    }

    /** Wheel-filename escaping of a project name. */
    static String escape(String name) {
        // Runs of other characters become one "_", e.g. "zope.interface-x" becomes
        // "zope.interface_x".
        return name.replaceAll("[^\\w\\d.]+", "_");
    }

    /**
     * Restricts a path segment to a plain file name, so that no name, however
     * crafted, can escape the scan's cache directory.
     */
    private static String safeFilename(String filename) {
        String leaf = filename.replace('\\', '/');
        // Keeps only the last path component, e.g. "../../x.whl" becomes "x.whl"; empty, "." or
        // ".." become "artifact".
        leaf = leaf.substring(leaf.lastIndexOf('/') + 1);
        return !leaf.isEmpty() && !".".equals(leaf) && !"..".equals(leaf) ? leaf : "artifact";
    }

    /** Percent-encodes a file name for a URL path. The server decodes its paths. */
    private static String urlSegment(String filename) {
        try {
            // URLEncoder encodes form data, where space becomes "+"; paths need "%20".
            return URLEncoder.encode(filename, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            return filename;
        }
    }

    private static String escapeHtml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
