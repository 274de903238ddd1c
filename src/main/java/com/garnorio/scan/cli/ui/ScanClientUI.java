package com.garnorio.scan.cli.ui;

import com.garnorio.core.tool.util.OptionalConfig;
import com.garnorio.core.tool.util.PropertyFileUtils;
import com.garnorio.scan.cli.impl.ScanClientSettings;
import com.google.common.collect.Maps;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.lf5.viewer.LF5SwingUtils;
import org.apache.log4j.spi.LoggingEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Description: Class configuring the GUI of the CLI tool pre-scan.
 */
public final class ScanClientUI extends JFrame {

    // other useful statics
    public static final String FILE_PATH_OPT = "path";

    public static final String FILE_PATH_DELIMITER = ", ";

    /**
     * This path is resolved from the classpath root through the ClassLoader, so it takes no
     * leading slash.
     */
    public static final String CLI_PROPS_FILE_NAME = "com/garnorio/scan/cli/impl/ScanClientMessages.properties";

    // gui properties
    public static final String GUI_TITLE = "Black Duck Hub Scanner" + getVersion();

    public static final int GUI_WIDTH = 600;

    public static final int GUI_HEIGHT = 480;

    // button names
    protected static final String SUBMIT_BUTTON_NAME = "Scan";

    protected static final String CANCEL_BUTTON_NAME = "Cancel";

    // tool tip warning messages
    protected static final String WARNING_MESSAGE = "Warning: Required field(s) left empty!\n(required fields indicated by: *)";

    // file path tool tip
    protected static final String FILE_PATH_TOOL_TIP = "file(s) or directory to be scanned";

    // scan directory
    private static final String SELECT_FILES_TO_SCAN_TITLE = "Please choose a file(s) or directory(s) to scan";

    // save scan directory (advanced option)
    private static final String SAVE_SCAN_TO_DIR_TITLE = "Please choose a directory where scan file will be saved";

    // create logger
    private static final Logger logger = LoggerFactory.getLogger(ScanClientUI.class);

    /**
     * Flag representing whether the GUI has completed processing or not.
     */
    private boolean exitFlag = false;

    // panels holding various groups of fields
    private JPanel topPanel;

    private JPanel serverInfoPanel;

    private JPanel statusPanel;

    private JPanel hubLoginPanel;

    private JPanel scanDetailsPanel;

    private JPanel scanDetailsPanel2;

    private JPanel middlePanel;

    private JPanel advancedPanel;

    private JPanel bottomPanel;

    // fields
    Map<String, String> fieldNames;

    Map<String, JComponent> fieldMap;

    // buttons
    JButton submitButton = new JButton(SUBMIT_BUTTON_NAME);

    JButton cancelButton = new JButton(CANCEL_BUTTON_NAME);

    private String baseDirName;

    /**
     * Constructor. Creates the Hub Scan GUI, and leaves it ready to process user
     * input.
     *
     * @param baseDirName
     *            directory to store required properties information for the GUI.
     */

    public ScanClientUI(final String baseDirName) {
        super(GUI_TITLE);
        this.baseDirName = baseDirName;
        configureClass(null);
    }

    public ScanClientUI(final Map<String, String> presetOptions) {
        super(GUI_TITLE);
        // baseDirName stays null on this path, so saved data is loaded and stored through an
        // absent base directory. presetOptions is not read.
        configureClass(presetOptions);
    }

    /** The number of columns in the input panels */
    final int numColumnsInputPanels = 3;

    /**
     * Initializes components for the GUI.
     * 
     * @param presetOptions
     *            Optional preset options (not used).
     */

