// Stand-in for the native implementation of a TIBCO Rendezvous queue: the queue it implements.
package com.tibco.tibrv;

public class TibrvImplQueueC {

    private final TibrvQueue _parent;

    public TibrvImplQueueC(TibrvQueue parent) {
        this._parent = parent;
    }
}
