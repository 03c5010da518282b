package org.lorlerix.utils.files;

import org.apache.tools.ant.DirectoryScanner;

/**
 * Lists the files under a folder that match Ant-style patterns.
 */
public class FilesScanner {

    /**
     * Returns the paths, relative to the base folder, of the files that match an include pattern
     * and no exclude pattern.
     */
    public String[] getDirectoryContent(String baseDir, String[] includes, String[] excludes, boolean caseSensitive,
                                        boolean followSymlinks, boolean includeDirectories, boolean addDefaultExcludes) {
        DirectoryScanner scanner = new DirectoryScanner();
        scanner.setBasedir(baseDir);
        scanner.setIncludes(includes);
        scanner.setExcludes(excludes);
        scanner.setCaseSensitive(caseSensitive);
        scanner.setFollowSymlinks(followSymlinks);
        if (addDefaultExcludes) {
            // Ant's default excludes, such as version control folders, are added on top of the
            // given ones.
            scanner.addDefaultExcludes();
        }
        scanner.scan();
        if (!includeDirectories) {
            // Folders are left out unless includeDirectories is set.
            return scanner.getIncludedFiles();
        }
        String[] files = scanner.getIncludedFiles();
        String[] directories = scanner.getIncludedDirectories();
        String[] result = new String[files.length + directories.length];
        // Files come first, then folders, each in the scanner's order. For example, 3 files and 2
        // folders give 5 entries.
        System.arraycopy(files, 0, result, 0, files.length);
        System.arraycopy(directories, 0, result, files.length, directories.length);
        return result;
    }
}
