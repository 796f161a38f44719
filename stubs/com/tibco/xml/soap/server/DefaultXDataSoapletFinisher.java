// Stand-in for TIBCO's soaplet that finishes a SOAP service call: the service's configuration, the operation's
// context and the request message.
package com.tibco.xml.soap.server;

import com.tibco.bw.soap.share.config.SoapServiceConfig;
import com.tibco.xml.soap.api.SoapMessage;

public class DefaultXDataSoapletFinisher {

    private final SoapServiceConfig ISoapServiceConfig;
    private final OperationContext OperationContext;
    private final SoapMessage SoapMessage;

    public DefaultXDataSoapletFinisher(SoapServiceConfig serviceConfig, OperationContext operationContext,
            SoapMessage soapMessage) {
        this.ISoapServiceConfig = serviceConfig;
        this.OperationContext = operationContext;
        this.SoapMessage = soapMessage;
    }
}
