// Stand-in for a TIBCO EMS text message: the message work is ActiveMQ's (served, needs no broker); the
// destination is kept as the EMS destination it was given.
package com.tibco.tibjms;

import javax.jms.Destination;

import org.apache.activemq.command.ActiveMQTextMessage;

public class TibjmsTextMessage extends ActiveMQTextMessage {

    private Destination destination;

    public Destination getJMSDestination() {
        return destination;
    }

    public void setJMSDestination(Destination destination) {
        this.destination = destination;
    }
}
