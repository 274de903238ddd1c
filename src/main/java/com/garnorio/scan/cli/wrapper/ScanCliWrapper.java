/*
 * Runs a command-line wrapper that gathers scheme, host, port, jar name and cache directory, then
 * has JarFileManager fetch the remote implementation jar and run its main class with the caller's
 * original arguments. main stores the raw arguments first, because initialize may append a
 * base-directory pair to them before execute passes them on. Host, port and scheme come from the
 * command line, then from saved properties, then from defaults. The other settings come from the
 * command line or a fixed default. handleException turns a few network and security causes into
 * the SOFTWARE status.
 */
package com.garnorio.scan.cli.wrapper;

import com.garnorio.core.tool.util.ExitStatus;
import com.garnorio.core.tool.util.OptionalConfig;
import com.garnorio.core.tool.util.PropertyFileUtils;
import com.garnorio.scan.cli.wrapper.tool.Tool;

import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Properties;

import javax.naming.NamingSecurityException;

import org.apache.commons.cli.CommandLine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ScanCliWrapper extends Tool {

    // Properties:
    public static final String PROP_DOWNLOAD = "download";
    public static final String PROP_FILE = "file";

    // Instance Variables:
    private final Logger logger = LoggerFactory.getLogger(this.getClass());
    private final ScanCliWrapperSettings wrapperSettings = new ScanCliWrapperSettings();
    private final JarFileManager jarFileManager = new JarFileManager();

    /**
     * Arguments forwarded unchanged to the fetched main class, so options the wrapper itself
     * parsed still reach the implementation.
     */
    private String[] originalArgs;

    /**
     * Saved properties used as the middle fallback for host, port and scheme; replaced during
     * initialize.
     */
    private Properties storedProps = new Properties();

    public ScanCliWrapper() {
        // Command line syntax name, chosen by operating system:
        System.setProperty("cmdLineSyntax", OptionalConfig.defaultValue("scan.cli.sh").onUnix()
                .or(OptionalConfig.defaultValue("scan.cli.bat").onWindows())
                .or("scan.cli").get());
    }

    public static void main(final String[] args) {
        try (ScanCliWrapper scan = new ScanCliWrapper()) {
            // Must run before run(), since initialize copies and extends originalArgs and would
            // fail if it were still null.
            scan.copyArgs(args);
            System.exit(scan.runWithStatus(args));
        } catch (final Exception e) {
            // Any exception escaping setup or the run, including one from the constructor, ends
            // the process with the SOFTWARE status.
            System.err.println("ScanCliWrapper.main: " + e);
            System.exit(ExitStatus.SOFTWARE.status());
        }
    }

    private void copyArgs(final String[] args) {
        this.originalArgs = args;
    }

    public int runWithStatus(final String[] args) {
        return run(this, args).status();
    }

    @Override
    protected void initialize(final CommandLine commandLine) throws Exception {
        final PropertyFileUtils propertyFileUtils = new PropertyFileUtils();
        // Loaded before the getters below, which read storedProps for their fallbacks.
        storedProps = propertyFileUtils.getSavedProperties();

        updateArgsIfBaseDirectoryFound(propertyFileUtils);

        // If command line is null, then this is just initialization with default values
        if (commandLine != null) {
            super.initialize(commandLine);
            wrapperSettings.setCommandLine(commandLine);
        }

        wrapperSettings.setScheme(getSchemeOption(commandLine));
        wrapperSettings.setHost(getHostOption(commandLine));
        wrapperSettings.setPort(getPortOption(commandLine));
        wrapperSettings.setUsername(getUsernameOption(commandLine));
        wrapperSettings.setPassword(getPasswordOption(commandLine));
        wrapperSettings.setJarFileName(getJarFileNameOption(commandLine));
        wrapperSettings.setCacheDir(getCacheDirOption(commandLine));
    }

    private void updateArgsIfBaseDirectoryFound(PropertyFileUtils propertyFileUtils) {
        OptionalConfig installedBaseDir = propertyFileUtils.getInstalledBaseDir();
        if(installedBaseDir.isPresent()) {
            // For example, ["-v"] grows to length 3 and becomes ["-v", "--baseDir", <installed
            // dir>].
            originalArgs = Arrays.copyOf(originalArgs, originalArgs.length + 2);
            originalArgs[originalArgs.length - 2] = "--baseDir";
            originalArgs[originalArgs.length - 1] = installedBaseDir.get();
        }
    }

    protected String getCacheDirOption(final CommandLine commandLine) {
        final OptionalConfig cacheDirOption = commandLine == null ? OptionalConfig.absent() : OptionalConfig
                .option(commandLine, "cachedir");
        // With no "cachedir" option this yields "cache", which JarFileManager resolves beside the
        // wrapper's own jar.
        return cacheDirOption.or("cache").get();
    }

    protected String getJarFileNameOption(final CommandLine commandLine) {
        final OptionalConfig jarFileNameOption = commandLine == null ? OptionalConfig.absent() : OptionalConfig
                .option(commandLine, "jarfilename");
        return jarFileNameOption.or("scan.cli.impl-standalone.jar").get();
    }

    protected String getPasswordOption(final CommandLine commandLine) {
        final OptionalConfig passwordOption = commandLine == null ? OptionalConfig.absent() : OptionalConfig
                .option(commandLine, "password");
        return passwordOption.or("none").get();
    }

    protected String getUsernameOption(final CommandLine commandLine) {
        final OptionalConfig usernameOption = commandLine == null ? OptionalConfig.absent() : OptionalConfig
                .option(commandLine, "username");
        return usernameOption.or("none").get();
    }

    protected String getPortOption(final CommandLine commandLine) {
        // Precedence: a --port option wins, then the saved "port" property, then
        // PORT_DEFAULT_VALUE.
        return OptionalConfig.option(commandLine, "port")
                .or(OptionalConfig.property(storedProps, "port"))
                .or(PORT_DEFAULT_VALUE)
                .get();
    }

    protected String getHostOption(final CommandLine commandLine) {
        return OptionalConfig.option(commandLine, "host")
                .or(OptionalConfig.property(storedProps, "host"))
                .or(HOST_DEFAULT_VALUE)
                .get();
    }

    protected String getSchemeOption(final CommandLine commandLine) {
        return OptionalConfig.option(commandLine, "scheme")
                .or(OptionalConfig.property(storedProps, "scheme"))
                .or(SCHEME_DEFAULT_VALUE)
                .get();
    }

    @Override
    protected ExitStatus execute() throws Exception {
        logger.info("Start wrapper: {}...", wrapperSettings);
        jarFileManager.configure(wrapperSettings.getScheme(), wrapperSettings.getHost(), wrapperSettings.getPort(),
                wrapperSettings.getJarFileName(), wrapperSettings.getCacheDir());

        // Blocks until the fetched main returns. runMainClass closes jarFileManager afterwards, so
        // it cannot be run a second time. Exceptions thrown by that main are rethrown here when
        // they are Exceptions.
        jarFileManager.runMainClass(originalArgs);
        logger.info("Wrapper done.");
        return ExitStatus.SUCCESS;
    }

    @Override
    protected ExitStatus handleException(final Exception exception) {
        // Only the direct cause is checked, not deeper links in the chain, and only when the base
        // handling did not already give SOFTWARE.
        ExitStatus result = super.handleException(exception);
        if (result != ExitStatus.SOFTWARE && exception.getCause() != null) {
            final Throwable cause = exception.getCause();
            if (cause instanceof SecurityException ||
                    cause instanceof NamingSecurityException ||
                    cause instanceof UnknownHostException) {
                result = ExitStatus.SOFTWARE;
            }
        }
        return result;
    }

}
