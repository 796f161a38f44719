// Stand-in for a TIBCO Rendezvous distributed-queue transport, known by its class.
package com.tibco.tibrv;

public class TibrvCmQueueTransport {
}
