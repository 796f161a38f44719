// Stand-in for TIBCO BusinessWorks' group activity: entered at the group's start and at its end.
package com.tibco.pe.core;

import com.tibco.pe.plugin.Activity;
import com.tibco.xml.datamodel.XiNode;

public class ActivityGroup extends Activity {

    private boolean startOfGroup;

    public ActivityGroup(String name, XiNode configParms) {
        super(name, configParms);
    }

    /** Marks whether the group is now at its start (true) or its end (false). */
    public void setStartOfGroup(boolean startOfGroup) {
        this.startOfGroup = startOfGroup;
    }
}
