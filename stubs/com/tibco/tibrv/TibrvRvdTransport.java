// Stand-in for a TIBCO Rendezvous reliable (rvd) transport, known by its class.
package com.tibco.tibrv;

public class TibrvRvdTransport {
}
