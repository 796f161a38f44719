/*
 * Starts agent naming only in a TIBCO environment. It creates a BWAgentNamer, installs it as the
 * environment's agent-name callback and schedules it on the common heartbeat. The returned
 * behavior handle is kept in a static field, which BWAgentNamer reads to unsubscribe itself and
 * which stopService uses to remove it.
 */
package com.ca.apm.agent.extension.tibcobw.naming;

import com.ca.apm.agent.extension.tibcobw.bootstrap.BootstrapTracer;
import com.ca.apm.agent.extension.tibcobw.util.TibcoBWUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.service.IDynamicService;
import com.wily.util.feedback.Module;
import com.wily.util.heartbeat.IRegisteredBehavior;

import java.util.Map;

public class BWNameService implements IDynamicService {

    /**
     * Static so BWAgentNamer can reach it. It stays null outside a TIBCO environment or before
     * startService registers the namer.
     */
    private static IRegisteredBehavior tibcoNameBehavior;

    public static IRegisteredBehavior getTibcoNameBehavior() {
        return tibcoNameBehavior;
    }

    public static void setTibcoNameBehavior(IRegisteredBehavior tibcoNameBehavior) {
        BWNameService.tibcoNameBehavior = tibcoNameBehavior;
    }

    @Override
    public int IAgentService_getServiceVersion() {
        return 2;
    }

    @Override
    public void IAgentService_startService(IAgent agent, Map argmnts) throws Exception {

	if (!BootstrapTracer.isTibcoEnv()) {
	    TibcoBWUtils.getLogger().debug("BWAgentNamer Tibco Environment false");
	    return;
	}

	TibcoBWUtils.getLogger().debug(new Module("TibcoBW"), "BW Agent Namer Service Started.");
	BWAgentNamer namer = new BWAgentNamer(agent);
	agent.IAgent_getEnvironmentAdministrator()
		.setAppserverEnvironmentInfoCallback(namer);

	setTibcoNameBehavior(agent.IAgent_getCommonHeartbeat().addBehavior(namer,
				"BW Agent Namer", true, 3000, false));
    }

    @Override
    public void IAgentService_stopService(IAgent agent) throws Exception {
	// Covers the case where startService returned early and nothing was registered.
	if (getTibcoNameBehavior() != null) {
	    agent.IAgent_getCommonHeartbeat().removeBehavior(getTibcoNameBehavior());
	}

	TibcoBWUtils.getLogger().debug("BWNameService is removed");
    }

}
