// Stand-in for TIBCO's SOAP message context: the message being sent.
package com.tibco.xml.soap.api;

public class MessageContext {

    private final SoapMessage soapMessage;

    public MessageContext(SoapMessage soapMessage) {
        this.soapMessage = soapMessage;
    }

    public SoapMessage getSoapMessage() {
        return soapMessage;
    }
}
