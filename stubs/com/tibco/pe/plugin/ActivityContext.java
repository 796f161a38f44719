// Stand-in for TIBCO BusinessWorks' activity context: the activity's name.
package com.tibco.pe.plugin;

public class ActivityContext {

    private final String name;

    public ActivityContext(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
