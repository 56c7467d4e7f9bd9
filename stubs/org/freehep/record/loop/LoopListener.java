/*
 * Plain stand-in for the host's interface of this name: told when the loop is suspended or reset.
 */
package org.freehep.record.loop;

public interface LoopListener {

    void process(LoopEvent event);
}
