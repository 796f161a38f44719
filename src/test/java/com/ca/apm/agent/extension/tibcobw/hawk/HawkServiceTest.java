/*
 * Checks the Hawk monitor. A tracer on Hawk method construction captures each method object, and
 * on a heartbeat the service reports their data under Tibco|Hawk Metrics, grouped by each block's
 * name. Monitors stay scheduled across the JVM, so the order annotations run the switch cases
 * first: monitor off, then a per-monitor switch, then the full report and the nameless-block case.
 * Numeric values are reported as longs and null values as zero, while process starter values are
 * reported as strings.
 */
package com.ca.apm.agent.extension.tibcobw.hawk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.ca.apm.agent.extension.tibcobw.bootstrap.BootstrapTracer;
import com.tibco.pe.core.JobPool;
import com.tibco.pe.hawk.GetActivitiesMethod;
import com.tibco.pe.hawk.GetExecInfoMethod;
import com.tibco.pe.hawk.GetMemoryUsageMethod;
import com.tibco.pe.hawk.GetProcessDefsMethod;
import com.tibco.pe.hawk.GetProcessStartersMethod;
import com.tibco.pe.hawk.GetProcessesMethod;
import com.tibco.pe.hawk.GetServiceInfosHAWKMethod;
import com.tibco.pe.hawk.GetStatusMethod;
import com.tibco.pe.hawk.HawkMicroAgent;
import com.wily.introscope.agent.Agent;
import com.wily.introscope.agent.trace.Probe;

