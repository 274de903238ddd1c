package com.garnorio.scan.cli.impl;

import com.garnorio.scan.cli.ui.ScanClientUI;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ScanClient2 is a ScanClient that additionally uses a UI through which users may enter configuration options.
 *
 */
public class ScanClient2 {
    private final static Logger logger = LoggerFactory.getLogger(ScanClient2.class);

    /**
     * Shows the UI, runs a scan with the entered options, and starts over, forever. It only
     * returns when an exception escapes the outer try, which is logged as a warning.
     */
    public static void main(final String[] args) {

        ScanClientUI userInterface = null;
        Map<String, String> guiOptions = null;
        try {
            logger.info("Attempting to open UI...");

            // Look for a trailing baseDir argument
            String baseDir = null;
            // Only the last two arguments are examined. For example, "x --baseDir /opt/scan" gives
            // baseDir "/opt/scan", and all other arguments are ignored.
            if (args.length >= 2) {
                if (args[args.length - 2].equals("--" + ScanClientSettings.BASE_DIR_OPT)) {
                    baseDir = args[args.length - 1];
                }
            }

            // Redirect standard output to stderr
            System.setOut(System.err);

            // Get user input from the UI
            while (true) {
                userInterface = new ScanClientUI(baseDir);
                userInterface.setVisible(true);
                // Polls every 100 ms until the user exits. guiOptions keeps the latest contents
                // read in this pass while the required fields were filled.
                guiOptions = null;
                while (!(userInterface.isExitFlagSet())) {
                    Thread.sleep(100);
                    if (userInterface.areRequiredTextFieldsMet()) {
                        guiOptions = userInterface.getFieldContents();
                        Thread.sleep(100);
                    }
                }
                // If the user exits before the required fields are ever filled, the window is
                // closed and a new one is opened.
                if (guiOptions == null) {
                    userInterface.dispose();
                    continue;
                }

                // Convert user input to command-line args
                final List<String> scanArgs = new ArrayList<>();
                List<String> pathEntries = Collections.emptyList();

                for (final Map.Entry<String, String> guiArg : guiOptions.entrySet()) {
                    final String optionName = guiArg.getKey();
                    final String optionValue = Strings.nullToEmpty(guiArg.getValue());
                    if (optionName.equals("path")) {
                        // For example, "a, b,,c" becomes the entries a, b and c. They are appended
                        // after all options as positional arguments.
                        pathEntries = Splitter.on(',').trimResults().omitEmptyStrings().splitToList(optionValue);
                    } else if (optionName.equals(ScanClientSettings.PASSWORD_OPT)) {
                        // Set the PasswordCallback with the entered password
                        // instead of passing it as a command-line argument.
                        ScanClientSettings.PASSWORD_CALLBACK.setPassword(optionValue.toCharArray());
                    } else if (!optionValue.isEmpty()) {
                        // Options with empty values are dropped, so their defaults apply.
                        scanArgs.add("--" + optionName);
                        scanArgs.add(optionValue);
                    }
                }

                // Run the scan and let the UI reset
                scanArgs.addAll(pathEntries);
                final String[] commandLineArgs = new String[scanArgs.size()];
                scanArgs.toArray(commandLineArgs);

                try {
                    ScanClient.scanNoExit(commandLineArgs);
                    // The exit flag is cleared so the next wait lasts until the user resets after
                    // the scan finishes.
                    userInterface.setExitFlag(false);
                    while (!(userInterface.isScanFinished())) {
                        Thread.sleep(500);
                    }
                    userInterface.enableResetButton();
                    while (!(userInterface.isExitFlagSet())) {
                        Thread.sleep(500);
                    }
                    userInterface.dispose();
                } catch (final Exception e) {
                    // ignored; the window is closed and the UI loop starts over
                    userInterface.dispose();
                }
            }
        } catch (final Exception e) {
            logger.warn("Failed to open UI.", e);
            return;
        }
    }
}
