// Stand-in for the TIBCO BusinessWorks Hawk method GetProcessStartersMethod.
package com.tibco.pe.hawk;

import COM.TIBCO.hawk.ami.AmiParameterList;

public class GetProcessStartersMethod extends HawkMethod {

    public GetProcessStartersMethod(AmiParameterList data) {
        super(data);
    }
}
