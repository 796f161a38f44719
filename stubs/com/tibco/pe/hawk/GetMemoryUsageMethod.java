// Stand-in for the TIBCO BusinessWorks Hawk method GetMemoryUsageMethod.
package com.tibco.pe.hawk;

import COM.TIBCO.hawk.ami.AmiParameterList;

public class GetMemoryUsageMethod extends HawkMethod {

    public GetMemoryUsageMethod(AmiParameterList data) {
        super(data);
    }
}
