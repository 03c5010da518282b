/*
 * Holds proxy settings and builds a java.net.Proxy from the host and port; the user and password
 * are only carried for callers to read.
 */
package org.lorlerix.utils.net;

import java.net.InetSocketAddress;
import java.net.Proxy;

/**
 * The proxy that service requests go through; no host means none.
 */
public class WssProxy {

    private final String proxyHost;
    private final int proxyPort;
    private final String proxyUser;
    private final String proxyPass;

    public WssProxy(String proxyHost, int proxyPort, String proxyUser, String proxyPass) {
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.proxyUser = proxyUser;
        this.proxyPass = proxyPass;
    }

    public Proxy getProxy() {
        // A null or empty host returns null rather than Proxy.NO_PROXY, so callers must check the
        // result before using it.
        if (proxyHost == null || proxyHost.isEmpty()) {
            return null;
        }
        // Always builds an HTTP proxy; the port is not checked here, and a port outside 0 to 65535
        // makes InetSocketAddress throw.
        return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public int getProxyPortInt() {
        return proxyPort;
    }

    public String getProxyUser() {
        return proxyUser;
    }

    public String getProxyPass() {
        return proxyPass;
    }
}
