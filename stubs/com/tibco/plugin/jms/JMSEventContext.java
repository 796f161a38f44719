// Stand-in for TIBCO BusinessWorks' JMS event: the received message and the receiver it came through.
package com.tibco.plugin.jms;

public class JMSEventContext {

    public Object message;
    public JMSReceiver evs;

    public JMSEventContext(Object message, JMSReceiver receiver) {
        this.message = message;
        this.evs = receiver;
    }

    public Object getMessage() {
        return message;
    }
}
