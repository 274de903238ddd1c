/*
 * Compares strings so that runs of ASCII digits are ordered by numeric value, while other
 * characters are compared one at a time, either by code or ignoring case. compare walks both
 * strings with separate markers and reads past the end as '\0' through charAt. It keeps one
 * tie-breaker, which is returned only when nothing else differs. Two shared instances cover the
 * two case modes, and subclasses can change digit comparison through compareDigits.
 */
package com.garnorio.core.page.support;

import java.util.Comparator;

/**
 * Comparator implementation meant for sorting strings in natural order such as
 * 1, 2, 3 ... 10 instead of 1, 10, 2, 3.
 *
 */
public class NaturalOrderComparator implements Comparator<String> {

    public static final Comparator<String> CASE_INSENSITIVE_ORDER = new NaturalOrderComparator(true);

    public static final Comparator<String> CASE_SENSITIVE_ORDER = new NaturalOrderComparator(false);

    protected final boolean ignoreCase;

    /**
     * Returning 0 past the end makes the end of a string act as a non-digit, and it lets compare
     * detect when both strings have ended.
     */
    protected static char charAt(String s, int i) {
        if (i >= s.length()) {
            return 0;
        } else {
            return s.charAt(i);
        }
    }

    protected NaturalOrderComparator(boolean ignoreCase) {
        this.ignoreCase = ignoreCase;
    }

    @Override
    public int compare(String s1, String s2) {

        int thisMarker = 0;
        int thatMarker = 0;

        // Tie-breaker used when the strings are otherwise equal
        int result = 0;

        while (true) {

            char thisCh = charAt(s1, thisMarker);
            char thatCh = charAt(s2, thatMarker);

            // Leading zeros are skipped before the comparison, so "007" and "7" compare as the
            // same number. The zero counts are kept for the tie-breaker.
            if (isDigit(thisCh) && isDigit(thatCh)) {

                // Skip leading zeros, but remember how many
                int thisNumStartZeros = 0;
                int thatNumStartZeros = 0;
                while (thisCh == '0') {
                    thisNumStartZeros++;
                    thisCh = charAt(s1, ++thisMarker);
                }
                while (thatCh == '0') {
                    thatNumStartZeros++;
                    thatCh = charAt(s2, ++thatMarker);
                }

                // The longer number wins, otherwise the first differing digit
                int bias = 0;
                // Walks both digit runs together. A run that still has digits when the other ends
                // is longer and therefore larger: "a2" against "a10" returns -1. Runs of equal
                // length return the result for their first differing digit.
                while (true) {
                    if (isDigit(thisCh)) {
                        if (isDigit(thatCh)) {
                            if (bias == 0) {
                                bias = compareDigits(thisCh, thatCh);
                            }
                            thisCh = charAt(s1, ++thisMarker);
                            thatCh = charAt(s2, ++thatMarker);
                            continue;
                        }
                        return 1;
                    }
                    if (isDigit(thatCh)) {
                        return -1;
                    }
                    break;
                }
                if (bias != 0) {
                    return bias;
                }

                // Equal numbers: more leading zeros sorts later, but only as a
                // tie-breaker
                if (result == 0) {
                    // Example: "007" against "7" leaves result at 2, so "007" sorts after "7", but
                    // only if no later character differs.
                    result = thisNumStartZeros - thatNumStartZeros;
                }
            }
            if (thisCh != thatCh) {
                if (this.ignoreCase) {
                    char oldThisCh = thisCh;
                    char oldThatCh = thatCh;
                    thisCh = Character.toUpperCase(thisCh);
                    thatCh = Character.toUpperCase(thatCh);
                    if (result == 0) {
                        // Tie-breaker for case-only differences: 'A' against 'a' gives -1 and 'a'
                        // against 'A' gives +1, so uppercase sorts first when the strings are
                        // otherwise equal. It is set only while result is still 0.
                        result = oldThisCh != thisCh ? (oldThatCh != thatCh ? oldThisCh - oldThatCh : +1) : -1;
                    }
                    // Characters that still differ after upper-casing are compared again in lower
                    // case, and that lower-case difference is returned.
                    if (thisCh != thatCh) {
                        thisCh = Character.toLowerCase(thisCh);
                        thatCh = Character.toLowerCase(thatCh);
                        if (thisCh != thatCh) {
                            return thisCh - thatCh;
                        }
                    }
                } else {
                    return thisCh - thatCh;
                }
            } else {
                // If they are both '\0' it means both strings came to an end
                if (thisCh == '\0') {
                    return result;
                }
            }
            thisMarker++;
            thatMarker++;
        }
    }

    protected boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    /**
     * Can be overridden to perform different logic comparison.
     */
    protected int compareDigits(char digit1, char digit2) {
        return digit1 - digit2;
    }

}
