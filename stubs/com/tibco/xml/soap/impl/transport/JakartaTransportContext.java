// Stand-in for TIBCO's HTTP transport context of a SOAP call: the address the call goes to, its SOAP action, and
// the field map that travels with the request to the thread that executes it.
package com.tibco.xml.soap.impl.transport;

import java.util.HashMap;
import java.util.Map;

public class JakartaTransportContext {

    private final String transportUri;
    private final String soapAction;
    private final Map<Object, Object> fieldMap = new HashMap<Object, Object>();

    public JakartaTransportContext(String transportUri, String soapAction) {
        this.transportUri = transportUri;
        this.soapAction = soapAction;
    }

    public String getTransportUri() {
        return transportUri;
    }

    public String getUrl() {
        return transportUri;
    }

    public String getSoapAction() {
        return soapAction;
    }

    public Map<Object, Object> getFieldMap() {
        return fieldMap;
    }
}
