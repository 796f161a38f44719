// Stand-in for the TIBCO BusinessWorks Hawk method GetServiceInfosHAWKMethod.
package com.tibco.pe.hawk;

import COM.TIBCO.hawk.ami.AmiParameterList;

public class GetServiceInfosHAWKMethod extends HawkMethod {

    public GetServiceInfosHAWKMethod(AmiParameterList data) {
        super(data);
    }
}
