/*
 * Picks out events with enough coincident KPIX hits and keeps an in-memory text log of them.
 * recordSupplied passes each data record to filterData. filterData keeps external-trigger hits
 * near the trigger time and self-trigger hits that arrive in clusters, then drops hits on channels
 * listed in the broken_channels.txt resource read at construction. An event with more than three
 * surviving hits gets a summary line in logLines and pauses the shared DefaultRecordLoop. Nothing
 * reaches disk until save or endLog calls writeLog. toggle adds or removes the instance in
 * FreeHEPLookup, and save finds it there.
 */
package org.quasafen.io.kpixreader.heprep;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.freehep.record.loop.AbstractLoopListener;
import org.freehep.record.loop.DefaultRecordLoop;
import org.freehep.record.loop.RecordEvent;
import org.freehep.record.loop.RecordListener;
import org.freehep.record.loop.RecordLoop;
import org.freehep.util.FreeHEPLookup;
import org.quasafen.io.kpixreader.KpixDataRecord;
import org.quasafen.io.kpixreader.KpixRecord;
import org.quasafen.io.kpixreader.KpixSample;



public class UOEventLogWriter extends AbstractLoopListener implements RecordListener {
	
	/**
	 * Hit addresses index the rows of badPixels and the layers array, so they must lie between 0
	 * and 8.
	 */
	public static final int SENSOR_NUMBER = 9;
    public static boolean active = false;
	private ArrayList<String> logLines;
	private String timeStamp;
	private KpixSample.TriggerSource triggerSource;
	/**
	 * Windows are in the units getTime returns. An external hit may differ from the trigger by at
	 * most 4. Self hits count as coincident when less than 6 apart. A cluster needs at least 5
	 * partners besides its seed.
	 */
	private int externalTimeCutOff = 4;
	private int selfTimeCutOff = 6;
	private int coincidenceLowerLimit = 5;
	private boolean[][] badPixels;
	/**
	 * Created by the field initialiser, so it exists when the constructor calls getBadPixels.
	 * getBadPixels fills it with [sensor, channel] pairs for the final removal pass in filterData.
	 */
	private ArrayList<int[]> badIndices = new ArrayList<int[]>();
	
    public UOEventLogWriter() {
        SimpleDateFormat sdf = new SimpleDateFormat( "dd_MM_yy_HH-mm-ss" );
        timeStamp = sdf.format(new Date());
		logLines = new ArrayList<String>();
		logLines.add("Begin filtered hits log: " + timeStamp);
		logLines.add("==========================================");
        
        badPixels = getBadPixels("/broken_channels.txt");
        
        System.out.println("UOEventLogWriter loaded and ready.");
    }

    /**
     * Turning off does not write the log, so buffered lines are lost with the instance unless save
     * or endLog runs first.
     */
    public static void toggle() {
    	FreeHEPLookup lookup = FreeHEPLookup.instance();
    	
    	if (active) {
    		lookup.remove(lookup.lookup(UOEventLogWriter.class));
    		active = false;

    		System.out.println("UOEventLogWriter unloaded.");
    	} else {
            active = true;
            lookup.add(new UOEventLogWriter());
        }
    }
    
    /**
     * The buffer is not cleared, so every later save writes all lines logged since construction.
     */
    public static void save(){
    	FreeHEPLookup lookup = FreeHEPLookup.instance();
    	
    	if (active) {
    		UOEventLogWriter writer = lookup.lookup(UOEventLogWriter.class);
    		
    		writer.writeLog();
    		
    	} else {
    		System.out.println("No UOEventLogWriter currently loaded.");
    	}
    }

