/*
 * Plain stand-in for the host's class of this name: a change of the loop's state.
 */
package org.freehep.record.loop;

public class LoopEvent {

    public enum Type { SUSPEND, RESET }

    private final Type type;

    LoopEvent(Type type) {
        this.type = type;
    }

    public Type getEventType() {
        return type;
    }
}
