// Stand-in for the CA APM (Introscope) agent's environment administrator: keeps the agent-name callback; the
// agent's name is what that callback answers.
package com.wily.introscope.agent.environment;

public class EnvironmentAdministrator {

    private volatile IAppserverEnvironmentInfoCallback callback;

    public void setAppserverEnvironmentInfoCallback(IAppserverEnvironmentInfoCallback callback) {
        this.callback = callback;
    }

    /** The name the callback answers, or null when there is no callback or it fails. */
    public String getAgentName() {
        try {
            return callback == null ? null : callback.IAppserverEnvironmentInfoCallback_getAgentName();
        } catch (CallbackFailedTemporarilyException | CallbackFailedPermanentlyException e) {
            return null;
        }
    }
}
