// Stand-in for the HTTP event source of TIBCO BusinessWorks' HTTP palette: it keeps the process starter that
// starts its process (in the field that mapping.xml names F_ProcessStarter_Long).
package com.tibco.plugin.http;

import com.tibco.pe.core.ProcessStarter;

public class HttpEventSource {

    private final ProcessStarter Long;

    public HttpEventSource(String processName) {
        Long = new ProcessStarter(this, processName);
    }
}
