// Stand-in for TIBCO BusinessWorks' TransactionGroup activity.
package com.tibco.pe.core;

import com.tibco.xml.datamodel.XiNode;

public class TransactionGroup extends ActivityGroup {

    public TransactionGroup(String name, XiNode configParms) {
        super(name, configParms);
    }
}
