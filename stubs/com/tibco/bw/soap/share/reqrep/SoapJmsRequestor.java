// Stand-in for TIBCO BusinessWorks' SOAP requestor over JMS: a requestor with the SOAP engine configuration it
// sends through.
package com.tibco.bw.soap.share.reqrep;

import com.tibco.bw.soap.share.config.SoapEngineConfig;
import com.tibco.bw.soap.share.config.SoapServiceConfig;

public class SoapJmsRequestor extends SoapRequestor {

    private final SoapEngineConfig SoapEngineConfig;

    public SoapJmsRequestor(SoapServiceConfig serviceConfig, String operationName, SoapEngineConfig engineConfig) {
        super(serviceConfig, operationName);
        this.SoapEngineConfig = engineConfig;
    }
}
