package org.lorlerix.agent.dependency.resolver.python.noexec;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.lorlerix.agent.dependency.resolver.python.constraints.PythonVersionUtils;

/**
 * Where the files of a project come from: a PEP 503 simple index (http, https or file) or a
 * find-links folder.
 */
abstract class IndexSource {

    /** The project is not on this source. */
    static final class NotFound extends IOException {
        NotFound(String message) {
            super(message);
        }
    }

    /** Largest project page read (16 MB). */
    private static final long MAX_PAGE_BYTES = 16L * 1024 * 1024;
    private static final Pattern ANCHOR = Pattern.compile("<a\\s([^>]*)>", Pattern.CASE_INSENSITIVE);
    private static final Pattern ATTRIBUTE = Pattern.compile(
            "([\\w-]+)(?:\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s\"'>]+)))?");

    abstract List<IndexFile> listProject(String project) throws IOException;

    abstract String describe();

    abstract InputStream open(String url) throws IOException;

    /** Downloads the file at the url; returns the number of bytes written. */
    long download(String url, File target) throws IOException {
        try (InputStream in = open(url); OutputStream out = Files.newOutputStream(target.toPath())) {
            byte[] buffer = new byte[65536];
            long total = 0;
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                total += n;
            }
            return total;
        }
    }

    /** Reads the stream whole, failing past max bytes. */
    static byte[] readAll(InputStream in, long max) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        long total = 0;
        int n;
        while ((n = in.read(buffer)) != -1) {
            if ((total += n) > max) throw new IOException("response larger than " + max + " bytes");
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** A simple index at the url; file: urls read the index.html of each folder. */
    static IndexSource simple(String indexUrl, NetworkSettings network) {
        return new SimpleIndex(indexUrl.endsWith("/") ? indexUrl : indexUrl + "/", network);
    }

    /** A find-links location: a local folder (or file: url) whose files are listed by name. */
    static IndexSource findLinks(File folder) {
        return new FindLinks(folder);
    }

    private static final class SimpleIndex extends IndexSource {
        private final String base;
        private final NetworkSettings network;

        SimpleIndex(String base, NetworkSettings network) {
            this.base = base;
            this.network = network;
        }

        @Override
        String describe() {
            // Credentials in the url are never shown.
            return base.replaceFirst("^([a-zA-Z][a-zA-Z0-9+.-]*://)[^/@]*@", "$1***@");
        }

        @Override
        List<IndexFile> listProject(String project) throws IOException {
            String pageUrl = base + PythonVersionUtils.normalizeName(project) + "/";
            String html;
            try (InputStream in = open(pageUrl)) {
                html = new String(readAll(in, MAX_PAGE_BYTES), StandardCharsets.UTF_8);
            }
            List<IndexFile> files = new ArrayList<>();
            Matcher anchor = ANCHOR.matcher(html);
            while (anchor.find()) {
                String href = null;
                String requiresPython = null;
                boolean yanked = false;
                boolean metadata = false;
                Matcher attribute = ATTRIBUTE.matcher(anchor.group(1));
                while (attribute.find()) {
                    String name = attribute.group(1).toLowerCase(Locale.ROOT);
                    String value = attribute.group(2) != null ? attribute.group(2)
                            : attribute.group(3) != null ? attribute.group(3) : attribute.group(4);
                    value = value == null ? null : unescapeHtml(value);
                    if ("href".equals(name)) href = value;
                    else if ("data-requires-python".equals(name)) requiresPython = value;
                    else if ("data-yanked".equals(name)) yanked = true;
                    else if ("data-dist-info-metadata".equals(name) || "data-core-metadata".equals(name))
                        metadata |= value == null || !"false".equalsIgnoreCase(value);
                }
                if (href == null) continue;
                String url = new URL(new URL(pageUrl), href).toString();
                int hash = url.indexOf('#');
                if (hash >= 0) url = url.substring(0, hash);
                String path = url.replaceFirst("\\?.*$", "");
                String filename = URLDecoder.decode(path.substring(path.lastIndexOf('/') + 1), "UTF-8");
                files.add(new IndexFile(this, filename, url, requiresPython, yanked, metadata));
            }
            return files;
        }

        @Override
        InputStream open(String url) throws IOException {
            URL target = new URL(url);
            if ("file".equalsIgnoreCase(target.getProtocol())) {
                File file = fileOf(url);
                if (file.isDirectory()) file = new File(file, "index.html");
                if (!file.isFile()) throw new NotFound(url);
                return Files.newInputStream(file.toPath());
            }
            HttpURLConnection connection = network.open(target);
            String pair = null;
            if (target.getUserInfo() != null) {
                String[] user = target.getUserInfo().split(":", 2);
                pair = decode(user[0]) + ":" + (user.length > 1 ? decode(user[1]) : "");
            } else {
                String[] netrc = network.netrcCredentials(target.getHost());
                if (netrc != null) pair = netrc[0] + ":" + netrc[1];
            }
            if (pair != null) {
                connection.setRequestProperty("Authorization",
                        "Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8)));
            }
            int code = connection.getResponseCode();
            if (code == 404 || code == 410) {
                connection.disconnect();
                throw new NotFound(describe() + " has no " + target.getPath());
            }
            if (code >= 400) {
                connection.disconnect();
                throw new IOException(describe() + " answered " + code);
            }
            return connection.getInputStream();
        }
    }

    private static final class FindLinks extends IndexSource {
        private final File folder;

        FindLinks(File folder) {
            this.folder = folder;
        }

        @Override
        String describe() {
            return folder.getPath();
        }

        @Override
        List<IndexFile> listProject(String project) throws IOException {
            File[] children = folder.listFiles();
            if (children == null) throw new NotFound(folder + " is not a folder");
            List<IndexFile> files = new ArrayList<>();
            for (File child : children) {
                if (child.isFile() && DistributionFilename.parse(child.getName(), project) != null) {
                    files.add(new IndexFile(this, child.getName(), child.toURI().toString(), null, false, false));
                }
            }
            if (files.isEmpty()) throw new NotFound(project + " not in " + folder);
            return files;
        }

        @Override
        InputStream open(String url) throws IOException {
            File file = fileOf(url);
            if (!file.isFile()) throw new NotFound(url);
            return Files.newInputStream(file.toPath());
        }
    }

    static File fileOf(String url) throws IOException {
        try {
            return new File(new URI(url));
        } catch (URISyntaxException | IllegalArgumentException e) {
            throw new FileNotFoundException(url);
        }
    }

    private static String decode(String value) throws UnsupportedEncodingException {
        return URLDecoder.decode(value, "UTF-8");
    }

    private static String unescapeHtml(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&amp;", "&");
    }
}
