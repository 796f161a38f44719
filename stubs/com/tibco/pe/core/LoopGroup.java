// Stand-in for TIBCO BusinessWorks' LoopGroup activity.
package com.tibco.pe.core;

import com.tibco.xml.datamodel.XiNode;

public class LoopGroup extends ActivityGroup {

    public LoopGroup(String name, XiNode configParms) {
        super(name, configParms);
    }
}
