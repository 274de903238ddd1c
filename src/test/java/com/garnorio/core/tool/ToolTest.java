/*
 * Runs Tool.run against a FakeTool whose initialize and execute throw exceptions the test picks,
 * then checks the exit status returned, whether execute ran and whether close was called. The
 * remaining tests check how ExitStatus maps throwables, cause chains and HTTP codes, how
 * OptionalConfig range parsing behaves, and which default answer the callback handler gives.
 */
package com.garnorio.core.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.garnorio.core.tool.util.AbstractCallbackHandler;
import com.garnorio.core.tool.util.ExitStatus;
import com.garnorio.core.tool.util.OptionalConfig;
import com.garnorio.core.tool.util.UsageException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.UnknownHostException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.ConfirmationCallback;

import org.apache.commons.cli.CommandLine;
import org.junit.Test;

public class ToolTest {

    /** A tool whose initialization and execution outcome the test chooses. */
    private static final class FakeTool extends Tool {
        /**
         * Thrown from initialize after the superclass has processed the command line; null lets
         * initialization succeed.
         */
        private final Exception initFailure;
        /**
         * Thrown from execute; null makes execute return SUCCESS.
         */
        private final Exception execFailure;
        /**
         * Both flags are only ever set to true, and the tests read them after Tool.run returns.
         */
        boolean executed;
        boolean closed;

        FakeTool(Exception initFailure, Exception execFailure) {
            this.initFailure = initFailure;
            this.execFailure = execFailure;
        }

        @Override
        protected void initialize(CommandLine cmd) throws Exception {
            // The superclass runs first, so the options are handled before any chosen failure is
            // thrown.
            super.initialize(cmd);
            if (initFailure != null) {
                throw initFailure;
            }
        }

        @Override
        protected ExitStatus execute() throws Exception {
            executed = true;
            if (execFailure != null) {
                throw execFailure;
            }
            return ExitStatus.SUCCESS;
        }

        @Override
        public void close() {
            closed = true;
        }
    }

    @Test
    public void helpVersionAndBadOptionsStopBeforeExecution() {
        // Each set asks for help or the version, or holds an unknown option, and every one is
        // expected to end in USAGE without execute being reached.
        for (String[] args : new String[][] { { "--help" }, { "-?", "--bogus" }, { "--version" }, { "--version", "-?" } }) {
            FakeTool tool = new FakeTool(null, null);
            assertEquals(ExitStatus.USAGE, Tool.run(tool, args));
            assertEquals(false, tool.executed);
        }
        // --version with another option is refused after the version is printed.
        assertEquals(ExitStatus.USAGE, Tool.run(new FakeTool(null, null), new String[] { "--version", "--verbose" }));
    }

    @Test
    public void initializationFailuresMapToUsageOrSoftware() {
        FakeTool usage = new FakeTool(new UsageException("missing path"), null);
        assertEquals(ExitStatus.USAGE, Tool.run(usage, new String[0]));
        // A UsageException from initialize is expected to end the run without close being called.
        assertEquals(false, usage.closed);
        assertEquals(ExitStatus.SOFTWARE, Tool.run(new FakeTool(new IllegalStateException("boom"), null), new String[0]));
        // A null tool is expected to come back as SOFTWARE rather than escape as an exception.
        assertEquals(ExitStatus.SOFTWARE, Tool.run(null, new String[0]));
    }

    @Test
    public void executionRunsClosesAndMapsExceptions() {
        FakeTool ok = new FakeTool(null, null);
        assertEquals(ExitStatus.SUCCESS, Tool.run(ok, new String[] { "--verbose" }));
        // After a successful run, close is expected to have been called.
        assertEquals(true, ok.closed);
        // FileNotFoundException from execute maps to NO_INPUT, and AbortException maps to FAILURE.
        assertEquals(ExitStatus.NO_INPUT, Tool.run(new FakeTool(null, new FileNotFoundException("x")), new String[0]));
        assertEquals(ExitStatus.FAILURE, Tool.run(new FakeTool(null, new AbortException()), new String[0]));
    }

    @Test
    public void exitStatusFollowsTheCauseChain() {
        // The UnknownHostException is found as the cause and decides the status over the wrapper's
        // own type; a wrapper with no cause falls back to SOFTWARE.
        assertEquals(ExitStatus.NO_HOST, ExitStatus.forThrowable(new IllegalStateException(new UnknownHostException("h"))));
        assertEquals(ExitStatus.SOFTWARE, ExitStatus.forThrowable(new IllegalArgumentException("no cause")));
        assertEquals(ExitStatus.IO_ERROR, ExitStatus.forThrowable(new IOException("disk")));
        assertEquals(ExitStatus.NO_PERMISSION, ExitStatus.forThrowable(new SecurityException()));
        assertEquals(ExitStatus.SOFTWARE, ExitStatus.forThrowable(new NullPointerException()));
        // A null throwable gives FAILURE rather than throwing.
        assertEquals(ExitStatus.FAILURE, ExitStatus.forThrowable(null));
        assertEquals(ExitStatus.UNAVAILABLE, ExitStatus.forHttpStatus(503));
        assertEquals(1, ExitStatus.USAGE.isSuccess());
        // toString gives the numeric code, 64 for USAGE.
        assertEquals("64", ExitStatus.USAGE.toString());
    }

    @Test
    public void asIntInRangeKeepsOnlyNumbersInRange() {
        // A number inside 1..10 is kept as its text, while text that is not a number leaves the
        // result empty.
        assertEquals("7", OptionalConfig.defaultValue("7").asIntInRange(1, 10).get());
        assertEquals(false, OptionalConfig.defaultValue("seven").asIntInRange(1, 10).isPresent());
    }

    @Test
    public void confirmationValueIsNullWhileUnspecified() throws Exception {
        ConfirmationCallback confirm = new ConfirmationCallback(ConfirmationCallback.INFORMATION, ConfirmationCallback.YES_NO_OPTION,
                ConfirmationCallback.NO);
        // UNSPECIFIED_OPTION makes callbackValue return null until the default handler fills in
        // NO, the default option given to the constructor.
        confirm.setSelectedIndex(ConfirmationCallback.UNSPECIFIED_OPTION);
        assertNull(AbstractCallbackHandler.callbackValue(confirm));
        new AbstractCallbackHandler.DefaultCallbackHandler().handle(new Callback[] { confirm });
        assertEquals("NO", AbstractCallbackHandler.callbackValue(confirm));
    }
}
