// Stand-in for TIBCO BusinessWorks' activity: its context (which knows its name) and its configuration.
package com.tibco.pe.plugin;

import com.tibco.xml.datamodel.XiNode;

public class Activity {

    private final ActivityContext context;
    private final XiNode configParms;

    public Activity(String name, XiNode configParms) {
        this.context = new ActivityContext(name);
        this.configParms = configParms;
    }

    public XiNode getConfigParms() {
        return configParms;
    }
}
