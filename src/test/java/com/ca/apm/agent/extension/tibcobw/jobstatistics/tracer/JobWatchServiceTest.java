/*
 * Checks job statistics. Probes on job pool start and on process starter construction register the
 * pools and starters. One heartbeat then reports per-starter figures under Tibco|Jobs|pool|starter
 * and pool totals under Tibco|Jobs|pool, and only for the active pool.
 */
package com.ca.apm.agent.extension.tibcobw.jobstatistics.tracer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ca.apm.agent.extension.tibcobw.bootstrap.BootstrapTracer;
import com.tibco.pe.core.JobCreator;
import com.tibco.pe.core.JobPool;
import com.wily.introscope.agent.Agent;
import com.wily.introscope.agent.trace.Probe;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class JobWatchServiceTest {

    @Test
    void reportsEachProcessStarterOfAPoolAndTheActivePoolsOnly() throws Exception {
        Agent agent = Agent.instance();
        new Probe("com.tibco.pe.core.Engine", "start", "()V").tracer(BootstrapTracer.class, null, null).call(null, null);
        new JobWatchService().IAgentService_startService(agent, new HashMap());
        // Pool1's figures are reported as running jobs 3, thread count 8, active jobs 2 and error
        // count 5, while nothing under Pool2 is reported.
        JobPool active = new JobPool("Pool1", 1, 3, 8, 2, 5L);
        JobPool standby = new JobPool("Pool2", 2, 1, 1, 1, 1L);
        // After the first argument, the Orders values are reported as running 2, completed 10,
        // created 12, created per hour 30 and flow limit 100.
        JobCreator orders = new JobCreator(1, 2, 10, 12, 30, 100);
        JobCreator invoices = new JobCreator(2, 0, 4, 4, 6, 4);
        Probe pools = new Probe("com.tibco.pe.core.JobPool", "start", "()V").tracer(JobPoolCreatorTracer.class, null, null);
        Probe creators = new Probe("com.tibco.pe.core.JobCreator", "<init>",
                "(Lcom/tibco/pe/core/JobPool;Ljava/lang/String;)V").tracer(JobCreatorTracer.class, null, null);

        pools.call(active, null);
        pools.call(standby, null);
        // Both starters are constructed with the active pool, which puts them under Pool1 with the
        // names passed here.
        creators.call(orders, null, active, "Orders");
        creators.call(invoices, null, active, "Invoices");
        // A single beat makes the service report everything registered so far.
        agent.IAgent_getCommonHeartbeat().beat();

        Map<String, Object> metrics = agent.IAgent_getDataAccumulatorFactory().getValues();
        assertEquals("Active", metrics.get("Tibco|Jobs|Pool1|Orders:Process Starter State"));
        assertEquals(2L, metrics.get("Tibco|Jobs|Pool1|Orders:Running Jobs"));
        assertEquals(10L, metrics.get("Tibco|Jobs|Pool1|Orders:Completed Jobs"));
        assertEquals(12L, metrics.get("Tibco|Jobs|Pool1|Orders:Created Jobs"));
        assertEquals(30L, metrics.get("Tibco|Jobs|Pool1|Orders:Jobs Created Per Hour"));
        assertEquals(100L, metrics.get("Tibco|Jobs|Pool1|Orders:Flow Limit"));
        assertEquals("Flow-Controlled", metrics.get("Tibco|Jobs|Pool1|Invoices:Process Starter State"));
        assertEquals(3L, metrics.get("Tibco|Jobs|Pool1:Running Jobs in Jobpool"));
        assertEquals(8L, metrics.get("Tibco|Jobs|Pool1:Thread Count"));
        assertEquals(5L, metrics.get("Tibco|Jobs|Pool1:Job Error Count in Jobpool"));
        assertEquals(2L, metrics.get("Tibco|Jobs|Pool1:Active Jobs in Jobpool"));
        assertTrue(metrics.keySet().stream().noneMatch(name -> name.startsWith("Tibco|Jobs|Pool2")));
    }
}
