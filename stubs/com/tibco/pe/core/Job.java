// Stand-in for TIBCO BusinessWorks' job: one run of a process definition.
package com.tibco.pe.core;

public class Job {

    private final Workflow workflow;

    public Job(Workflow workflow) {
        this.workflow = workflow;
    }

    public Workflow getWorkflow() {
        return workflow;
    }
}
