/*
 * Keeps the KPiX reader's calibration settings in a shared Properties object, under keys made of
 * "extensions.kpix." plus a short name, and shows them as a preferences page titled "KPiX". init()
 * loads every field from the properties, falling back to defaults and expanding a leading ~ to the
 * user's home directory. The getters turn those fields into what a calibration reader uses: a
 * field filter, base and gain names, a repository directory, and either a list of calibration
 * files or a steering URL. component() builds a panel seeded from the current fields, so init()
 * must run first. apply() copies the panel back into fields and properties and raises a change
 * flag that hasChanged() reports once.
 */
package org.quasafen.io.kpixreader;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.freehep.application.PropertyUtilities;
import org.freehep.jas.services.PreferencesTopic;
import org.quasafen.io.kpixreader.calibration.KpixCalibrationReader;

public class KpixPreferences implements PreferencesTopic
{
    /**
     * Store shared with the host application; init reads from it and apply writes to it, always
     * through the key prefix below.
     */
    private final Properties _prop;

    // Preference keys
    private final static String _keyPrefix = "extensions.kpix.";
    /**
     * Short key names, each joined to _keyPrefix, so "calibFile" is stored as
     * "extensions.kpix.calibFile".
     */
    private final static String _keepCalibDataKey = "keepCalibData";
    private final static String _calibFilterKey = "calibFilter";
    private final static String _customKey = "custom";
    private final static String _calibBaseKey = "calibBase";
    private final static String _calibGainKey = "calibGain";
    private final static String _calibUseFileKey = "calibUseFile";
    private final static String _calibFileKey = "calibFile";
    private final static String _calibSteerUrlKey = "calibSteerUrl";
    private final static String _calibUseRepoKey = "calibUseRepo";
    private final static String _calibRepoKey = "calibRepo";

    // Default values
    private final static boolean _keepCalibDataDefault = true;
    /**
     * An empty filter, with keeping turned on, means every extra calibration field is kept.
     */
    private final static String _calibFilterDefault = "";
    private final static boolean _customDefault = false;
    /**
     * Also returned by getCalibBase and getCalibGain whenever _custom is false, whatever custom
     * names are stored.
     */
    private final static String _calibBaseDefault = "BaseFitMean";
    private final static String _calibGainDefault = "CalibGain";
    private final static boolean _calibUseFileDefault = false;
    private final static String _calibFileDefault = "";
    /**
     * A leading ~ is replaced by the user.home system property in init only.
     */
    private final static String _calibSteerUrlDefault = "~/.kpix/calibration.xml";
    private final static boolean _calibUseRepoDefault = true;
    private final static String _calibRepoDefault = "~/.kpix/calibration_data";

    // Current values
    private boolean _keepCalibData;
    /**
     * Comma-separated field names; apply stores them trimmed, with blank entries removed.
     */
    private String _calibFilter;
    private boolean _custom;
    private String _calibBase;
    private String _calibGain;
    private boolean _calibUseFile;
    /**
     * Semicolon-separated paths, the format the Browse button writes and getCalibFiles splits.
     */
    private String _calibFile;
    private String _calibSteerUrl;
    private boolean _calibUseRepo;
    private String _calibRepo;

    /**
     * Set by every successful apply and cleared by hasChanged, so each apply is reported once.
     */
    private boolean _calibChanged = false; // Has calibration source changed?

    /**
     * Create a preferences topic for KPiX data reader, kept in the given user properties.
     */
    protected KpixPreferences(Properties prop)
    {
        _prop = prop;
    }

