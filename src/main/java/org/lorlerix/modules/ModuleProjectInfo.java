package org.lorlerix.modules;

import java.io.Serializable;

/**
 * A module of a multi-module project.
 */
public class ModuleProjectInfo implements Serializable {

    /**
     * Fixed so that serialization does not fall back to an identifier computed from the class.
     */
    private static final long serialVersionUID = 1L;
}
