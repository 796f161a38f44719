// Stand-in for a TIBCO BusinessWorks Hawk microagent method: invoked, it answers the engine data it holds.
package com.tibco.pe.hawk;

import COM.TIBCO.hawk.ami.AmiParameterList;

public class HawkMethod {

    private final AmiParameterList data;

    public HawkMethod(AmiParameterList data) {
        this.data = data;
    }

    public AmiParameterList onInvoke(AmiParameterList arguments) {
        return data;
    }
}
