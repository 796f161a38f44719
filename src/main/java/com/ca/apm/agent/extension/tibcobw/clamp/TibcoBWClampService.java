/*
 * Agent service that initialises TibcoBWProcessClamp only when BootstrapTracer has already flagged
 * the process as TIBCO. Otherwise it logs at debug level and returns. The flag is read once at
 * service start, so the bootstrap probe must have fired before this runs for clamping to begin.
 */
package com.ca.apm.agent.extension.tibcobw.clamp;

import com.ca.apm.agent.extension.tibcobw.bootstrap.BootstrapTracer;
import com.ca.apm.agent.extension.tibcobw.util.TibcoBWUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.service.IAgentService;

import java.util.Map;

/**
 * To clamp the process metric
 */
public class TibcoBWClampService implements IAgentService {

    public int IAgentService_getServiceVersion() {
        return 2;
    }

    public void IAgentService_startService(IAgent agent, Map properties) throws Exception {
        if (!BootstrapTracer.isTibcoEnv()) {
            TibcoBWUtils.getLogger().debug("TibcoBWClampService Tibco Environment false");
            return;
        }
        else {
            TibcoBWProcessClamp.init(agent);
        }
    }

}
