/*
 * Plain stand-in for the host's class of this name. One worker thread of its own runs every
 * command and calls every listener. Each record goes to the loop's record listeners and to every
 * RecordListener in the lookup, then becomes the last record.
 */
package org.freehep.record.loop;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.freehep.record.source.SequentialRecordSource;
import org.freehep.util.FreeHEPLookup;

public class DefaultRecordLoop implements RecordLoop {

    private final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "Record loop");
            thread.setDaemon(true);
            return thread;
        }
    });
    private final List<RecordListener> recordListeners = new CopyOnWriteArrayList<RecordListener>();
    private final List<LoopListener> loopListeners = new CopyOnWriteArrayList<LoopListener>();
    private volatile SequentialRecordSource source;
    private volatile State state = State.IDLE;
    private volatile Object lastRecord;
    private volatile boolean paused;

    /**
     * Resets the last record, sets READY and fires RESET, on the loop's thread.
     */
    public void setRecordSource(final SequentialRecordSource source) {
        worker.execute(new Runnable() {
            public void run() {
                DefaultRecordLoop.this.source = source;
                lastRecord = null;
                state = State.READY;
                fire(LoopEvent.Type.RESET);
            }
        });
    }

    public void addRecordListener(RecordListener listener) {
        recordListeners.add(listener);
    }

    public void removeRecordListener(RecordListener listener) {
        recordListeners.remove(listener);
    }

    public void execute(final Command command) {
        if (command == Command.PAUSE) {
            paused = true;
            return;
        }
        paused = false;
        worker.execute(new Runnable() {
            public void run() {
                loop(command == Command.GO);
            }
        });
    }

    /**
     * Supplies one record, or with go every record until paused or the source ends; then the
     * state is READY, or IDLE at the end of the source, and SUSPEND is fired.
     */
    private void loop(boolean go) {
        boolean more;
        state = State.LOOPING;
        try {
            do {
                if (paused || source == null || !source.hasNext()) {
                    break;
                }
                source.next();
                RecordEvent event = new RecordEvent(source.getCurrentRecord());
                for (RecordListener listener : recordListeners) {
                    listener.recordSupplied(event);
                }
                for (RecordListener listener : FreeHEPLookup.instance().lookupAll(RecordListener.class)) {
                    listener.recordSupplied(event);
                }
                lastRecord = event.getRecord();
            } while (go);
            more = source != null && source.hasNext();
        } catch (IOException x) {
            x.printStackTrace();
            more = false;
        }
        state = more ? State.READY : State.IDLE;
        fire(LoopEvent.Type.SUSPEND);
    }

    private void fire(LoopEvent.Type type) {
        LoopEvent event = new LoopEvent(type);
        for (LoopListener listener : loopListeners) {
            listener.process(event);
        }
    }

    public State getState() {
        return state;
    }

    public Object getLastRecord() {
        return lastRecord;
    }

    public void addLoopListener(LoopListener listener) {
        loopListeners.add(listener);
    }

    public void removeLoopListener(LoopListener listener) {
        loopListeners.remove(listener);
    }
}
