/*
 * Writes one tab-separated row per chosen KPIX channel per data record to a log file under
 * ~/.kpix. A caller first gives the channels to acceptTarget. toggle then creates an instance,
 * whose constructor opens the log file, and adds it to the FreeHEPLookup instance. recordSupplied
 * passes each data record to filterData, which formats its rows through writeToLog. The static
 * targetPixels list is shared by every instance. save, or a second toggle, closes the writer
 * through the instance found in the lookup.
 */
package org.quasafen.io.kpixreader.heprep;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.freehep.record.loop.AbstractLoopListener;
import org.freehep.record.loop.RecordEvent;
import org.freehep.record.loop.RecordListener;
import org.freehep.util.FreeHEPLookup;
import org.quasafen.io.kpixreader.KpixDataRecord;
import org.quasafen.io.kpixreader.KpixRecord;
import org.quasafen.io.kpixreader.KpixSample;

public class CraigsLaserList extends AbstractLoopListener implements RecordListener {
	
	/**
	 * Set by toggle when it adds an instance; save and toggle test this flag rather than querying
	 * the lookup.
	 */
	public static boolean active = false;
	
	public CraigsLaserList(){
		SimpleDateFormat sdf = new SimpleDateFormat("dd_MM_yy_HH-mm-ss");
		timeStamp = sdf.format(new Date());
		startLog();
		
		System.out.println("CraigsLaserList loaded and ready.");
	}
	
	public static ArrayList<Integer> targetPixels;
	
	public static void acceptTarget(int[] pixelList){
		targetPixels = new ArrayList<Integer>();
		for (int pixel : pixelList)
			targetPixels.add(pixel);
	}
	
	/**
	 * Does nothing until acceptTarget has set targetPixels, since filterData reads that list for
	 * every record. Turning off saves first, so the writer is closed before the instance leaves
	 * the lookup.
	 */
	public static void toggle(){
		if (targetPixels == null)
			return;
		
		FreeHEPLookup lookup = FreeHEPLookup.instance();
		
		if (active){
			save();
			
			lookup.remove(lookup.lookup(CraigsLaserList.class));
			active = false;
			
			System.out.println("CraigsLaserList unloaded.");
		} else {
			active = true;
			lookup.add(new CraigsLaserList());
		}
	}
	
	public static void save(){
		FreeHEPLookup lookup = FreeHEPLookup.instance();
		
		if (active){
			CraigsLaserList clist = lookup.lookup(CraigsLaserList.class);
			clist.endLog();
			
			System.out.println("File saved..... maybe???");
		} else {
			System.out.println("No CraigsLaserList currently loaded.");
		}
	}
	
	private String timeStamp;
	
	/**
	 * Row columns are channel, event number, sample time, ADC value, amplitude and a range flag (1
	 * low gain, 0 otherwise). Only bucket-0 KPIX samples on a target channel give a row, and two
	 * such samples on one channel give two rows. Example: with targets {4, 9} and one bucket-0
	 * sample on channel 4, the result is a real row for 4 and a placeholder row 9, event, 0, 0, 0,
	 * -1.
	 */
	private void filterData(KpixDataRecord data){
		List<KpixSample> sampList = data.getSamples();
		
		double[] sampleData = new double[6];
		int event = data.getEventNumber();
		
		// Parallel to targetPixels: entry j becomes true once target j has a row in this event.
		ArrayList<Boolean> targetActive = new ArrayList<Boolean>();
		targetActive.ensureCapacity(targetPixels.size());
		for (int j = 0; j < targetPixels.size(); j++)
			targetActive.add(false);
		
		for (int i = 0; i < sampList.size(); ++i){
			KpixSample s = sampList.get(i);
			
			if (s.isBadEvent()) continue;
            if (s.isEmpty()) continue;
            
            KpixSample.KpixSampleType type = s.getType();
            
            if (type == KpixSample.KpixSampleType.TEMPERATURE) continue;
				
			int channel = s.getChannel();
			int bucket = s.getBucket();
			
				
			if (type == KpixSample.KpixSampleType.KPIX
					&& targetPixels.contains(channel)
					&& bucket == 0){
				
				// sampleData is reused for every row, which works because writeToLog turns it into
				// text before the next sample overwrites it.
				sampleData[2] = s.getTime();
				
				sampleData[0] = channel;
				sampleData[1] = event;
				
				sampleData[3] = s.getAdc();
				sampleData[4] = s.getAmplitude();
				if (s.getAdcRange() == KpixSample.ADCRange.LOWGAIN)
					sampleData[5] = 1.0;
				else sampleData[5] = 0.0;
				
				targetActive.set(targetPixels.indexOf(channel), true);
				
				writeToLog(sampleData);
			}
		}
		
		// Targets without a hit in this event get a placeholder row with range -1
		for (int j = 0; j < targetPixels.size(); j++){
			if (!targetActive.get(j)){
				double[] dummyData = {targetPixels.get(j), event,
						0, 0.0, 0.0, -1.0};
				writeToLog(dummyData);
			}
		}
	}
	
	public void recordSupplied(RecordEvent re){
		Object record = re.getRecord();
        if ( ! (record instanceof KpixRecord) ) return;

        if ( ! (record instanceof KpixDataRecord) ) return;
        KpixDataRecord data = (KpixDataRecord) record;
        
        filterData(data);
	}
	
	private File file_out;
	private PrintWriter pw;

	/**
	 * On any failure pw stays null and no rows are written.
	 */
	private void startLog() {
		File out_path = new File(System.getProperty("user.home") + "/.kpix/");
		// The name comes from the stamp taken at construction, so two instances made within the
		// same second share one file.
		file_out = new File(System.getProperty("user.home") + "/.kpix/" + timeStamp + "_filter_log.txt");
		pw = null;
		try {
			if (!out_path.exists()){
				if (!out_path.mkdirs()){
					System.out.println("Filter log failed.");
					return;
				}
			}
			// createNewFile returns false for an existing file, and the FileWriter below truncates
			// that file either way.
			file_out.createNewFile();
			pw = new PrintWriter(new FileWriter(file_out));
		} catch (IOException x) {
			x.printStackTrace();
		}
	}
	
	/**
	 * Each value goes through String.valueOf and the values are joined by tabs. For example, {4,
	 * 12, 100, 300, 2.5, 0} becomes 4.0, 12.0, 100.0, 300.0, 2.5 and 0.0 separated by tabs.
	 */
	private void writeToLog(double[] dats){
		String line = String.valueOf(dats[0]);
		for (int j = 1; j < dats.length; j++)
			line += "\t" + String.valueOf(dats[j]);
		if (pw != null)
			pw.println(line);
	}

	public void endLog() {
		if (pw != null)
			pw.close();
	}
}
