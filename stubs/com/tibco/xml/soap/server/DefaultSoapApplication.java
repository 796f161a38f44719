// Stand-in for TIBCO's SOAP service application: the soaplets that handle a request's header and body.
package com.tibco.xml.soap.server;

public class DefaultSoapApplication {

    private final XDataAdapterSoaplet headerSoaplet;
    private final XDataAdapterSoaplet bodySoaplet;

    public DefaultSoapApplication(XDataAdapterSoaplet headerSoaplet, XDataAdapterSoaplet bodySoaplet) {
        this.headerSoaplet = headerSoaplet;
        this.bodySoaplet = bodySoaplet;
    }
}
