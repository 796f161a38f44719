// Stand-in for the CA APM (Introscope) agent's tracer reentrancy setting, written from what the extension names.
package com.wily.introscope.agent.trace;

public final class ReentrancyLevel {

    public static final ReentrancyLevel kNone = new ReentrancyLevel();

    private ReentrancyLevel() {
    }
}
