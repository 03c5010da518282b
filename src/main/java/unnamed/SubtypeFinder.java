package unnamed;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.ibm.wala.classLoader.IClass;
import com.ibm.wala.classLoader.JarFileModule;
import com.ibm.wala.classLoader.Module;
import com.ibm.wala.classLoader.ShrikeClass;
import com.ibm.wala.ipa.cha.IClassHierarchy;
import com.ibm.wala.types.ClassLoaderReference;
import com.ibm.wala.types.TypeReference;

/**
 * What reflection may create where code names a class: the subclasses and implementors of the
 * class in the class hierarchy, outside the JDK.
 */
public class SubtypeFinder {

    private final IClassHierarchy classHierarchy;

    public SubtypeFinder(IClassHierarchy classHierarchy) {
        this.classHierarchy = classHierarchy;
    }

    /**
     * Each class of the list that has such subtypes, with them; a subtype whose archive is not
     * known gets the first of the default labels.
     */
    public Map<ClassRef, Set<ClassRef>> find(List<ClassRef> classes, Set<String> defaultLabels) {
        Map<ClassRef, Set<ClassRef>> subtypes = new HashMap<>();
        for (ClassRef ref : classes) {
            TypeReference type = CallGraphBuilder.applicationType(ref.className());
            IClass klass = classHierarchy.lookupClass(type);
            // A class the hierarchy does not hold is skipped and gets no entry.
            if (klass == null) {
                continue;
            }
            // Interfaces need getImplementors. computeSubClasses serves classes and can return the
            // class itself, which the next check drops.
            Collection<IClass> found = klass.isInterface() ? classHierarchy.getImplementors(type) : classHierarchy.computeSubClasses(type);
            Set<ClassRef> refs = new HashSet<>();
            for (IClass subtype : found) {
                // Subtypes from the Primordial loader, the JDK's, are left out.
                if (subtype != klass && !subtype.getClassLoader().getReference().equals(ClassLoaderReference.Primordial)) {
                    String label = archiveOf(subtype);
                    // defaultLabels must not be empty when a subtype has no archive, or next()
                    // throws; for an unordered set, "first" is whatever iterates first.
                    refs.add(new ClassRef(label != null ? label : defaultLabels.iterator().next(), CallGraphBuilder.className(subtype)));
                }
            }
            // A class whose subtypes were all dropped gets no entry, so a missing key means none.
            if (!refs.isEmpty()) {
                subtypes.put(ref, refs);
            }
        }
        return subtypes;
    }

    private static String archiveOf(IClass klass) {
        if (klass instanceof ShrikeClass) {
            Module module = ((ShrikeClass) klass).getModuleEntry().getContainer();
            if (module instanceof JarFileModule) {
                // Only the jar's file name is kept, without its folder; classes from other kinds
                // of module give null.
                return new File(((JarFileModule) module).getJarFile().getName()).getName();
            }
        }
        return null;
    }
}
