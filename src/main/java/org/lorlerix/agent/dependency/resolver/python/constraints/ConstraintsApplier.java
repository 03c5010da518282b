package org.lorlerix.agent.dependency.resolver.python.constraints;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * The pip constraints files that apply to a bom: the constraints.txt beside it, when constraints
 * are applied (setting python.applyConstraints).
 */
public class ConstraintsApplier {

    static final String CONSTRAINTS_FILE = "constraints.txt";

    private final boolean enabled;

    public ConstraintsApplier(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * The constraints files for a requirements file, or for a setup project folder.
     */
    public List<String> constraintsFilesFor(String bomPath) {
        if (!enabled || bomPath == null) return Collections.emptyList();
        File bom = new File(bomPath);
        File constraints = new File(bom.isDirectory() ? bom : bom.getAbsoluteFile().getParentFile(), CONSTRAINTS_FILE);
        return constraints.isFile() ? Collections.singletonList(constraints.getAbsolutePath()) : Collections.emptyList();
    }
}
