// Stand-in for the CA APM (Introscope) agent's naming-callback failure, written from what the extension declares.
package com.wily.introscope.agent.environment;

public class CallbackFailedTemporarilyException extends Exception {

    public CallbackFailedTemporarilyException(String message) {
        super(message);
    }
}
