/*
 * Drives ScanClientUI windows through Swing. Helpers set text fields on the event thread, search
 * the component tree for a button by its label and click it, and poll a condition for up to a
 * minute. Tests check which fields each mode requires and what getFieldContents returns, and the
 * layout after switching modes. A full run starts ScanClient2.main on a background thread, scans
 * to a local file, and checks that the window opened by Reset shows the values saved from the
 * first one.
 */
package com.garnorio.scan.cli.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garnorio.scan.cli.impl.ScanClient2;
import com.google.common.collect.ImmutableMap;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs under a display (Xvfb): the window is built, filled and clicked as a user would.
 */
public class ScanClientUITest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private static void type(ScanClientUI ui, String label, String text) throws Exception {
        // fieldMap is keyed by the visible label, including its asterisk or colon. invokeAndWait
        // returns only after the text is set on the event thread, so the next step sees it.
        SwingUtilities.invokeAndWait(() -> ((JTextField) ui.fieldMap.get(label)).setText(text));
    }

    private static String text(ScanClientUI ui, String label) {
        return ((JTextField) ui.fieldMap.get(label)).getText();
    }

    /** Clicks the button of the window that shows this text. */
    private static boolean click(Container window, String text) throws Exception {
        // Searches depth-first through nested containers and clicks the first button whose text
        // equals the label, then stops.
        for (Component c : window.getComponents()) {
            if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) {
                SwingUtilities.invokeAndWait(((AbstractButton) c)::doClick);
                return true;
            } else if (c instanceof Container && click((Container) c, text)) {
                return true;
            }
        }
        return false;
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // 600 tries 100 ms apart allow about 60 seconds. The final call rechecks the condition and
        // fails the test if it is still false.
        for (int i = 0; i < 600 && !condition.call(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.call());
    }

    /** The showing scanner window that is not this one. */
    private static ScanClientUI otherWindow(ScanClientUI not) {
        for (Frame frame : Frame.getFrames()) {
            // isShowing skips windows that were disposed or never shown, and the comparison with
            // not tells a new window from the old one.
            if (frame instanceof ScanClientUI && frame != not && frame.isShowing()) {
                return (ScanClientUI) frame;
            }
        }
        return null;
    }

    @Test
    public void requiredFieldsMustBeFilledInEitherMode() throws Exception {
        ScanClientUI ui = new ScanClientUI(temp.newFolder().getPath());
        // A new window starts with empty required fields, so getFieldContents returns null rather
        // than a partial map.
        assertFalse(ui.areRequiredTextFieldsMet());
        assertNull(ui.getFieldContents());

        type(ui, "Host*", "h");
        type(ui, "Port*", "8080");
        type(ui, "Username*", "u");
        type(ui, "Password*", "p");
        type(ui, "Scan Path*", "/a, /b");
        assertTrue(ui.areRequiredTextFieldsMet());
        // In login mode the map holds every field: scheme shows http though it was never typed,
        // and fields left blank are empty strings.
        assertEquals(ImmutableMap.builder().put("scheme", "http").put("host", "h").put("port", "8080").put("context", "")
                .put("username", "u").put("password", "p").put("dryRunReadFile", "").put("dryRunWriteDir", "")
                .put("release", "").put("project", "").put("path", "/a, /b").build(), ui.getFieldContents());

        // Scanning to a local file asks only for its own two fields.
        click(ui, "Scan to local file");
        type(ui, "Scan Path:", "/c");
        // Still null because the save folder is empty, though the path is filled.
        assertNull(ui.getFieldContents());
        type(ui, "Save scan file to:", "/out");
        assertEquals(ImmutableMap.of("path", "/c", "dryRunWriteDir", "/out"), ui.getFieldContents());
        ui.dispose();
    }

    @Test
    public void loginFieldsAreLaidOutAgainAfterLocalFileMode() throws Exception {
        ScanClientUI ui = new ScanClientUI(temp.newFolder().getPath());
        click(ui, "Scan to local file");
        click(ui, "Scan directly to Hub");
        Container login = ui.fieldMap.get("Username*").getParent();
        // Switching back must place the login fields' panel at the north of its parent's
        // BorderLayout again.
        assertEquals(login, ((BorderLayout) login.getParent().getLayout()).getLayoutComponent(BorderLayout.NORTH));
        ui.dispose();
    }

    @Test
    public void scanToLocalFileWritesTheScanAndTheNextWindowShowsTheSavedValues() throws Exception {
        File base = temp.newFolder("base");
        // The properties file starts empty; the Reset check later expects the host typed here to
        // have been saved into the base folder.
        Files.write(new File(base, "lastItems.properties").toPath(), new byte[0]);
        File folder = temp.newFolder("folder");
        Files.write(new File(folder, "a.txt").toPath(), "a".getBytes(StandardCharsets.UTF_8));
        File out = temp.newFolder("out");

        // main runs on a daemon thread, so if its window loop is still going at the end it cannot
        // keep the JVM alive.
        Thread main = new Thread(() -> ScanClient2.main(new String[] { "--baseDir", base.getPath() }));
        main.setDaemon(true);
        main.start();
        await(() -> otherWindow(null) != null);
        ScanClientUI ui = otherWindow(null);
        assertEquals(4, ui.getIconImages().size());

        type(ui, "Host*", "savedhost");
        click(ui, "Scan to local file");
        type(ui, "Scan Path:", folder.getPath());
        type(ui, "Save scan file to:", out.getPath());
        // ScanClient2 reads the form every 100 ms; a user takes longer than that to click.
        Thread.sleep(500);
        click(ui, "Scan");
        // The submit button changing its label to Reset marks the end of the scan.
        await(() -> "Reset".equals(ui.submitButton.getText()));
        assertTrue(ui.isScanFinished());

        File[] scans = new File(out, "data").listFiles();
        assertEquals(1, scans.length);
        Set<String> names = new HashSet<>();
        for (JsonNode node : new ObjectMapper().readTree(scans[0]).get("scanNodes")) {
            names.add(node.get("name").asText());
        }
        assertTrue(names.toString(), names.contains("a.txt"));

        // Reset opens a new window, filled from what the first one saved.
        click(ui, "Reset");
        await(() -> otherWindow(ui) != null);
        ScanClientUI next = otherWindow(ui);
        assertEquals("savedhost", text(next, "Host*"));

        // Leaving the next window with its fields empty opens a new one; the last scan is not run again.
        next.setExitFlag(true);
        await(() -> otherWindow(next) != null);
        // Still one scan file, so leaving the next window did not write another.
        assertEquals(1, new File(out, "data").listFiles().length);
        // An interrupt and a bounded join end the background thread without letting the test hang;
        // the window it opened last is then disposed.
        main.interrupt();
        main.join(10000);
        otherWindow(next).dispose();
        next.dispose();
    }
}
