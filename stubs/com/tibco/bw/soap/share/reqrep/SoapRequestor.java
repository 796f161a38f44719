// Stand-in for TIBCO BusinessWorks' SOAP requestor: the object that sends a SOAP request, with the configuration
// of the service it calls and the operation it calls.
package com.tibco.bw.soap.share.reqrep;

import com.tibco.bw.soap.share.config.SoapServiceConfig;

public class SoapRequestor {

    private final SoapServiceConfig ISoapServiceConfig;
    private final String operationName;

    public SoapRequestor() {
        this(null, null);
    }

    public SoapRequestor(SoapServiceConfig serviceConfig, String operationName) {
        this.ISoapServiceConfig = serviceConfig;
        this.operationName = operationName;
    }
}