    private void configureClass(final Map<String, String> presetOptions) {

        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setBounds(500, 150, GUI_WIDTH + 5, GUI_HEIGHT + 5);
        // Centring after setBounds overrides the 500,150 position but keeps the 605x485 size.
        setLocationRelativeTo(null);
        setMinimumSize(new Dimension(500, 400));

        setIconsList();

        // fetch the field names and empty fields in order to create the GUI
        fieldNames = fetchFieldNames();
        // fieldMap must be filled before loading saved data and building panels, because both take
        // their components from it.
        initializeComponents(); // populates fieldMap with empty fields

        // load last entered information from previous run. All pre-saved fields will
        // have
        // data already entered for them.
        loadLastEnteredData(); // fills fieldMap with saved info

        // configure the panels
        configureServerInfoPanel();
        configureHubLoginPanel();
        configureAdvancedPanel();

        // add the panels to the frame
        configureBottomPanel();

        topPanel = new JPanel(new BorderLayout());
        topPanel.add(advancedPanel, BorderLayout.NORTH);
        topPanel.add(serverInfoPanel, BorderLayout.SOUTH);

        middlePanel = new JPanel(new BorderLayout());
        middlePanel.add(hubLoginPanel, BorderLayout.NORTH);
        middlePanel.add(configureScanDetailsPanel(),
                BorderLayout.SOUTH);

        // The JFrame content pane uses BorderLayout, so these three regions stack from top to
        // bottom.
        add(topPanel, BorderLayout.NORTH);
        add(middlePanel, BorderLayout.CENTER);
        add(bottomPanel, BorderLayout.SOUTH);

    }

