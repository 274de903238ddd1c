package com.garnorio.scan.api;

import static org.junit.Assert.assertEquals;

import com.garnorio.core.tool.util.ExitStatus;
import com.garnorio.scan.fsscanner.util.ProblemUtil;

import java.io.IOException;
import java.net.UnknownHostException;
import java.nio.file.NoSuchFileException;

import org.apache.commons.cli.MissingOptionException;
import org.junit.Test;

/**
 * The exit status a scan problem maps to, as the scan result derives it from the problem's type.
 */
public class ProblemExitStatusTest {

    private static ExitStatus statusOf(final Throwable failure) {
        return ExitStatus.forExceptionString(new ScanProblem(ProblemUtil.createProblem(failure)).getProblem().getExceptionType());
    }

    @Test
    public void exceptionTypeMapsAsTheThrowableWould() {
        assertEquals(ExitStatus.USAGE, statusOf(new MissingOptionException("x")));
        assertEquals(ExitStatus.NO_HOST, statusOf(new UnknownHostException("h")));
        assertEquals(ExitStatus.NO_INPUT, statusOf(new NoSuchFileException("f")));
        assertEquals(ExitStatus.IO_ERROR, statusOf(new IOException()));
        assertEquals(ExitStatus.NO_PERMISSION, statusOf(new SecurityException()));
        // Only the type is kept, so the cause that forThrowable would follow is not.
        assertEquals(ExitStatus.SOFTWARE, statusOf(new IllegalStateException(new NoSuchFileException("f"))));
        // An anonymous class has no canonical name.
        assertEquals(ExitStatus.FAILURE, statusOf(new IOException() {}));
    }
}
