/*
 * Plain stand-in for the host's class of this name: one record supplied by the loop.
 */
package org.freehep.record.loop;

public class RecordEvent {

    private final Object record;

    RecordEvent(Object record) {
        this.record = record;
    }

    public Object getRecord() {
        return record;
    }
}
