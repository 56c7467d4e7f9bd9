/*
 * Handles plugin commands that are dispatched to its on methods by the FreeHEP command processor.
 * Most handlers prompt with an input dialog parented to the application window, parse integers,
 * and update static state in the heprep converter, timer and logging classes. A cancelled dialog
 * leaves that state unchanged. A malformed number prints a stack trace and a message and also
 * changes nothing.
 */
package org.quasafen.io.kpixreader.jas;

import javax.swing.JOptionPane;

import org.freehep.util.commanddispatcher.CommandProcessor;
import org.quasafen.io.kpixreader.heprep.CraigsLaserList;
import org.quasafen.io.kpixreader.heprep.KpixHepRepConverter;
import org.quasafen.io.kpixreader.heprep.UpdateTimer;

/**
 * Command handler for Kpix plugin.
 */
public class KpixPluginCommandHandler extends CommandProcessor {

	private final KpixReaderPlugin _plugin;
	
    public KpixPluginCommandHandler(KpixReaderPlugin plugin) {
    	_plugin = plugin;
    }

    public void onNewKpixBrowser() {
    	_plugin.createNewEventBrowser();
    }
    
    /**
     * Sets the event number that the HepRep converter should seek to.
     */
    public void onSeek() {
    	try {
	    	String answer = JOptionPane.showInputDialog(_plugin.getApplication().getTopLevelAncestor(),
	    			"Seek which event?");
	    	if(answer != null) {
	    		KpixHepRepConverter.setTarget(Integer.parseInt(answer));
	    	}
    	} catch(NumberFormatException x) {
    		x.printStackTrace();
    		System.out.println("Wrong number format entered for seek event.");
    	}
    }

    /**
     * Parses space-separated pixel numbers, for example "3 17 42" into [3, 17, 42], then hands
     * them to the logger and toggles it. Cancel, empty input or an already active logger returns
     * early. A bad token, including the empty one that a double space produces, aborts before any
     * state changes.
     */
    public void onLogWriterToggle() {
    	try {
	    	String answer = JOptionPane.showInputDialog(_plugin.getApplication().getTopLevelAncestor(),
	    			"Which pixels to log(separated by spaces):");
	    	if(answer == null || answer.length() < 1 || CraigsLaserList.active) {
	    		return;
	    	} 
	    	String[] parts = answer.split(" ");
	    	int[] parsed = new int[parts.length];
	    	for(int i = 0; i < parts.length; i++) {
	    		parsed[i] = Integer.parseInt(parts[i]);
	    	}
	    	CraigsLaserList.acceptTarget(parsed);
	    	CraigsLaserList.toggle();
    	} catch(NumberFormatException x) {
    		x.printStackTrace();
    		System.out.println("Wrong number format entered for seek event.");
    	}
    }
    
    public void onLogWriterSave() {
    	CraigsLaserList.save();
    }
    
    /**
     * When the timer is active it is switched off without a prompt; otherwise the user is asked
     * for a delay in milliseconds to start it.
     */
    public void onAutoUpdateToggle() {
    	if(UpdateTimer.ACTIVE) {
    		UpdateTimer.deactivate();
    	} else {
	    	try {
		    	String answer = JOptionPane.showInputDialog(_plugin.getApplication().getTopLevelAncestor(),
		    			"Enter delay time (ms):");
		    	if(answer != null) {
		    		UpdateTimer.create(Integer.parseInt(answer));
		    	}
	    	} catch(NumberFormatException x) {
	    		x.printStackTrace();
	    		System.out.println("Wrong number format entered for update delay.");
	    	}
	    }
    }
    
}
