package org.quasafen.io.kpixreader.heprep;

import org.freehep.record.loop.RecordEvent;
import org.freehep.record.loop.RecordListener;
import org.freehep.record.loop.RecordLoop;
import org.freehep.util.FreeHEPLookup;
import org.quasafen.io.kpixreader.KpixDataRecord;

/**
 * Record listener, registered in the lookup, that seeks: setTarget runs the loop forward, and the
 * loop is paused on the data record whose event number is the target.
 */
public class KpixHepRepConverter implements RecordListener {

	/**
	 * Event number sought, or null when not seeking.
	 */
	private static volatile Integer target;

	public static void setTarget(int event) {
		// The target is set before GO, so the listener already sees it on the first record
		// supplied.
		target = event;
		FreeHEPLookup.instance().lookup(RecordLoop.class).execute(RecordLoop.Command.GO);
	}

	public void recordSupplied(RecordEvent re) {
		Object record = re.getRecord();
		// The volatile field is read once, so the null check and the comparison use the same value
		// even if setTarget runs meanwhile.
		Integer event = target;
		if (event != null && record instanceof KpixDataRecord && ((KpixDataRecord) record).getEventNumber() == event) {
			// The target is cleared before pausing, so later records pass through. If no record
			// matches, the loop runs to the end and the target stays set.
			target = null;
			FreeHEPLookup.instance().lookup(RecordLoop.class).execute(RecordLoop.Command.PAUSE);
		}
	}
}
