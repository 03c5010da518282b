/*
 * Accepts a class name only when the analyzer's WALA class hierarchy resolves it, its loader's
 * name appears in the Application loader reference's string, and the class or one of its
 * superclasses is an analyzer entry. test casts its argument to String and delegates to accept.
 */
package unnamed;

import com.ibm.wala.classLoader.IClass;
import com.ibm.wala.types.ClassLoaderReference;

final class ReflectionClassFilter extends ClassFilter {
    private JavaArchiveAnalyzer analyzer;

    ReflectionClassFilter(JavaArchiveAnalyzer analyzer){
        this.analyzer = analyzer;
    }

    @Override
    public final boolean accept(String className){
        assert(analyzer.callGraphBuilder.classHierarchy != null);
        boolean retVal = false;
        IClass item = analyzer.callGraphBuilder.classHierarchy.lookupClass(CallGraphBuilder.applicationType(className));
        // A name the hierarchy cannot resolve is rejected.
        if (item != null){
            String header = item.getClassLoader().getName().toString();
            // The check is substring containment of the loader name, so loaders whose names do not
            // appear in the Application reference are rejected.
            if(!ClassLoaderReference.Application.toString().contains(header)){
                retVal = false;
            }else if(reachesEntry(item)){
                retVal =  true;
            }
        }
        return retVal;
    }


    // true if the node or one of its ancestors is an entry
    private boolean reachesEntry(IClass item){
        // The recursion climbs superclasses until an entry is found or a null superclass ends the
        // chain.
        if (analyzer.isEntry(CallGraphBuilder.className(item)) || (item.getSuperclass() != null && reachesEntry(item.getSuperclass()))){
            return true;
        }
        return false;
    }

    @Override
    public final boolean test(Object className){
        // A non-String argument throws ClassCastException.
        return accept((String)className);
    }
}
