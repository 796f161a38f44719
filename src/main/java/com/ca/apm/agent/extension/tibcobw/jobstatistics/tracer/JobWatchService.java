/*
 * An agent service that schedules job monitoring at start, and only when the environment is Tibco
 * and job monitoring is enabled. It creates one job-creator monitor and one job-pool monitor and
 * adds both as behaviors on the agent's common heartbeat. Stopping the service only writes a debug
 * line.
 */
package com.ca.apm.agent.extension.tibcobw.jobstatistics.tracer;

import com.ca.apm.agent.extension.tibcobw.bootstrap.BootstrapTracer;
import com.ca.apm.agent.extension.tibcobw.util.TibcoBWUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.service.IDynamicService;

import java.util.Map;

public class JobWatchService implements IDynamicService {

	public int IAgentService_getServiceVersion() {
		return 2;
	}

	public void IAgentService_startService(IAgent agentInstance, Map argumentsMap) throws Exception {
		
		// If either check fails, nothing is scheduled and no metrics are reported for this agent
		// run.
		if (BootstrapTracer.isTibcoEnv() && TibcoBWUtils.isJobMonitoringEnabled()) {
			
			TibcoJobMonitor tibcoJobMonitor = new TibcoJobMonitor(agentInstance);
			TibcoJobPoolMonitor tibcoJobPoolMonitor = new TibcoJobPoolMonitor(agentInstance);
			
			// Both behaviors run at the same configured job monitor frequency.
			agentInstance.IAgent_getCommonHeartbeat().addBehavior(tibcoJobMonitor, "Tibco Job Monitor", true, TibcoBWUtils.getJobMonitorfreq(), true);
			agentInstance.IAgent_getCommonHeartbeat().addBehavior(tibcoJobPoolMonitor, "Tibco JobPool Monitor", true, TibcoBWUtils.getJobMonitorfreq(), true);
		}
	}

	public void IAgentService_stopService(IAgent agent) throws Exception {
		TibcoBWUtils.getLogger().debug( "JobWatchService is removed");
	}

}
