/*
 * Wraps a file path together with a skipped flag that starts as false.
 */
package unnamed;

import java.io.File;

public final class FileEntry {

    public FileEntry(File filePath){
        this.directory = filePath;
        this.skipped = false;
    }

    private File directory;
    private boolean skipped;
}
