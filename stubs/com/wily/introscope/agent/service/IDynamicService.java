// Stand-in for the CA APM (Introscope) agent's stoppable service contract.
package com.wily.introscope.agent.service;

import com.wily.introscope.agent.IAgent;

public interface IDynamicService extends IAgentService {

    void IAgentService_stopService(IAgent agent) throws Exception;
}
