// Stand-in for TIBCO BusinessWorks' process starter (job creator): its state (1 active, 2 flow-controlled) and
// the job counts it was given.
package com.tibco.pe.core;

public class JobCreator {

    private final int state;
    private final int jobsRunning;
    private final int completed;
    private final int created;
    private final int jobCreationRate;
    private final int flowLimit;

    /**
     * Counts are fixed at construction here; the engine's job creator reports them as jobs run.
     */
    public JobCreator(int state, int jobsRunning, int completed, int created, int jobCreationRate, int flowLimit) {
        this.state = state;
        this.jobsRunning = jobsRunning;
        this.completed = completed;
        this.created = created;
        this.jobCreationRate = jobCreationRate;
        this.flowLimit = flowLimit;
    }

    public int getState() {
        return state;
    }

    public int getJobsRunning() {
        return jobsRunning;
    }

    public int getCompleted() {
        return completed;
    }

    public int getCreated() {
        return created;
    }

    public int getJobCreationRate() {
        return jobCreationRate;
    }

    public int getFlowLimit() {
        return flowLimit;
    }
}
