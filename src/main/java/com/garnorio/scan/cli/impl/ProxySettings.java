package com.garnorio.scan.cli.impl;

import com.google.common.base.Strings;

/**
 * The proxy named by the http.proxyHost/Port/User/Password system properties, or failing those by the https.proxy*
 * ones. Without a host no proxy is used.
 */
public class ProxySettings {

    private final String host;

    private final int port;

    private final String username;

    private final String password;

    ProxySettings(final String host, final int port, final String username, final String password) {
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
    }

    /**
     * The port defaults to 80 for an http proxy and 443 for an https one, as the JDK's own. The user name is "" when
     * not set, since the proxy credentials are built even when the proxy asks for none.
     */
    public static ProxySettings buildFromSystemProperties() {
        final String protocol = Strings.isNullOrEmpty(System.getProperty("http.proxyHost")) ? "https" : "http";
        return new ProxySettings(Strings.nullToEmpty(System.getProperty(protocol + ".proxyHost")).trim(),
                Integer.parseInt(System.getProperty(protocol + ".proxyPort", "http".equals(protocol) ? "80" : "443")),
                Strings.nullToEmpty(System.getProperty(protocol + ".proxyUser")),
                System.getProperty(protocol + ".proxyPassword"));
    }

    public boolean useProxy() {
        return !host.isEmpty();
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
