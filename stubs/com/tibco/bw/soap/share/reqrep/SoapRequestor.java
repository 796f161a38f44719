// Stand-in for TIBCO BusinessWorks' SOAP requestor: the object that sends a SOAP request.
package com.tibco.bw.soap.share.reqrep;

public class SoapRequestor {
}
