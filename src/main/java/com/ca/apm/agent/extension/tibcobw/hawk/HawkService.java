/*
 * Agent service that starts the Hawk monitors when the agent loads it. It does nothing unless
 * BootstrapTracer reports a Tibco environment and Hawk monitoring is enabled. It then reads one
 * polling frequency and, for each of six per-type properties that is set, gets that monitor's
 * singleton, calls init, and adds it to the agent's common heartbeat. HawkMonitor is always added
 * when the two outer checks pass. The stop method only logs.
 */
package com.ca.apm.agent.extension.tibcobw.hawk;

import com.ca.apm.agent.extension.tibcobw.bootstrap.BootstrapTracer;
import com.ca.apm.agent.extension.tibcobw.util.TibcoBWUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.service.IDynamicService;

import java.util.Map;

public class HawkService implements IDynamicService
{

    /**
     * Service version reported to the agent's dynamic service framework.
     */
    public int IAgentService_getServiceVersion()
    {
        return 2;
    }

    public void IAgentService_startService(IAgent agent, Map optionsMap)
    {
        try
        {
            // Both checks must pass; otherwise the method returns without creating or scheduling
            // any monitor.
            if (BootstrapTracer.isTibcoEnv() && TibcoBWUtils.isHawkMonitorEnabled())
            {
                TibcoBWUtils.getLogger().debug("HawkService.IAgentService_startService");

                // Every monitor added below gets this same frequency; it is 30000 when the
                // property is not set.
                int frequency = agent.IAgent_getIndexedProperties().getIntProperty(
                        "com.ca.apm.agent.extension.tibcobw.hawkmonitor.frequency", 30000);

                // Each block is independent: a monitor is created, initialized and scheduled only
                // when its own property is set. init runs before addBehavior, so the monitor is
                // set up before the heartbeat can call it.
                if (TibcoBWUtils.getHawkPropertyValue("com.ca.apm.agent.extension.tibcobw.hawkmonitor.execinfo"))
                {
                    ExecInfoMonitor execInfoMonitor = ExecInfoMonitor.getInstance(agent);
                    execInfoMonitor.init();
                    agent.IAgent_getCommonHeartbeat().addBehavior(execInfoMonitor, "Hawk ExecInfo Monitor", true,
                            frequency, false);
                }

                if (TibcoBWUtils.getHawkPropertyValue("com.ca.apm.agent.extension.tibcobw.hawkmonitor.memoryusage"))
                {
                    MemoryUsageMonitor memoryUsageMonitor = MemoryUsageMonitor.getInstance(agent);
                    memoryUsageMonitor.init();
                    agent.IAgent_getCommonHeartbeat().addBehavior(memoryUsageMonitor, "Hawk MemoryUsage Monitor", true,
                            frequency, false);
                }

                if (TibcoBWUtils.getHawkPropertyValue("com.ca.apm.agent.extension.tibcobw.hawkmonitor.processdefs"))
                {
                    ProcessDefsMonitor processDefsMonitor = ProcessDefsMonitor.getInstance(agent);
                    processDefsMonitor.init();
                    agent.IAgent_getCommonHeartbeat().addBehavior(processDefsMonitor, "Hawk ProcessDefs Monitor", true,
                            frequency, false);
                }

                if (TibcoBWUtils.getHawkPropertyValue("com.ca.apm.agent.extension.tibcobw.hawkmonitor.status"))
                {
                    StatusMonitor statusMonitor = StatusMonitor.getInstance(agent);
                    statusMonitor.init();
                    agent.IAgent_getCommonHeartbeat().addBehavior(statusMonitor, "Hawk Status Monitor", true, frequency,
                            false);
                }

                if (TibcoBWUtils.getHawkPropertyValue("com.ca.apm.agent.extension.tibcobw.hawkmonitor.serviceinfos"))
                {
                    ServiceInfosMonitor serviceInfosMonitor = ServiceInfosMonitor.getInstance(agent);
                    serviceInfosMonitor.init();
                    agent.IAgent_getCommonHeartbeat().addBehavior(serviceInfosMonitor, "Hawk ServiceInfos Monitor",
                            true, frequency, false);
                }

                if (TibcoBWUtils.getHawkPropertyValue("com.ca.apm.agent.extension.tibcobw.hawkmonitor.processes"))
                {
                    ProcessesMonitor processesMonitor = ProcessesMonitor.getInstance(agent);
                    processesMonitor.init();
                    agent.IAgent_getCommonHeartbeat().addBehavior(processesMonitor, "Hawk Processes Monitor", true,
                            frequency, false);
                }

                // Not tied to any per-type property, so this monitor runs alongside whichever of
                // the others were enabled above.
                HawkMonitor hawkMonitor = HawkMonitor.getInstance(agent);
                hawkMonitor.init();
                agent.IAgent_getCommonHeartbeat().addBehavior(hawkMonitor, "Hawk Monitor", true, frequency, false);
            }
        }
        catch (Exception ex)
        {
            // An exception partway through leaves the monitors already added still scheduled and
            // skips the rest.
            TibcoBWUtils.handleError(agent, "ERROR_IN_HAWKSERVICE", ex);
        }
    }

    public void IAgentService_stopService(IAgent agent) throws Exception
    {
        // Only logs; nothing here takes the monitors off the heartbeat.
        TibcoBWUtils.getLogger().debug("HawkService is removed");
    }

}
