package org.lorlerix.agent.dependency.resolver.python.noexec;

/**
 * One file a package index lists for a project, with the index data that came with it.
 */
final class IndexFile {

    private final IndexSource source;
    private final String filename;
    private final String url;
    private final String requiresPython;
    private final boolean yanked;
    private final boolean coreMetadata;

    IndexFile(IndexSource source, String filename, String url, String requiresPython, boolean yanked,
              boolean coreMetadata) {
        this.source = source;
        this.filename = filename;
        this.url = url;
        this.requiresPython = requiresPython;
        this.yanked = yanked;
        this.coreMetadata = coreMetadata;
    }

    String getFilename() { return filename; }
    boolean isYanked() { return yanked; }
    IndexSource getSource() { return source; }
    String getUrl() { return url; }
    String getRequiresPython() { return requiresPython; }

    /** Whether the index serves the file's core metadata as a ".metadata" sibling (PEP 658). */
    boolean hasCoreMetadata() { return coreMetadata; }
}
