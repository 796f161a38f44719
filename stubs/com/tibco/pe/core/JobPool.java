// Stand-in for TIBCO BusinessWorks' job pool: its name, state (1 active) and the counts it was given.
package com.tibco.pe.core;

public class JobPool {

    private final String name;
    private final int state;
    private final int runningJobCount;
    private final int threadCount;
    private final int activeJobCount;
    private final long errorCount;

    /**
     * Counts are fixed at construction here; the engine's job pool reports them as jobs run.
     */
    public JobPool(String name, int state, int runningJobCount, int threadCount, int activeJobCount, long errorCount) {
        this.name = name;
        this.state = state;
        this.runningJobCount = runningJobCount;
        this.threadCount = threadCount;
        this.activeJobCount = activeJobCount;
        this.errorCount = errorCount;
    }

    public String getName() {
        return name;
    }

    public int getState() {
        return state;
    }

    public int getRunningJobCount() {
        return runningJobCount;
    }

    public int getThreadCount() {
        return threadCount;
    }

    public int getActiveJobCount() {
        return activeJobCount;
    }

    public long getErrorCount() {
        return errorCount;
    }
}
