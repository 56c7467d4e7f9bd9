package org.quasafen.io.kpixreader.jas;

import java.io.File;
import java.io.IOException;

import org.freehep.application.studio.Plugin;
import org.freehep.jas.services.FileHandler;
import org.freehep.record.loop.DefaultRecordLoop;
import org.freehep.util.FreeHEPLookup;
import org.quasafen.io.kpixreader.KpixRecordSource;
import org.quasafen.io.kpixreader.calibration.KpixCalibrationReader;
import org.quasafen.io.kpixreader.calibration.KpixCalibrationSet;
import org.quasafen.io.kpixreader.heprep.KpixHepRepConverter;

/**
 * The plug-in the studio loads: it opens KPiX data files (.bin) on the studio's record loop with
 * their calibration, and offers the KPiX preferences page, the event browser and the record-loop
 * tools.
 */
public class KpixReaderPlugin extends Plugin implements FileHandler {

    private final KpixCalibrationReader calibReader = new KpixCalibrationReader();
    private KpixPluginPreferences preferences;

    @Override
    protected void init() {
        // Preferences are applied to the calibration reader before anything is registered, so the
        // first openFile already finds the reader configured.
        preferences = new KpixPluginPreferences(this);
        preferences.init();
        preferences.update(calibReader);

        getApplication().getCommandTargetManager().add(new KpixPluginCommandHandler(this));
        FreeHEPLookup lookup = getApplication().getLookup();
        lookup.add(preferences);
        lookup.add(this);
        // The seek target is static, so it is shared by every converter instance.
        lookup.add(new KpixHepRepConverter());
    }

    /**
     * Opens a page with an event browser on the studio's record loop.
     */
    void createNewEventBrowser() {
        EventBrowser browser = new EventBrowser(getLoop());
        browser.setPage(getApplication().getPageManager().openPage(browser, "KPiX Event Browser", null));
    }

    public boolean accept(File file) {
        // The suffix match is case-sensitive, so "RUN.BIN" is not accepted.
        return file.getName().endsWith(".bin");
    }

    /**
     * Builds the calibration set for the file and hands the file to the record loop; a calibration
     * error is printed and the file opens without calibration.
     */
    public void openFile(File file) throws IOException {
        // Preferences are reapplied only when changed since the last update, so edits take effect
        // on the next file opened.
        if (preferences.hasChanged()) {
            preferences.update(calibReader);
        }
        KpixCalibrationSet calibration = null;
        try {
            // Only the file name, not its directory, selects the calibration.
            calibration = calibReader.create(file.getName());
        } catch (RuntimeException x) {
            x.printStackTrace();
            System.out.println("Opening " + file + " without calibration.");
        }
        // An IOException from opening the file reaches the caller, and the loop keeps its previous
        // source.
        getLoop().setRecordSource(new KpixRecordSource(file, calibration));
    }

    private DefaultRecordLoop getLoop() {
        // The loop is looked up on every call, not cached.
        return getApplication().getLookup().lookup(DefaultRecordLoop.class);
    }
}
