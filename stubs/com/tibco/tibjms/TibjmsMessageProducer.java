// Stand-in for a TIBCO EMS message producer: the destination it sends to.
package com.tibco.tibjms;

import javax.jms.Destination;

public class TibjmsMessageProducer {

    private final Destination destination;

    public TibjmsMessageProducer(Destination destination) {
        this.destination = destination;
    }

    public Destination getDestination() {
        return destination;
    }
}
