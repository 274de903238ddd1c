package com.garnorio.core.tool;

import com.garnorio.core.tool.util.ExitStatus;
import com.garnorio.core.tool.util.OptionalConfig;
import com.garnorio.core.tool.util.StringUtils;
import com.garnorio.core.tool.util.UsageException;
import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Ordering;

import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.OverridingMethodsMustInvokeSuper;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract base class for all tools.
 */
public abstract class Tool implements AutoCloseable {
    /**
     * Help sorts first, and version, verbose and debug sort last in that order. The remaining
     * options put required ones first, then compare only the first character of the short name, or
     * of the long name when there is no short name. Options sharing a first letter therefore
     * compare equal. Null options go last.
     */
    private static final Ordering<Option> OPTION_COMPARATOR = new Ordering<Option>() {
        /**
         * Provides ordering for the help options.
         */
        @Override
        public int compare(@Nonnull Option left, @Nonnull Option right) {
            // The option names are compile-time constants, so this comparator sees their values
            // even though they are declared further down.
            return ComparisonChain.start().compareTrueFirst(isOption(left, HELP_OPT), isOption(right, HELP_OPT))
                    .compareFalseFirst(isOption(left, DEBUG_OPT), isOption(right, DEBUG_OPT))
                    .compareFalseFirst(isOption(left, VERBOSE_OPT), isOption(right, VERBOSE_OPT))
                    .compareFalseFirst(isOption(left, VERSION_OPT), isOption(right, VERSION_OPT))
                    .compareTrueFirst(left.isRequired(), right.isRequired()).compare(sortKey(left), sortKey(right)).result();
        }

        private boolean isOption(Option option, String opt) {
            return Objects.equal(option.getOpt(), opt) || Objects.equal(option.getLongOpt(), opt);
        }

        private String sortKey(Option option) {
            return MoreObjects.firstNonNull(option.getOpt(), option.getLongOpt()).substring(0, 1);
        }
    }.nullsLast();
    private static final Logger logger = LoggerFactory.getLogger("ROOT");
    /**
     * Loaded during class initialization, so a missing bundle makes Tool itself fail to
     * initialize.
     */
    private static final ResourceBundle bundle = messagesFor(Tool.class);
    private static final String HELP_OPT = "help";
    private static final String VERSION_OPT = "version";
    private static final String VERBOSE_OPT = "verbose";
    private static final String DEBUG_OPT = "debug";

    /**
     * Obtains the resource bundle, if any, that corresponds to the specified tool {@code commandType}.
     */
    protected static ResourceBundle messagesFor(Class<? extends Tool> commandType) {
        // For Tool.class this looks up "com.garnorio.core.tool.ToolMessages". getBundle
        // throws MissingResourceException when no such bundle exists.
        return ResourceBundle.getBundle(commandType.getName() + "Messages");
    }

    /**
     * Runs the given tool {@code command}, initializing the tool with the given {@code args}. If initialization is not
     * terminated early for usage, help, etc., this will also call execution and clean up. This is generally the main
     * entry point for a tool.
     *
     * @param <T> the command type to run
     * @param command the command to run
     * @param args the command arguments
     * @return the resulting exit status
     */
    protected static <T extends Tool> ExitStatus run(T command, String[] args) {
        Stopwatch runStopwatch = Stopwatch.createStarted();
        ExitStatus status = ExitStatus.FAILURE;
        try {
            // A null command is reported as a software error, and nothing is initialized, executed
            // or closed.
            if (command == null) {
                // XXX defaulting to SOFTWARE
                status = ExitStatus.SOFTWARE;
            } else {

                status = doInitialization(command, args);
                // Only a fully initialized command is executed and closed. Help, version and usage
                // failures return USAGE and never reach close().
                if (status == ExitStatus.SUCCESS) {
                    status = doExecution(command);
                }
            }
        } finally {
            // The elapsed time is logged at debug level even when an Error escapes.
            logger.debug(MessageFormat.format(bundle.getString("debug.finishedMessage"), runStopwatch.stop()));
        }
        return status;
    }

