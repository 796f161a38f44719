// Stand-in for a TIBCO Rendezvous queue group, known by its class.
package com.tibco.tibrv;

public class TibrvQueueGroup {
}
