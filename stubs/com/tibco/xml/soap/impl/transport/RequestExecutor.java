// Stand-in for TIBCO's executor of one SOAP request over HTTP: it holds the request's transport context.
package com.tibco.xml.soap.impl.transport;

public class RequestExecutor {

    private final JakartaTransportContext JakartaTransportContext;

    public RequestExecutor(JakartaTransportContext transportContext) {
        this.JakartaTransportContext = transportContext;
    }
}
