// Stand-in for TIBCO BusinessWorks' Hawk microagent: the engine's job pool.
package com.tibco.pe.hawk;

public class HawkMicroAgent {

    private final Object hawkMicroAgentField;

    public HawkMicroAgent(Object jobPool) {
        this.hawkMicroAgentField = jobPool;
    }
}
