// Stand-in for TIBCO BusinessWorks' process definition: its name.
package com.tibco.pe.core;

public class Workflow {

    private final String name;

    public Workflow(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
