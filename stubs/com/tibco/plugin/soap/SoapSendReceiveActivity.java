// Stand-in for TIBCO BusinessWorks' SOAP request-reply activity: the requestor that sends its request.
package com.tibco.plugin.soap;

import com.tibco.bw.soap.share.reqrep.SoapRequestor;

public class SoapSendReceiveActivity {

    private final SoapRequestor requestor;

    public SoapSendReceiveActivity(SoapRequestor requestor) {
        this.requestor = requestor;
    }
}
