package com.garnorio.core.tool.util;

import com.google.common.base.Joiner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.ChoiceCallback;
import javax.security.auth.callback.ConfirmationCallback;
import javax.security.auth.callback.LanguageCallback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextInputCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Base implementation of the {@link CallbackHandler} interface which uses the value of the specific callback type.
 *
 * @see DefaultCallbackHandler
 */
public abstract class AbstractCallbackHandler implements CallbackHandler {
    /**
     * Implementation of {@link AbstractCallbackHandler} which returns default values and does not perform any input.
     * <p>
     * Choice and confirmation callbacks are answered with their default choice or option.
     *
     * @see ChoiceCallback#getDefaultChoice()
     * @see ConfirmationCallback#getDefaultOption()
     */
    public static class DefaultCallbackHandler extends AbstractCallbackHandler {
        /**
         * {@inheritDoc}
         * <p>
         * This implementations sets the selected index to {@link ChoiceCallback#getDefaultChoice()}.
         */
        @Override
        protected void handleChoiceCallback(ChoiceCallback callback) throws IOException, UnsupportedCallbackException {
            // Password and text output callbacks are not answered by this class and still throw
            // UnsupportedCallbackException.
            callback.setSelectedIndex(callback.getDefaultChoice());
        }

        /**
         * {@inheritDoc}
         * <p>
         * This implementations sets the selected index to {@link ConfirmationCallback#getDefaultOption()}.
         */
        @Override
        protected void handleConfirmationCallback(ConfirmationCallback callback) throws IOException, UnsupportedCallbackException {
            // The default is stored as the selection unchanged. For option-type confirmations it
            // is an option constant such as YES or OK, not a position.
            callback.setSelectedIndex(callback.getDefaultOption());
        }

        /**
         * {@inheritDoc}
         * <p>
         * This implementations sets the locale to {@link Locale#getDefault()}.
         */
        @Override
        protected void handleLanguageCallback(LanguageCallback callback) throws IOException, UnsupportedCallbackException {
            // Uses the JVM default locale as of this call.
            callback.setLocale(Locale.getDefault());
        }

        /**
         * {@inheritDoc}
         * <p>
         * This implementations sets the name to {@link NameCallback#getDefaultName()}.
         */
        @Override
        protected void handleNameCallback(NameCallback callback) throws IOException, UnsupportedCallbackException {
            // Sets null when the callback was created without a default name.
            callback.setName(callback.getDefaultName());
        }

        /**
         * {@inheritDoc}
         * <p>
         * This implementations sets the text to {@link TextInputCallback#getDefaultText()}.
         */
        @Override
        protected void handleTextInputCallback(TextInputCallback callback) throws IOException, UnsupportedCallbackException {
            // Sets null when the callback was created without default text.
            callback.setText(callback.getDefaultText());
        }
    }

