// Stand-in for the TIBCO BusinessWorks Hawk method GetProcessesMethod, invoked with its own arguments.
package com.tibco.pe.hawk;

import COM.TIBCO.hawk.ami.AmiParameterList;

public class GetProcessesMethod extends HawkMethod {

    private final AmiParameterList arguments = new AmiParameterList();

    public GetProcessesMethod(AmiParameterList data) {
        super(data);
    }

    public AmiParameterList getArguments() {
        return arguments;
    }
}
