package unnamed;

import java.io.File;

/**
 * Locates a module file from a folder.
 */
public interface FileResolver {

    /**
     * There is a single method, so a lambda can serve as a resolver.
     */
    ModuleLocation resolve(File dir, File location);
}
