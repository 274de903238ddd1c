/*
 * A mutable holder for the wrapper's connection, credential, jar and cache settings, plus the
 * parsed command line. It does no validation, and each field stays null until its setter is
 * called. toString prints every setting except the command line and masks the password.
 */
package com.garnorio.scan.cli.wrapper;

import org.apache.commons.cli.CommandLine;

/**
 * Settings of the wrapper, derived from the CommandLine, the saved properties and the defaults.
 */
public final class ScanCliWrapperSettings {

    /**
     * The parsed command line, kept next to the derived values. toString leaves it out.
     */
    private CommandLine commandLine;
    private String scheme;
    private String host;
    /**
     * Kept as text, not parsed. Values such as "" or "abc" are stored as given, and any number
     * check happens elsewhere.
     */
    private String port;
    private String username;
    private String password;
    private String jarFileName;
    private String cacheDir;

    public CommandLine getCommandLine() {
        return commandLine;
    }

    public void setCommandLine(final CommandLine commandLine) {
        this.commandLine = commandLine;
    }

    public String getScheme() {
        return scheme;
    }

    public void setScheme(final String scheme) {
        this.scheme = scheme;
    }

    public String getHost() {
        return host;
    }

    public void setHost(final String host) {
        this.host = host;
    }

    public String getPort() {
        return port;
    }

    public void setPort(final String port) {
        this.port = port;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(final String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(final String password) {
        this.password = password;
    }

    public String getJarFileName() {
        return jarFileName;
    }

    public void setJarFileName(final String jarFileName) {
        this.jarFileName = jarFileName;
    }

    public String getCacheDir() {
        return cacheDir;
    }

    public void setCacheDir(final String cacheDir) {
        this.cacheDir = cacheDir;
    }

    /**
     * The command line is not printed, and a null field shows as "null".
     */
    @Override
    public String toString() {
        // The password is masked.
        return "ScanCliWrapperSettings [scheme=" + scheme + ", host=" + host + ", port=" + port + ", username=" + username
                + ", password=<NOT SHOWN>, jarFileName=" + jarFileName + ", cacheDir=" + cacheDir + "]";
    }
}
