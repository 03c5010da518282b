/*
 * Resolves through AppDirHolder.resolveFrom with dir, retrying with location's parent folder if
 * that call throws.
 */
package unnamed;

import java.io.File;

public final class ParentFallbackResolver implements FileResolver {
    @Override
    public final ModuleLocation resolve(File dir, File location) {
        try {
            return AppDirHolder.resolveFrom(dir, location);
        } catch (Exception e) {
            return AppDirHolder.resolveFrom(location.getParentFile(), location);
        }
    }
}
