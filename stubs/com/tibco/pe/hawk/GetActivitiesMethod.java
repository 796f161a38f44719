// Stand-in for the TIBCO BusinessWorks Hawk method GetActivitiesMethod: answers the activities of the process
// named by its "ProcessDefName" argument.
package com.tibco.pe.hawk;

import COM.TIBCO.hawk.ami.AmiParameterList;

import java.util.Map;

public class GetActivitiesMethod extends HawkMethod {

    private final Map<String, AmiParameterList> activitiesByProcess;

    public GetActivitiesMethod(Map<String, AmiParameterList> activitiesByProcess) {
        super(null);
        this.activitiesByProcess = activitiesByProcess;
    }

    public AmiParameterList onInvoke(AmiParameterList arguments) {
        return activitiesByProcess.get(arguments.getParameter(0).getValue());
    }
}
