// Stand-in for TIBCO's SOAP message: its (live) list of header blocks.
package com.tibco.xml.soap.api;

import java.util.ArrayList;
import java.util.List;

public class SoapMessage {

    private final List<Object> headerBlocks = new ArrayList<Object>();

    public List<Object> getSoapHeaderBlocks() {
        return headerBlocks;
    }
}
