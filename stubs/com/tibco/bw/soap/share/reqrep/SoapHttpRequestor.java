// Stand-in for TIBCO BusinessWorks' SOAP requestor over HTTP: a requestor with the endpoint it sends to.
package com.tibco.bw.soap.share.reqrep;

import com.tibco.bw.soap.share.config.SoapEndpointConfiguration;
import com.tibco.bw.soap.share.config.SoapServiceConfig;

public class SoapHttpRequestor extends SoapRequestor {

    private final SoapEndpointConfiguration SoapEndpointConfig;

    public SoapHttpRequestor(SoapServiceConfig serviceConfig, String operationName, SoapEndpointConfiguration endpoint) {
        super(serviceConfig, operationName);
        this.SoapEndpointConfig = endpoint;
    }
}