    private void setIconsList() {
        List<Image> icons = new ArrayList<Image>();
        try {
            URL iconURL = getClass().getResource("/images/bds-16.png");
            // Several icon sizes let the platform pick the best match for title bar and task
            // switcher.
            icons.add(ImageIO.read(iconURL));

            iconURL = getClass().getResource("/images/bds-20.png");
            icons.add(ImageIO.read(iconURL));

            iconURL = getClass().getResource("/images/bds-32.png");
            icons.add(ImageIO.read(iconURL));

            iconURL = getClass().getResource("/images/bds-40.png");
            icons.add(ImageIO.read(iconURL));

            setIconImages(icons);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static String getVersion() {
        String version = "";
        try {
            String implVersion = ScanClientUI.class.getPackage().getImplementationVersion();
            // The implementation version is null when the package has no manifest entry for it;
            // the title then carries no version.
            if (implVersion != null) {
                version = " - v. " + implVersion;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Loads the last entered data into the relevant panels
     */
    private void loadLastEnteredData() {
        OptionalConfig baseDirConfig = baseDirName == null ? OptionalConfig.absent()
                : OptionalConfig.defaultValue(baseDirName);
        PropertyFileUtils propertyFileUtils = new PropertyFileUtils(baseDirConfig);
        Map<String, String> lastEnteredProps = Maps.fromProperties(propertyFileUtils.getSavedProperties());
        if (!lastEnteredProps.isEmpty()) {
            preLoadOptions(lastEnteredProps);
        }
    }

    /**
     * Returns a map from option names to the displayable label of each field.
     *
     * @return map of option names to GUI field names
     */

    private Map<String, String> fetchFieldNames() {

        Map<String, String> fieldNames = new HashMap<String, String>();

        fieldNames.put("scheme", "Scheme*");
        fieldNames.put("host", "Host*");
        fieldNames.put("port", "Port*");
        fieldNames.put("context", "Context");
        fieldNames.put("username", "Username*");
        fieldNames.put("password", "Password*");
        fieldNames.put("dryRunReadFile", "Read scan from file");
        fieldNames.put("dryRunWriteDir", "Save scan file to:");
        fieldNames.put("release", "Version");
        fieldNames.put("project", "Project");
        fieldNames.put("path", "Scan Path*");

        return fieldNames;

    }

    /**
     * Initializes components for the GUI. updates the fieldMap to have all
     * component fields for the GUI
     *
     */
    private void initializeComponents() {
        // temporary field for populating panels
        JComponent tempField;
        fieldMap = new HashMap<String, JComponent>();

        // create fields for the server info panel
        for (String label : ScanClientSettings.SERVER_INFO_LABELS) {
            tempField = createField(label);
            fieldMap.put(label, tempField);
        }

        // create fields for the login panel
        for (String label : ScanClientSettings.HUB_LOGIN_LABELS) {
            tempField = createField(label);
            fieldMap.put(label, tempField);
        }
        // create fields for the project/release panel

        for (String label : ScanClientSettings.SCAN_INFO_LABELS) {
            tempField = createField(label);
            fieldMap.put(label, tempField);
        }

        for (String label : ScanClientSettings.ADVANCED_LABELS) {
            tempField = createField(label);
            fieldMap.put(label, tempField);
        }
        // add custom path field
        fieldMap.put("Scan Path:", createField("Scan Path:"));

        addToolTips();

    }

    private JComponent createField(final String label) {

        // The field kind is picked by substring of the lowercased label. Any label containing
        // "scheme" becomes an http/https combo box, and any containing "password" becomes a
        // password field.
        String name = label.toLowerCase();
        JComponent tempField;

        if (name.contains("scheme")) {
            tempField = new JComboBox<String>();
            ((JComboBox) tempField).addItem("http");
            ((JComboBox) tempField).addItem("https");

        } else if (name.contains("password")) {
            tempField = new JPasswordField();
        } else {

            tempField = new JTextField();
        }

        return tempField;

    }

    private void addToolTips() {

        // load the properties file
        Properties props = new Properties();
        loadProps(props, CLI_PROPS_FILE_NAME);

        for (Entry<String, String> fieldEntry : fieldNames.entrySet()) {
            // Labels in fieldNames double as keys into fieldMap, so each label must match a
            // ScanClientSettings label exactly. If one does not, the lookup gives null, the
            // instanceof test fails, and that field silently gets no tooltip.
            JComponent field = fieldMap.get(fieldEntry.getValue());

            if (field instanceof JTextField) {
                String key = fieldEntry.getKey();
                // Tooltip text comes from the option name plus ".description", e.g.
                // "host.description". A missing key gives null, which leaves the field without a
                // tooltip.
                key += ".description";
                ((JTextField) field).setToolTipText(props.getProperty(key));
            }
        }

    }

    private void loadProps(final Properties props, final String propFileName) {
        InputStream in = null;
        try {
            in = getClass().getClassLoader().getResourceAsStream(propFileName);
            // If the resource is not found, the stream is null and load throws. The catch turns
            // that into a warning and leaves props empty.
            props.load(in);

        } catch (Exception e) {
            logger.warn("GUI: Unable to open " + propFileName);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
                logger.warn("GUI: Unable to close " + propFileName);
            }
        }
    }

    /**
     * Takes a map and updates the fields in the GUI using the map.
     *
     * @param presets
     *            map with properties to preload
     */
    private void preLoadOptions(final Map<String, String> presets) {
        String fieldMapKey;
        for (Entry<String, String> entry : presets.entrySet()) {
            // Saved options are keyed by option name, so each one goes through fieldNames to reach
            // its label. Option names not listed there find no field and are ignored.
            fieldMapKey = fieldNames.get(entry.getKey());
            JComponent field = fieldMap.get(fieldMapKey);
            if (field instanceof JTextField) {
                ((JTextField) field).setText(entry.getValue());
            } else if (field instanceof JComboBox) {
                JComboBox<String> comboBox = (JComboBox) field;
                // A saved scheme that is not one of the combo items leaves the selection
                // unchanged, since the combo box is not editable.
                comboBox.setSelectedItem(entry.getValue());
            }
        }
    }

    /** The number of pixels of horizontal space for each column */
    final int horizontialSpace = 25;

    /**
     * text area that shows the scan's status.
     */
    private JTextArea statusTextArea;

    private JScrollPane statusScrollPane;

    /**
     * Adds the server info panel with boxes for the user
     */
    private void configureServerInfoPanel() {
        // The grid has one row per label and three columns: label, field, and an empty placeholder
        // that keeps the fields aligned with panels that have a button.
        serverInfoPanel = new JPanel(new GridLayout(ScanClientSettings.SERVER_INFO_LABELS.length, numColumnsInputPanels));
        statusPanel = new JPanel(new GridLayout(1, 1));

        for (String label : ScanClientSettings.SERVER_INFO_LABELS) {
            JPanel centeredPanel = new JPanel();
            centeredPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, horizontialSpace, 5));
            centeredPanel.add(new JLabel(label));
            serverInfoPanel.add(label, centeredPanel);
            serverInfoPanel.add(label + "_field", fieldMap.get(label));
            JComponent thirdColumnItem = new JLabel("");
            serverInfoPanel.add(label + "_button", thirdColumnItem);
        }

        statusTextArea = new JTextArea(5, 1);
        statusTextArea.setLineWrap(true);
        statusScrollPane = new JScrollPane(statusTextArea);
        statusScrollPane.setVerticalScrollBarPolicy(javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        statusScrollPane.setBorder(javax.swing.BorderFactory.createTitledBorder("Scanning"));
        statusPanel.add(statusScrollPane);
        LF5SwingUtils.makeVerticalScrollBarTrack(statusScrollPane);

        serverInfoPanel.setBorder(javax.swing.BorderFactory.createTitledBorder("Hub Server Details"));
        statusPanel.setBorder(javax.swing.BorderFactory.createTitledBorder("Scan Status"));

        // initially hidden until a scan is submitted
        statusScrollPane.setVisible(false);

    }

    /**
     * Adds the Hub credentials panel with its labels and boxes.
     */
    private void configureHubLoginPanel() {
        // Zero rows lets the grid grow to fit all login labels. The hidden label fills the third
        // column.
        hubLoginPanel = new JPanel(new GridLayout(0, numColumnsInputPanels));

        for (String label : ScanClientSettings.HUB_LOGIN_LABELS) {
            JPanel labelPanel = new JPanel();
            labelPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, horizontialSpace, 5));
            labelPanel.add(new JLabel(label));
            hubLoginPanel.add(labelPanel);
            hubLoginPanel.add(fieldMap.get(label));
            JLabel hiddenLabel = new JLabel(label);
            hiddenLabel.setVisible(false);
            hubLoginPanel.add(hiddenLabel);
        }

        hubLoginPanel.setBorder(javax.swing.BorderFactory.createTitledBorder("Hub Credentials"));

    }

    /**
     * Adds the scan details panel with scan details labels and boxes.
     */
    private JPanel configureScanDetailsPanel() {
        scanDetailsPanel = new JPanel(new GridLayout(ScanClientSettings.SCAN_INFO_LABELS.length + 1,
                numColumnsInputPanels));
        // Two rows, holding the "Scan Path:" and "Save scan file to:" rows.
        scanDetailsPanel2 = new JPanel(new GridLayout(2, numColumnsInputPanels));

        for (String label : ScanClientSettings.SCAN_INFO_LABELS) {
            addDetailsPanelRow(label, scanDetailsPanel);
        }

        // add custom paths
        addDetailsPanelRow("Scan Path:", scanDetailsPanel2);
        addDetailsPanelRow("Save scan file to:", scanDetailsPanel2);

        scanDetailsPanel.setBorder(javax.swing.BorderFactory.createTitledBorder("Scan Details"));
        scanDetailsPanel2.setBorder(javax.swing.BorderFactory.createTitledBorder("Scan to File"));

        // Only the normal scan details panel is placed at first; scanDetailsPanel2 is added when
        // local-file mode is chosen.
        return scanDetailsPanel;
    }

    private void addDetailsPanelRow(final String label, final JPanel detailsPanel) {
        JPanel centeredPanel = new JPanel();
        centeredPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, horizontialSpace, 5));
        centeredPanel.add(new JLabel(label));
        detailsPanel.add(label, centeredPanel);
        detailsPanel.add(label + "_field", fieldMap.get(label));
        JComponent thirdColumnItem = new JLabel("");

