// Stand-in for the TIBCO BusinessWorks Hawk method GetProcessDefsMethod.
package com.tibco.pe.hawk;

import COM.TIBCO.hawk.ami.AmiParameterList;

public class GetProcessDefsMethod extends HawkMethod {

    public GetProcessDefsMethod(AmiParameterList data) {
        super(data);
    }
}
