/*
 * Kind of a project result, such as a command failure, a timeout or a parsing error.
 */
package org.lorlerix.utils.scaResults.enums;

public enum ResTypeEnum {
    CMD_EXECUTE,
    CMD_TIMEOUT,
    FALLBACK_USED,
    FILE_NOT_FOUND,
    FILE_PARSING,
    MISSING_COMPONENT,
    TREE_BUILD
}
