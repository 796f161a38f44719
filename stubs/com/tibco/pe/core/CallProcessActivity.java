// Stand-in for TIBCO BusinessWorks' "Call Process" activity: the subprocess it calls, named statically.
package com.tibco.pe.core;

public class CallProcessActivity {

    private final String processName;
    private final String procNameXPath = "";

    public CallProcessActivity(String processName) {
        this.processName = processName;
    }
}
