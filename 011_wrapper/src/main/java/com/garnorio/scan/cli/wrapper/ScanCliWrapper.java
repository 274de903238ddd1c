/*
 * Command-line entry point that turns options for scheme, host, port, credentials, jar name and
 * cache directory into settings, falling back to defaults for each, and hands them to
 * JarFileManager to download and run the implementation. main saves the raw arguments with
 * copyArgs before runWithStatus so execute can pass them to the implementation's main unchanged.
 * initialize fills the settings from the parsed command line, execute configures the jar manager
 * from them and runs it, and handleException maps some failure causes to the SOFTWARE exit status.
 */
package com.garnorio.scan.cli.wrapper;

import com.garnorio.core.tool.util.ExitStatus;
import com.garnorio.core.tool.util.OptionalConfig;
import com.garnorio.scan.cli.wrapper.tool.Tool;

import java.net.UnknownHostException;

import javax.naming.NamingSecurityException;

import org.apache.commons.cli.CommandLine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tool that fetches the scan implementation jar from the server, caches it and runs its main class.
 */
public final class ScanCliWrapper extends Tool {

    public static final String PROP_DOWNLOAD = "download";
    public static final String PROP_FILE = "file";

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final ScanCliWrapperSettings wrapperSettings;

    private final JarFileManager jarFileManager;

    private String[] originalArgs;

    public ScanCliWrapper() {
        this.wrapperSettings = new ScanCliWrapperSettings();
        this.jarFileManager = new JarFileManager();
        // Sets the cmdLineSyntax system property to "scan.cli.sh" on Unix, "scan.cli.bat" on
        // Windows and "scan.cli" elsewhere.
        System.setProperty("cmdLineSyntax",
                OptionalConfig.defaultValue("scan.cli.sh").onUnix()
                        .or(OptionalConfig.defaultValue("scan.cli.bat").onWindows())
                        .or("scan.cli").get());
    }

    /**
     * @param args
     *            command-line arguments, also passed on unchanged to the implementation's main class
     */
    public static void main(String[] args) {
        try {
            try (ScanCliWrapper scan = new ScanCliWrapper()) {
                scan.copyArgs(args);
                System.exit(scan.runWithStatus(args));
            }
        } catch (Exception e) {
            System.err.println("ScanCliWrapper.main: " + e);
            System.exit(ExitStatus.SOFTWARE.status());
        }
    }

    private void copyArgs(String[] args) {
        // Keeps a reference to the caller's array, not a copy.
        originalArgs = args;
    }

    @SuppressWarnings("squid:RedundantThrowsDeclarationCheck")
    public int runWithStatus(String[] args) {
        return run(this, args).status();
    }

    @Override
    protected void initialize(CommandLine commandLine) throws Exception {
        // With a null command line, base initialization is skipped but each getter below still
        // returns its default.
        if (commandLine != null) {
            super.initialize(commandLine);
            this.wrapperSettings.setCommandLine(commandLine);
        }
        this.wrapperSettings.setScheme(getSchemeOption(commandLine));
        this.wrapperSettings.setHost(getHostOption(commandLine));
        this.wrapperSettings.setPort(getPortOption(commandLine));
        this.wrapperSettings.setUsername(getUsernameOption(commandLine));
        this.wrapperSettings.setPassword(getPasswordOption(commandLine));
        this.wrapperSettings.setJarFileName(getJarFileNameOption(commandLine));
        this.wrapperSettings.setCacheDir(getCacheDirOption(commandLine));
    }

    protected String getCacheDirOption(CommandLine commandLine) {
        OptionalConfig cacheDirOption = commandLine == null ? OptionalConfig.absent() : OptionalConfig.option(
                commandLine, "cachedir");
        // Default "cache" is later resolved against the directory holding the wrapper's code.
        return cacheDirOption.or("cache").get();
    }

    protected String getJarFileNameOption(CommandLine commandLine) {
        OptionalConfig jarFileNameOption = commandLine == null ? OptionalConfig.absent() : OptionalConfig.option(
                commandLine, "jarfilename");
        return jarFileNameOption.or("scan.cli.impl-standalone.jar").get();
    }

    protected String getPasswordOption(CommandLine commandLine) {
        OptionalConfig passwordOption = commandLine == null ? OptionalConfig.absent() : OptionalConfig.option(
                commandLine, "password");
        // Username and password default to "none"; they are stored in the settings but execute
        // does not pass them to the jar manager.
        return passwordOption.or("none").get();
    }

    protected String getUsernameOption(CommandLine commandLine) {
        OptionalConfig usernameOption = commandLine == null ? OptionalConfig.absent() : OptionalConfig.option(
                commandLine, "username");
        return usernameOption.or("none").get();
    }

    protected String getPortOption(CommandLine commandLine) {
        OptionalConfig portOption = commandLine == null ? OptionalConfig.absent() : OptionalConfig.option(commandLine,
                "port");
        // Each of these getters yields the option value when given, otherwise its default
        // constant.
        return portOption.or(PORT_DEFAULT_VALUE).get();
    }

    protected String getHostOption(CommandLine commandLine) {
        OptionalConfig hostOption = commandLine == null ? OptionalConfig.absent() : OptionalConfig.option(commandLine,
                "host");
        return hostOption.or(HOST_DEFAULT_VALUE).get();
    }

    protected String getSchemeOption(CommandLine commandLine) {
        OptionalConfig commandLineOption = commandLine == null ? OptionalConfig.absent() : OptionalConfig.option(
                commandLine, "scheme");
        return commandLineOption.or(SCHEME_DEFAULT_VALUE).get();
    }

    @Override
    protected ExitStatus execute() throws Exception {
        logger.info("Start wrapper: {}...", wrapperSettings);
        this.jarFileManager.configure(wrapperSettings.getScheme(), wrapperSettings.getHost(), wrapperSettings.getPort(),
                wrapperSettings.getJarFileName(), wrapperSettings.getCacheDir());
        // Runs the implementation's main in this thread; SUCCESS is returned only after it
        // returns, and a System.exit inside it ends the JVM here.
        this.jarFileManager.runMainClass(this.originalArgs);
        logger.info("Wrapper done.");
        return ExitStatus.SUCCESS;
    }

    /*
     * Maps security and unknown-host causes (e.g. a missing or invalid host) to a SOFTWARE exit status.
     */
    @Override
    protected ExitStatus handleException(Exception exception) {
        ExitStatus result = super.handleException(exception);
        // Only the direct cause is checked; e.g. an exception wrapping UnknownHostException
        // becomes SOFTWARE, while a deeper nested one keeps the base result.
        if (result != ExitStatus.SOFTWARE && exception.getCause() != null) {
            Throwable cause = exception.getCause();
            if (cause instanceof SecurityException || cause instanceof NamingSecurityException
                    || cause instanceof UnknownHostException) {
                result = ExitStatus.SOFTWARE;
            }
        }
        return result;
    }

}
