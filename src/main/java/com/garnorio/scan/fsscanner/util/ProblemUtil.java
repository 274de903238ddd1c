/*
 * Builds a Problem record from a Throwable, holding its canonical class name, its message, its
 * direct cause's text, the current time and a rendered stack trace. When rendering the trace, each
 * run of frames whose class name starts with "rx." is buffered. At the next other frame, a run of
 * five or more is cut down to its first and last frames plus a count of those left out.
 */
package com.garnorio.scan.fsscanner.util;

import com.garnorio.scan.api.Problem;

import java.util.Deque;
import java.util.LinkedList;

public final class ProblemUtil {

    private ProblemUtil() {
    }

    public static Problem createProblem(final Throwable t) {
        // A null throwable gives null, not an empty Problem.
        if (t == null) {
            return null;
        }

        final long errorTime = System.currentTimeMillis();
        final String message = t.getMessage();
        final String exceptionType = t.getClass().getCanonicalName();
        final String stack = renderThrowable(t);
        // Only the immediate cause's toString is kept; deeper causes and the cause's stack trace
        // are dropped.
        final String cause = t.getCause() == null ? null : t.getCause().toString();
        return new Problem(exceptionType, cause, message, stack, errorTime);
    }

    private static String renderThrowable(final Throwable t) {
        final StringBuilder result = new StringBuilder();
        final Deque<StackTraceElement> skippedFrames = new LinkedList<>();

        for (final StackTraceElement frame : t.getStackTrace()) {
            if (skipFrame(frame)) {
                skippedFrames.add(frame);
            } else {
                // A run of 7 rx frames prints its first frame, then "...skipped 5 frames", then
                // its last frame, while runs of 1 to 4 frames are printed in full.
                if (skippedFrames.size() > 4) {
                    // Render only the first and last frames of a long skipped run
                    renderFrameTo(result, skippedFrames.getFirst());
                    result.append("...skipped ").append(skippedFrames.size() - 2).append(" frames")
                            .append(System.lineSeparator());
                    renderFrameTo(result, skippedFrames.getLast());
                } else {
                    // Render a short skipped run in full
                    for (final StackTraceElement skippedFrame : skippedFrames) {
                        renderFrameTo(result, skippedFrame);
                    }
                }
                // Clearing here makes the next rx run start its count from zero.
                skippedFrames.clear();
                renderFrameTo(result, frame);
            }
        }
        // A run that ends the trace is rendered in full.
        for (final StackTraceElement skippedFrame : skippedFrames) {
            renderFrameTo(result, skippedFrame);
        }
        return result.toString();
    }

    private static void renderFrameTo(final StringBuilder buffer, final StackTraceElement frame) {
        buffer.append(frame);
        buffer.append(System.lineSeparator());
    }

    private static boolean skipFrame(final StackTraceElement frame) {
        if (frame.getClassName().startsWith("rx.")) {
            return true;
        }
        return false;
    }

}
