// Stand-in for a TIBCO EMS queue, which names itself "Queue[<name>]".
package com.tibco.tibjms;

import javax.jms.Queue;

public class TibjmsQueue implements Queue {

    private final String name;

    public TibjmsQueue(String name) {
        this.name = name;
    }

    public String getQueueName() {
        return name;
    }

    public String toString() {
        return "Queue[" + name + "]";
    }
}
