/*
 * Agent service that, on start, returns early with a debug log unless the bootstrap tracer reports
 * a Tibco environment, and otherwise writes the agent's release-and-build string as an info
 * message under the Tibco module; stopping only logs a debug line.
 */
package com.ca.apm.agent.extension.tibcobw;

import com.ca.apm.agent.extension.tibcobw.bootstrap.BootstrapTracer;
import com.ca.apm.agent.extension.tibcobw.util.TibcoBWUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.service.IDynamicService;
import com.wily.introscope.install.IntroscopeVersion;

import java.util.Map;

public class TibcoBWService implements IDynamicService {

    /**
     * Tells the agent that this service implements version 2 of the service interface.
     */
    public int IAgentService_getServiceVersion() {
        return 2;
    }

    public void IAgentService_startService(IAgent agent, Map properties) throws Exception {

        if (!BootstrapTracer.isTibcoEnv()) {

            TibcoBWUtils.getLogger().debug("TibcoBWService Tibco Environment false");
            return;
        }

        agent.getBlameStackFeatureAdministrator();

        //output startup message into the console
        IntroscopeVersion iv = new IntroscopeVersion(agent.IAgent_getStringLocalizer());
        String message = iv.IVersion_getReleaseAndBuildString(agent.IAgent_getStringLocalizer());
        agent.IAgent_getModuleFeedback().info(TibcoBWUtils.getModule(), message);

    }

    public void IAgentService_stopService(IAgent agent) throws Exception {
        TibcoBWUtils.getLogger().debug("TibcoBWService is removed");
    }
}
