/*
 * Checks the task tracers, which stack a blame point tracer and an error-reporting tracer on a
 * Task method under Tibco|Processes|{processname}|Tasks|{taskname}. The showMetric parameter
 * decides whether task errors make metrics as well as events. The processes clamp property limits
 * how many process names the paths may use, and any process past the limit falls under default.
 */
package com.ca.apm.agent.extension.tibcobw.tasks.tracer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ca.apm.agent.extension.tibcobw.tasks.nameformatter.TaskNameFormatterHC;
import com.tibco.pe.core.Job;
import com.tibco.pe.core.Task;
import com.tibco.pe.core.Workflow;
import com.wily.introscope.agent.Agent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.Probe;

import java.util.Map;

import org.junit.jupiter.api.Test;

class TaskTracerTest {

    private static final String TASK = "Tibco|Processes|{processname}|Tasks|{taskname}";

    static {
        // The property is set to 1 when the class loads, before any tracer is built, so only one
        // process name is allowed in the paths.
        System.setProperty("introscope.agent.tibcobw.processes.clamp", "1");
    }

    private final Agent agent = Agent.instance();
    private final Workflow orders = new Workflow("Orders");

    /**
     * Both tracers on the probe receive the same parameters.
     */
    private static Probe task(String method, String... parameters) {
        return new Probe("com.tibco.pe.core.Task", method, "(Lcom/tibco/pe/core/Job;)V")
                .tracer(TaskBlamePointTracer.class, TASK, TaskNameFormatterHC.class, parameters)
                .tracer(TaskTracer.class, TASK, TaskNameFormatterHC.class, parameters);
    }

    private Map<String, Object> metrics() {
        return agent.IAgent_getDataAccumulatorFactory().getValues();
    }

    @Test
    void aHandledTaskErrorIsCountedUnderTheTaskWithItsEvent() {
        task("handleError", "showMetric=true").call(new Task("Receive", orders), null, new Job(orders), null,
                new IllegalStateException("bad input"));

        assertEquals(1L, metrics().get("Tibco|Processes|Orders|Tasks|Receive:Errors Per Interval"));
        // The handled error also counts as one response of the task.
        assertEquals(1L, metrics().get("Tibco|Processes|Orders|Tasks|Receive:Responses Per Interval"));
        assertTrue(agent.getEvents().contains("Error: Tibco|Processes|Orders|Tasks|Receive: bad input"));
    }

    @Test
    void aThrownTaskErrorPastTheClampKeepsItsActualPath() {
        Probe eval = task("eval", "showMetric=true");
        Workflow invoices = new Workflow("Invoices");

        // Orders is the first process seen, so it takes the single slot of the clamp.
        eval.call(new Task("Check", orders), null, new Job(orders));
        // Invoices is past the clamp, so the component uses default while the Actual Path
        // parameter keeps the real process.
        InvocationData clamped = eval.thrown(new IllegalStateException("timeout"), new Task("Check", invoices),
                new Job(invoices));

        assertEquals("Tibco|Processes|default|Tasks|Check", clamped.getComponentNameAt(0));
        assertEquals("Tibco|Processes|Invoices|Tasks|Check", clamped.getTraceParameters().get("Actual Path"));
        assertEquals(1L, metrics().get("Tibco|Processes|default|Tasks|Check:Errors Per Interval"));
    }

    @Test
    void withoutShowMetricATaskErrorIsReportedWithoutMetrics() {
        // With no parameters, the error event is still raised but no Tasks|Log metric is made.
        task("eval").thrown(new IllegalStateException("disk full"), new Task("Log", orders), new Job(orders));

        assertTrue(metrics().keySet().stream().noneMatch(name -> name.contains("Tasks|Log")));
        assertTrue(agent.getEvents().contains("Error: Tibco|Processes|Orders|Tasks|Log: disk full"));
    }
}
