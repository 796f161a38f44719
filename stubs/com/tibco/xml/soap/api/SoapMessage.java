// Stand-in for TIBCO's SOAP message: its (live) list of header blocks and the transport context it came by.
package com.tibco.xml.soap.api;

import java.util.ArrayList;
import java.util.List;

public class SoapMessage {

    private final List<Object> headerBlocks = new ArrayList<Object>();
    private final Object transportContext;

    public SoapMessage() {
        this(null);
    }

    public SoapMessage(Object transportContext) {
        this.transportContext = transportContext;
    }

    public List<Object> getSoapHeaderBlocks() {
        return headerBlocks;
    }

    public Object getTransportContext() {
        return transportContext;
    }
}
