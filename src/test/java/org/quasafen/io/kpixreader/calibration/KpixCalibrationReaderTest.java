/*
 * Tests KpixCalibrationReader end to end. Calibration and steering XML files are written to a
 * temporary folder, and a reader is configured through KpixPreferences the way the plug-in
 * configures it. The sets the reader creates are then checked in two ways: which file was chosen
 * for a data-file name, and how bad or missing calibrations affect the sample amplitudes read back
 * through KpixRecordSource.
 */
package org.quasafen.io.kpixreader.calibration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.quasafen.io.kpixreader.jas.StudioFixture.KPIX;
import static org.quasafen.io.kpixreader.jas.StudioFixture.dataRecord;
import static org.quasafen.io.kpixreader.jas.StudioFixture.sample;
import static org.quasafen.io.kpixreader.jas.StudioFixture.write;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.quasafen.io.kpixreader.KpixDataRecord;
import org.quasafen.io.kpixreader.KpixPreferences;
import org.quasafen.io.kpixreader.KpixRecordSource;
import org.quasafen.io.kpixreader.KpixSample;

public class KpixCalibrationReaderTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Chip 1: channel 5 with the given base and gain 2.5, channel 6 the same but BadChannel 3.
     */
    private File calibration(String name, int base) throws IOException
    {
        // One bucket, id 0, in range 0 (NORMAL), with the given base and a gain of 2.5; both
        // channels reuse this same text.
        String bucket = "<Bucket id=\"0\"><Range id=\"0\"><BaseFitMean>" + base + "</BaseFitMean><CalibGain>2.5</CalibGain></Range></Bucket>";
        return text(name, "<calibrationData><user>kim</user><kpixAsic id=\"1\">"
                + "<Channel id=\"5\"><BadChannel>0</BadChannel>" + bucket + "</Channel>"
                + "<Channel id=\"6\"><BadChannel>3</BadChannel>" + bucket + "</Channel>"
                + "</kpixAsic></calibrationData>");
    }

    private File text(String name, String text) throws IOException
    {
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * A reader given preferences read from "extensions.kpix." properties, as the plug-in does.
     */
    private static KpixCalibrationReader reader(String... keysAndValues)
    {
        // Arguments come in key, value pairs, and each pair becomes one property under the prefix.
        Properties prop = new Properties();
        for (int i = 0; i < keysAndValues.length; i += 2)
        {
            prop.setProperty("extensions.kpix." + keysAndValues[i], keysAndValues[i + 1]);
        }
        // An empty anonymous subclass is built over the properties; init reads them and update
        // applies them to the reader, the same order the plug-in uses.
        KpixPreferences pref = new KpixPreferences(prop) {};
        pref.init();
        KpixCalibrationReader reader = new KpixCalibrationReader();
        pref.update(reader);
        return reader;
    }

    private static double base(KpixCalibrationSet set)
    {
        // The three calibration files differ only in this base, so its value shows which file was
        // loaded.
        return set.getCalibration(1, 5, 0, KpixSample.ADCRange.NORMAL).getBase();
    }

    @Test
    public void steeringPicksExactThenWildcardThenDefaultAndFilesComeFirst() throws IOException
    {
        calibration("exact.xml", 100);
        File wildcard = calibration("wildcard.xml", 200);
        calibration("default.xml", 300);
        // run_7.bin matches both the wildcard and the exact entry and must get the exact file,
        // run_8.bin matches only the wildcard, and test.bin matches neither, so it falls back to
        // the default entry.
        File steering = text("steer.xml", "<calibration>"
                + "<data_file id=\"default\"><calib_xml_file path=\"default.xml\" action=\"overwrite\"/></data_file>"
                + "<data_file id=\"run_*.bin\"><calib_xml_file path=\"wildcard.xml\" action=\"overwrite\"/></data_file>"
                + "<data_file id=\"run_7.bin\"><calib_xml_file path=\"exact.xml\" action=\"overwrite\"/></data_file>"
                + "</calibration>");
        // The steering paths are bare file names and the files exist only in the temporary folder,
        // which is given here as calibRepo.
        KpixCalibrationReader reader = reader("calibSteerUrl", steering.getPath(), "calibRepo", folder.getRoot().getPath());
        assertEquals(100, base(reader.create("run_7.bin")), 0);
        assertEquals(200, base(reader.create("run_8.bin")), 0);
        assertEquals(300, base(reader.create("test.bin")), 0);

        // With calibUseFile set, the named file wins even for run_7.bin, whose exact steering
        // entry would otherwise give 100.
        reader = reader("calibSteerUrl", steering.getPath(), "calibRepo", folder.getRoot().getPath(),
                "calibUseFile", "true", "calibFile", wildcard.getPath());
        assertEquals(200, base(reader.create("run_7.bin")), 0);
    }

    @Test
    public void amplitudeIsBaseAndGainCorrectedUnlessBadOrMissing() throws IOException
    {
        File file = calibration("cal.xml", 200);
        KpixCalibrationSet set = reader("calibUseFile", "true", "calibFile", file.getPath()).create("run.bin");
        // Channel 6 carries BadChannel 3, and the test expects both the base flag and the gain
        // flag set on its calibration.
        KpixCalibration bad = set.getCalibration(1, 6, 0, KpixSample.ADCRange.NORMAL);
        assertTrue(bad.isFlagSet(KpixCalibration.Flag.BAD_BASE) && bad.isFlagSet(KpixCalibration.Flag.BAD_GAIN));

        // Event 1 holds three samples, all with ADC 1200: chip 1 channel 5 bucket 0, chip 1
        // channel 6 bucket 0, and chip 1 channel 5 bucket 1.
        File data = write(folder.newFile("run.bin"), dataRecord(1, sample(KPIX, 1, 0, 0, 5, 0, 1200),
                sample(KPIX, 1, 0, 0, 6, 0, 1200), sample(KPIX, 1, 0, 1, 5, 0, 1200)));
        KpixRecordSource source = new KpixRecordSource(data, set);
        source.next();
        List<KpixSample> samples = ((KpixDataRecord) source.getCurrentRecord()).getSamples();
        // (1200 - 200) / 2.5 = 400.
        assertEquals(400, samples.get(0).getAmplitude(), 1e-9);
        // Channel 6 is flagged bad, so getAmplitude gives NaN.
        assertTrue(Double.isNaN(samples.get(1).getAmplitude()));
        // The file holds no calibration for bucket 1, so the lookup finds none and the amplitude
        // is NaN.
        assertTrue(Double.isNaN(samples.get(2).getAmplitude()));
    }
}
