/*
 * Carries every option of one scan run. The static constants give the command-line option names,
 * the labels shown in the user interface and the sentinel default values. The instance fields hold
 * values set through the setters. The is...Specified and similar checks treat a field that is null
 * or still equal to its sentinel as not given. Release and project are stored as Optional, so a
 * sentinel turns into an absent value.
 */
package com.garnorio.scan.cli.impl;

import com.garnorio.core.tool.util.ConsoleCallbackHandler;
import com.google.common.base.Optional;

import java.net.URI;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;
import javax.security.auth.callback.PasswordCallback;

import org.apache.commons.cli.CommandLine;

/**
 * Settings needed by ScanClient that are either constant or derived from the CommandLine.
 *
 */
public final class ScanClientSettings {

    // Holds the hub password, prompting for it if it has not been set

    public static final PasswordCallback PASSWORD_CALLBACK = new PasswordCallback("Password has not been set. Please enter password: ", false);
    // Default values for authentication config opts.
    public static final String SCHEME_OPT = "scheme";
    public static final String SCHEME_OPT_LABEL = "Scheme*";
    public static final String SCHEME_DEFAULT_VALUE = "http";
    public static final String HOST_OPT = "host";
    public static final String HOST_OPT_LABEL = "Host*";
    public static final String HOST_DEFAULT_VALUE = "localhost";
    public static final String PORT_OPT = "port";
    public static final String PORT_OPT_LABEL = "Port*";

    /**
     * Kept as a String, like the port field, which RestApiFactory checks for digits before
     * parsing.
     */
    public static final String PORT_DEFAULT_VALUE = "8080";

    public static final String CONTEXT_OPT = "context";
    public static final String CONTEXT_OPT_LABEL = "Context";
    public static final String USERNAME_OPT = "username";
    public static final String USERNAME_OPT_LABEL = "Username*";
    /**
     * Nothing in this class compares against the username and password defaults, unlike the
     * dry-run, status, log, release and project sentinels.
     */
    public static final String USERNAME_DEFAULT_VALUE = "none";
    public static final String PASSWORD_OPT = "password";
    public static final String PASSWORD_OPT_LABEL = "Password*";
    public static final String PASSWORD_DEFAULT_VALUE = "none";

    // TLS authentication option names
    public static final String TLSKEY_OPT = "tlskey";
    public static final String TLSCERT_OPT = "tlscert";
    public static final String TLSCERTPASS_OPT = "tlscertpass";

    // Default values for advanced config opts.
    public static final String DRY_RUN_WRITE_DIR_OPT = "dryRunWriteDir";
    public static final String DRY_RUN_WRITE_DIR_OPT_LABEL = "Save scan file to:";
    /**
     * The dry-run defaults are sentinel text: readFromDryRunFile and isWriteDryRunFileOnly return
     * false when the field equals them, so a real path must differ from that text.
     */
    public static final String DRY_RUN_WRITE_DIR_DEFAULT_VALUE = "No dry run file.";
    public static final String STATUS_WRITE_DIR_OPT = "statusWriteDir";
    public static final String STATUS_WRITE_DIR_DEFAULT_VALUE = "No status file.";
    public static final String LOG_DIR_OPT = "logDir";
    public static final String LOG_DIR_OPT_LABEL = "Log Directory";
    /**
     * Of the log and base directory sentinels, only LOG_DIR_DEFAULT_VALUE is tested in this class,
     * by isLogDirSpecified.
     */
    public static final String LOG_DIR_DEFAULT_VALUE = "Unspecified Value";
    public static final String BASE_DIR_OPT = "baseDir";
    public static final String BASE_DIR_DEFAULT_VALUE = "Unspecified Value";

    // Default values for normal scan config opts.
    public static final String RELEASE_OPT = "release";
    public static final String RELEASE_OPT_LABEL = "Version";
    /**
     * setRelease and setProject turn their sentinels into an absent Optional instead of storing
     * the text.
     */
    public static final String RELEASE_DEFAULT_VALUE = "Unspecified Value For Release";
    public static final String PROJECT_OPT = "project";
    public static final String PROJECT_OPT_LABEL = "Project";
    public static final String SCAN_PATH_OPT_LABEL = "Scan Path*";
    public static final String SCAN_PATH_OPT_LABEL2 = "Scan Path:";
    public static final String PROJECT_DEFAULT_VALUE = "Unspecified Value For Project";

