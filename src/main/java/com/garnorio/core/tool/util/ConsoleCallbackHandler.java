package com.garnorio.core.tool.util;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.primitives.Ints;

import java.io.BufferedReader;
import java.io.Console;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;
import javax.security.auth.callback.ChoiceCallback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextInputCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * An Console based {@link javax.security.auth.callback.CallbackHandler} implementation.
 *
 * @see Console
 */
public class ConsoleCallbackHandler extends AbstractCallbackHandler.DefaultCallbackHandler {
    /*
     * This class actually has two implementations depending on whether the VM has a console or not.
     */

    /**
     * The singleton callback handler instance that uses the underlying VM console if it exists or System in/out
     * otherwise.
     *
     * @see #getInstance()
     * @see System#console()
     */
    private static final ConsoleCallbackHandler INSTANCE =
            (System.console() != null) ? new ConsoleCallbackHandler(System.console()) : new FallbackConsoleCallbackHandler();

    /**
     * Returns the singleton callback handler instance.
     */
    public static ConsoleCallbackHandler getInstance() {
        return INSTANCE;
    }

    /**
     * This is the VM system console, which may be {@code null} if not present on this platform.
     */
    private final Console console;

    /**
     * Used for VM creation of singleton use the underlying VM console.
     */
    private ConsoleCallbackHandler(Console console) {
        this.console = Preconditions.checkNotNull(console);
    }

    /**
     * Used solely for creation of special subclass that handles hosting environments for which no console exists.
     */
    protected ConsoleCallbackHandler() {
        // Leaves console null, so a subclass using this constructor must override format, readLine
        // and readPassword, as FallbackConsoleCallbackHandler does.
        console = null;
    }

    /**
     * This inner handler class is used in environments where no underlying system console is available. All requests
     * use direct System in/out stream operations.
     *
     * @see System#console()
     */
    private static final class FallbackConsoleCallbackHandler extends ConsoleCallbackHandler {
        // A single reader, so that input buffered by one read is not lost to the next
        private final BufferedReader in = new BufferedReader(new InputStreamReader(System.in));

        @Override
        protected void format(String message) {
            System.out.format("%s", Strings.nullToEmpty(message));
            System.out.format("%n");
        }

        @Override
        protected String readLine(String prompt) {
            if (prompt != null) {
                System.out.format("%s", cleanPrompt(prompt));
            }
            try {
                return in.readLine();
            } catch (IOException e) {
                // readLine declares no checked exception, so I/O failures are rethrown unchecked.
                throw new RuntimeException(e);
            }
        }

        @Override
        protected char[] readPassword(String prompt) {
            // The fallback reads the password as plain, echoed text.
            format("WARNING! UNABLE TO MASK PASSWORD INPUT!");
            String line = readLine(prompt);
            // End of input yields null, the same as Console.readPassword.
            return line != null ? line.toCharArray() : null;
        }
    }

    /**
     * Formats the specified {@code message} to this console or underlying VM output stream.
     *
     * @param message the message to format, a {@code null} or empty string will only place a newline character on the
     *            stream
     */
    protected void format(@Nullable String message) {
        // The "%s" pattern keeps any '%' in the message from being read as a format specifier;
        // readLine and readPassword pass the prompt the same way.
        console.format("%s", Strings.nullToEmpty(message));
        console.format("%n");
    }

    /**
     * Ensures the specified prompt ends with a colon “:” character, adding one and an extra space if necessary.
     *
     * @param prompt the prompt to modify
     * @return modified prompt
     * @throws NullPointerException if prompt is {@code null}
     */
    protected String cleanPrompt(String prompt) {
        // "Name" becomes "Name: ". "Name: " and "Name:  " are returned unchanged, because trailing
        // whitespace is ignored for the check.
        if (prompt.trim().endsWith(":")) {
            return prompt;
        } else {
            return prompt + ": ";
        }
    }

    /**
     * Reads the next line of text from this console or underlying VM input stream.
     * <p>
     * This variant calls prints the specified prompt before reading the next line.
     * </p>
     * <p>
     * Note for input that is for password, {@link #readPassword(String)} should be used as no attempt is made to mask
     * the input.
     * </p>
     *
     * @param prompt the prompt to print form first or {@code null} to display no prompt
     * @return string containing the user inputted text or {@code null} if the end of the input has been reached
     * @see Console#readLine(String, Object...)
     * @see System#console()
     * @see System#in
     */
    @Nullable
    protected String readLine(@Nullable String prompt) {
        return (prompt != null) ? console.readLine("%s", cleanPrompt(prompt)) : console.readLine();
    }

    /**
     * Reads a password or passphrase from this console or underlying VM input stream. The password or passphrase will
     * be read with echoing disabled if possible.
     * <p>
     * This variant calls prints the specified prompt before reading the next line.
     * </p>
     *
     * @param prompt the prompt to print form first or {@code null} to display no prompt
     * @return character array containing the user inputted content or {@code null} if the end of the input has been
     *         reached
     * @see Console#readPassword(String, Object...)
     */
    @Nullable
    protected char[] readPassword(@Nullable String prompt) {
        return (prompt != null) ? console.readPassword("%s", cleanPrompt(prompt)) : console.readPassword();
    }

