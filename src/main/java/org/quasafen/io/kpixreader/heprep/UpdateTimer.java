package org.quasafen.io.kpixreader.heprep;

import org.freehep.record.loop.DefaultRecordLoop;
import org.freehep.record.loop.LoopEvent;
import org.freehep.record.loop.LoopListener;
import org.freehep.record.loop.RecordEvent;
import org.freehep.record.loop.RecordListener;
import org.freehep.record.loop.RecordLoop;
import org.freehep.util.FreeHEPLookup;
import org.quasafen.io.kpixreader.KpixDataRecord;
import org.quasafen.io.kpixreader.KpixRecord;

/**
 * Loop listener that steps the record loop one record at a time, sleeping WAIT_LENGTH ms after
 * each data record to throttle display updates.
 */
public class UpdateTimer extends Thread implements LoopListener {
	
	public static int WAIT_LENGTH = 200;
	public static boolean ACTIVE = false;
	public static UpdateTimer activeTimer = null;
	
	private DataBlockListener dataListener;
	private double elapsed = 0.0;
    private double last = 0.0;

    /**
     * Records whether the most recent record was a data record; process reads it after each loop
     * step.
     */
    private class DataBlockListener implements RecordListener {

        private boolean isData = false;

        public DataBlockListener() {
        }

        public boolean hasData() {
            return isData;
        }

        public void recordSupplied(RecordEvent re) {
        	isData = false;
        	Object record = re.getRecord();
            if ( ! (record instanceof KpixRecord) ) return;
            
            if ( ! (record instanceof KpixDataRecord) ) return;
            isData = true;
        }
    }
	
	/**
	 * Deactivates any timer already active, registers itself with the shared loop and becomes the
	 * static active timer; with start set, it kicks off the first step only if the loop is READY.
	 */
	public UpdateTimer(boolean start){
		deactivate();
		dataListener = new DataBlockListener();
		
		FreeHEPLookup lookup = FreeHEPLookup.instance();
		DefaultRecordLoop loop = lookup.lookup(DefaultRecordLoop.class);
		loop.addLoopListener(this);
		loop.addRecordListener(dataListener);
		
		activeTimer = this;
		ACTIVE = true;
		if (start && loop.getState() == RecordLoop.State.READY)
			loop.execute(RecordLoop.Command.NEXT);
	}
	
	/**
	 * WAIT_LENGTH is static; a timer already active is replaced by the new one.
	 */
	public static void create(int delay){
		WAIT_LENGTH = delay;
		new UpdateTimer(true);
	}
	
	/**
	 * Removes the active timer's loop listener and data listener from the loop.
	 */
	public static void deactivate(){
		if (ACTIVE){
			FreeHEPLookup lookup = FreeHEPLookup.instance();
			DefaultRecordLoop loop = lookup.lookup(DefaultRecordLoop.class);
			loop.removeLoopListener(activeTimer);
			loop.removeRecordListener(activeTimer.dataListener);
			ACTIVE = false;
			System.out.println("Update timer deactivated.");
		}
	}

	public void process(LoopEvent event) {
		FreeHEPLookup lookup = FreeHEPLookup.instance();
    	DefaultRecordLoop loop = lookup.lookup(DefaultRecordLoop.class);
    	// Skip non-data records immediately; pause only after data records
    	if (!dataListener.hasData()){
			if (loop.getState() == RecordLoop.State.READY)
				loop.execute(RecordLoop.Command.NEXT);
    		return;
    	}
    	// Sleeps on the thread calling process, which is the loop's own thread, not a thread
    	// started by this class.
    	try {sleep(WAIT_LENGTH);} catch (InterruptedException x) { x.printStackTrace(); }
    	if (loop.getState() == RecordLoop.State.READY)
    		loop.execute(RecordLoop.Command.NEXT);
	}
}
