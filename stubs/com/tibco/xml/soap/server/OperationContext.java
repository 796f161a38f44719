// Stand-in for TIBCO's context of one SOAP operation call: the operation's name.
package com.tibco.xml.soap.server;

public class OperationContext {

    private final String operationName;

    public OperationContext(String operationName) {
        this.operationName = operationName;
    }

    public String getOperationName() {
        return operationName;
    }
}