        // check if a button is needed in the third column
        if (label.equals("Scan Path*")) {
            // The main scan path accepts several files or directories.
            JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
            buttonPanel.add(getFileChooserButton("Scan Path*", SELECT_FILES_TO_SCAN_TITLE,
                    JFileChooser.FILES_AND_DIRECTORIES, true));
            thirdColumnItem = buttonPanel;
        }

        if (label.equals("Scan Path:")) { // scan directories - advanced menu
            JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
            buttonPanel.add(getFileChooserButton("Scan Path:", SELECT_FILES_TO_SCAN_TITLE,
                    JFileChooser.FILES_AND_DIRECTORIES, true));
            thirdColumnItem = buttonPanel;
        }
        if (label.equals("Save scan file to:")) { // dryRunDirectory - advanced
            // menu
            JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
            buttonPanel.add(getFileChooserButton("Save scan file to:", SAVE_SCAN_TO_DIR_TITLE,
                    JFileChooser.DIRECTORIES_ONLY, false));
            thirdColumnItem = buttonPanel;
        }

        detailsPanel.add(label + "_button", thirdColumnItem);
    }

    private void configureAdvancedPanel() {
        advancedPanel = new JPanel(new BorderLayout());

        JPanel checkBoxPanel = new JPanel();
        checkBoxPanel.setLayout(new FlowLayout(FlowLayout.LEFT, horizontialSpace, 5));
        JCheckBox advancedCheckBox = new JCheckBox("Scan to local file");
        checkBoxPanel.add(advancedCheckBox);
        advancedCheckBox.addItemListener(createAdvancedCheckBoxListener());
        ButtonGroup btnGroup = new ButtonGroup();
        JRadioButton radioBtn1 = new JRadioButton(new RadioButtonAction("Scan directly to Hub", true));
        btnGroup.add(radioBtn1);
        JRadioButton radioBtn2 = new JRadioButton(new RadioButtonAction("Scan to local file", false));
        Insets marginInsets = radioBtn2.getMargin();
        // The extra bottom margin leaves space between the radio buttons and the panel below them.
        marginInsets.bottom = 10;
        radioBtn2.setMargin(marginInsets);
        btnGroup.add(radioBtn2);
        // Starting with direct scanning matches the initial value of advancedSelected.
        radioBtn1.setSelected(true);
        advancedPanel.add(radioBtn1, BorderLayout.NORTH);
        advancedPanel.add(radioBtn2, BorderLayout.SOUTH);
    }

    // stores whether scanning to a local file is selected or not
    private boolean advancedSelected = false;

    private ItemListener createAdvancedCheckBoxListener() {
        return new ItemListener() {
            @Override
            public void itemStateChanged(final ItemEvent e) {
                JTextField dryRunWriteField = (JTextField) fieldMap.get("Save scan file to:");
                JTextField dryRunReadField = (JTextField) fieldMap.get("Read scan from file");
                boolean visible = e.getStateChange() == ItemEvent.SELECTED;
                advancedSelected = visible;
                hubLoginPanel.setVisible(!advancedSelected);
                if (!visible) {// we clicked to un-check the box
                    dryRunWriteField.setText("");
                    dryRunReadField.setText("");

                    // restore the login panel, which scanDetailsPanel2 displaced from NORTH
                    middlePanel.add(hubLoginPanel, BorderLayout.NORTH);
                    middlePanel.add(scanDetailsPanel, BorderLayout.SOUTH);
                    scanDetailsPanel.setVisible(true);
                    scanDetailsPanel2.setVisible(false);

                    // restore server info panel
                    topPanel.add(serverInfoPanel, BorderLayout.SOUTH);
                    serverInfoPanel.setVisible(true);
                    statusPanel.setVisible(false);
                } else {
                    /*******************************************************************************
                     * we clicked the box to make advance options visible
                     *******************************************************************************/

                    // hide scan details panel, observe status panel
                    middlePanel.add(scanDetailsPanel2, BorderLayout.NORTH);
                    scanDetailsPanel.setVisible(false);
                    scanDetailsPanel2.setVisible(true);

                    // In a BorderLayout each region holds one component, so adding to SOUTH swaps
                    // which panel is laid out there. The swapped-out panel is also hidden.
                    topPanel.add(statusPanel, BorderLayout.SOUTH);
                    serverInfoPanel.setVisible(false);
                    statusPanel.setVisible(true);

                }
            }
        };
    }

    private void configureBottomPanel() {
        /* Add the bottom panel with the submit/reset buttons. */
        bottomPanel = new JPanel(new FlowLayout());

        // add the cancel button
        cancelButton.addActionListener(new ButtonHandler());
        bottomPanel.add(cancelButton);

        // add the submit button
        submitButton.addActionListener(new ButtonHandler());
        bottomPanel.add(submitButton);

    }

    private class RadioButtonAction extends AbstractAction {
        public RadioButtonAction(final String text, final boolean selected) {
            super(text);
            super.putValue(text, selected);
        }

        @Override
        public void actionPerformed(final ActionEvent e) {
            JTextField dryRunWriteField = (JTextField) fieldMap.get("Save scan file to:");
            // With an Action, the button's action command falls back to its text, which comes from
            // the Action's name. Comparing against the label therefore tells which radio button
            // fired.
            boolean visible = e.getActionCommand().equals("Scan to local file");
            advancedSelected = visible;
            hubLoginPanel.setVisible(!advancedSelected);
            if (!visible) {// we clicked to un-check the box
                dryRunWriteField.setText("");

                // different from listener for advanced checkbox

                // restore the login panel, which scanDetailsPanel2 displaced from NORTH, and the
                // scan details panel
                middlePanel.add(hubLoginPanel, BorderLayout.NORTH);
                middlePanel.add(scanDetailsPanel, BorderLayout.SOUTH);
                scanDetailsPanel.setVisible(true);
                scanDetailsPanel2.setVisible(false);

                // restore server info panel
                topPanel.add(serverInfoPanel, BorderLayout.SOUTH);
                serverInfoPanel.setVisible(true);
                statusPanel.setVisible(false);
            } else {
                /*********************************************************************
                 * we clicked the box to make advance options visible
                 *********************************************************************/

                // hide scan details panel, observe status panel
                middlePanel.add(scanDetailsPanel2, BorderLayout.NORTH);
                scanDetailsPanel.setVisible(false);
                scanDetailsPanel2.setVisible(true);

                // Same region swap as in the checkbox listener: SOUTH of topPanel now lays out the
                // status panel instead of the server details.
                topPanel.add(statusPanel, BorderLayout.SOUTH);
                serverInfoPanel.setVisible(false);
                statusPanel.setVisible(true);
            }
        }
    }

    /**
     * Creates a file chooser button. This button is associated with the
     * fieldLabel field in the GUI
     *
     * @param fieldLabel
     *            The name of the GUI field label that will be associated with this
     *            button.
     * @param title
     *            the title of the file chooser window
     * @param chooserOpt
     *            A file or directory selector?
     * @param multiSelect
     *            Multi-select or not
     * @return the newly created button associated with the fieldLabel field in the
     *         GUI
     */
    private JComponent getFileChooserButton(final String fieldLabel, final String title, final int chooserOpt,
            final boolean multiSelect) {
        JButton fileButton = new JButton("Browse...");

        // retreive the text field associated with the button
        JTextField textField = (JTextField) fieldMap.get(fieldLabel);

        GenericFileChooserHandler browseHandler = new GenericFileChooserHandler(title, chooserOpt, multiSelect,
                textField);
        fileButton.addActionListener(browseHandler);
        return fileButton;
    }

    /**
     * Gets the contents of the fields on the GUI.
     *
     * @return A map containing the user input into the fields/dropdowns on the GUI.
     *         Returns null if required fields are not filled in by the user.
     */
    public Map<String, String> getFieldContents() {

        Map<String, String> optionToInput;

        // if required fields are empty, return null
        if (!areRequiredTextFieldsMet()) {
            return null;
        }

        // map to store local fields and their values which will be returned
        optionToInput = new HashMap<String, String>();

        // In local-file mode only the scan path and output directory are returned. "path" is the
        // same option name that normal mode uses for "Scan Path*".
        if (advancedSelected) {
            JTextField field;
            String inputValue;

            field = (JTextField) fieldMap.get("Scan Path:");
            inputValue = field.getText();
            optionToInput.put(FILE_PATH_OPT, inputValue);

            field = (JTextField) fieldMap.get("Save scan file to:");
            inputValue = field.getText();
            optionToInput.put("dryRunWriteDir", inputValue);

        } else {
            for (Entry<String, String> fieldEntry : fieldNames.entrySet()) {
                String optionName = fieldEntry.getKey();

                // Every label value in fieldNames must be a key of fieldMap. A missing one reaches
                // the JTextField branch as null and throws when its text is read.
                JComponent field = fieldMap.get(fieldEntry.getValue());

                String input;
                if (field instanceof JComboBox) {
                    // The combo box is never empty: it always holds http and https, and the first
                    // item added becomes the selection.
                    input = ((JComboBox) field).getSelectedItem().toString();
                } else {
                    // Every field that is not a combo box is a JTextField, because createField
                    // builds only those two kinds; JPasswordField extends JTextField.
                    input = ((JTextField) field).getText();
                }
                optionToInput.put(optionName, input);
            }

        }

        return (optionToInput);
    }

    /**
     * Returns whether or not all required text fields in the GUI are met, i.e., are
     * not empty.
     *
     * @return No required text fields empty?
     */
    public boolean areRequiredTextFieldsMet() {
        // In local-file mode the required fields are just these two, whatever their labels say.
        if (advancedSelected) {
            JComponent scanInput = fieldMap.get("Scan Path:");
            JComponent dryRunOutput = fieldMap.get("Save scan file to:");

            if (((JTextField) scanInput).getText().isEmpty() || ((JTextField) dryRunOutput).getText().isEmpty()) {
                return false;
            }
        } else {
            for (Entry<String, JComponent> fieldEntry : fieldMap.entrySet()) {
                // A field is required when its label contains "*". Only text fields are checked,
                // and that includes the password field; the scheme combo box always has a value.
                if (fieldEntry.getKey().contains("*")) {
                    JComponent field = fieldEntry.getValue();
                    if (field instanceof JTextField) {
                        if (((JTextField) field).getText().isEmpty()) {
                            return false;
                        }
                    }

                }
            }
        }

        return true;

    }

    /**
     * Inner listeners use this to reach the frame, since their own this is the listener.
     */
    private JFrame getClassReference() {
        return this;
    }

    public boolean isScanFinished() {
        /* Get captured text */
        String data = statusTextArea.getText();
        data = data.replaceAll(",", "");

        // A scan counts as finished once the status text has "Finished in", then any characters on
        // the same line, then "with status". The dot does not match a line break, so both phrases
        // must fall on one line.
        String completed = data.replaceFirst("Finished in.*with status","SCANCOMPLETED");

        /* Return */
        return data != completed;

    }

    /**
     * The submit button should now be a reset button (allowing the user to enter a
     * new set of info).
     */
    public void enableResetButton() {
        /* enable 'Reset' button so user can enter new options */
        submitButton.setText("Reset");
        submitButton.setEnabled(true);

    }

    public boolean isExitFlagSet() {
        return exitFlag;
    }

    public void setExitFlag(final boolean value) {
        exitFlag = value;
    }

    private void toggleStatusArea(final boolean visible) {

        if (visible) {
            // Showing the status area puts statusPanel in SOUTH of topPanel in place of the
            // server details. Hiding it restores them.
            topPanel.add(statusPanel, BorderLayout.SOUTH);
        } else {
            topPanel.add(serverInfoPanel, BorderLayout.SOUTH);
        }
        serverInfoPanel.setVisible(!visible);
        statusPanel.setVisible(visible);
        // The scroll pane starts hidden, so it must be shown here along with its panel.
        statusScrollPane.setVisible(visible);
    }

    private class StatusAppender extends AppenderSkeleton {
        private final JTextArea jTextA;

        public StatusAppender(final JTextArea textArea) {
            jTextA = textArea;
        }

        @Override
        protected void append(final LoggingEvent event) {
            jTextA.append(event.getMessage().toString());
            jTextA.append(System.lineSeparator());
        }

        @Override
        public void close() {
            // Do not do anything
        }

        @Override
        public boolean requiresLayout() {
            // append uses the raw message, so no layout is needed.
            return false;
        }
    }

    private class ButtonHandler implements ActionListener {
        @Override
        public void actionPerformed(final ActionEvent e) {

            // if cancel was pressed, exit
            if (e.getSource() == cancelButton) {
                // dispatch window closing event
                ScanClientUI.this
                        .dispatchEvent(new WindowEvent(getClassReference(), WindowEvent.WINDOW_CLOSING));
            } else if (e.getSource() == submitButton) {
                // if Submit button was pressed, submit the configuration details
                if (submitButton.getText().equals(SUBMIT_BUTTON_NAME)) {
                    // save all entered required values into a file
                    Properties enteredProps = new Properties();

                    for (Entry<String, String> fieldEntry : fieldNames.entrySet()) {
                        String fieldKey = fieldEntry.getValue();
                        // Only fields whose label carries "*" are persisted. Context, project and
                        // version are therefore empty on the next start.
                        if (fieldKey.contains("*")) {// only add required fields
                            String optionName = fieldEntry.getKey();
                            // The password is never written to the properties file.
                            if (!optionName.startsWith("password")) {// don't add password
                                JComponent field = fieldMap.get(fieldKey);
                                if (field instanceof JTextField) {
                                    enteredProps.setProperty(optionName, ((JTextField) field).getText());
                                } else if (field instanceof JComboBox) {
                                    enteredProps.setProperty(optionName,
                                            ((JComboBox) field).getSelectedItem().toString());
                                }
                            }
                        }
                    }

                    // save the property file
                    OptionalConfig baseDirConfig = baseDirName == null ? OptionalConfig.absent()
                            : OptionalConfig.defaultValue(baseDirName);
                    PropertyFileUtils propertyFileUtils = new PropertyFileUtils(baseDirConfig);
                    // Entered values are saved before the required fields are checked, so an
                    // incomplete form is still remembered for the next run.
                    propertyFileUtils.savePropertyMap(enteredProps);

                    /* If required fields are non-empty */
                    if (areRequiredTextFieldsMet()) {
                        final StatusAppender appender = new StatusAppender(statusTextArea);
                        // The appender goes on the root logger, so INFO and higher messages from
                        // every logger show up in the status area after submit.
                        LogManager.getRootLogger().addAppender(appender);
                        LogManager.getRootLogger().setLevel(Level.INFO);

                        /* Show the status area. */
                        toggleStatusArea(true);
                        // Setting exitFlag tells whoever polls isExitFlagSet that the form has
                        // been accepted. The Scan button is disabled so it cannot be submitted
                        // twice.
                        exitFlag = true;
                        submitButton.setEnabled(false);
                    } else { // warn user if required fields are left empty
                        JOptionPane.showMessageDialog(getClassReference(), WARNING_MESSAGE, "Warning",
                                JOptionPane.WARNING_MESSAGE);
                    }
                } else { // submit button is now the reset button, and exit the
                         // GUI
                    exitFlag = true;

                }
            }

        }
    }

    /*
     * how to carry out each file or directory selection privately carried out by a
     * chooser
     */
    private class GenericFileChooserHandler implements ActionListener {

        private String title;

        /* default setting at UI level */
        private int fileSelectionMode = JFileChooser.FILES_AND_DIRECTORIES;

        private boolean multiSelectEnabled;

        private JTextField resultField;

        public GenericFileChooserHandler(final String title, final int fileSelectionMode,
                final boolean multiSelectEnabled, final JTextField resultField) {
            this.title = title;
            this.fileSelectionMode = fileSelectionMode;
            this.multiSelectEnabled = multiSelectEnabled;
            this.resultField = resultField;
        }

        /*
         * initiate and configure file chooser, and store the user selection into the
         * associated JTextField
         */
        @Override
        public void actionPerformed(final ActionEvent e) {
            JFileChooser fileChooser = new JFileChooser();
            fileChooser.setDialogTitle(title);
            fileChooser.setFileSelectionMode(fileSelectionMode);
            fileChooser.setMultiSelectionEnabled(multiSelectEnabled);
            int returnValue = fileChooser.showOpenDialog(getClassReference());
            // Cancelling or closing the dialog leaves the field's text unchanged.
            if (returnValue == JFileChooser.APPROVE_OPTION) {
                /* if user picks one or more paths */
                if (multiSelectEnabled) { // scan directory, accept multiple
                    // scan file or directory
                    File[] selectedFiles = fileChooser.getSelectedFiles();
                    String chosenFiles = "";
                    // Each path is followed by the delimiter, including the last. For example, /a
                    // and /b become "/a, /b, ", so whatever splits this text must split on
                    // FILE_PATH_DELIMITER and tolerate a trailing one.
                    for (File file : selectedFiles) {
                        chosenFiles += file.getAbsolutePath().toString() + FILE_PATH_DELIMITER;
                    }

                    resultField.setText(chosenFiles);
                } else { // save scan directory, accepts single directory

                    File selectedFile = fileChooser.getSelectedFile();
                    String path = selectedFile.getAbsolutePath().toString();
                    resultField.setText(path);
                }
            }
            // The hook runs whether or not a file was chosen.
            postButtonAction();
        }

        /*
         * in case where there is post button click action required for multiselection
         * directory button
         */
        protected void postButtonAction() // hook
        {

        }
    }
}
