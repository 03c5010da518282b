/*
 * Starts a MetadataGapIndexServer over one find-links folder and a cache folder, then checks its
 * index pages over HTTP. A wheel's page must flag core metadata and serve the wheel's METADATA at
 * the link plus ".metadata". An sdist's page must link to a wheel made by the server whose entries
 * all lie in the dist-info folder and carry metadata taken from setup.py. Unknown projects and an
 * index number past the single source both give 404. The helpers fetch URLs, resolve a page's
 * first link and unzip bytes into a map of entry names to text.
 */
package org.lorlerix.agent.dependency.resolver.python.noexec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lorlerix.agent.dependency.resolver.python.PythonPackages;

class MetadataGapIndexServerTest {

    /**
     * Captures an href value; href uses only the first match on a page.
     */
    private static final Pattern HREF = Pattern.compile("href=\"([^\"]+)\"");

    @Test
    void servesAWheelsMetadataAndASyntheticWheelForAnSdist(@TempDir Path files, @TempDir Path cache) throws Exception {
        // alpha has no requirements, so its METADATA is just the three header lines the later
        // assertion expects.
        PythonPackages.wheel(files, "alpha", "1.0");
        // Besides declaring one plain requirement and one gated by an extra, this setup.py opens a
        // file named ran for writing.
        PythonPackages.sdist(files, "gamma", "1.0", "from setuptools import setup\nopen('ran', 'w')\n"
                + "setup(name='gamma', version='1.0', install_requires=['beta<2', 'delta; extra == \"x\"'])\n");
        try (MetadataGapIndexServer server = new MetadataGapIndexServer(
                Collections.singletonList(IndexSource.findLinks(files.toFile())), cache.toFile())) {
            server.start();
            // indexUrl(0) is the base for the first source; the later swap of "/0/" for "/1/"
            // shows the source number is a path segment.
            String alphaPage = get(server.indexUrl(0) + "alpha/");
            assertTrue(alphaPage.contains("data-core-metadata=\"true\""), alphaPage);
            String wheel = href(server.indexUrl(0) + "alpha/", alphaPage);
            assertTrue(wheel.endsWith("/alpha-1.0-py3-none-any.whl"), wheel);
            assertEquals("Metadata-Version: 2.1\nName: alpha\nVersion: 1.0\n", get(wheel + ".metadata"));

            String gammaPage = get(server.indexUrl(0) + "gamma/");
            String synthetic = href(server.indexUrl(0) + "gamma/", gammaPage);
            // The server's wheel carries the tag py30-none-any, not the py3 of the wheel built
            // with PythonPackages.
            assertTrue(synthetic.endsWith("/gamma-1.0-py30-none-any.whl"), synthetic);
            Map<String, String> entries = unzip(bytes(synthetic));
            // The extra marker appears twice: as Provides-Extra: x, and in the requirement,
            // rewritten with spaces around the semicolon as "delta ; extra == ...".
            assertEquals("Metadata-Version: 2.1\nName: gamma\nVersion: 1.0\nProvides-Extra: x\n"
                    + "Requires-Dist: beta<2\nRequires-Dist: delta ; extra == \"x\"\n", entries.get("gamma-1.0.dist-info/METADATA"));
            assertTrue(entries.containsKey("gamma-1.0.dist-info/WHEEL"), entries.keySet().toString());
            // Every entry lies under gamma-1.0.dist-info/, so this wheel contains no modules.
            assertTrue(entries.keySet().stream().allMatch(e -> e.startsWith("gamma-1.0.dist-info/")), entries.keySet().toString());

            assertEquals(404, status(server.indexUrl(0) + "missing/"));
            // Only one source is configured, so source 1 has no pages.
            assertEquals(404, status(server.indexUrl(0).replace("/0/", "/1/") + "alpha/"));
        }
    }

    private static String href(String page, String html) throws IOException {
        Matcher m = HREF.matcher(html);
        assertTrue(m.find(), html);
        // Resolves the href against the page URL, turning a relative link into an absolute one.
        return new URL(new URL(page), m.group(1)).toString();
    }

    private static String get(String url) throws IOException {
        return new String(bytes(url), StandardCharsets.UTF_8);
    }

    private static byte[] bytes(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    private static int status(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // getResponseCode returns the 404 status without throwing, unlike the openStream used by
        // bytes.
        return connection.getResponseCode();
    }

    private static Map<String, String> unzip(byte[] data) throws IOException {
        Map<String, String> entries = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data))) {
            // readAllBytes on a ZipInputStream reads only to the end of the current entry, so each
            // map value holds one entry's content.
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                entries.put(entry.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return entries;
    }
}
