/*
 * Checks JarResolver on a war and EarResolver on an ear, both built in memory. The war's class
 * under WEB-INF/classes must be extracted at its path below that prefix and counted in a
 * ClassNameSet, while its lib jar and HTML page add no names. The ear holds that war and two
 * library jars: the jar listed in the map passed to resolve is left out, and the other jar's
 * classes are extracted with the war's.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Where the classes of a Java application are: a war's WEB-INF/classes, the war and jar modules
 * of an ear (without the jars that are dependencies).
 */
class ArchiveResolverTest {

    /**
     * A zip of the entries, given as name and content pairs.
     */
    private static byte[] zip(Object... entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // Arguments alternate name and content. String content becomes bytes in the platform
            // charset, and a byte array is written as is, which lets one zip nest inside another.
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry((String) entries[i]));
                zip.write(entries[i + 1] instanceof String ? ((String) entries[i + 1]).getBytes() : (byte[]) entries[i + 1]);
            }
        }
        return bytes.toByteArray();
    }

    @Test
    void warAndEarClassesAreExtracted(@TempDir Path folder) throws Exception {
        byte[] war = zip("WEB-INF/classes/com/app/Web.class", "web", "WEB-INF/lib/dep.jar", "dep", "index.html", "page");
        ClassNameSet names = new ClassNameSet();
        // resolve is given an empty map; second reports success and first is the folder the
        // classes were extracted to.
        Pair<Path, Boolean> resolved = new JarResolver(Files.write(folder.resolve("app.war"), war).toFile(), folder, true, names).resolve(Map.of());
        assertTrue(resolved.second);
        assertEquals("web", Files.readString(resolved.first.resolve("com/app/Web.class")));
        // Only Web.class is counted.
        assertEquals(1, names.classNames.size());

        byte[] ear = zip("web.war", war, "lib/core.jar", zip("com/core/Core.class", "core"), "lib/dep.jar", zip("com/dep/Dep.class", "dep"));
        // The key shares only the file name dep.jar with the ear's lib/dep.jar, yet the assertions
        // below expect that jar to be left out.
        resolved = new EarResolver(Files.write(folder.resolve("app.ear"), ear).toFile(), folder, names).resolve(Map.of(Path.of("/deps/dep.jar"), "sha1"));
        assertTrue(resolved.second);
        // Classes from the war inside the ear and from core.jar end up in one folder.
        assertTrue(Files.exists(resolved.first.resolve("com/app/Web.class")));
        assertTrue(Files.exists(resolved.first.resolve("com/core/Core.class")));
        assertFalse(Files.exists(resolved.first.resolve("com/dep/Dep.class")));
    }
}
