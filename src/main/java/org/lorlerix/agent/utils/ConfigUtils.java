package org.lorlerix.agent.utils;

import org.lorlerix.config.FSAConfigurationManager;

public final class ConfigUtils {

    public static final String WSS_URL = "wss.url";

    private ConfigUtils() {
    }

    /**
     * The URL of the service, from the wss.url setting; null when it is not set.
     */
    public static String getWssUrl(FSAConfigurationManager config) {
        Object url = config.getPropertiesMap().get(WSS_URL);
        // Any stored value is turned into text. Null means the setting is absent.
        return url == null ? null : url.toString();
    }
}