    /**
     * Performs initialization, which includes parsing the command line and performing usage, version, and general
     * initialization. If an error is encountered, it performs the appropriate handling and returns an exit status, such
     * as success, usage, software, etc.
     */
    private static ExitStatus doInitialization(Tool command, String[] args) {
        Options options = command.options();
        try {
            // Parsing comes first, so malformed arguments show the usage text with the parse error
            // even when help is requested.
            CommandLine cmd = new PosixParser().parse(options, args);
            // Help takes precedence over version and over every other option.
            if (cmd.hasOption(HELP_OPT)) {
                doUsage(command, options, null);
                return ExitStatus.USAGE;
            } else if (cmd.hasOption(VERSION_OPT)) {
                // The version is printed before the other options are checked, so it still appears
                // when the combination is then rejected.
                doVersion(command);
                validateVersionOption(cmd);
                return ExitStatus.USAGE;
            } else {
                command.initialize(cmd);
                return ExitStatus.SUCCESS;
            }
        } catch (ParseException e) {
            doUsage(command, options, e);
            return ExitStatus.USAGE;
        } catch (UsageException e) {
            // Usage problems are reported by message only, without a stack trace.
            logger.error(e.getLocalizedMessage());
            return ExitStatus.USAGE;
        } catch (Exception e) {
            // Any other initialization failure is logged with its stack trace and maps to
            // SOFTWARE.
            logger.error(bundle.getString("error.initialization"), e);
            return ExitStatus.SOFTWARE;
        }
    }

    /**
     * Executes the the command and returns the proper exit status, including any exception handling.
     */
    private static ExitStatus doExecution(Tool command) {
        // close() runs before either catch block, so exceptions from close() are handled the same
        // way as those from execute(). If both throw, the one from close() is suppressed onto the
        // other.
        try (Tool cmd = command) {
            // A null status becomes a NullPointerException and so also goes through
            // handleException.
            return Preconditions.checkNotNull(cmd.execute(), "execution returned null");
        } catch (Exception e) {
            return command.handleException(e);
        } catch (OutOfMemoryError e) {
            return command.handleThrowable(e);
        }
    }

    /**
     * Writes the usage “message” to the standard error stream.
     */
    private static void doUsage(Tool command, Options options, ParseException failure) {
        // Auto-flush writes each println at once. The writer is not closed, since closing it would
        // also close System.err.
        PrintWriter err = new PrintWriter(System.err, true);

        int width = HelpFormatter.DEFAULT_WIDTH;
        String syntaxPrefix = bundle.getString("syntaxPrefix");
        String longOptPrefix = " --";
        String cmdLineSyntax = command.executionSyntax() + bundle.getString("syntaxSuffix");
        String header = System.getProperty("line.separator") + bundle.getString("header");
        int leftPad = HelpFormatter.DEFAULT_LEFT_PAD;
        int descPad = 2;
        String footer = command.usageFooter();

        // Invoke the help formatter
        HelpFormatter formatter = new HelpFormatter();
        formatter.setSyntaxPrefix(syntaxPrefix);
        formatter.setLongOptPrefix(longOptPrefix);
        formatter.setOptionComparator(OPTION_COMPARATOR);
        // A parse failure is printed above the help text, followed by a blank line.
        if (failure != null) {
            formatter.printWrapped(err, width, failure.getLocalizedMessage());
            err.println();
        }
        formatter.printHelp(err, width, cmdLineSyntax, header, options, leftPad, descPad, footer);
        command.extendedUsage(new ExtendedUsageFormatter() {
            // Starts at zero. Each setTab call sets the indent of continuation lines for all later
            // format calls.
            private int tab = 0;

            @Override
            public void format(String pattern, Object... args) {
                formatter.printWrapped(err, width, tab, String.format(pattern, args));
            }

            @Override
            public void setTab(int tab) {
                this.tab = tab;
            }
        });
    }