    // Dev testing and debugging options
    public static final String DRY_RUN_READ_FILE_OPT = "dryRunReadFile";
    public static final String DRY_RUN_READ_FILE_OPT_LABEL = "Read scan from file";
    public static final String DRY_RUN_READ_FILE_DEFAULT_VALUE = "No dry run file.";
    public static final String SELF_TEST_OPT = "selfTest";
    public static final String SELF_TEST_DEFAULT_VALUE = "false";

    // Exclude options
    public static final String EXCLUDE_OPT = "exclude";
    public static final String EXCLUDE_FROM_OPT = "exclude-from";

    // EXECUTION MODE LABELS
    public static final String ADVANCED_LABEL = "Scan to local file";
    public static final String NORMAL_SCAN_LABEL = "Scan directly to Hub";
    public static final String SCAN_TO_FILE_LABEL = "Scan to local file";

    // USER INTERFACE FIELD LABELS
    public static final String[] SERVER_INFO_LABELS = { SCHEME_OPT_LABEL, HOST_OPT_LABEL, PORT_OPT_LABEL, CONTEXT_OPT_LABEL };
    public static final String[] SCAN_INFO_LABELS = { SCAN_PATH_OPT_LABEL, PROJECT_OPT_LABEL, RELEASE_OPT_LABEL };
    public static final String[] HUB_LOGIN_LABELS = { USERNAME_OPT_LABEL, PASSWORD_OPT_LABEL };
    public static final String[] ADVANCED_LABELS = { DRY_RUN_WRITE_DIR_OPT_LABEL, DRY_RUN_READ_FILE_OPT_LABEL };

    private CommandLine commandLine;
    private Set<URI> fileUriSet;
    private String dryRunReadFile;
    private String dryRunWriteDir;
    private String statusWriteDir;
    private String logDir;
    private String baseDir;
    /**
     * Release and project stay null until their setters run, so setRelease and setProject must be
     * called before isReleaseSpecified or isProjectSpecified, which otherwise throw
     * NullPointerException.
     */
    private Optional<String> release;
    private Optional<String> project;
    private boolean selfTest;
    private String scheme;
    private String host;
    private String port;
    private String context;
    private String username;
    private String password;
    private String tlsKey;
    private String tlsCert;

    /**
     * Starts as a protection holding a null password, so the field is non-null even before
     * setTlsCertPass runs. That setter always replaces it with a new non-null object.
     */
    private KeyStore.ProtectionParameter tlsCertProtection = new KeyStore.PasswordProtection(null);

    /**
     * Both exclude lists only grow: additions are appended in order, duplicates are kept, and the
     * getters hand out these same list objects.
     */
    private final List<String> excludePatterns = new LinkedList<String>(); // NOPMD - no concurrent access

    private final List<String> excludeFromFiles = new LinkedList<String>(); // NOPMD - no concurrent access

    public CommandLine getCommandLine() {
        return commandLine;
    }

    public void setCommandLine(final CommandLine commandLine) {
        this.commandLine = commandLine;
    }

    public Set<URI> getFileUriSet() {
        return fileUriSet;
    }

    public void setFileUriSet(final Set<URI> fileUriSet) {
        this.fileUriSet = fileUriSet;
    }

    /**
     * Example: a dryRunReadFile of scan.json gives true, while null or the
     * DRY_RUN_READ_FILE_DEFAULT_VALUE text gives false.
     */
    public boolean readFromDryRunFile() {
        return ((dryRunReadFile != null) && !DRY_RUN_READ_FILE_DEFAULT_VALUE.equals(dryRunReadFile));
    }

    /**
     * Same null-or-sentinel test, here against the dry-run write sentinel; isStatusDirSpecified
     * and isLogDirSpecified follow the same pattern with their own sentinels.
     */
    public boolean isWriteDryRunFileOnly() {
        return ((dryRunWriteDir != null) && !DRY_RUN_WRITE_DIR_DEFAULT_VALUE.equals(dryRunWriteDir));
    }

    public boolean isStatusDirSpecified() {
        return ((statusWriteDir != null) && !STATUS_WRITE_DIR_DEFAULT_VALUE.equals(statusWriteDir));
    }

    public void setDryRunReadFile(final String dryRunReadFile) {
        this.dryRunReadFile = dryRunReadFile;
    }

    public boolean isLogDirSpecified() {
        return ((logDir != null) && !LOG_DIR_DEFAULT_VALUE.equals(logDir));
    }

    public String getLogDir() {
        return logDir;
    }

    public void setLogDir(final String logDir) {
        this.logDir = logDir;
    }

    public String getBaseDir() {
        return baseDir;
    }