    private ArrayList<int[]> filterData(KpixDataRecord data) {
        List<KpixSample> sampList = data.getSamples();
        ArrayList<int[]> selfTimes = new ArrayList<int[]>();
        ArrayList<int[]> externalTimes = new ArrayList<int[]>();
        ArrayList<int[]> finalList = new ArrayList<int[]>();

        // Stays 0 when the record has no TRIGGER sample, and external hits are then compared
        // against time 0.
        int triggerTime = 0;

        for ( int i = 0; i < sampList.size(); ++i ) {
        	// Each hit is {address, channel, time}. A fresh array per sample keeps list entries
        	// distinct, which matters because the removals below match int arrays by identity.
        	int[] sct = new int[3];
            KpixSample s = sampList.get(i);
        	
            if (s.isBadEvent()) continue;
            if (s.isEmpty()) continue;
            if (s.getAdcRange() == KpixSample.ADCRange.LOWGAIN) continue;
            KpixSample.KpixSampleType type = s.getType();
            if (type == KpixSample.KpixSampleType.TEMPERATURE) continue;

            if (type == KpixSample.KpixSampleType.TRIGGER) triggerTime = s.getTime();

            triggerSource = s.getTriggerSource();
            
            if (type == KpixSample.KpixSampleType.KPIX && triggerSource == KpixSample.TriggerSource.SELF){
            	sct[2] = s.getTime();
                sct[0] = s.getAddress();
                sct[1] = s.getChannel();
            	selfTimes.add(sct);                       
        	}
            
            if (type == KpixSample.KpixSampleType.KPIX && triggerSource == KpixSample.TriggerSource.EXTERNAL){
            	sct[2] = s.getTime();
            	sct[0] = s.getAddress();
            	sct[1] = s.getChannel();
            	externalTimes.add(sct);
            }
        }
        
        ArrayList<int[]> toRemove = new ArrayList<int[]>();
        for (int j = 0; j < externalTimes.size(); j ++){
        	int[] hit = externalTimes.get(j);
        	// Example: with the trigger at 100, an external hit at 104 is kept and one at 105 is
        	// dropped.
        	if (Math.abs(externalTimes.get(j)[2] - triggerTime) > externalTimeCutOff){
        		toRemove.add(hit);
        	}
        }
        externalTimes.removeAll(toRemove);
        toRemove.clear();
        externalTimes.trimToSize();
        
        ArrayList<int[]> tempList =  new ArrayList<int[]>();
        
        int coincidenceCount = 0;
        
        // Keep self-triggered hits only when enough other hits fall within the time window
        while (selfTimes.size() > 0){
        	// Each pass takes the first remaining hit as seed and removes at least that seed, so
        	// the loop ends. Example: a seed at time 50 with others at 53, 55 and 56 collects 53
        	// and 55 but not 56. Two partners are fewer than 5, so all three are discarded. Only
        	// the seed is checked against badPixels; bad partners are caught later by the
        	// badIndices pass.
        	int[] hit = selfTimes.get(0);
        	
        	// The address must be below 9 and the channel below 1024, or this lookup throws.
        	if (badPixels[hit[0]][hit[1]]){
        		selfTimes.remove(hit);
        		selfTimes.trimToSize();
        	}
        	else {
        		if (hit != null){
        			tempList.add(hit);
        		}
        		for (int k=1; k<selfTimes.size(); k++){
            		if (Math.abs(hit[2] - selfTimes.get(k)[2]) < selfTimeCutOff){
            			coincidenceCount++;
            			tempList.add(selfTimes.get(k));
            		}
            	}
            	if (coincidenceCount < coincidenceLowerLimit){
            		selfTimes.removeAll(tempList);
            		tempList.clear();
            	}
            	else {
            		finalList.addAll(tempList);
            		selfTimes.removeAll(tempList);
            		tempList.clear();
            	}
            	coincidenceCount = 0;
        		selfTimes.trimToSize();	
        	}
        }
        
        // Result order is accepted self-trigger clusters first, then external hits.
        finalList.addAll(externalTimes);
        
        // tempList is empty here because both coincidence branches clear it, so it now gathers
        // hits on listed bad channels.
        for (int[] filteredHit: finalList){
        	for(int[] badIndex: badIndices){
        		if ((filteredHit[0]==badIndex[0]) && (filteredHit[1]==badIndex[1]))
        			tempList.add(filteredHit);
        	}
        }
        
        for (int[] badHit: tempList){
        	finalList.remove(badHit);
        }
        
        
        return finalList; 
	}

	public void recordSupplied(RecordEvent re){
		Object record = re.getRecord();
        if ( ! (record instanceof KpixRecord) ) return;

        if ( ! (record instanceof KpixDataRecord) ) return;
        KpixDataRecord data = (KpixDataRecord) record;
        
        ArrayList<int[]> filteredList = filterData(data);
        
        // Needs at least four hits. Pausing the shared DefaultRecordLoop stops processing at this
        // event.
        if (filteredList.size() > 3){
        	addHits(filteredList, data.getEventNumber());
        	FreeHEPLookup lookup = FreeHEPLookup.instance();
        	DefaultRecordLoop loop = lookup.lookup(DefaultRecordLoop.class);
        	loop.execute(RecordLoop.Command.PAUSE);
        }
        
	}
	
