/*
 * Plain stand-in for the host's class of this name: a loop listener that ignores loop events.
 */
package org.freehep.record.loop;

public abstract class AbstractLoopListener implements LoopListener {

    public void process(LoopEvent event) {
    }
}
