// Stand-in for the CA APM (Introscope) agent's service contract: the host constructs a service and starts it.
package com.wily.introscope.agent.service;

import com.wily.introscope.agent.IAgent;

import java.util.Map;

public interface IAgentService {

    int IAgentService_getServiceVersion();

    void IAgentService_startService(IAgent agent, Map arguments) throws Exception;
}
