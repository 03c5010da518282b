/*
 * Builds small Python distributions on disk and serves a folder of them over HTTP so that pip can
 * install from it. wheel and pipdeptree each build a map of archive entry names to text and pass
 * it to zip, which writes the map as a wheel; sdist writes a gzipped tar holding one setup.py.
 * index starts a loopback server whose project pages link to each file through /files/, and url
 * gives that server's /simple/ base. usePipEnvironment then points the commands the resolver runs
 * at that URL and at the local folder. The usual order is to build the packages, start the index,
 * and set the environment before a scan runs.
 */
package org.lorlerix.agent.dependency.resolver.python;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpServer;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.lorlerix.utils.command.Command;

/**
 * Small wheels and sdists made by the tests, a PEP 503 index over their folder on loopback, and
 * an environment that keeps the machine's pip settings away from pip.
 */
public final class PythonPackages {

    /**
     * Holds only static helpers, so no instances are made.
     */
    private PythonPackages() {
    }

    /** A wheel with one empty module and the given Requires-Dist lines. */
    public static Path wheel(Path folder, String name, String version, String... requires) throws IOException {
        // Name of the distribution's metadata folder: for name "alpha" and version "1.0" it is
        // "alpha-1.0.dist-info/", the prefix of the METADATA, WHEEL and RECORD entries.
        String distInfo = name + "-" + version + ".dist-info/";
        StringBuilder metadata = new StringBuilder("Metadata-Version: 2.1\nName: " + name + "\nVersion: " + version + "\n");
        // Each requirement becomes its own Requires-Dist line after the fixed header; with no
        // requirements, METADATA holds only the Metadata-Version, Name and Version lines.
        for (String requirement : requires) metadata.append("Requires-Dist: ").append(requirement).append('\n');
        Map<String, String> entries = new HashMap<>();
        // The empty __init__.py gives the wheel an importable package directory named after the
        // project.
        entries.put(name + "/__init__.py", "");
        entries.put(distInfo + "METADATA", metadata.toString());
        entries.put(distInfo + "WHEEL", "Wheel-Version: 1.0\nGenerator: test\nRoot-Is-Purelib: true\nTag: py3-none-any\n");
        // RECORD exists as an entry but lists no files or hashes.
        entries.put(distInfo + "RECORD", "");
        // The file name follows wheel naming with the py3-none-any tag that the WHEEL entry also
        // declares, e.g. alpha-1.0-py3-none-any.whl.
        return zip(folder.resolve(name + "-" + version + "-py3-none-any.whl"), entries);
    }

    /** pipdeptree, which the install-based resolution installs, as a wheel of Debian's module. */
    public static Path pipdeptree(Path folder) throws IOException {
        Map<String, String> pipdeptree = new HashMap<>();
        // Reads the module from the machine's Python 3 dist-packages folder; where that file is
        // absent, Files.readString throws and no wheel is written.
        pipdeptree.put("pipdeptree.py", Files.readString(Path.of("/usr/lib/python3/dist-packages/pipdeptree.py")));
        pipdeptree.put("pipdeptree-2.2.0.dist-info/METADATA", "Metadata-Version: 2.1\nName: pipdeptree\nVersion: 2.2.0\n");
        pipdeptree.put("pipdeptree-2.2.0.dist-info/WHEEL", "Wheel-Version: 1.0\nRoot-Is-Purelib: true\nTag: py3-none-any\n");
        // The console_scripts entry gives an installed pipdeptree command that calls main in the
        // module.
        pipdeptree.put("pipdeptree-2.2.0.dist-info/entry_points.txt", "[console_scripts]\npipdeptree = pipdeptree:main\n");
        pipdeptree.put("pipdeptree-2.2.0.dist-info/RECORD", "");
        return zip(folder.resolve("pipdeptree-2.2.0-py3-none-any.whl"), pipdeptree);
    }

