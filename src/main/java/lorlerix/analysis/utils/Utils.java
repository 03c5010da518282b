package lorlerix.analysis.utils;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.SerializationUtils;
import org.lorlerix.agent.api.model.DependencyInfo;

/**
 * Helpers of the analyses over dependency trees.
 */
public class Utils {

    /**
     * The dependencies of the trees, their children included, by sha1, or by additional sha1 for
     * those without one; dependencies with neither are left out.
     */
    public Map<String, List<DependencyInfo>> groupBySha1(Collection<DependencyInfo> dependencies) {
        Map<String, List<DependencyInfo>> bySha1 = new HashMap<>();
        group(dependencies, bySha1);
        return bySha1;
    }

    private static void group(Collection<DependencyInfo> dependencies, Map<String, List<DependencyInfo>> bySha1) {
        for (DependencyInfo dependency : dependencies) {
            String key = dependency.getSha1() != null ? dependency.getSha1() : dependency.getAdditionalSha1();
            if (key != null) {
                bySha1.computeIfAbsent(key, k -> new ArrayList<>()).add(dependency);
            }
            group(dependency.getChildren(), bySha1);
        }
    }

    /**
     * The first dependency of each sha1 (or additional sha1), as groupBySha1 finds them.
     */
    public Map<String, DependencyInfo> indexBySha1(Collection<DependencyInfo> dependencies) {
        Map<String, DependencyInfo> bySha1 = new HashMap<>();
        groupBySha1(dependencies).forEach((sha1, found) -> bySha1.put(sha1, found.get(0)));
        return bySha1;
    }

    /**
     * A copy of the dependencies and their trees that shares nothing with them.
     */
    @SuppressWarnings("unchecked")
    public static List<DependencyInfo> deepCopy(List<DependencyInfo> dependencies) {
        return (List<DependencyInfo>) SerializationUtils.clone(new ArrayList<>(dependencies));
    }

    public static File toCanonicalFile(String path) {
        try {
            return new File(path).getCanonicalFile();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
