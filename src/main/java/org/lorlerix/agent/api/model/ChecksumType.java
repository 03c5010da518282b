/*
 * These are the kinds of extra checksums that a dependency stores by type in its checksums map.
 */
package org.lorlerix.agent.api.model;

public enum ChecksumType {
    MD5,
    ADDITIONAL_SHA1,
    SHA1_NO_HEADER,
    SHA1_NO_COMMENTS,
    SHA1_SUPER_HASH
}