    /**
     * Writes the version information to the standard output stream.
     */
    private static void doVersion(Tool command) {
        PrintWriter out = new PrintWriter(System.out, true);
        Package commandPackage = command.getClass().getPackage();
        // Title and version come from the manifest entries for this package and are null when none
        // are declared.
        String title = commandPackage.getImplementationTitle();
        if (title != null) {
            out.println(title);
        }
        String version = commandPackage.getImplementationVersion();
        if (version != null) {
            out.println(version);
        }
        if (title == null && version == null) {
            out.println(bundle.getString("warn.noVersion"));
        }
    }

    /**
     * Validates that the version command-line does not contain any other options.
     */
    private static void validateVersionOption(CommandLine cmd) throws UsageException {
        // An option with only a short name has a null long name, which is never in this set, so it
        // is always reported, by its short name.
        Set<String> ALLOWED_LONG_OPTS = ImmutableSet.of(VERSION_OPT, VERBOSE_OPT, DEBUG_OPT);
        List<String> optList = new LinkedList<>();
        for (Option option : cmd.getOptions()) {
            if (!ALLOWED_LONG_OPTS.contains(option.getLongOpt())) {
                optList.add(MoreObjects.firstNonNull(option.getOpt(), option.getLongOpt()));
            }
        }
        if (!optList.isEmpty()) {
            throw new UsageException(MessageFormat.format(bundle.getString("error.verionArgs"), Joiner.on(", ").join(optList)));
        }
    }

    /**
     * Throws a {@link UsageException} if the specified configuration variable is not present. Otherwise it simply
     * returns the configuration variable as a convenience.
     */
    protected static OptionalConfig required(String message, OptionalConfig config) throws UsageException {
        // Returns the same config so the check can be chained or assigned inline.
        if (config.isPresent()) {
            return config;
        }
        throw new UsageException(message);
    }

    /**
     * Throws a {@link UsageException} if the specified configuration variable is not valid according to the given
     * predicate. Otherwise it simply returns the configuration variable as a convenience.
     */
    protected static OptionalConfig validate(String message, OptionalConfig config, Predicate<OptionalConfig> validator)
            throws UsageException {
        if (validator.apply(config)) {
            return config;
        }
        throw new UsageException(message);
    }

    /**
     * Returns the execution syntax (i.e. the string to use after “usage:” on the command line usage instructions).
     * <p>
     * The default implementation returns the value of the first available of the following:
     * <ul>
     * <li>the system property <code>cmdLineSyntax</code></li>
     * <li>the environment variable <code>APP_BASE_NAME</code></li>
     * <li>the class name of this tool</li>
     * </ul>
     * Subclasses should override this method to return a more appropriate value.
     */
    protected String executionSyntax() {
        return OptionalConfig.systemProperty("cmdLineSyntax").orEnv("APP_BASE_NAME").or(getClass().getSimpleName()).get();
    }

    /**
     * Returns additional usage information, which will be printed after the options list.
     * <p>
     * The default implementation returns the empty string. Subclasses should override this method to return a more
     * appropriate value.
     */
    protected String usageFooter() {
        return "";
    }

    /**
     * Writes additional usage information, which will be printed after the usage footer.
     * <p>
     * The default implementation does nothing. Subclasses should override this method to customize usage information.
     */
    protected void extendedUsage(ExtendedUsageFormatter out) {
    }

    /**
     * Returns the command-line options, if any.
     * <p>
     * The default implementation returns the {@code help} and {@code version} options as well as the {@code verbose}
     * and {@code debug} options for controlling execution logging. Subclasses should override this method to add tool
     * specific options.
     */
    @OverridingMethodsMustInvokeSuper
    protected Options options() {
        Options options = new Options();
        // "-?" is the short form of help; debug has no short name.
        options.addOption("?", HELP_OPT, false, bundle.getString("help.description"));
        options.addOption("V", VERSION_OPT, false, bundle.getString("version.description"));
        options.addOption("v", VERBOSE_OPT, false, bundle.getString("verbose.description"));
        options.addOption(null, DEBUG_OPT, false, bundle.getString("debug.description"));
        return options;
    }

