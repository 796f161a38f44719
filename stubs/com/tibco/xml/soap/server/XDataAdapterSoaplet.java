// Stand-in for TIBCO's soaplet of a SOAP service: the service's configuration and the operation it serves.
package com.tibco.xml.soap.server;

import com.tibco.bw.soap.share.config.SoapServiceConfig;

public class XDataAdapterSoaplet {

    private final SoapServiceConfig ISoapServiceConfig;
    private final String operationName;

    public XDataAdapterSoaplet(SoapServiceConfig serviceConfig, String operationName) {
        this.ISoapServiceConfig = serviceConfig;
        this.operationName = operationName;
    }
}
