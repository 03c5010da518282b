package org.lorlerix.agent.dependency.resolver.ant.xml.types;

import java.util.LinkedList;
import java.util.List;

import org.apache.tools.ant.types.Path;

/**
 * A {@code <module name="...">} element of the lorlerix task, with the paths of its files.
 */
public class ModuleXmlElement {

    private String name;
    private final List<Path> paths = new LinkedList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Ant calls this once for each nested path element, in document order.
     */
    public void addPath(Path path) {
        paths.add(path);
    }

    public Iterable<Path> getPaths() {
        return paths;
    }
}
