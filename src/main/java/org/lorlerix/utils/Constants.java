/*
 * Holds one shared string constant, a code hosting host name; the private constructor blocks
 * instances.
 */
package org.lorlerix.utils;

public final class Constants {

    public static final String GITHUB = "github.com";

    private Constants() {
    }
}