    /**
     * Set default values and read current preferences.
     */
    public void init()
    {
        // Read preference values
        _keepCalibData = PropertyUtilities.getBoolean(_prop, _keyPrefix + _keepCalibDataKey, _keepCalibDataDefault);
        _calibFilter = PropertyUtilities.getString(_prop, _keyPrefix + _calibFilterKey, _calibFilterDefault);
        _custom = PropertyUtilities.getBoolean(_prop, _keyPrefix + _customKey, _customDefault);
        _calibBase = PropertyUtilities.getString(_prop, _keyPrefix + _calibBaseKey, _calibBaseDefault);
        _calibGain = PropertyUtilities.getString(_prop, _keyPrefix + _calibGainKey, _calibGainDefault);
        _calibUseFile = PropertyUtilities.getBoolean(_prop, _keyPrefix + _calibUseFileKey, _calibUseFileDefault);
        _calibFile = PropertyUtilities.getString(_prop, _keyPrefix + _calibFileKey, _calibFileDefault);
        // The expansion below turns "~/.kpix/calibration.xml" into the home directory followed by
        // "/.kpix/calibration.xml". Text saved by apply is kept as typed, so a ~ entered in the
        // dialog is expanded only when init runs again.
        _calibSteerUrl = PropertyUtilities.getString(_prop, _keyPrefix + _calibSteerUrlKey, _calibSteerUrlDefault);

        // Expand ~
        if (_calibSteerUrl.startsWith("~"))
            _calibSteerUrl = System.getProperty("user.home") + _calibSteerUrl.substring(1);

        _calibUseRepo = PropertyUtilities.getBoolean(_prop, _keyPrefix + _calibUseRepoKey, _calibUseRepoDefault);
        // Expanded the same way as the steering URL above.
        _calibRepo = PropertyUtilities.getString(_prop, _keyPrefix + _calibRepoKey, _calibRepoDefault);

        // Expand ~
        if (_calibRepo.startsWith("~"))
            _calibRepo = System.getProperty("user.home") + _calibRepo.substring(1);
    }

    /**
     * Calibration fields to keep: empty set to keep all, null if extra data is not kept.
     */
    public Set<String> getCalibFilter()
    {
        // Three outcomes: keeping off gives null, so no extra data is kept. An empty filter gives
        // an empty set, meaning keep all. "a,b,a" gives {"a","b"}, since duplicates merge in the
        // set. Entries are not trimmed here because apply already stored them trimmed.
        if (_keepCalibData && _calibFilter != null)
            if (_calibFilter.isEmpty())
                return Collections.emptySet();
            else
                return new HashSet<String>(Arrays.asList(_calibFilter.split(",")));
        else
            return null;
    }

    /**
     * Name of the calibration field used as base.
     */
    public String getCalibBase()
    {
        // With _custom off, the default "BaseFitMean" is returned even if a custom name was saved
        // earlier.
        return _custom ? _calibBase : _calibBaseDefault;
    }

    /**
     * Name of the calibration field used as gain.
     */
    public String getCalibGain()
    {
        return _custom ? _calibGain : _calibGainDefault;
    }

    /**
     * @see KpixCalibrationReader#setPreferences
     */
    public File getCalibRepository()
    {
        // Returns null when the repository is turned off or blank, when the path exists but is not
        // a directory, or when it cannot be created. A missing directory is created as a side
        // effect, and this also happens when the file Browse button calls this method.
        if (_calibUseRepo && _calibRepo != null && !_calibRepo.isEmpty())
        {
            File repo = new File(_calibRepo);
            if (repo.exists())
            {
                if (!repo.isDirectory())
                    return null;
            }
            else
            {
                if (!repo.mkdirs())
                    return null;
            }

            return repo;
        }
        else
            return null;
    }

    /**
     * @see KpixCalibrationReader#setPreferences
     */
    public List<File> getCalibFiles()
    {
        // Returns null only when file mode is off or the field is blank. Otherwise it may return
        // an empty list, because blank entries are skipped and names that are not existing regular
        // files are dropped. For example, "a.bin.xml; ;gone.bin.xml" yields only a.bin.xml, and
        // only if it exists.
        if (_calibUseFile && _calibFile != null && !_calibFile.isEmpty())
        {
            String[] fileNames = _calibFile.split(";");
            ArrayList<File> out = new ArrayList<File>(fileNames.length);

            File f;
            for (String name: fileNames)
            {
                name = name.trim();

                if (name.isEmpty())
                    continue;

                f = new File(name);
                if (f.isFile())
                    out.add(f);
            }

            return out;
        }
        else
            return null;
    }

    /**
     * @see KpixCalibrationReader#setPreferences
     */
    public URL getCalibSteeringURL()
    {
        // Gives a URL only when file mode is off, while getCalibFiles gives a list only when it is
        // on, so at most one source is ever non-null. Text with a protocol, such as an http
        // address, parses directly. A plain path like "/home/u/.kpix/calibration.xml" throws
        // MalformedURLException and is retried as a file URL.
        if (!_calibUseFile && _calibSteerUrl != null && !_calibSteerUrl.isEmpty())
            try
            {
                return new URL(_calibSteerUrl);
            }
            catch (MalformedURLException x)
            {
                try
                {
                    return new File(_calibSteerUrl).toURI().toURL();
                }
                catch (MalformedURLException xx)
                {
                    return null;
                }
            }
        else
            return null;
    }

