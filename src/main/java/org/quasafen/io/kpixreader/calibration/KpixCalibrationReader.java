/*
 * Builds a KpixCalibrationSet for a data set from one or more calibration XML files. create asks
 * createSources for the file list, which comes either from explicit files in the preferences or
 * from the best-matching data_file entry of a steering file. It then feeds each file to
 * readSource, which streams it with StAX and fills chips, channels, ranges and buckets in the
 * shared set. Preferences must be set first, because both paths read _pref without a null check.
 * Parse, number, index and null errors are rethrown as RuntimeException naming the source.
 */
package org.quasafen.io.kpixreader.calibration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.quasafen.io.kpixreader.KpixPreferences;
import org.quasafen.io.kpixreader.KpixSample;

/**
 * Processes a KPiX calibration steering file.
 */
public class KpixCalibrationReader
{

    /**
     * Supplies the calibration files, steering URL, repository directory, parameter filter and the
     * tag names used for base and gain.
     */
    protected KpixPreferences _pref;

    /**
     * Associate processing preferences with this reader.
     */
    public void setPreferences(KpixPreferences pref)
    {
        _pref = pref;
    }

    /**
     * Generate a reference calibration set for the specified data file.
     */
    public KpixCalibrationSet create(String dataSetName)
    {
        List<KpixCalibrationSource> sources = createSources(dataSetName);
        KpixCalibrationSet calSet = new KpixCalibrationSet();
        // Sources are read in list order into one set. A later file reuses existing chip, channel
        // and bucket objects, so its values overwrite earlier ones for the same tags.
        for(KpixCalibrationSource source : sources) {
            readSource(calSet, source);
        }
        System.out.println("Finished processing calibration data.");
        return calSet;
    }

