// Stand-in for the TIBCO BusinessWorks Hawk method GetStatusMethod.
package com.tibco.pe.hawk;

import COM.TIBCO.hawk.ami.AmiParameterList;

public class GetStatusMethod extends HawkMethod {

    public GetStatusMethod(AmiParameterList data) {
        super(data);
    }
}
