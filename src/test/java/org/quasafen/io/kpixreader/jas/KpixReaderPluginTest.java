/*
 * Tests the plug-in on the shared studio fixture. It checks the services registered at start and
 * the records decoded from a written .bin file as the studio loop steps through them. It also
 * checks the event browser's page title and content as records arrive, and the preferences page
 * storing and re-reading its fields. runFile writes a run-start record, a config record and two
 * data records, for events 7 and 8.
 */
package org.quasafen.io.kpixreader.jas;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.quasafen.io.kpixreader.jas.StudioFixture.*;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTextPane;

import org.freehep.jas.services.FileHandler;
import org.freehep.jas.services.PreferencesTopic;
import org.freehep.record.loop.RecordLoop;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.quasafen.io.kpixreader.KpixDataRecord;
import org.quasafen.io.kpixreader.KpixRecord;
import org.quasafen.io.kpixreader.KpixRecordSource;
import org.quasafen.io.kpixreader.KpixRunRecord;
import org.quasafen.io.kpixreader.KpixSample;
import org.quasafen.io.kpixreader.KpixXMLRecord;
import org.quasafen.io.kpixreader.heprep.KpixHepRepConverter;

public class KpixReaderPluginTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The studio's first component is its tabbed pane of pages, where browsers open.
     */
    private final JTabbedPane tabs = (JTabbedPane) STUDIO.getComponent(0);

    private File runFile() throws IOException {
        // xmlRecord's first argument is the type code (3 RUNSTART, 1 CONFIG). The second sample
        // fills channel, bucket, time and ADC to their widest values and sets all four flags, so
        // each mask and shift in KpixSample is checked.
        return write(folder.newFile("run_1.bin"),
                xmlRecord(3, "<runStart><runNumber>42</runNumber></runStart>"),
                xmlRecord(1, "<config><kpix id=\"0\">on</kpix></config>"),
                dataRecord(7, sample(KPIX, 1, 0, 0, 5, 10, 1200),
                        sample(TEMPERATURE, 0xABC, EMPTY | BAD | LOWGAIN | SELF, 3, 1023, 0x1FFF, 0x1FFF)),
                dataRecord(8));
    }

    private static List<Object> fields(KpixSample s) {
        return asList(s.getType(), s.getAddress(), s.getChannel(), s.getBucket(), s.getTime(), s.getAdc(),
                s.getAdcRange(), s.getTriggerSource(), s.isBadEvent(), s.isEmpty());
    }

    @Test
    public void startRegistersServicesAndBrowserCommand() {
        assertTrue(STUDIO.getLookup().lookup(PreferencesTopic.class) instanceof KpixPluginPreferences);
        assertSame(PLUGIN, STUDIO.getLookup().lookup(FileHandler.class));
        assertNotNull(STUDIO.getLookup().lookup(KpixHepRepConverter.class));
        // Only the .bin suffix is accepted.
        assertTrue(PLUGIN.accept(new File("run_1.bin")) && !PLUGIN.accept(new File("run_1.xml")));

        new KpixPluginCommandHandler(PLUGIN).onNewKpixBrowser();
        assertTrue(tabs.getSelectedComponent() instanceof EventBrowser);
    }

    @Test
    public void openFileSuppliesDecodedRecords() throws Exception {
        open(runFile());
        // Each NEXT supplies one record, in file order.
        execute(RecordLoop.Command.NEXT);
        assertEquals(42, ((KpixRunRecord) LOOP.getLastRecord()).getRunNumber());
        execute(RecordLoop.Command.NEXT);
        KpixXMLRecord config = (KpixXMLRecord) LOOP.getLastRecord();
        assertEquals(KpixRecord.KpixRecordType.CONFIG, config.getRecordType());
        // "on" is the only text under the config's root element.
        assertEquals("on", config.getParsedXML().getDocumentElement().getTextContent());
        execute(RecordLoop.Command.NEXT);
        KpixDataRecord data = (KpixDataRecord) LOOP.getLastRecord();
        assertEquals(7, data.getEventNumber());
        assertEquals(asList(KpixSample.KpixSampleType.KPIX, 1, 5, 0, 10, 1200, KpixSample.ADCRange.NORMAL,
                KpixSample.TriggerSource.EXTERNAL, false, false), fields(data.getSamples().get(0)));
        assertEquals(asList(KpixSample.KpixSampleType.TEMPERATURE, 0xABC, 1023, 3, 0x1FFF, 0x1FFF,
                KpixSample.ADCRange.LOWGAIN, KpixSample.TriggerSource.SELF, true, true), fields(data.getSamples().get(1)));
        execute(RecordLoop.Command.NEXT);
        assertEquals(8, ((KpixDataRecord) LOOP.getLastRecord()).getEventNumber());
        // After event 8 the file is exhausted, so the loop is IDLE.
        assertEquals(RecordLoop.State.IDLE, LOOP.getState());

        // Type code 7 lies past the five defined types, so next throws, and the message must name
        // the file.
        File bad = write(folder.newFile("bad.bin"), xmlRecord(7, "<x/>"));
        try {
            new KpixRecordSource(bad, null).next();
            fail();
        } catch (IOException x) {
            assertTrue(x.getMessage().contains(bad.getPath()));
        }
    }

    @Test
    public void browserShowsLastRecordWhenLoopPauses() throws Exception {
        open(runFile());
        PLUGIN.createNewEventBrowser();
        int page = tabs.getSelectedIndex();
        EventBrowser browser = (EventBrowser) tabs.getComponentAt(page);
        // Before any record, the page shows a placeholder title.
        assertEquals("No KPiX Event", tabs.getTitleAt(page));
        execute(RecordLoop.Command.NEXT);
        execute(RecordLoop.Command.NEXT);
        // The title follows the last record supplied; the first NEXT gave the run-start record and
        // the second the config.
        assertEquals("KPiX CONFIG Record", tabs.getTitleAt(page));
        assertTrue(find(browser, JTextPane.class, null).getText().contains("<kpix id=\"0\">on</kpix>"));
        execute(RecordLoop.Command.NEXT);
        assertEquals("KPiX Event 7", tabs.getTitleAt(page));
        // The table shows one row per sample, and event 7 holds two.
        assertEquals(2, find(browser, JTable.class, null).getRowCount());
    }

    @Test
    public void preferencesApplyStoresNormalisedValuesThatInitReads() {
        KpixPluginPreferences topic = STUDIO.getLookup().lookup(KpixPluginPreferences.class);
        JComponent page = topic.component();
        // The field is found by its text; entering " a, ,b ," checks that apply trims items and
        // drops empty ones.
        find(page, JTextField.class, "Comma-separated list of fields to keep (leave blank to keep all)").setText(" a, ,b ,");
        topic.apply(page);
        assertEquals("a,b", STUDIO.getUserProperties().getProperty("extensions.kpix.calibFilter"));

        // A fresh preferences object reads the stored property back as the set {a, b}.
        KpixPluginPreferences read = new KpixPluginPreferences(PLUGIN);
        read.init();
        assertEquals(new HashSet<String>(asList("a", "b")), read.getCalibFilter());
    }
}