    /**
     * Process calibration data from a single calibration source and add it to a set.
     */
    public KpixCalibrationSet readSource(KpixCalibrationSet calSet, KpixCalibrationSource source)
    {
        // A null filter makes plain buckets that hold only base and gain. A non-null filter makes
        // extended buckets that keep every parameter when the filter is empty, or only the named
        // tags otherwise. base and gain are tag names and must not be null, since equals is called
        // on them.
        Set<String> filter = _pref.getCalibFilter();
        String gain = _pref.getCalibGain();
        String base = _pref.getCalibBase();

        System.out.println("Reading calibration data from " + source.getID());
        XMLInputFactory factory = XMLInputFactory.newInstance();
        // Do not resolve external entities
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        QName qId = new QName("id");
        // The stream is closed on every exit. Any failure caught below abandons the file, but
        // chips, channels and buckets already added stay in calSet.
        try(InputStream in = getXMLStream(source)) {
            XMLEventReader xmlReader = factory.createXMLEventReader(in);
            // Parser state: calibrationData is true only inside a calibrationData element, where
            // level counts depth (-1 on that element, 0 on its direct children). chip, channel,
            // bucket and bucketID remember the enclosing elements for the nested ones.
            boolean calibrationData = false;
            int level = -1;
            String tag = null;
            KpixCalibrationSet.Chip chip = null;
            KpixCalibrationSet.Channel channel = null;
            BasicKpixCalibration bucket = null;
            int bucketID = -1;

            while(xmlReader.hasNext()) {
                XMLEvent e = xmlReader.nextEvent();
                switch(e.getEventType()) {
                case XMLStreamConstants.START_ELEMENT:
                    StartElement se = (StartElement) e;
                    // tag always names the most recently opened element, so character data is
                    // attributed to the innermost element; end elements reset it to null.
                    tag = se.getName().getLocalPart();
                    if(calibrationData) {
                        level++;
                        Attribute att = se.getAttributeByName(qId);
                        // A missing id attribute gives -1. That fails as an array index for
                        // Channel, Range and a later Range lookup after Bucket, but becomes an
                        // ordinary map key for kpixAsic.
                        int id = att == null ? -1 : Integer.parseInt(att.getValue().trim());
                        if("kpixAsic".equals(tag)) {
                            // Chips are kept by id and reused when met again, which merges several
                            // files into the same chip.
                            chip = calSet._data.get(id);
                            if(chip == null) {
                                chip = new KpixCalibrationSet.Chip(id);
                                calSet._data.put(id,chip);
                            }
                        }
                        else if("Channel".equals(tag)) {
                            // Needs an enclosing kpixAsic; if a Channel comes first, chip is null
                            // and the NullPointerException is reported as a read error below.
                            channel = chip.channels[id];
                            if(channel == null) {
                                channel = new KpixCalibrationSet.Channel(id);
                                chip.channels[id] = channel;
                            }
                        }
                        else if("Bucket".equals(tag)) {
                            bucketID = id;
                        }
                        else if("Range".equals(tag)) {
                            // The Range id is the ADCRange ordinal, and the bucket index comes
                            // from the last Bucket element opened, so the expected nesting is
                            // kpixAsic, Channel, Bucket, Range. An id or bucket index out of range
                            // fails with ArrayIndexOutOfBoundsException.
                            KpixSample.ADCRange rangeID = KpixSample.ADCRange.values()[id];
                            BasicKpixCalibration[] range = channel.buckets.get(rangeID);
                            if(range == null) {
                                range = new BasicKpixCalibration[KpixSample.N_BUCKETS];
                                channel.buckets.put(rangeID, range);
                            }
                            bucket = range[bucketID];
                            if(bucket == null) {
                                bucket = filter == null ? new BasicKpixCalibration() : new ExtendedKpixCalibration();
                                // Each bucket shares the channel's flag set, so BadChannel bits
                                // read later for the same channel still mark buckets created
                                // before them.
                                bucket.setFlags(channel.flags);
                                range[bucketID] = bucket;
                            }
                        }
                    }
                    else if("calibrationData".equals(tag)) {
                        calibrationData = true;
                        level = -1;
                    }
                    break;
                case XMLStreamConstants.END_ELEMENT:
                    if(calibrationData) {
                        tag = e.asEndElement().getName().getLocalPart();
                        if("calibrationData".equals(tag)) {
                            // Each inner start element raises level and each inner end lowers it,
                            // so any value other than -1 here means the nesting count went wrong.
                            if(level != -1) {
                                throw new RuntimeException("Error reading calibration data from " + source.getID());
                            }
                            calibrationData = false;
                        }
                        else if("Range".equals(tag)) {
                            // Clearing the bucket stops text outside a Range from being stored as
                            // bucket data.
                            bucket = null;
                        }
                        level--;
                    }
                    tag = null;
                    break;
                case XMLStreamConstants.CHARACTERS:
                    Characters ce = e.asCharacters();
                    if(!ce.isWhiteSpace()) {
                        String data = ce.getData().trim();
                        // Text of direct children of calibrationData, other than kpixAsic, is
                        // recorded on the source as a named setting rather than on any bucket.
                        if(level == 0 && !"kpixAsic".equals(tag)) {
                            source.setParameter(tag, data);
                        }
                        else if("BadChannel".equals(tag)) {
                            // Bit 0 marks the base bad and bit 1 the gain, so 1 gives BAD_BASE, 2
                            // gives BAD_GAIN and 3 gives both; non-numeric text becomes a read
                            // error.
                            int bits = Integer.parseInt(data);
                            if((bits & 0x1) != 0) {
                                channel.flags.add(KpixCalibration.Flag.BAD_BASE);
                            }
                            if((bits & 0x2) != 0) {
                                channel.flags.add(KpixCalibration.Flag.BAD_GAIN);
                            }
                        }
                        else if(tag != null && bucket != null) {
                            try {
                                // Numeric text is kept as a Double parameter when the filter
                                // allows it, and it also sets base or gain when the tag matches
                                // those names. For example, with filter {BaseMean} and base tag
                                // BaseFitMean, a BaseFitMean value sets base without being stored.
                                // Non-numeric text can only become a String parameter.
                                double value = Double.parseDouble(data);
                                if(filter != null && (filter.isEmpty() || filter.contains(tag))) {
                                    ((ExtendedKpixCalibration)bucket).setParameter(tag, value);
                                }
                                if(base.equals(tag)) {
                                    bucket.setBase(value);
                                }
                                if(gain.equals(tag)) {
                                    bucket.setGain(value);
                                }
                            }
                            catch(NumberFormatException x) {
                                if(filter != null && (filter.isEmpty() || filter.contains(tag))) {
                                    ((ExtendedKpixCalibration)bucket).setParameter(tag, data);
                                }
                            }
                        }
                    }
                    break;
                }
            }
        }
        catch(XMLStreamException x) {
            throw new RuntimeException("Error reading calibration data from " + source.getID(), x);
        }
        catch(NumberFormatException x) {
            throw new RuntimeException("Error reading calibration data from " + source.getID(), x);
        }
        catch(NullPointerException x) {
            throw new RuntimeException("Error reading calibration data from " + source.getID(), x);
        }
        catch(ArrayIndexOutOfBoundsException x) {
            throw new RuntimeException("Error reading calibration data from " + source.getID(), x);
        }
        catch(IOException x) {
            throw new RuntimeException("Error reading calibration data from " + source.getID(), x);
        }
        return calSet;
    }

