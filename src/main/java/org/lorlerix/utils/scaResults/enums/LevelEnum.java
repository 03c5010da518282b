/*
 * Severity of a project result, from INFO up to ERROR, as ScaRes records it.
 */
package org.lorlerix.utils.scaResults.enums;

public enum LevelEnum {
    INFO,
    WARN,
    ERROR
}