    /**
     * Handles the specified callbacks, delegating each to the appropriate callback type handler. This is marked as
     * {@code final} and callers wishing to handle more callback types should use {@link #handle(Callback)} as a
     * framework.
     */
    @Override
    public final void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
        // Callbacks are handled in array order. The first exception stops the loop and leaves
        // later callbacks unanswered. A null array throws NullPointerException.
        for (Callback callback : callbacks) {
            // A subclass of a standard callback type is routed to that type's handler, not to
            // handle(Callback).
            if (callback instanceof ChoiceCallback) {
                handleChoiceCallback((ChoiceCallback) callback);
            } else if (callback instanceof ConfirmationCallback) {
                handleConfirmationCallback((ConfirmationCallback) callback);
            } else if (callback instanceof LanguageCallback) {
                handleLanguageCallback((LanguageCallback) callback);
            } else if (callback instanceof NameCallback) {
                handleNameCallback((NameCallback) callback);
            } else if (callback instanceof PasswordCallback) {
                handlePasswordCallback((PasswordCallback) callback);
            } else if (callback instanceof TextInputCallback) {
                handleTextInputCallback((TextInputCallback) callback);
            } else if (callback instanceof TextOutputCallback) {
                handleTextOutputCallback((TextOutputCallback) callback);
            } else if (callback != null) {
                // Reached only for non-null callbacks of other types; null elements are skipped
                // without error.
                handle(callback);
            }
        }
    }

    /**
     * Handles a {@linkplain ChoiceCallback} and either sets the selected indexes, marking the choice as {@code answered}
     * or otherwise throws {@link UnsupportedCallbackException}.
     * <p>
     * The default implementation throws {@link UnsupportedCallbackException}.
     */
    protected void handleChoiceCallback(ChoiceCallback callback) throws IOException, UnsupportedCallbackException {
        throw new UnsupportedCallbackException(callback);
    }

    /**
     * Handles a {@linkplain ConfirmationCallback} and either sets the selected index, marking the option as
     * {@code answered} or otherwise throws {@link UnsupportedCallbackException}.
     * <p>
     * The default implementation throws {@link UnsupportedCallbackException}.
     */
    protected void handleConfirmationCallback(ConfirmationCallback callback) throws IOException, UnsupportedCallbackException {
        throw new UnsupportedCallbackException(callback);
    }

    /**
     * Handles a {@linkplain LanguageCallback} and either sets the locale, marking the language as {@code answered} or
     * otherwise throws {@link UnsupportedCallbackException}.
     * <p>
     * The default implementation throws {@link UnsupportedCallbackException}.
     */
    protected void handleLanguageCallback(LanguageCallback callback) throws IOException, UnsupportedCallbackException {
        throw new UnsupportedCallbackException(callback);
    }

    /**
     * Handles a {@linkplain NameCallback} and either sets the name, marking the name as {@code answered} or otherwise
     * throws {@link UnsupportedCallbackException}.
     * <p>
     * The default implementation throws {@link UnsupportedCallbackException}.
     */
    protected void handleNameCallback(NameCallback callback) throws IOException, UnsupportedCallbackException {
        throw new UnsupportedCallbackException(callback);
    }

    /**
     * Handles a {@linkplain PasswordCallback} and either sets the password, marking the password as {@code answered} or
     * otherwise throws {@link UnsupportedCallbackException}.
     * <p>
     * The default implementation throws {@link UnsupportedCallbackException}.
     */
    protected void handlePasswordCallback(PasswordCallback callback) throws IOException, UnsupportedCallbackException {
        throw new UnsupportedCallbackException(callback);
    }

    /**
     * Handles a {@linkplain TextInputCallback} and either sets the text, marking the input as {@code answered} or
     * otherwise throws {@link UnsupportedCallbackException}.
     * <p>
     * The default implementation throws {@link UnsupportedCallbackException}.
     */
    protected void handleTextInputCallback(TextInputCallback callback) throws IOException, UnsupportedCallbackException {
        throw new UnsupportedCallbackException(callback);
    }

    /**
     * Handles a {@linkplain TextOutputCallback} and outputs the given message if appropriate, marking the output as
     * {@code answered} or otherwise throws {@link UnsupportedCallbackException}.
     * <p>
     * The default implementation throws {@link UnsupportedCallbackException}.
     */
    protected void handleTextOutputCallback(TextOutputCallback callback) throws IOException, UnsupportedCallbackException {
        throw new UnsupportedCallbackException(callback);
    }

    /**
     * Framework method for handling unrecognized callback types.
     * <p>
     * The default implementation throws {@link UnsupportedCallbackException}.
     */
    protected void handle(Callback callback) throws IOException, UnsupportedCallbackException {
        throw new UnsupportedCallbackException(callback);
    }

    /**
     * Converts the value represented by the callback.
     *
     * @param callback the callback to process
     * @return the callback value as a string or {@code null} for missing or invalid input
     * @throws IllegalArgumentException if no callback value exists
     */
    @Nullable
    public static String callbackValue(Callback callback) {
        // A null callback matches no instanceof test and ends in unknownCallbackValue, which
        // returns null.
        if (callback instanceof ChoiceCallback) {
            return choiceCallbackValue((ChoiceCallback) callback);
        } else if (callback instanceof ConfirmationCallback) {
            return confirmationCallbackValue((ConfirmationCallback) callback);
        } else if (callback instanceof LanguageCallback) {
            return languageCallbackValue((LanguageCallback) callback);
        } else if (callback instanceof NameCallback) {
            return nameCallbackValue((NameCallback) callback);
        } else if (callback instanceof PasswordCallback) {
            return passwordCallbackValue((PasswordCallback) callback);
        } else if (callback instanceof TextInputCallback) {
            return textInputCallbackValue((TextInputCallback) callback);
        } else if (callback instanceof TextOutputCallback) {
            // Output-only callbacks carry no value, so this branch always throws
            // IllegalArgumentException.
            return textOutputCallbackValue((TextOutputCallback) callback);
        } else {
            return unknownCallbackValue(callback);
        }
    }

    /**
     * Converts the value represented by the callback.
     *
     * @param callback the callback to process
     * @return the callback value as a string
     */
    @Nullable
    protected static String choiceCallbackValue(ChoiceCallback callback) {
        // Without a selection the default choice is reported, so an unanswered callback is
        // indistinguishable from one answered with the default.
        if (callback.getSelectedIndexes() != null) {
            if (callback.allowMultipleSelections()) {
                // Choices {"a", "b", "c"} with indexes {2, 0} give "c, a". An empty index array
                // gives "".
                List<String> selected = new ArrayList<String>(callback.getSelectedIndexes().length);
                for (int selectedIndex : callback.getSelectedIndexes()) {
                    selected.add(callback.getChoices()[selectedIndex]);
                }
                return Joiner.on(", ").join(selected);
            } else {
                // Only the first index is read in single-selection mode.
                return callback.getChoices()[callback.getSelectedIndexes()[0]];
            }
        } else {
            return callback.getChoices()[callback.getDefaultChoice()];
        }
    }

    /**
     * Converts the value represented by the callback.
     *
     * @param callback the callback to process
     * @return the callback value as a string
     */
    @Nullable
    protected static String confirmationCallbackValue(ConfirmationCallback callback) {
        // XXX Translate
        String[] options = (callback.getOptions() != null) ? callback.getOptions() : new String[] { "YES", "NO", "CANCEL", "OK" };
        // The fallback names line up with the ConfirmationCallback constants YES=0, NO=1, CANCEL=2
        // and OK=3. The selected index is used directly as the array index; a selection left
        // unspecified (-1) gives null.
        return (callback.getSelectedIndex() >= 0) ? options[callback.getSelectedIndex()] : null;
    }

    /**
     * <p>
     * The default implementation returns either the IETF BCP 47 language tag value of the existing locale or that of the
     * default locale returned by {@link Locale#getDefault()}.
     *
     * @param callback the callback to process
     * @return the callback value as a string
     * @see Locale#toLanguageTag()
     */
    protected static String languageCallbackValue(LanguageCallback callback) {
        // Example: Locale.US gives "en-US".
        return ((callback.getLocale() != null) ? callback.getLocale() : Locale.getDefault()).toLanguageTag();
    }

    /**
     * Converts the value represented by the callback.
     *
     * @param callback the callback to process
     * @return the callback value as a string
     */
    @Nullable
    protected static String nameCallbackValue(NameCallback callback) {
        // A name that has been set, even an empty one, wins over the default.
        return (callback.getName() != null) ? callback.getName() : callback.getDefaultName();
    }

    /**
     * Converts the value represented by the callback.
     *
     * @param callback the callback to process
     * @return the callback value as a string
     */
    @Nullable
    protected static String passwordCallbackValue(PasswordCallback callback) {
        // Returns null rather than an empty string when no password was set.
        return (callback.getPassword() != null) ? new String(callback.getPassword()) : null;
    }

    /**
     * Converts the value represented by the callback.
     *
     * @param callback the callback to process
     * @return the callback value as a string
     */
    @Nullable
    protected static String textInputCallbackValue(TextInputCallback callback) {
        return callback.getText() != null ? callback.getText() : callback.getDefaultText();
    }

    /**
     * The default implementation throws {@link IllegalArgumentException}.
     *
     * @param callback the callback to process
     * @return the callback value as a string
     */
    protected static String textOutputCallbackValue(TextOutputCallback callback) {
        throw new IllegalArgumentException("text output callback has no input value");
    }

    /**
     * The default implementation returns {@code null}.
     *
     * @param callback the callback to process
     * @return the callback value as a string
     */
    @Nullable
    protected static String unknownCallbackValue(Callback callback) {
        // Callbacks of any other type, and null, end up here.
        return null;
    }
}