    public void setBaseDir(final String baseDir) {
        this.baseDir = baseDir;
    }

    public Optional<String> getRelease() {
        return release;
    }

    /**
     * Example: null or the text Unspecified Value For Release gives Optional.absent(), while 1.0
     * gives an Optional holding 1.0. fromNullable(null) is the same as absent().
     */
    public void setRelease(final String release) {
        if (RELEASE_DEFAULT_VALUE.equals(release)) {
            this.release = Optional.fromNullable(null);
        } else {
            this.release = Optional.fromNullable(release);
        }
    }

    public boolean isReleaseSpecified() {
        return release.isPresent();
    }

    public Optional<String> getProject() {
        return project;
    }

    /**
     * Same mapping as setRelease, against PROJECT_DEFAULT_VALUE.
     */
    public void setProject(final String project) {
        if (PROJECT_DEFAULT_VALUE.equals(project)) {
            this.project = Optional.fromNullable(null);
        } else {
            this.project = Optional.fromNullable(project);
        }
    }

    public boolean isProjectSpecified() {
        return project.isPresent();
    }

    public String getDryRunReadfile() {
        return dryRunReadFile;
    }

    public void setDryRunWriteDir(final String dryRunWriteDir) {
        this.dryRunWriteDir = dryRunWriteDir;
    }

    public String getDryRunWriteDir() {
        return dryRunWriteDir;
    }

    public void setStatusWriteDir(final String statusWriteDir) {
        this.statusWriteDir = statusWriteDir;
    }

    public String getStatusWriteDir() {
        return statusWriteDir;
    }

    public boolean isSelfTest() {
        return selfTest;
    }

    public void setSelfTest(final boolean selfTest) {
        this.selfTest = selfTest;
    }

    public String getHost() {
        return host;
    }

    public void setHost(final String host) {
        this.host = host;
    }

    public String getContext() {
        return context;
    }

    public void setContext(final String context) {
        this.context = context;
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

    /**
     * tlsCertProtection is never null on any shown path, so this is true exactly when a
     * certificate path has been set, whether or not a password was given.
     */
    public boolean isTlsClientAuth() {
        return (tlsCert != null) && (tlsCertProtection != null);
    }

    public void setTlsKey(final String tlsKey) {
        this.tlsKey = tlsKey;
    }

    public String getTlsKey() {
        return tlsKey;
    }

    public void setTlsCert(final String tlsCert) {
        this.tlsCert = tlsCert;
    }

    public String getTlsCert() {
        return tlsCert;
    }

    public KeyStore.ProtectionParameter getTlsCertProtection() {
        return tlsCertProtection;
    }

    /**
     * A given password is wrapped directly. A null argument hands the prompt for the password to
     * the console callback handler, so null here means "ask later", not "no password".
     */
    public void setTlsCertPass(@Nullable final String pass) {
        if (pass != null) {
            tlsCertProtection = new KeyStore.PasswordProtection(pass.toCharArray());
        } else {
            tlsCertProtection = new KeyStore.CallbackHandlerProtection(ConsoleCallbackHandler.getInstance());
        }
    }

    public String getScheme() {
        return scheme;
    }

    public void setScheme(final String scheme) {
        this.scheme = scheme;
    }

    /**
     * A null array is ignored, but a null element inside the array is added like any other string.
     */
    public void addExcludePatterns(final String... patterns) {
        if (patterns != null) {
            excludePatterns.addAll(Arrays.asList(patterns));
        }
    }

    public void addExcludeFromFiles(final String... files) {
        if (files != null) {
            excludeFromFiles.addAll(Arrays.asList(files));
        }
    }

    /**
     * Returns the live list, so changes a caller makes appear in these settings.
     */
    public List<String> getExcludePatterns() {
        return excludePatterns;
    }

    public List<String> getExcludeFromFiles() {
        return excludeFromFiles;
    }

    @Override
    public String toString() {
        // The password is replaced by a fixed placeholder. Context, the status and base
        // directories, the self-test flag, the TLS fields and the exclude lists are not printed
        // either.
        return "ScanClientSettings [commandLine=" + commandLine + ", fileUriSet=" + fileUriSet + ", dryRunWriteDir=" + dryRunWriteDir + ", dryRunReadFile=" + dryRunReadFile + ", logDir=" + logDir + ", scheme="
                + scheme + ", host=" + host + ", port=" + port + ", project=" + project + ", release=" + release + ", username=" + username + ", password=<NOT SHOWN>]";
    }
}
