package unnamed;

import org.apache.commons.io.FilenameUtils;

/**
 * The archive types of Java applications.
 */
public final class ArchiveTypes {

    private ArchiveTypes() {
    }

    /**
     * "jar", "war", "ear" and so on, by the file name's extension; empty for a folder.
     */
    public static String archiveTypeOf(String fileName) {
        // Only the last extension counts: a.tar.gz gives gz, and APP.WAR gives war.
        return FilenameUtils.getExtension(fileName).toLowerCase();
    }
}
