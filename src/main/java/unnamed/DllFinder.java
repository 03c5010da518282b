package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.lorlerix.agent.DependencyCalculator;

/**
 * Finds among assemblies those whose content has a given SHA-1.
 */
public final class DllFinder {

    /**
     * The paths of the files whose SHA-1 is the sha1; a file that cannot be read is none of them.
     */
    public List<String> findBySha1(Collection<String> dllPaths, String sha1) {
        return dllPaths.stream().filter(path -> {
            try {
                // Case is ignored, so uppercase and lowercase hex both match; a null sha1 matches
                // nothing.
                return DependencyCalculator.calculateSHA1(new File(path)).equalsIgnoreCase(sha1);
            } catch (IOException e) {
                return false;
            }
        }).collect(Collectors.toList());
    }
}
