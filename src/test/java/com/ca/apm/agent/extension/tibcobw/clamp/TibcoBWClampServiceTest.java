/*
 * Checks the process clamp with the limit set to one. The first process name keeps its own metric
 * path. A later, different process is reported under default, and its real path is kept in the
 * Actual Path parameter.
 */
package com.ca.apm.agent.extension.tibcobw.clamp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ca.apm.agent.extension.tibcobw.bootstrap.BootstrapTracer;
import com.ca.apm.agent.extension.tibcobw.processes.nameformatter.ProcessNameFormatterHC;
import com.ca.apm.agent.extension.tibcobw.transport.tracer.TibcoBlamePointTracer;
import com.tibco.pe.core.Job;
import com.tibco.pe.core.Workflow;
import com.wily.introscope.agent.Agent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.Probe;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

class TibcoBWClampServiceTest {

    @Test
    void pastTheClampAProcessIsReportedUnderDefaultWithItsActualPath() throws Exception {
        Agent agent = Agent.instance();
        // A clamp of 1 admits one process name. The property is set before the bootstrap probe
        // fires and the service starts.
        System.setProperty("introscope.agent.tibcobw.processes.clamp", "1");
        new Probe("com.tibco.pe.core.Engine", "start", "()V").tracer(BootstrapTracer.class, null, null).call(null, null);
        new TibcoBWClampService().IAgentService_startService(agent, new HashMap());
        Probe courier = new Probe("com.tibco.pe.core.JobCourier", "run", "(Lcom/tibco/pe/core/Job;)V")
                .tracer(TibcoBlamePointTracer.class, "Tibco|Processes|{processname}", ProcessNameFormatterHC.class);

        InvocationData first = courier.call(null, null, new Job(new Workflow("Orders")));
        // Orders already holds the single slot. So Process, a second name, is reported as
        // Tibco|Processes|default, and its one call counts one response there.
        InvocationData past = courier.call(null, null, new Job(new Workflow("Process")));

        assertEquals("Tibco|Processes|Orders", first.getComponentNameAt(0));
        assertNull(first.get("Actual Path"));
        assertEquals("Tibco|Processes|default", past.getComponentNameAt(0));
        assertEquals("Tibco|Processes|Process", past.get("Actual Path"));
        assertEquals(1L, agent.IAgent_getDataAccumulatorFactory().getValues()
                .get("Tibco|Processes|default:Responses Per Interval"));
    }
}