import COM.TIBCO.hawk.ami.AmiParameter;
import COM.TIBCO.hawk.ami.AmiParameterList;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The monitors are JVM-wide and stay scheduled, so the switches are tried before all monitors run. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HawkServiceTest {

    private final Agent agent = Agent.instance();

    /** Hawk data in blocks of the given size: each block's name/value pairs, then counters up to the size. */
    private static AmiParameterList blocks(int size, String[]... blocks) {
        // Each block fills exactly size entries: its given pairs first, then Counter entries
        // numbered by slot. For size 21 and the Orders block, slots 0 and 1 hold Name and Created,
        // and slots 2 to 20 hold Counter2 to Counter20, which is why Counter20 is reported as 20.
        AmiParameterList list = new AmiParameterList();
        for (String[] block : blocks) {
            for (int i = 0; i < size; i++) {
                list.add(2 * i < block.length ? new AmiParameter(block[2 * i], "", block[2 * i + 1])
                        : new AmiParameter("Counter" + i, "", String.valueOf(i)));
            }
        }
        return list;
    }

    /**
     * Fires the bootstrap probe, starts the service, passes each method object through the
     * constructor probe, then beats the common heartbeat once so the scheduled monitors report. It
     * returns the accumulator's values after that beat.
     */
    private Map<String, Object> startAndBeat(Object... methods) throws Exception {
        new Probe("com.tibco.pe.core.Engine", "start", "()V").tracer(BootstrapTracer.class, null, null).call(null, null);
        new HawkService().IAgentService_startService(agent, new HashMap());
        Probe hawk = new Probe("com.tibco.pe.hawk.HawkMethod", "<init>", "()V").tracer(TibcoHawkTracer.class, null, null);
        for (Object method : methods) {
            hawk.call(method, null);
        }
        agent.IAgent_getCommonHeartbeat().beat();
        return agent.IAgent_getDataAccumulatorFactory().getValues();
    }

    @Test
    @Order(3)
    void reportsEachHawkMethodsDataUnderItsBlockNames() throws Exception {
        // The switch is set before startAndBeat, so it is in place when the service starts.
        System.setProperty("com.ca.apm.agent.extension.tibcobw.hawkmonitor.enabled", "true");
        // Block sizes differ per method, for example 21 for process definitions and 11 for
        // processes and starters. Activities are keyed by process definition name. Exec info is
        // reported under the micro agent's job pool name rather than under a Name entry.
        Map<String, Object> metrics = startAndBeat(
                new GetProcessDefsMethod(blocks(21, new String[] {"Name", "Orders", "Created", "5"},
                        new String[] {"Name", "Invoices", "Created", "2"})),
                new GetActivitiesMethod(Map.of("Orders", blocks(18, new String[] {"ProcessDefName", "Orders", "Name",
                        "Receive", "ExecutionCount", "7", "ElapsedTime", null}))),
                new GetProcessesMethod(blocks(11, new String[] {"Id", "1", "Name", "Job-1", "Status", "Running"})),
                new GetStatusMethod(blocks(3, new String[] {"Name", "BWEngine", "Uptime", "100", "Total Errors", null})),
                new GetServiceInfosHAWKMethod(blocks(9, new String[] {"Name", "OrderService", "bindingName", "http"})),
                new GetProcessStartersMethod(blocks(11, new String[] {"Name", "Orders", "Created", "3"},
                        new String[] {"Name", "Invoices", "Created", "1"}, new String[] {"Name", "Payments"},
                        new String[] {"Name", "Refunds"}, new String[] {"Name", "Shipments"},
                        new String[] {"Name", "Returns", "Created", "6"})),
                new GetExecInfoMethod(blocks(2, new String[] {"Status", "ACTIVE", "Threads", "8"}),
                        new HawkMicroAgent(new JobPool("BWEngine-Pool", 1, 0, 0, 0, 0L))),
                new GetMemoryUsageMethod(blocks(1, new String[] {"TotalBytes", "1024"})));

        String hawk = "Tibco|Hawk Metrics|";
        assertEquals("Orders", metrics.get(hawk + "ProcessDefs|Orders:Name"));
        assertEquals(5L, metrics.get(hawk + "ProcessDefs|Orders:Created"));
        assertEquals(20L, metrics.get(hawk + "ProcessDefs|Orders:Counter20"));
        assertEquals(2L, metrics.get(hawk + "ProcessDefs|Invoices:Created"));
        // Activities nest under their process definition, giving ProcessDefs|Orders|Receive.
        assertEquals(7L, metrics.get(hawk + "ProcessDefs|Orders|Receive:ExecutionCount"));
        assertEquals(0L, metrics.get(hawk + "ProcessDefs|Orders|Receive:ElapsedTime"));
        assertEquals("Running", metrics.get(hawk + "Processes|Job-1:Status"));
        assertEquals(100L, metrics.get(hawk + "Status|BWEngine:Uptime"));
        assertEquals(0L, metrics.get(hawk + "Status|BWEngine:Total Errors"));
        // The bindingName entry is reported as BindingName.
        assertEquals("http", metrics.get(hawk + "ServicesInfo|OrderService:BindingName"));
        assertEquals("3", metrics.get(hawk + "ProcessStarters|Orders:Created"));
        assertEquals("1", metrics.get(hawk + "ProcessStarters|Invoices:Created"));
        // Returns is the sixth block and is still reported after three blocks that carry only a
        // name.
        assertEquals("6", metrics.get(hawk + "ProcessStarters|Returns:Created"));
        assertEquals("ACTIVE", metrics.get(hawk + "ExecInfo|BWEngine-Pool:Status"));
        assertEquals(8L, metrics.get(hawk + "ExecInfo|BWEngine-Pool:Threads"));
        assertEquals(1024L, metrics.get(hawk + "MemoryUsage:TotalBytes"));
        assertFalse(metrics.keySet().stream().anyMatch(name -> name.contains("|null")));
    }

    @Test
    @Order(4)
    void aBlockWithoutANameLeavesTheNextBlocksReported() throws Exception {
        System.setProperty("com.ca.apm.agent.extension.tibcobw.hawkmonitor.enabled", "true");
        // The first block of each method has a null Name, and the block after it must still be
        // reported under its own name.
        Map<String, Object> metrics = startAndBeat(
                new GetProcessesMethod(blocks(11, new String[] {"Id", "3", "Name", null},
                        new String[] {"Id", "4", "Name", "Job-4", "Status", "Done"})),
                new GetServiceInfosHAWKMethod(blocks(9, new String[] {"Name", null},
                        new String[] {"Name", "PaymentService", "bindingName", "soap"})));

        assertEquals("Done", metrics.get("Tibco|Hawk Metrics|Processes|Job-4:Status"));
        assertEquals("soap", metrics.get("Tibco|Hawk Metrics|ServicesInfo|PaymentService:BindingName"));
    }

    @Test
    @Order(2)
    void theProcessesMonitorFollowsItsOwnSwitch() throws Exception {
        System.setProperty("com.ca.apm.agent.extension.tibcobw.hawkmonitor.enabled", "true");
        // The master switch is on while the service infos monitor is switched off, so only the
        // processes data may appear.
        System.setProperty("com.ca.apm.agent.extension.tibcobw.hawkmonitor.serviceinfos", "false");
        Map<String, Object> metrics = startAndBeat(
                new GetProcessesMethod(blocks(11, new String[] {"Id", "2", "Name", "Job-2", "Status", "Waiting"})),
                new GetServiceInfosHAWKMethod(blocks(9, new String[] {"Name", "InvoiceService", "bindingName", "jms"})));

        assertEquals("Waiting", metrics.get("Tibco|Hawk Metrics|Processes|Job-2:Status"));
        assertFalse(metrics.containsKey("Tibco|Hawk Metrics|ServicesInfo|InvoiceService:BindingName"));
        // Cleared so the later tests run without this switch.
        System.clearProperty("com.ca.apm.agent.extension.tibcobw.hawkmonitor.serviceinfos");
    }

    @Test
    @Order(1)
    void withTheMonitorOffNothingIsScheduledOrReported() throws Exception {
        // Clearing the property turns the monitor off. The heartbeat's behavior names are recorded
        // first, so the test can show that starting the service adds none.
        System.clearProperty("com.ca.apm.agent.extension.tibcobw.hawkmonitor.enabled");
        List<String> before = agent.IAgent_getCommonHeartbeat().getBehaviorNames();

        Map<String, Object> metrics = startAndBeat(new GetMemoryUsageMethod(blocks(1, new String[] {"FreeBytes", "512"})));

        assertEquals(before, agent.IAgent_getCommonHeartbeat().getBehaviorNames());
        assertFalse(metrics.containsKey("Tibco|Hawk Metrics|MemoryUsage:FreeBytes"));
    }
}
