/*
 * Base for a source of the run's projects: the constructor stores the run's settings in config for
 * subclasses, and scan reports their outcome.
 */
package org.lorlerix.fs.scanOrigins;

import org.lorlerix.config.FSAConfigurationManager;
import org.lorlerix.utils.StatusCode;

/**
 * Where the projects of a run come from.
 */
public abstract class ScanOrigin {

    protected FSAConfigurationManager config;

    protected ScanOrigin(FSAConfigurationManager config) {
        this.config = config;
    }

    public abstract StatusCode scan();

    public abstract String getScanOriginName();
}
