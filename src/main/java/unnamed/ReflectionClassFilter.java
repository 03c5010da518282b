package unnamed;

/**
 * Accepts a class only if its hierarchy node exists, has a label contained in the root location
 * name, and has an entry node among its ancestors.
 */
final class ReflectionClassFilter extends AcceptAllFilter2 {
    private JavaArchiveAnalyzer analyzer;

    ReflectionClassFilter(JavaArchiveAnalyzer analyzer){
        this.analyzer = analyzer;
    }

    @Override
    public final boolean accept(String className){
        assert(analyzer.callGraphBuilder.classHierarchy != null);
        boolean retVal = false;
        GraphNode item = analyzer.callGraphBuilder.classHierarchy.getNode(TypeDescriptor.of(ClassLocation.root, ClassNames.of(className)));
        if (item != null){
            String header = item.getLabel().toString();
            if(!ClassLocation.root.toString().contains(header)){
                retVal = false;
            }else if(reachesEntry(item)){
                retVal =  true;
            }
        }
        return retVal;
    }


    // true if the node or one of its ancestors is an entry
    private boolean reachesEntry(GraphNode item){
        if (item.isEntry() || (item.getParent() != null && reachesEntry(item.getParent()))){
            return true;
        }
        return false;
    }

    @Override
    public final boolean test(Object className){
        // Throws ClassCastException for non-String arguments.
        return accept((String)className);
    }
}