    /**
     * Initializes the tool from the parsed command line. This will only be invoked after the command line arguments have
     * been successfully parsed. No help or version information will have been presented.
     * <p>
     * The default implementation manages the specific verbose and debug verbosity options. Subclasses should override
     * this method to perform appropriate command-line validation and initialization in preparation for execution.
     * <p>
     * If the command line or configuration is invalid, {@link UsageException} should be thrown with an appropriately
     * descriptive message.
     */
    protected void initialize(CommandLine cmd) throws Exception {
        // Control execution logging.
        if (cmd.hasOption(DEBUG_OPT)) {
            // Debug takes precedence over verbose. With neither option, the log4j levels are left
            // as configured.
            LogManager.getRootLogger().setLevel(Level.DEBUG);
        } else if (cmd.hasOption(VERBOSE_OPT)) {
            // Other loggers stay at INFO, while loggers under com.garnorio log at DEBUG.
            LogManager.getRootLogger().setLevel(Level.INFO);
            LogManager.getLogger("com.garnorio").setLevel(Level.DEBUG);
        }
    }

    /**
     * Executes this tool and returns the proper exit status.
     * <p>
     * This method is called once this tool has been initialized and is ready for actual processing.
     *
     * @return the execution status
     * @throws Exception if an exception occurs, which {@link #handleException(Exception)} will convert to suitable exit
     *             status
     * @see #close()
     */
    protected abstract ExitStatus execute() throws Exception;

    /**
     * Called upon completion of execute, either due to successful completion or an exception, to perform any necessary
     * cleanup.
     * <p>
     * The default implementation is a no-op.
     */
    @Override
    public void close() throws Exception {
    }

    /**
     * Handles execution exceptions thrown by {@link #execute()}, returning an appropriate {@linkplain ExitStatus exit
     * status} without terminating the JVM.
     * <p>
     * The default implementation delegates to {@link #handleThrowable(Throwable)}.
     */
    protected ExitStatus handleException(Exception exception) {
        // Receives exceptions from both execute() and close().
        return handleThrowable(exception);
    }

    /**
     * Handles execution and programming errors not covered by {@link #handleException(Exception)}, logging them and
     * returning the {@linkplain ExitStatus exit status} for the throwable without terminating the JVM.
     */
    private ExitStatus handleThrowable(Throwable throwable) {
        if (throwable instanceof AbortException) {
            // The exception's own message is not logged, only the bundle's abort text.
            logger.error(bundle.getString("error.aborted"));
        } else if (throwable instanceof OutOfMemoryError) {
            logger.error(MessageFormat.format(bundle.getString("error.outOfMemory"), StringUtils.formatBytes(Runtime.getRuntime()
                    .maxMemory())));
        } else if (logger.isDebugEnabled()) {
            // With debug logging on, the full stack trace is logged at debug level instead of a
            // short error line.
            logger.debug("Execution failed", throwable);
        } else {
            String message = throwable.getLocalizedMessage();
            if (Strings.isNullOrEmpty(message)) {
                // Falls back to the simple class name, e.g. "NullPointerException", when the
                // message is null or empty.
                message = throwable.getClass().getSimpleName();
            }
            logger.error(message);
        }
        return ExitStatus.forThrowable(throwable);
    }

    /**
     * An internal formatter used when formating the extended usage information.
     *
     * @see Tool#extendedUsage(ExtendedUsageFormatter)
     */
    protected interface ExtendedUsageFormatter {
        /**
         * Formats the specified pattern, substituting and print the result using the string format rules.
         * <p>
         * Please see the class documentation for the {@link String#format(String, Object...)} method for details on the
         * format of the format string.
         *
         * @param pattern format string
         * @param args Arguments referenced by the format specifiers in the format string.
         */
        void format(String pattern, Object... args);

        /**
         * Sets the tab used when wrapping lines before the {@link #format(String, Object...)} method is called.
         */
        void setTab(int n);
    }
}
