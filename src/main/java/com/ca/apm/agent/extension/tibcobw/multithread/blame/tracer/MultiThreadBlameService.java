/*
 * Adds a multi-boundary blame stack feature to the agent when the service starts, but only if
 * BootstrapTracer reports a Tibco environment and TibcoBWUtils reports MBBS enabled. The factory
 * is built with the agent and handed to the agent's blame stack feature administrator. Stopping
 * the service only writes a debug message and leaves the factory in place.
 */
package com.ca.apm.agent.extension.tibcobw.multithread.blame.tracer;

import com.ca.apm.agent.extension.tibcobw.bootstrap.BootstrapTracer;
import com.ca.apm.agent.extension.tibcobw.util.TibcoBWUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.service.IDynamicService;

import java.util.Map;

public class MultiThreadBlameService implements IDynamicService {

    @Override
    public int IAgentService_getServiceVersion() {
        return 2;
    }

    @Override
    public void IAgentService_startService(IAgent agent, Map map) throws Exception {

        // registers the multi boundary blame stack feature only in a Tibco env with MBBS enabled
        if (BootstrapTracer.isTibcoEnv() && TibcoBWUtils.isMBBSEnabled()) {
            MultiBoundaryBlameStackFeatureFactory featureFactory = new MultiBoundaryBlameStackFeatureFactory(agent);
            agent.getBlameStackFeatureAdministrator().addFeatureFactory(featureFactory);
        }
    }

    @Override
    public void IAgentService_stopService(IAgent iagent) throws Exception {
        TibcoBWUtils.getLogger().debug("MultiThreadBlameService is removed");
    }

}