    private List<KpixCalibrationSource> createSources(String dataFileName)
    {
        // A non-null list, even an empty one, replaces the steering file entirely, and each file
        // is given the action overwrite.
        List<File> calibFiles = _pref.getCalibFiles();

        // If specific calibration files are given, just process them and ignore the steering file
        if(calibFiles != null) {
            List<KpixCalibrationSource> out = new ArrayList<KpixCalibrationSource>(calibFiles.size());
            for(File file : calibFiles) {
                out.add(new KpixCalibrationSource(KpixCalibrationSource.Type.XML_FILE, file.getAbsolutePath(), "overwrite"));
            }
            return out;
        }

        // Location of the calibration steering file
        URL steerURL = _pref.getCalibSteeringURL();
        // With neither explicit files nor a steering URL, create returns an empty set.
        if(steerURL == null) {
            System.out.println("No valid sources of calibration data have been specified.");
            return Collections.emptyList();
        }
        System.out.println("Selecting calibration data based on steering file at " + steerURL);

        File calibRepo = _pref.getCalibRepository();
        XMLInputFactory factory = XMLInputFactory.newInstance();
        // Do not resolve external entities
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        // Candidate source lists keyed by match priority, where the lowest value is the best
        // match; a later data_file with the same priority replaces an earlier one.
        TreeMap<Integer, ArrayList<KpixCalibrationSource>> priority2sources = new TreeMap<Integer, ArrayList<KpixCalibrationSource>>();
        ArrayList<KpixCalibrationSource> sources = null;
        int matchPriority = -1;
        QName qId = new QName("id");
        QName qPath = new QName("path");
        QName qAction = new QName("action");

        try(InputStream in = steerURL.openStream()) {
            XMLEventReader xmlReader = factory.createXMLEventReader(in);
            while(xmlReader.hasNext()) {
                XMLEvent e = xmlReader.nextEvent();
                switch(e.getEventType()) {
                case XMLStreamConstants.START_ELEMENT:
                    StartElement se = (StartElement) e;
                    String name = se.getName().getLocalPart();
                    if(name.equals("data_file")) {
                        // A data_file without an id attribute throws NullPointerException, which
                        // is reported as a steering file error. A non-matching entry leaves
                        // sources null, so its calib_xml_file children are skipped.
                        matchPriority = match(dataFileName, se.getAttributeByName(qId).getValue());
                        if(matchPriority >= 0) {
                            sources = new ArrayList<KpixCalibrationSource>();
                        }
                    }
                    else if(sources != null && name.equals("calib_xml_file")) {
                        String location = se.getAttributeByName(qPath).getValue();
                        String action = se.getAttributeByName(qAction).getValue();
                        // A path that is not an existing file is retried relative to the
                        // repository. If that also fails, the path is kept as given and the error
                        // appears when the file is opened.
                        if(!new File(location).isFile() && calibRepo != null) {
                            File f = new File(calibRepo, location);
                            if(f.isFile()) {
                                location = f.getAbsolutePath();
                            }
                        }
                        sources.add(new KpixCalibrationSource(KpixCalibrationSource.Type.XML_FILE, location, action));
                    }
                    break;
                case XMLStreamConstants.END_ELEMENT:
                    if(sources != null && ((EndElement)e).getName().getLocalPart().equals("data_file")) {
                        // An exact name match wins outright, so the rest of the steering file is
                        // not read.
                        if(matchPriority == 0) {
                            return sources;
                        }
                        priority2sources.put(matchPriority, sources);
                        sources = null;
                    }
                    break;
                }
            }
        }
        catch(FileNotFoundException x) {
            throw new RuntimeException("Calibration steering file not found at " + steerURL, x);
        }
        catch(IOException x) {
            throw new RuntimeException("Error reading calibration steering file " + steerURL, x);
        }
        catch(XMLStreamException x) {
            throw new RuntimeException("Error reading calibration steering file " + steerURL, x);
        }
        catch(NullPointerException x) {
            throw new RuntimeException("Error reading calibration steering file " + steerURL, x);
        }

        // The lowest priority among matching entries is chosen; default, scored Integer.MAX_VALUE,
        // is used only when nothing else matched.
        Map.Entry<Integer, ArrayList<KpixCalibrationSource>> entry = priority2sources.firstEntry();
        if(entry == null || entry.getKey() < 0) return Collections.emptyList();
        return entry.getValue();
    }