    @Override
    protected final void handleNameCallback(NameCallback callback) throws IOException, UnsupportedCallbackException {
        // At end of input the default name is used. An empty line is kept as an empty name.
        String name = readLine(callback.getPrompt());
        if (name != null) {
            callback.setName(name);
        } else {
            super.handleNameCallback(callback);
        }
    }

    @Override
    protected final void handleTextInputCallback(TextInputCallback callback) throws IOException, UnsupportedCallbackException {
        String text = readLine(callback.getPrompt());
        if (text != null) {
            callback.setText(text);
        } else {
            super.handleTextInputCallback(callback);
        }
    }

    @Override
    protected final void handlePasswordCallback(PasswordCallback callback) throws IOException, UnsupportedCallbackException {
        // An echo-on password is read as an ordinary line, visible as typed.
        if (callback.isEchoOn()) {
            String line = readLine(callback.getPrompt());
            callback.setPassword(line != null ? line.toCharArray() : null);
        } else {
            callback.setPassword(readPassword(callback.getPrompt()));
        }
    }

    @Override
    protected final void handleTextOutputCallback(TextOutputCallback callback) throws IOException, UnsupportedCallbackException {
        // Only the text is printed; the message type is ignored.
        format(callback.getMessage());
    }

    @Override
    protected void handleChoiceCallback(ChoiceCallback callback) throws IOException, UnsupportedCallbackException {
        Set<Integer> selections = new LinkedHashSet<Integer>();
        // With zero or one choice nothing is asked, and the default choice is selected.
        if (callback.getChoices().length > 1) {
            format(callback.getPrompt());
            // The loop ends at end of input or on an empty line. In single-selection mode it also
            // ends after the first valid number.
            for (String answer = readLine(choicePrompt(callback, selections)); answer != null && !answer.isEmpty();
                    answer = readLine(choicePrompt(callback, selections))) {
                try {
                    // Answers are 1-based, so "2" selects index 1. In multi-selection mode,
                    // entering a number again deselects it.
                    toggle(selections, Preconditions.checkElementIndex(Integer.parseInt(answer) - 1, callback.getChoices().length));
                    if (!callback.allowMultipleSelections()) {
                        break;
                    }
                } catch (NumberFormatException | IndexOutOfBoundsException e) {
                    format("Please enter a valid selection number");
                }
            }
        }
        // Indexes are passed in the order entered, which the LinkedHashSet keeps. With nothing
        // chosen, the default choice is set as a single index.
        if (callback.allowMultipleSelections() && !selections.isEmpty()) {
            callback.setSelectedIndexes(Ints.toArray(selections));
        } else {
            // Uses the entered choice, or the default when none was entered.
            callback.setSelectedIndex(Iterables.getFirst(selections, callback.getDefaultChoice()));
        }
    }

    /**
     * If {@code element} exists as an element of {@code set}, removes it. Otherwise, adds it.
     */
    private static <T> void toggle(Set<T> set, T element) {
        if (!set.add(element)) {
            set.remove(element);
        }
    }

    /**
     * Creates a prompt for the given {@code callback} and currently selected {@code selections}.
     */
    private static String choicePrompt(ChoiceCallback callback, Set<Integer> selections) {
        List<String> items = new ArrayList<String>();
        int maxLength = 0;
        String selectedItem = "(%d) %s";
        String unselectedItem = "[%d] %s";
        for (int i = 0; i < callback.getChoices().length; i++) {
            // Selected items show as "(n) text" and the others as "[n] text", numbered from 1.
            String item = String.format(selections.contains(i) ? selectedItem : unselectedItem, i + 1, callback.getChoices()[i]);
            items.add(item);
            maxLength = Math.max(item.length(), maxLength);
        }
        // Items are laid out three per row, and the first two in each row are padded to the widest
        // item plus two spaces. For red, green, blue, cyan the item widths are 7, 9, 8 and 8. "[1]
        // red" and "[2] green" are each padded to 9 columns plus two spaces, then "[3] blue" ends
        // the row.
        String startPattern = "%-" + maxLength + "s  ";
        String endPattern = "%s%n";
        StringBuilder choiceMenu = new StringBuilder();
        for (int i = 0; i < items.size() - 1; i++) {
            choiceMenu.append(String.format(((i + 1) % 3 != 0) ? startPattern : endPattern, items.get(i)));
        }
        // The last item gets no padding or newline. items is never empty here, because the caller
        // only prompts with more than one choice.
        choiceMenu.append(Iterables.getLast(items));
        choiceMenu.append(String.format("%nEnter selection"));
        if (callback.allowMultipleSelections()) {
            // The accept hint appears once a choice is selected.
            if (!selections.isEmpty()) {
                choiceMenu.append(" (hit enter to accept selections)");
            }
        } else {
            // The default is shown 1-based, matching the numbers typed.
            choiceMenu.append(String.format(" [%d]", callback.getDefaultChoice() + 1));
        }
        return choiceMenu.append(": ").toString();
    }
}
