package org.lorlerix.analysis.ar.nodes;

/**
 * An imported file that is parsed only when the analysis first needs it. ARType gives it no entry,
 * exit or call sites of its own (its class name holds "LazyARFile"). The interprocedural solver
 * creates it, with the analysis context that loads the file.
 */
public class LazyARFile extends ARFile {
}
