/*
 * Builds a file name from a prefix, the current local time to the millisecond and an extension;
 * for example, log and .txt give log_ followed by 17 digits and .txt.
 */
package org.lorlerix.utils.files;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class TimeUtils {

    private TimeUtils() {
    }

    public static String getFileNameWithTimeStamp(String prefix, String extension) {
        return prefix + "_" + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + extension;
    }
}
