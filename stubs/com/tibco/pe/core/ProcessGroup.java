// Stand-in for TIBCO BusinessWorks' ProcessGroup activity.
package com.tibco.pe.core;

import com.tibco.xml.datamodel.XiNode;

public class ProcessGroup extends ActivityGroup {

    public ProcessGroup(String name, XiNode configParms) {
        super(name, configParms);
    }
}
