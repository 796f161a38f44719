// Stand-in for TIBCO BusinessWorks' critical section group: the lock it takes ("sharedLock..." when shared by
// several groups).
package com.tibco.pe.core;

import com.tibco.xml.datamodel.XiNode;

public class CriticalSectionGroup extends ActivityGroup {

    private final String criticalSectionLock;

    public CriticalSectionGroup(String name, XiNode configParms, String criticalSectionLock) {
        super(name, configParms);
        this.criticalSectionLock = criticalSectionLock;
    }
}
