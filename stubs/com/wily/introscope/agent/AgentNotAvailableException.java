// Stand-in for the CA APM (Introscope) agent's "no agent" error, written from what the extension calls.
package com.wily.introscope.agent;

public class AgentNotAvailableException extends Exception {

    public AgentNotAvailableException(String message) {
        super(message);
    }
}