    /**
     * Calibration data source was changed since last check.
     * This state is reset after reading.
     */
    public boolean hasChanged()
    {
        // Read-and-clear: a second call without an apply in between returns false.
        boolean out = _calibChanged;
        _calibChanged = false;
        return out;
    }

    /**
     * @see #hasChanged()
     */
    public void update(KpixCalibrationReader calibReader)
    {
        // The reader keeps these preferences and reads the current settings from them each time
        // it creates a calibration set.
        calibReader.setPreferences(this);
    }

    /**
     * If the panel is not this class's GUI, the cast fails, nothing is read, and true is still
     * returned. Each setting is copied into its field first and then written to the properties
     * under the same key. The change flag is raised even when no value differs.
     */
    public boolean apply(JComponent panel)
    {
        try
        {
            GUI gui = (GUI)panel;

            // Data filter
            _keepCalibData = gui.keepCalibDataBox.isSelected();
            PropertyUtilities.setBoolean(_prop, _keyPrefix + _keepCalibDataKey, _keepCalibData);
            // With keeping unchecked, the filter text is not read, so the previously saved filter
            // is left untouched.
            if (_keepCalibData)
            {
                // Normalises the list: " a, ,b " becomes "a,b". Each kept name gets a leading
                // comma, and substring(1) strips the first one.
                String[] ss = gui.calibFilterField.getText().split(",");
                StringBuilder sb = new StringBuilder();
                for (String s: ss)
                {
                    s = s.trim();
                    if (!s.isEmpty())
                        sb.append(",").append(s);
                }

                _calibFilter = sb.length() > 0 ? sb.substring(1) : "";
                PropertyUtilities.setString(_prop, _keyPrefix + _calibFilterKey, _calibFilter);
            }

            // Custom base and gain
            _custom = gui.customBox.isSelected();
            PropertyUtilities.setBoolean(_prop, _keyPrefix + _customKey, _custom);
            // When custom is off, the stored custom names are left alone, so checking the box
            // again later brings them back through setEnabledCustom.
            if (_custom)
            {
                _calibBase = gui.baseField.getText().trim();
                _calibGain = gui.gainField.getText().trim();
                PropertyUtilities.setString(_prop, _keyPrefix + _calibBaseKey, _calibBase);
                PropertyUtilities.setString(_prop, _keyPrefix + _calibGainKey, _calibGain);
            }

            // Calibration file
            _calibUseFile = gui.calibFileRadio.isSelected();
            PropertyUtilities.setBoolean(_prop, _keyPrefix + _calibUseFileKey, _calibUseFile);
            // Saved whichever radio button is selected, so both the file list and the steering URL
            // survive a switch between modes.
            _calibFile = gui.calibFileField.getText().trim();
            PropertyUtilities.setString(_prop, _keyPrefix + _calibFileKey, _calibFile);

            // Calibration steering URL
            _calibSteerUrl = gui.steerUrlField.getText().trim();
            PropertyUtilities.setString(_prop, _keyPrefix + _calibSteerUrlKey, _calibSteerUrl);

            // Local calibration repository
            _calibUseRepo = gui.repoBox.isSelected();
            PropertyUtilities.setBoolean(_prop, _keyPrefix + _calibUseRepoKey, _calibUseRepo);
            _calibRepo = gui.repoField.getText().trim();
            PropertyUtilities.setString(_prop, _keyPrefix + _calibRepoKey, _calibRepo);

            // Changed, needs update
            _calibChanged = true;
        } catch (ClassCastException x) { }

        return true;
    }

    /**
     * A fresh panel on each call, filled from the current fields rather than from the properties.
     */
    public JComponent component()
    {
        return new GUI();
    }

    public String[] path()
    {
        // Places this page under a single "KPiX" node of the preferences tree.
        return new String[] { "KPiX" };
    }

