// Stand-in for the CA APM (Introscope) agent's entry point: the one agent of this JVM.
package com.wily.introscope.agent;

public final class AgentShim {

    private AgentShim() {
    }

    public static IAgent getAgent() throws AgentNotAvailableException {
        return Agent.instance();
    }
}