	/**
	 * Each line holds a sensor and a channel separated by one space; a first field containing *
	 * marks the channel on all 9 sensors. Example: '* 17' sets out[i][17] for i from 0 to 8 and
	 * adds 9 pairs to badIndices, while '3 200' sets only out[3][200]. Each call appends to
	 * badIndices. After an IOException, the marks read so far are returned.
	 */
	public boolean[][] getBadPixels(String path){
		int pix;
		boolean[][] out = new boolean[SENSOR_NUMBER][1024];
		for (boolean[] row : out)
			Arrays.fill(row, false);
		
		try (BufferedReader reader
				= new BufferedReader(
						new InputStreamReader(
								KpixHepRepConverter.class.getResourceAsStream(path)))){
			String line;
			
			for (line = reader.readLine(); line != null; line = reader.readLine()){
				String[] read = line.split(" ");
				int sensor;
				int[] badIndex = new int[2];
				
				pix = Integer.parseInt(read[1]);
				if (read[0].contains("*")){
					for (int i = 0; i < SENSOR_NUMBER; i++){
						badIndex = new int[2];
						badIndex[0] = i;
						badIndex[1] = pix;
						out[i][pix] = true;
						badIndices.add(badIndex);
					}
				} else {
					sensor = Integer.parseInt(read[0]);
					out[sensor][pix] = true;
					badIndex[0] = sensor;
					badIndex[1] = pix;
					badIndices.add(badIndex);
				}
				
			}
		} catch (FileNotFoundException e) {
	        System.out.printf("Could not read file '%s', file not found.\n", path);
	        e.printStackTrace();
	    } catch (IOException e) {
	    	System.out.printf("Could not read file '%s', IOException encountered.\n", path);
	        e.printStackTrace();
	    }
		return out;
	}
	
	
	/**
	 * Writes to a fresh timestamp-named file each call, overwriting any earlier save with the full
	 * buffer; if opening fails, nothing is written and the buffer is kept for a later save.
	 */
	private void writeLog(){
		File out_path = new File(System.getProperty("user.home") + "/.kpix/");
		File file_name = new File(System.getProperty("user.home") + "/.kpix/"
									+ timeStamp + "_filter_log.txt");
		PrintWriter pw = null;
		try {
			if (!out_path.exists()){
				if (!out_path.mkdirs()){
					System.out.println("Filter log failed.");
					return;
				}
			}
			file_name.createNewFile();
			pw = new PrintWriter(new FileWriter(file_name));
		} catch (IOException x) {
			x.printStackTrace();
			return;
		}
		for (String s : logLines)
			pw.println(s);
		
		pw.close();
		System.out.println("Successfully wrote to log file: " + file_name);
	}
	
	/**
	 * Excludes the two header lines, so it is 0 with no events logged and endLog writes nothing.
	 */
	public int logSize(){
		return logLines.size() - 2;
	}
    
    /**
     * Counts distinct sensors by marking hit addresses. For example, addresses 0, 0, 3 and 5 give
     * 4 hits on 3 layers.
     */
    private void addHits(ArrayList<int[]> filteredHits, int eventNumber) {
    	int hitCount = filteredHits.size();
    	// One entry per sensor; a hit address of SENSOR_NUMBER or more throws here.
    	boolean[] layers = new boolean[SENSOR_NUMBER];
    	
    	for (int[] hit : filteredHits){
    		layers[hit[0]] = true;
    	}
    	int uniqueLayers = 0;
    	for (boolean check : layers){
    		if (check){
    			uniqueLayers++;
    		}
    	}
        logLines.add(String.format("%d hits on %d layers: event %d", hitCount, uniqueLayers, eventNumber));
        System.out.println(String.format("%d hits on %d layers: event %d", hitCount, uniqueLayers, eventNumber));
    }
    
    /**
     * Returns true whenever at least one event line is buffered, even if writeLog cannot open the
     * file.
     */
    public boolean endLog(){
    	if (logSize() > 0){
    		writeLog();
    		return true;
    	}
    	return false;
    }

}