    /**
     * Panel whose widgets apply() reads directly; the outer fields are only written back through
     * apply.
     */
    private class GUI extends JPanel
    {
        /**
         * Gaps in pixels between widgets along a row (HSPACE) and between rows (VSPACE).
         */
        private final int HSPACE = 10;
        private final int VSPACE = 5;

        private final JRadioButton calibFileRadio;
        private final JTextField calibFileField;
        private final JButton calibFileButton;

        private final JRadioButton steerUrlRadio;
        private final JTextField steerUrlField;
        private final JButton steerUrlButton;

        private final JCheckBox repoBox;
        private final JTextField repoField;
        private final JButton repoButton;

        private final JCheckBox keepCalibDataBox;
        private final JLabel calibFilterLabel;
        private final Box calibFilterPanel;
        private final JTextField calibFilterField;
        private final JButton calibFilterButton;

        private final JCheckBox customBox;
        private final Box customPanel;
        private final JLabel baseLabel;
        private final JTextField baseField;
        private final JLabel gainLabel;
        private final JTextField gainField;

        /**
         * Builds two titled sections, calibration source and calibration processing, and seeds the
         * widgets from the outer fields. The enable/disable calls at the end must come after every
         * widget is assigned, because they touch all of them.
         */
        GUI()
        {
            // Main layout
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            add(add(Box.createRigidArea(new Dimension(0, VSPACE))));

            // === Calibration data source ===================================
            Box sourcePanel = Box.createVerticalBox();
            sourcePanel.setBorder(BorderFactory.createTitledBorder("Calibration data selection"));
            sourcePanel.setAlignmentX(LEFT_ALIGNMENT);

            // Calibration file
            Box row = Box.createHorizontalBox();

            calibFileRadio = new JRadioButton("Calibration file: ");
            // Keeps the file widgets and the steering widgets in opposite enabled states. It names
            // fields that are assigned further down, which works because it only fires on a later
            // state change, such as in setSource.
            calibFileRadio.addChangeListener(new ChangeListener()
            {
                public void stateChanged(ChangeEvent ae)
                {
                    boolean useCalibFile = calibFileRadio.isSelected();
                    calibFileField.setEnabled(useCalibFile);
                    calibFileButton.setEnabled(useCalibFile);
                    steerUrlField.setEnabled(!useCalibFile);
                    steerUrlButton.setEnabled(!useCalibFile);
                }
            });
            calibFileRadio.setToolTipText("Select to use specific calibration file");
            row.add(calibFileRadio);

            calibFileField = new JTextField(10);
            calibFileField.setMaximumSize(new Dimension(Integer.MAX_VALUE, calibFileField.getPreferredSize().height));
            row.add(calibFileField);
            row.add(Box.createRigidArea(new Dimension(HSPACE, 0)));

            calibFileButton = new JButton("Browse...");
            calibFileButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    JFileChooser fc = new JFileChooser();
                    // Opens in the saved repository, not in the text of repoField, and may create
                    // that directory through getCalibRepository.
                    File wd = KpixPreferences.this.getCalibRepository();
                    if (wd != null)
                        fc.setCurrentDirectory(wd);
                    fc.setMultiSelectionEnabled(true);
                    fc.setFileFilter(new FileFilter()
                    {
                        public boolean accept(File f)
                        {
                            // Directories stay visible so the user can navigate; other files are
                            // shown only if their names end in "bin.xml".
                            return f != null && (f.isDirectory() || f.getName().endsWith("bin.xml"));
                        }

                        public String getDescription()
                        {
                            return "KPiX Calibration Files";
                        }
                    });

                    if (fc.showOpenDialog(GUI.this) == JFileChooser.APPROVE_OPTION)
                    {
                        // Joins the selections with ';', the separator getCalibFiles splits on.
                        // Two picks give "/d/x.bin.xml;/d/y.bin.xml".
                        File[] files = fc.getSelectedFiles();
                        StringBuilder sb = new StringBuilder();
                        for (int i = 0; i < files.length; i++)
                        {
                            if (i != 0) sb.append(';');
                            sb.append(files[i].getAbsolutePath());
                        }
                        calibFileField.setText(sb.toString());
                    }
                }
            });
            row.add(calibFileButton);
            sourcePanel.add(row);
            sourcePanel.add(Box.createRigidArea(new Dimension(0, VSPACE)));

            // Steering URL
            row = Box.createHorizontalBox();

            steerUrlRadio = new JRadioButton("Steering file: ");
            steerUrlRadio.setToolTipText("Select to use local or remote steering file");

            // Steer/File radio buttons
            ButtonGroup group = new ButtonGroup();
            group.add(calibFileRadio);
            group.add(steerUrlRadio);

            row.add(steerUrlRadio);

            steerUrlField = new JTextField(10);
            steerUrlField.setMaximumSize(new Dimension(Integer.MAX_VALUE, steerUrlField.getPreferredSize().height));
            row.add(steerUrlField);
            row.add(Box.createRigidArea(new Dimension(HSPACE, 0)));

            steerUrlButton = new JButton("Browse...");
            steerUrlButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    JFileChooser fc = new JFileChooser();
                    fc.setFileFilter(new FileNameExtensionFilter("Calibration steering files", "xml"));
                    if (fc.showOpenDialog(GUI.this) == JFileChooser.APPROVE_OPTION)
                        steerUrlField.setText(fc.getSelectedFile().getAbsolutePath());
                }
            });
            row.add(steerUrlButton);
            sourcePanel.add(row);
            sourcePanel.add(Box.createRigidArea(new Dimension(0, VSPACE)));

            // Local repository
            row = Box.createHorizontalBox();

            repoBox = new JCheckBox("Local repository: ");
            // An ActionListener fires on user clicks but not on setSelected, so setSource sets the
            // enabled state of the repository widgets itself.
            repoBox.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    boolean state = repoBox.isSelected();
                    repoField.setEnabled(state);
                    repoButton.setEnabled(state);
                }
            });
            repoBox.setToolTipText("Local directory where calibration files will be stored");
            row.add(repoBox);

            repoField = new JTextField(10);
            repoField.setMaximumSize(new Dimension(Integer.MAX_VALUE, repoField.getPreferredSize().height));
            // The path can be set only through its Browse button; enabling still follows repoBox.
            repoField.setEditable(false);
            repoField.setToolTipText("Relative paths in steering file are resolved with respect to this directory");
            row.add(repoField);
            row.add(Box.createRigidArea(new Dimension(HSPACE, 0)));

            repoButton = new JButton("Browse...");
            repoButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    JFileChooser fc = new JFileChooser();
                    fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                    if (fc.showOpenDialog(GUI.this) == JFileChooser.APPROVE_OPTION)
                         repoField.setText(fc.getSelectedFile().getAbsolutePath());
                }
            });
            row.add(repoButton);
            sourcePanel.add(row);
            sourcePanel.add(Box.createRigidArea(new Dimension(0, VSPACE)));

            add(sourcePanel);

            add(Box.createRigidArea(new Dimension(0, VSPACE)));
            add(Box.createVerticalGlue());

            // === Calibration data processing ===============================
            Box calibPanel = Box.createVerticalBox();
            calibPanel.setBorder(BorderFactory.createTitledBorder("Calibration data processing"));
            calibPanel.setAlignmentX(LEFT_ALIGNMENT);

            keepCalibDataBox = new JCheckBox("Keep extra data");
            keepCalibDataBox.setToolTipText("If checked, additional calibration data will be available for analysis");
            // The checkbox starts from the saved value; the matching filter row is enabled or
            // disabled by setEnabledKeep at the end of the constructor.
            keepCalibDataBox.setSelected(_keepCalibData);
            keepCalibDataBox.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    setEnabledKeep();
                }
            });

            Box box = Box.createHorizontalBox();
            box.add(keepCalibDataBox);
            box.add(Box.createHorizontalGlue());
            calibPanel.add(box);

            calibFilterLabel = new JLabel("Keep fields: ");
            calibFilterLabel.setToolTipText("Comma-separated list of fields to keep (leave blank to keep all)");

            calibFilterField = new JTextField();
            calibFilterField.setToolTipText("Comma-separated list of fields to keep (leave blank to keep all)");
            calibFilterField.setMaximumSize(new Dimension(Integer.MAX_VALUE, calibFilterField.getPreferredSize().height));
            calibFilterField.setText(_calibFilter);

            calibFilterButton = new JButton("All");
            calibFilterButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // An empty filter is stored as "", which getCalibFilter turns into keeping
                    // every field.
                    calibFilterField.setText("");
                }
            });

            calibFilterPanel = Box.createHorizontalBox();
            calibFilterPanel.add(calibFilterLabel);
            calibFilterPanel.add(calibFilterField);
            calibFilterPanel.add(add(Box.createRigidArea(new Dimension(HSPACE, 0))));
            calibFilterPanel.add(calibFilterButton);
            calibFilterPanel.add(Box.createHorizontalGlue());
            calibPanel.add(calibFilterPanel);
            calibPanel.add(Box.createRigidArea(new Dimension(0, VSPACE)));

            customBox = new JCheckBox("Custom fields to use as base and gain");
            customBox.setToolTipText("Check to use data from non-standard fields as base and gain");
            customBox.setSelected(_custom);
            customBox.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    setEnabledCustom();
                }
            });

            box = Box.createHorizontalBox();
            box.add(customBox);
            box.add(Box.createHorizontalGlue());
            calibPanel.add(box);

            baseLabel = new JLabel("Base: ");
            baseLabel.setToolTipText("Field to use as base (pedestal)");

            baseField = new JTextField();
            baseField.setToolTipText("Field to use as base (pedestal)");
            // Replaced at the end of the constructor by setEnabledCustom, which shows the default
            // name when custom is off.
            baseField.setText(_calibBase);
            baseField.setMaximumSize(new Dimension(Integer.MAX_VALUE, baseField.getPreferredSize().height));

            gainLabel = new JLabel("Gain: ");
            gainLabel.setToolTipText("Field to use as gain");

            gainField = new JTextField();
            gainField.setToolTipText("Field to use as gain");
            gainField.setText(_calibGain);
            gainField.setMaximumSize(new Dimension(Integer.MAX_VALUE, gainField.getPreferredSize().height));

            customPanel = Box.createHorizontalBox();
            customPanel.add(baseLabel);
            customPanel.add(baseField);
            customPanel.add(add(Box.createRigidArea(new Dimension(HSPACE, 0))));
            customPanel.add(gainLabel);
            customPanel.add(gainField);
            customPanel.add(Box.createHorizontalGlue());
            calibPanel.add(customPanel);
            calibPanel.add(Box.createRigidArea(new Dimension(0, VSPACE)));

            add(calibPanel);
            add(Box.createVerticalGlue());

            // Initial state
            setSource();
            // setSource has already filled the source widgets; these two calls now sync the
            // processing rows with their checkboxes.
            setEnabledKeep();
            setEnabledCustom();
        }

        /**
         * Greys out the filter row when extra data is not kept; the typed text stays in place.
         */
        private void setEnabledKeep()
        {
            boolean b = keepCalibDataBox.isSelected();
            calibFilterLabel.setEnabled(b);
            calibFilterField.setEnabled(b);
            calibFilterButton.setEnabled(b);
            calibFilterPanel.setEnabled(b);
        }

        /**
         * When unchecked, shows the default base and gain names, disabled. When checked, it
         * restores the last applied custom names, so unapplied typing is lost: "MyBase" typed,
         * then off and on again, shows _calibBase.
         */
        private void setEnabledCustom()
        {
            boolean b = customBox.isSelected();
            baseLabel.setEnabled(b);
            baseField.setEnabled(b);
            baseField.setText(b ? _calibBase : _calibBaseDefault);
            gainLabel.setEnabled(b);
            gainField.setEnabled(b);
            gainField.setText(b ? _calibGain : _calibGainDefault);
        }

        /**
         * Copies the source settings into the widgets. Selecting the radio button also fires the
         * change listener, but the enabled states are set explicitly so the result does not depend
         * on whether that fires.
         */
        private void setSource()
        {
            calibFileField.setText(_calibFile);
            steerUrlField.setText(_calibSteerUrl);
            calibFileRadio.setSelected(_calibUseFile);
            calibFileField.setEnabled(_calibUseFile);
            calibFileButton.setEnabled(_calibUseFile);
            steerUrlRadio.setSelected(!_calibUseFile);
            steerUrlField.setEnabled(!_calibUseFile);
            steerUrlButton.setEnabled(!_calibUseFile);

            repoField.setText(_calibRepo);
            repoBox.setSelected(_calibUseRepo);
            repoField.setEnabled(_calibUseRepo);
            repoButton.setEnabled(_calibUseRepo);
        }
    }
}
