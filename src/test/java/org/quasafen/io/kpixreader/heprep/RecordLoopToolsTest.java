/*
 * Tests the record-loop tools on the shared studio fixture: seeking through KpixHepRepConverter,
 * the laser list, the UOEventLogWriter hit filter and its log, the bad-pixel table and the
 * auto-update timer. Before each test, user.home is pointed at a temporary folder so that saved
 * logs land in its .kpix folder, where log() expects exactly one file.
 */
package org.quasafen.io.kpixreader.heprep;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.quasafen.io.kpixreader.jas.StudioFixture.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.swing.JTabbedPane;

import org.freehep.record.loop.LoopEvent;
import org.freehep.record.loop.RecordLoop;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.quasafen.io.kpixreader.KpixDataRecord;
import org.quasafen.io.kpixreader.jas.KpixPluginCommandHandler;

public class RecordLoopToolsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Saved when the test object is built, so restoreHome can put it back after each test.
     */
    private final String userHome = System.getProperty("user.home");

    @Before
    public void pointHomeAtTemporaryFolder() {
        System.setProperty("user.home", folder.getRoot().getPath());
    }

    @After
    public void restoreHome() {
        System.setProperty("user.home", userHome);
    }

    /**
     * Exactly one file is expected, so each test saves at most one log.
     */
    private List<String> log() throws Exception {
        File[] logs = new File(folder.getRoot(), ".kpix").listFiles();
        assertEquals(1, logs.length);
        return Files.readAllLines(logs[0].toPath());
    }

    private static int lastEvent() {
        return ((KpixDataRecord) LOOP.getLastRecord()).getEventNumber();
    }

    private static int[] hit(int flags, int time) {
        // Builds a KPIX sample on address 0, bucket 0, with ADC 10 and the given flags; the
        // channel is time % 1024, so each distinct time below 1024 gets its own channel.
        return sample(KPIX, 0, flags, 0, time % 1024, time, 10);
    }

    private File threeEvents() throws Exception {
        // The XML record's type code 1 is CONFIG, so the file holds one config record followed by
        // events 1 to 3.
        return write(folder.newFile("run_3.bin"), xmlRecord(1, "<config/>"), dataRecord(1), dataRecord(2), dataRecord(3));
    }

    @Test
    public void seekPausesOnTheEventOrRunsToTheEnd() throws Exception {
        open(threeEvents());
        new KpixPluginCommandHandler(PLUGIN).onNewKpixBrowser();
        JTabbedPane tabs = (JTabbedPane) STUDIO.getComponent(0);
        // The latch listens before setTarget starts the loop, so a SUSPEND raised while the loop
        // runs is counted.
        CountDownLatch suspend = listen(LoopEvent.Type.SUSPEND);
        KpixHepRepConverter.setTarget(2);
        await(suspend);
        // The converter paused the loop on event 2, which leaves it READY, and the browser opened
        // above has retitled its page for that event.
        assertEquals(2, lastEvent());
        assertEquals(RecordLoop.State.READY, LOOP.getState());
        assertEquals("KPiX Event 2", tabs.getTitleAt(tabs.getSelectedIndex()));

        suspend = listen(LoopEvent.Type.SUSPEND);
        // No event 99 exists, so the loop reads to the end and stops IDLE, with event 3 as the
        // last record.
        KpixHepRepConverter.setTarget(99);
        await(suspend);
        assertEquals(3, lastEvent());
        assertEquals(RecordLoop.State.IDLE, LOOP.getState());
    }

    @Test
    public void laserListWritesARowPerTargetPerEvent() throws Exception {
        open(write(folder.newFile("run_4.bin"), dataRecord(1, sample(KPIX, 0, 0, 0, 3, 40, 512),
                sample(KPIX, 0, 0, 1, 3, 41, 600), sample(KPIX, 0, 0, 0, 7, 42, 700)), dataRecord(2)));
        // Targets are channels 3 and 12, and one row is expected per target per event, in target
        // order. Channel 3 in event 1 has samples in buckets 0 and 1 yet gets one row, holding
        // time 40 and ADC 512. Targets without a sample get zeros and -1 in the last column.
        CraigsLaserList.acceptTarget(new int[] { 3, 12 });
        // toggle adds the list to the lookup, as the next line checks, and a second toggle removes
        // it.
        CraigsLaserList.toggle();
        assertNotNull(STUDIO.getLookup().lookup(CraigsLaserList.class));
        execute(RecordLoop.Command.GO);
        // The log is saved through the command handler while the list is still on.
        new KpixPluginCommandHandler(PLUGIN).onLogWriterSave();
        CraigsLaserList.toggle();
        assertNull(STUDIO.getLookup().lookup(CraigsLaserList.class));
        assertEquals(asList("3.0\t1.0\t40.0\t512.0\tNaN\t0.0", "12.0\t1.0\t0.0\t0.0\t0.0\t-1.0",
                "3.0\t2.0\t0.0\t0.0\t0.0\t-1.0", "12.0\t2.0\t0.0\t0.0\t0.0\t-1.0"), log());
    }

    @Test
    public void filteredHitLogPausesOnBusyEventAndSaves() throws Exception {
        // Event 5 has a trigger sample at time 100 and four KPIX samples, two on address 0 and two
        // on address 1; the expected log line reports 4 hits on 2 layers.
        open(write(folder.newFile("run_5.bin"), dataRecord(5, sample(TRIGGER, 0, 0, 0, 0, 100, 0),
                sample(KPIX, 0, 0, 0, 1, 100, 10), sample(KPIX, 0, 0, 0, 2, 101, 10),
                sample(KPIX, 1, 0, 0, 3, 102, 10), sample(KPIX, 1, 0, 0, 4, 103, 10)), dataRecord(6)));
        // With the writer on, GO stops on event 5 and leaves the loop READY rather than running on
        // to event 6.
        UOEventLogWriter.toggle();
        execute(RecordLoop.Command.GO);
        assertEquals(5, lastEvent());
        assertEquals(RecordLoop.State.READY, LOOP.getState());
        UOEventLogWriter.save();
        UOEventLogWriter.toggle();
        // Event lines start at the log's third line.
        assertEquals("4 hits on 2 layers: event 5", log().get(2));
    }

    @Test
    public void filterKeepsTimelyExternalAndCoincidentSelfHits() throws Exception {
        // Event 1 has an external trigger at 100 and nine hits (times 100 and 102 to 105, time 95,
        // and low-gain, bad and empty hits at 100), of which four are expected logged. Event 2 has
        // six self hits at 200 to 205 and one at 300, and six are expected logged. Event 3 has
        // five self hits at 200 to 204, and no line is expected for it.
        open(write(folder.newFile("run_6.bin"),
                dataRecord(1, sample(TRIGGER, 0, 0, 0, 0, 100, 0), hit(0, 100), hit(0, 102), hit(0, 103), hit(0, 104),
                        hit(0, 105), hit(0, 95), hit(LOWGAIN, 100), hit(BAD, 100), hit(EMPTY, 100)),
                dataRecord(2, hit(SELF, 200), hit(SELF, 201), hit(SELF, 202), hit(SELF, 203), hit(SELF, 204),
                        hit(SELF, 205), hit(SELF, 300)),
                dataRecord(3, hit(SELF, 200), hit(SELF, 201), hit(SELF, 202), hit(SELF, 203), hit(SELF, 204))));
        UOEventLogWriter.toggle();
        // Each GO runs until the writer pauses on a logged event or the file ends; after a pause
        // the loop is READY, and at the end it is IDLE.
        while (LOOP.getState() == RecordLoop.State.READY) {
            execute(RecordLoop.Command.GO);
        }
        UOEventLogWriter.save();
        UOEventLogWriter.toggle();
        List<String> log = log();
        assertEquals(asList("4 hits on 1 layers: event 1", "6 hits on 1 layers: event 2"), log.subList(2, log.size()));
    }

    @Test
    public void badPixelLinesMarkOneSensorOrEvery() {
        // Reads a table from a classpath resource: there, channel 17 is bad on sensor 2 only,
        // while channel 40 is bad on every sensor.
        boolean[][] bad = new UOEventLogWriter().getBadPixels("/bad_channels.txt");
        assertTrue(bad[2][17]);
        assertFalse(bad[3][17]);
        for (int sensor = 0; sensor < UOEventLogWriter.SENSOR_NUMBER; sensor++) {
            assertTrue(bad[sensor][40]);
        }
        assertFalse(bad[0][41]);
    }

    @Test
    public void autoUpdateStepsToTheEndUntilToggledOffThoughCreatedTwice() throws Exception {
        File file = threeEvents();
        open(file);
        // The second create must not leave a second timer running, because one toggle below is
        // expected to stop auto-update.
        UpdateTimer.create(1);
        UpdateTimer.create(1);
        // Polls every 10 ms and fails after 1000 tries, until the timer has stepped through all
        // three events.
        for (int wait = 0; LOOP.getState() != RecordLoop.State.IDLE; wait++) {
            assertTrue(wait < 1000);
            Thread.sleep(10);
        }
        assertEquals(3, lastEvent());

        new KpixPluginCommandHandler(PLUGIN).onAutoUpdateToggle();
        assertFalse(UpdateTimer.ACTIVE);
        // Once auto-update is off, reopening the file and waiting 200 ms must leave the loop with
        // no record read.
        open(file);
        Thread.sleep(200);
        assertNull(LOOP.getLastRecord());
    }
}
