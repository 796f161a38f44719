// Stand-in for TIBCO BusinessWorks' job track: where the job is.
package com.tibco.pe.core;

public class Track {

    private final String fullTaskName;

    public Track(String fullTaskName) {
        this.fullTaskName = fullTaskName;
    }

    public String getFullTaskName() {
        return fullTaskName;
    }
}
