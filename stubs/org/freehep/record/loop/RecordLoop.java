/*
 * Plain stand-in for the host's interface of this name: the loop that feeds records to listeners.
 */
package org.freehep.record.loop;

public interface RecordLoop {

    enum Command { GO, NEXT, PAUSE }

    enum State { IDLE, READY, LOOPING }

    /**
     * GO and NEXT are queued for the loop's own thread; PAUSE takes effect before the next record.
     */
    void execute(Command command);

    State getState();

    Object getLastRecord();

    void addLoopListener(LoopListener listener);

    void removeLoopListener(LoopListener listener);
}
