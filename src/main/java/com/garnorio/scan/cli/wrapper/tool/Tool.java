/*
 * Provides the base for command-line wrapper tools: a subclass implements execute() and may extend
 * options(), initialize(), close() and handleException(), while the static run() drives it. run()
 * builds the option set, keeps only the arguments that name known options plus their values,
 * parses them and lets the tool set logging levels. If that succeeds, it executes and then closes
 * the tool, mapping each outcome to an ExitStatus. A parse failure prints usage to standard error,
 * and other failures are logged or handed to handleException.
 */
package com.garnorio.scan.cli.wrapper.tool;

import com.garnorio.core.tool.util.ExitStatus;
import com.garnorio.core.tool.util.OptionalConfig;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Tool implements AutoCloseable {

    public static final String HOST_OPT = "host";

    public static final String HOST_DEFAULT_VALUE = "localhost";

    public static final String PORT_OPT = "port";

    public static final String PORT_DEFAULT_VALUE = "8080";

    public static final String SCHEME_OPT = "scheme";

    public static final String SCHEME_DEFAULT_VALUE = "http";

    private static final Logger LOGGER = LoggerFactory.getLogger("ROOT");

    /**
     * Loaded for Tool itself, so shared option texts and usage messages come from Tool's bundle
     * even when a subclass runs.
     */
    private static final ResourceBundle RESOURCE_BUNDLE = messagesFor(Tool.class);

    private static final String VERBOSE_OPT = "verbose";

    private static final String DEBUG_OPT = "debug";

    protected static ResourceBundle messagesFor(Class<? extends Tool> commandType) {
        // For Tool the base name is com.garnorio.scan.cli.wrapper.tool.ToolMessages.
        return ResourceBundle.getBundle(commandType.getName() + "Messages");
    }

    protected static <T extends Tool> ExitStatus run(T command, String[] args) {
        final Stopwatch runStopwatch = Stopwatch.createStarted();
        ExitStatus status = ExitStatus.FAILURE;
        try {
            if (command == null)
                status = ExitStatus.SOFTWARE;
            else {
                // Execution happens only after initialization reports SUCCESS; otherwise its USAGE
                // or SOFTWARE status is returned as is.
                status = doInitialization(command, args);
                if (status == ExitStatus.SUCCESS)
                    status = doExecution(command);
            }
        } finally {
            // Runs on every path, including a null command, so elapsed time is always logged at
            // debug level.
            LOGGER.debug("Wrapper finished in {}", runStopwatch.stop());
        }
        return status;
    }

    private static ExitStatus doInitialization(Tool command, String[] args) {
        final Options options = command.options();
        try {
            final String[] reducedArgs = findWrapperOnlyArgs(options, args);
            // Unknown tokens were already removed, and the true flag stops parsing at the first
            // non-option left over.
            final CommandLine cmd = new PosixParser().parse(options, reducedArgs, true);
            command.initialize(cmd);
            return ExitStatus.SUCCESS;
        } catch (ParseException e) {
            // Falls through to return USAGE after the help text is printed.
            doUsage(command, options, e);
        } catch (Exception e) {
            LOGGER.error(RESOURCE_BUNDLE.getString("error.initialization"), e);
            return ExitStatus.SOFTWARE;
        }
        return ExitStatus.USAGE;
    }

    /**
     * Keeps each token that Options.getOption recognises, which strips leading hyphens, plus up to
     * getArgs() following tokens. For example, with --host taking one argument,
     * ["--host","h","extra","-v"] becomes ["--host","h","-v"]. Options without arguments report a
     * negative count, so the inner loop adds nothing for them. A token such as "--host=h" is
     * looked up as "host=h" and dropped.
     */
    private static String[] findWrapperOnlyArgs(Options options, String[] args) {
        final List<String> tokenList = Lists.newArrayList();
        final Iterator<String> iter = Arrays.asList(args).iterator();

        while (iter.hasNext()) {
            final String option = iter.next();
            final Option foundOption = options.getOption(option);
            if (foundOption != null) {
                tokenList.add(option);
                for (int i = 0; i < foundOption.getArgs() && iter.hasNext(); i++)
                    tokenList.add(iter.next());
            }
        }

        final String[] result = new String[tokenList.size()];
        tokenList.toArray(result);
        return result;
    }

    private static ExitStatus doExecution(Tool command) {
        // try-with-resources closes the tool after execute returns or throws, and an exception
        // from close reaches the same handlers.
        try (Tool cmd = command;) {
            return cmd.execute();
        } catch (RuntimeException e) {
            // Unwraps a runtime wrapper so the handler sees the underlying exception; a runtime
            // exception with no Exception cause is handled as itself.
            final Throwable t = e.getCause();
            if (t instanceof Exception)
                return command.handleException((Exception) t);
            else
                return command.handleException(e);
        } catch (Exception e) {
            return command.handleException(e);
        }
    }

    private static void doUsage(Tool command, Options options, ParseException failure) {
        // Autoflush is on, so println output reaches stderr at once.
        final PrintWriter err = new PrintWriter(new OutputStreamWriter(System.err, Charset.defaultCharset()), true);
        final int width = 74;
        final String syntaxPrefix = RESOURCE_BUNDLE.getString("syntaxPrefix");
        final String longOptPrefix = " --";
        final String cmdLineSyntax = command.executionSyntax() + RESOURCE_BUNDLE.getString("syntaxSuffix");
        final String header = System.getProperty("line.separator") + RESOURCE_BUNDLE.getString("header");
        final int leftPad = 1;
        final int descPad = 2;
        final String footer = "";

        final HelpFormatter formatter = new HelpFormatter();
        formatter.setSyntaxPrefix(syntaxPrefix);
        formatter.setLongOptPrefix(longOptPrefix);

        if (failure != null)
            formatter.printWrapped(err, width, failure.getLocalizedMessage());

        formatter.printHelp(err, width, cmdLineSyntax, header, options, leftPad, descPad, footer);
    }

    protected String executionSyntax() {
        // The cmdLineSyntax system property, when set, replaces the class's simple name in the
        // usage line.
        return OptionalConfig.systemProperty("cmdLineSyntax").or(getClass().getSimpleName()).get();
    }

    /**
     * OptionBuilder keeps static state that create() resets, so each option's calls must finish
     * before the next option starts. Subclasses can call super and add their own options.
     */
    protected Options options() {
        final Options options = new Options();

        OptionBuilder.withLongOpt(HOST_OPT);
        OptionBuilder.withArgName(RESOURCE_BUNDLE.getString("host.argName"));
        OptionBuilder.withDescription(RESOURCE_BUNDLE.getString("host.description"));
        OptionBuilder.hasArg();
        options.addOption(OptionBuilder.create());

        OptionBuilder.withLongOpt(PORT_OPT);
        OptionBuilder.withArgName(RESOURCE_BUNDLE.getString("port.argName"));
        OptionBuilder.withDescription(RESOURCE_BUNDLE.getString("port.description"));
        OptionBuilder.hasArg();
        options.addOption(OptionBuilder.create());

        OptionBuilder.withLongOpt(SCHEME_OPT);
        OptionBuilder.withArgName(RESOURCE_BUNDLE.getString("scheme.argName"));
        OptionBuilder.withDescription(RESOURCE_BUNDLE.getString("scheme.description"));
        OptionBuilder.hasArg();
        options.addOption(OptionBuilder.create());

        // Verbose is the only option with a short form, -v.
        options.addOption("v", VERBOSE_OPT, false, RESOURCE_BUNDLE.getString("verbose.description"));

        OptionBuilder.withLongOpt(DEBUG_OPT);
        OptionBuilder.withDescription(RESOURCE_BUNDLE.getString("debug.description"));
        options.addOption(OptionBuilder.create());

        return options;
    }

    protected void initialize(CommandLine cmd) throws Exception {
        // Verbose takes precedence when both flags are given: the root logger drops to INFO while
        // com.garnorio loggers go to DEBUG. With neither flag, only errors are logged.
        if (cmd.hasOption(VERBOSE_OPT)) {
            LogManager.getRootLogger().setLevel(Level.INFO);
            LogManager.getLogger("com.garnorio").setLevel(Level.DEBUG);
        } else if (cmd.hasOption(DEBUG_OPT))
            LogManager.getRootLogger().setLevel(Level.DEBUG);
        else
            LogManager.getRootLogger().setLevel(Level.ERROR);
    }

    protected abstract ExitStatus execute() throws Exception;

    @Override
    public void close() throws Exception {
        // Do nothing by default
    }

    protected ExitStatus handleException(Exception exception) {
        // With debug logging on, the full stack trace is logged; otherwise only the localized
        // message is logged, at error level.
        if (LOGGER.isDebugEnabled())
            LOGGER.debug("Execution failed", exception);
        else
            LOGGER.error(exception.getLocalizedMessage());

        return ExitStatus.forThrowable(exception);
    }

}
