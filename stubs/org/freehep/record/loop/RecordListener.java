/*
 * Plain stand-in for the host's interface of this name: receives each record the loop supplies.
 */
package org.freehep.record.loop;

public interface RecordListener {

    void recordSupplied(RecordEvent event);
}