    /**
     * Scores how well a steering entry names the data file. An exact match scores 0, default
     * scores Integer.MAX_VALUE and no match scores -1. Otherwise the score is 1000 per wildcard
     * plus the number of file-name characters covered by wildcards. For run_123.bin, run_*.bin
     * scores 1000 + 11 - 8 = 1003 and run_12?.bin scores 1000 + 11 - 10 = 1001, so the narrower
     * pattern is preferred.
     */
    private static int match(String dataFileName, String calibDbEntry)
    {
        if(dataFileName.equals(calibDbEntry)) return 0;
        if(calibDbEntry.equals("default")) return Integer.MAX_VALUE;
        if(!calibDbEntry.contains("*") && !calibDbEntry.contains("?")) return -1;
        int nWild = 0;
        int nChar = 0;
        StringBuilder buffer = new StringBuilder();
        buffer.append('^');
        char[] chars = calibDbEntry.toCharArray();
        for(int i = 0; i < chars.length; i++) {
            if(chars[i] == '*') {
                buffer.append(".*");
                nWild++;
            }
            else if(chars[i] == '?') {
                buffer.append(".");
                nWild++;
            }
            else if("+()^$.{}[]|\\".indexOf(chars[i]) != -1) {
                buffer.append('\\').append(chars[i]);
                nChar++;
            }
            else {
                buffer.append(chars[i]);
                nChar++;
            }
        }
        buffer.append('$');
        if(dataFileName.matches(buffer.toString())) {
            return 1000 * nWild + dataFileName.length() - nChar;
        }
        return -1;
    }

    private static InputStream getXMLStream(KpixCalibrationSource source)
    {
        // Only XML_FILE sources are supported, and their ID is taken as a file path; the stream is
        // closed by the try-with-resources in readSource.
        switch(source.getType()) {
            case XML_FILE:
                try {
                    return new FileInputStream(source.getID());
                }
                catch(FileNotFoundException x) {
                    throw new RuntimeException("Calibration file not found: " + source.getID(), x);
                }
            default:
                throw new RuntimeException("Cannot handle this calibration source type: " + source.getType());
        }
    }
}
