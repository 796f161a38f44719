// Stand-in for TIBCO's configuration of a SOAP endpoint: its address.
package com.tibco.bw.soap.share.config;

public class SoapEndpointConfiguration {

    private final String kString;

    public SoapEndpointConfiguration(String address) {
        this.kString = address;
    }
}