    /**
     * Writes each map entry as one zip entry with UTF-8 content and returns the same path. Parent
     * directories are created first, so callers may pass a folder that does not exist yet. Entries
     * come from a HashMap, so their order in the archive is not fixed.
     */
    public static Path zip(Path file, Map<String, String> entries) throws IOException {
        Files.createDirectories(file.getParent());
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(file))) {
            for (Map.Entry<String, String> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue().getBytes(StandardCharsets.UTF_8));
            }
        }
        return file;
    }

    /** A source archive holding only the given setup.py. */
    public static Path sdist(Path folder, String name, String version, String setupPy) throws IOException {
        // A name like gamma-1.0.tar.gz; its single member sits under a gamma-1.0/ directory, the
        // name-version layout of source archives.
        Path file = folder.resolve(name + "-" + version + ".tar.gz");
        Files.createDirectories(folder);
        byte[] data = setupPy.getBytes(StandardCharsets.UTF_8);
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GZIPOutputStream(Files.newOutputStream(file)))) {
            TarArchiveEntry entry = new TarArchiveEntry(name + "-" + version + "/setup.py");
            // The tar header needs the size before the content is written; it is the UTF-8 byte
            // count, not the character count.
            entry.setSize(data.length);
            tar.putArchiveEntry(entry);
            tar.write(data);
            tar.closeArchiveEntry();
        }
        return file;
    }

    /**
     * Serves the folder as a simple index on loopback: /simple/&lt;project&gt;/ lists the files
     * whose name starts with the project, /files/&lt;file&gt; serves them.
     */
    public static HttpServer index(Path folder) throws IOException {
        // Port 0 lets the system pick a free port, which url reads back; a backlog of 0 uses the
        // default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String[] parts = exchange.getRequestURI().getPath().split("/");
            byte[] body = null;
            if (parts.length == 3 && "simple".equals(parts[1])) {
                StringBuilder page = new StringBuilder("<html><body>\n");
                try (Stream<Path> files = Files.list(folder)) {
                    // File names are lower-cased, underscores become dashes, and the result is
                    // compared with the project plus a dash. Project "alpha" matches
                    // "alpha-1.0-py3-none-any.whl" and "alpha-1.0.tar.gz" but not
                    // "alphabet-1.0.tar.gz". The requested project name itself is used as sent.
                    // Links are relative: from /simple/alpha/, ../../files/x resolves to /files/x.
                    files.map(f -> f.getFileName().toString())
                            .filter(f -> f.toLowerCase().replace('_', '-').startsWith(parts[2] + "-"))
                            .forEach(f -> page.append("<a href=\"../../files/").append(f).append("\">").append(f).append("</a>\n"));
                }
                // A page with no links becomes a 404, so pip sees a project with no matching file
                // as absent rather than as an empty listing.
                body = page.indexOf("<a") < 0 ? null : page.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8);
            } else if (parts.length == 3 && "files".equals(parts[1]) && Files.isRegularFile(folder.resolve(parts[2]))) {
                body = Files.readAllBytes(folder.resolve(parts[2]));
            }
            // A length of -1 tells the server that no body follows, which is the case for every
            // 404.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            // Closing the exchange ends the response on both the 200 and the 404 path.
            exchange.close();
        });
        server.start();
        return server;
    }

    public static String url(HttpServer server) {
        // Base URL ending in /simple/, to which pip appends the project name.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/simple/";
    }

    /**
     * The environment the commands of the resolver get: no pip configuration file, the machine's
     * PIP_* variables overridden, the test's index for what pip installs without -i.
     */
    public static void usePipEnvironment(String indexUrl, Path files) {
        Map<String, String> environment = new HashMap<>();
        // Every PIP_ variable in this process's own environment is set to an empty value, so the
        // machine's settings do not reach pip; the puts below then replace the variables this
        // method sets itself.
        System.getenv().keySet().stream().filter(k -> k.startsWith("PIP_")).forEach(k -> environment.put(k, ""));
        // With /dev/null as its configuration file, pip reads no configuration file.
        environment.put("PIP_CONFIG_FILE", "/dev/null");
        environment.put("PIP_INDEX_URL", indexUrl);
        // The folder is also a find-links location, so pip can take files straight from disk as
        // well as from the index.
        environment.put("PIP_FIND_LINKS", files.toString());
        environment.put("PIP_DEFAULT_TIMEOUT", "60");
        environment.put("PIP_DISABLE_PIP_VERSION_CHECK", "1");
        // Hands the map to Command as its global custom environment, which applies to commands run
        // after this call.
        Command.setGlobalCustomEnvironment(environment);
    }
}
