// Stand-in for TIBCO BusinessWorks' process starter: the event source it listens to and the process it starts.
package com.tibco.pe.core;

public class ProcessStarter {

    private final Object eventSource;
    private final String processName;

    public ProcessStarter(Object eventSource, String processName) {
        this.eventSource = eventSource;
        this.processName = processName;
    }
}
