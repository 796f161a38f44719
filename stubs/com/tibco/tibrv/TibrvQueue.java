// Stand-in for a TIBCO Rendezvous event queue: the name it was given.
package com.tibco.tibrv;

public class TibrvQueue {

    private final String name;

    public TibrvQueue(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
