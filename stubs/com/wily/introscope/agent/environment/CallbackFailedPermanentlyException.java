// Stand-in for the CA APM (Introscope) agent's naming-callback failure, written from what the extension declares.
package com.wily.introscope.agent.environment;

public class CallbackFailedPermanentlyException extends Exception {

    public CallbackFailedPermanentlyException(String message) {
        super(message);
    }
}
