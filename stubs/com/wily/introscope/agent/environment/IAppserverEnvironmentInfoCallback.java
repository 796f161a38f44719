// Stand-in for the CA APM (Introscope) agent's naming callback, written from what the extension implements.
package com.wily.introscope.agent.environment;

public interface IAppserverEnvironmentInfoCallback {

    String IAppserverEnvironmentInfoCallback_getAgentName()
            throws CallbackFailedTemporarilyException, CallbackFailedPermanentlyException;
}
