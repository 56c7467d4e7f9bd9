package org.quasafen.io.kpixreader.jas;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JComponent;

import org.freehep.application.studio.Studio;
import org.freehep.record.loop.DefaultRecordLoop;
import org.freehep.record.loop.LoopEvent;
import org.freehep.record.loop.LoopListener;
import org.freehep.record.loop.RecordLoop;

/**
 * One studio with the plug-in loaded, shared by the tests as the host has one per process, and
 * writers of KPiX data files.
 */
public final class StudioFixture {

    /**
     * Must stay above LOOP, which is taken from the lookup this studio fills, and above the static
     * block.
     */
    public static final Studio STUDIO = new Studio();
    public static final KpixReaderPlugin PLUGIN = new KpixReaderPlugin();
    /**
     * The tests drive this loop rather than a new one, so they see the records and events the
     * plug-in gets.
     */
    public static final DefaultRecordLoop LOOP = STUDIO.getLookup().lookup(DefaultRecordLoop.class);

    /**
     * Flag bits 12 to 15 of a sample's first word, above the bucket (bits 10 and 11) and the
     * channel (bits 0 to 9).
     */
    public static final int EMPTY = 0x8000, BAD = 0x4000, LOWGAIN = 0x2000, SELF = 0x1000;
    /**
     * Record or sample type, shifted into bits 28 to 31 of its word.
     */
    public static final int KPIX = 0, TEMPERATURE = 1, TRIGGER = 2;

    static {
        // As the main window does when it shows, so that pages opened later listen to the loop.
        STUDIO.addNotify();
        STUDIO.load(PLUGIN);
    }

    private StudioFixture() {
    }

    /**
     * A latch released by the next loop event of the type.
     */
    public static CountDownLatch listen(final LoopEvent.Type type) {
        final CountDownLatch latch = new CountDownLatch(1);
        // Registered before the caller acts, so an event fired on the loop's thread before the
        // action returns is not missed; events of other types leave it registered.
        LOOP.addLoopListener(new LoopListener() {
            public void process(LoopEvent event) {
                if (event.getEventType() == type) {
                    LOOP.removeLoopListener(this);
                    latch.countDown();
                }
            }
        });
        return latch;
    }

    public static void await(CountDownLatch latch) throws InterruptedException {
        // A missing event fails the test after ten seconds instead of hanging it.
        if (!latch.await(10, TimeUnit.SECONDS)) {
            throw new AssertionError("The record loop did not answer");
        }
    }

    /**
     * Opens the file through the plug-in and waits for the loop to take it.
     */
    public static void open(File file) throws Exception {
        CountDownLatch reset = listen(LoopEvent.Type.RESET);
        PLUGIN.openFile(file);
        await(reset);
    }

    /**
     * Runs the command and waits until the loop is suspended.
     */
    public static void execute(RecordLoop.Command command) throws Exception {
        CountDownLatch suspend = listen(LoopEvent.Type.SUSPEND);
        LOOP.execute(command);
        await(suspend);
    }

    public static byte[] xmlRecord(int type, String xml) {
        byte[] text = xml.getBytes(StandardCharsets.UTF_8);
        // Header word: type in the top 4 bits, text byte length in the low 28, e.g. type 1 with 10
        // bytes gives 0x1000000A and a 14-byte record.
        return ByteBuffer.allocate(4 + text.length).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(type << 28 | text.length).put(text).array();
    }

    /**
     * A data record: header word, 8 header words, the samples' words, trailer word.
     */
    public static byte[] dataRecord(int event, int[]... samples) {
        // Words after the header word: 8 header words, the trailer and 2 per sample, e.g. one
        // sample gives 11, a 48-byte record.
        int length = 9 + 2 * samples.length;
        ByteBuffer buffer = ByteBuffer.allocate(4 + 4 * length).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(length).putInt(event).putInt(0x1234);
        // Skips the 6 header words after the event and 0x1234, leaving them zero; the trailer word
        // stays zero too.
        buffer.position(buffer.position() + 24);
        for (int[] sample : samples) {
            buffer.putInt(sample[0]).putInt(sample[1]);
        }
        return buffer.array();
    }

    public static int[] sample(int type, int address, int flags, int bucket, int channel, int time, int adc) {
        // Values are not masked, so the bucket must be 0 to 3 and the channel below 1024, or they
        // spill into the flags. E.g. (KPIX, 2, 0, 1, 5, 7, 300) gives 0x00020405 and 0x0007012C.
        return new int[] { type << 28 | address << 16 | flags | bucket << 10 | channel, time << 16 | adc };
    }

    /**
     * The first component of the type under the root, with the tool tip unless that is null.
     */
    public static <T extends Component> T find(Container root, Class<T> type, String toolTip) {
        for (Component child : root.getComponents()) {
            // Depth-first; with a tool tip, the type must be a JComponent.
            if (type.isInstance(child) && (toolTip == null || toolTip.equals(((JComponent) child).getToolTipText()))) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T found = find((Container) child, type, toolTip);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static File write(File file, byte[]... records) throws IOException {
        // Replaces any earlier content; records are written back to back in the order given.
        try (FileOutputStream out = new FileOutputStream(file)) {
            for (byte[] record : records) {
                out.write(record);
            }
        }
        return file;
    }
}
