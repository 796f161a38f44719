// Stand-in for TIBCO BusinessWorks' job: one run of a process definition, its context map (empty until a tracer
// fills it) and the task it is at.
package com.tibco.pe.core;

import java.util.HashMap;

public class Job {

    private HashMap M;
    private final Workflow workflow;
    private String currentTask;

    public Job(Workflow workflow) {
        this.workflow = workflow;
    }

    public Workflow getWorkflow() {
        return workflow;
    }

    /** Moves the job to a task, named by its full path ("P/Main.process/Call>P/Sub.process/Act"). */
    public void setCurrentTask(String fullTaskName) {
        currentTask = fullTaskName;
    }

    private Track getCurrentTrack() {
        return currentTask == null ? null : new Track(currentTask);
    }
}
