/*
 * Static helpers, mostly independent of one another. They cover: finding the nearest enclosing
 * ARType whose scope holds a name, joining two lists, detecting Windows and choosing a value by
 * platform, resolving canonical paths, creating directories, swapping named entries in an
 * AnalysisLibVulnerableElement, labelling a path by substring, and reading a file into lines.
 * selectForPlatform builds on isWindows, and resolveCanonicalPath builds on canonicalPathOf.
 */
package unnamed;

import com.google.common.collect.Lists;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.lorlerix.agent.api.model.VulnerableEntity;
import org.lorlerix.analysis.ar.nodes.ARType;

import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerableElement;
import lorlerix.via.api.vulnerability.mapping.VulnerableElement;

public final class AnalysisUtils {
   /**
    * Starts at expr and climbs getParent until a node's scope contains varName, so the nearest
    * owner wins; it returns null when the chain ends or when expr is null.
    */
   public static ARType findScopeOwner(ARType expr, String varName) {
      while (expr != null)
         if (expr.getScope() != null &&expr.getScope().contains(varName))
            return expr;
         else
            expr = expr.getParent();
      return null;
   }

   public static <T> List<T> concatLists(List<? extends T> list1, List<? extends T> list2) {
      // Sized to both lists up front; the result holds list1's elements followed by list2's, e.g.
      // [a] and [b, c] give [a, b, c].
      List result = Lists.newArrayListWithCapacity(list1.size() + list2.size());
      result.addAll(list1);
      result.addAll(list2);
      return result;
   }

   public static boolean isWindows() {
      // A case-insensitive substring match on the os.name property, so "Windows 10" yields true.
      return System.getProperty("os.name").toLowerCase().contains("win");
   }

    public static String resolveCanonicalPath(String path) {
        File file = new File(path);
        return canonicalPathOf(file);
    }

    public static String canonicalPathOf(File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            // The IOException is turned into an unchecked exception whose message holds the path
            // as given, not a resolved one.
            throw new RuntimeException("Couldn't get canonical path for: " + file.getPath());
        }
    }

   public static <T> T selectForPlatform(T win, T unix) {
      return isWindows() ? win : unix;
   }

   public static File ensureDirectory(String path) {
      File directory = new File(path);
      if (!directory.exists()) {
         // mkdirs also creates any missing parent directories.
         directory.mkdirs();
      }
      return directory;
   }

   public static void replaceVulnerableElements(AnalysisLibVulnerableElement vulnerableElement, Set<Pair<String, String>> pairsToReplace) {
      for (Pair<String, String> pairToReplace : pairsToReplace) {
         String oldName = pairToReplace.first;
         String newName = pairToReplace.second;
         // For each pair, the entry named by first is removed and a new entity named by second is
         // added, with -1 in both numeric fields.
         vulnerableElement.removeElementWithName(oldName);
         VulnerableEntity vulnerableEntity = new VulnerableEntity(newName, -1, -1);
         vulnerableElement.addElement(new VulnerableElement(vulnerableEntity));
      }
   }

   public static String classify(String path) {
      // "application" is tested first, so a path containing both words is labelled "application";
      // "extension" maps to "library".
      if (path.toLowerCase().contains("application")) {
         return "application";
      } else if (path.toLowerCase().contains("extension")) {
         return "library";
      }
      return "unknown";
   }

   public static List<String> readLines(Path path) {
      List list = new ArrayList();
      // The file is opened by canonical path; any failure, including in reading, becomes a
      // JdepsException naming the path.
      try (FileReader fr = new FileReader(path.toFile().getCanonicalPath())) {
         try(BufferedReader br = new BufferedReader(fr)) {
            String line;
            while ((line = br.readLine()) != null) {
               list.add(line);
            }
            return list;
         }
      }catch (Exception e) {
         throw new JdepsException("Cannot read line in file " + path.toString());
      }
   }
}
