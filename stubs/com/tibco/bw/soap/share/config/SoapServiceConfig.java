// Stand-in for TIBCO's configuration of a SOAP service: the namespace of its WSDL.
package com.tibco.bw.soap.share.config;

public class SoapServiceConfig {

    private final String wsdlNamespace;

    public SoapServiceConfig(String wsdlNamespace) {
        this.wsdlNamespace = wsdlNamespace;
    }

    public String getConcreteWsdlNamespace() {
        return wsdlNamespace;
    }
}
