// Stand-in for the TIBCO BusinessWorks Hawk method GetExecInfoMethod, which knows its microagent.
package com.tibco.pe.hawk;

import COM.TIBCO.hawk.ami.AmiParameterList;

public class GetExecInfoMethod extends HawkMethod {

    private final HawkMicroAgent hawkMicroAgentMethodField;

    public GetExecInfoMethod(AmiParameterList data, HawkMicroAgent microAgent) {
        super(data);
        this.hawkMicroAgentMethodField = microAgent;
    }
}
