/*
 * Exercises the process-level tracers: a job courier run times one job of a business process,
 * removing the job from the pool ends it, and error hooks on Job and Task count errors and raise
 * events under the process component. All probes share the Tibco|Processes|{processname} template,
 * filled from the job's workflow name. The run helper wraps one courier enter/exit around a step,
 * standing in for the engine working on the job while the courier holds it.
 */
package com.ca.apm.agent.extension.tibcobw.processes.tracer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ca.apm.agent.extension.tibcobw.processes.nameformatter.ProcessNameFormatter;
import com.ca.apm.agent.extension.tibcobw.processes.nameformatter.ProcessNameFormatterHC;
import com.tibco.pe.core.Job;
import com.tibco.pe.core.Task;
import com.tibco.pe.core.Workflow;
import com.wily.introscope.agent.Agent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.Probe;

import java.util.Map;

import org.junit.jupiter.api.Test;

class JobCourierTracerEnhancedTest {

    private static final String PROCESS = "Tibco|Processes|{processname}";

    private final Agent agent = Agent.instance();
    /**
     * The courier and error probes use the HC formatter and the remove probe uses the plain one.
     * In these tests all of them resolve to the same process path.
     */
    private final Probe courier = new Probe("com.tibco.pe.core.JobCourier", "run", "(Lcom/tibco/pe/core/Job;)V")
            .tracer(JobCourierTracerEnhanced.class, PROCESS, ProcessNameFormatterHC.class);
    private final Probe remove = new Probe("com.tibco.pe.core.JobPool", "removeJob", "(Lcom/tibco/pe/core/Job;)V")
            .tracer(JobRemoveTracer.class, PROCESS, ProcessNameFormatter.class);
    private final Probe addException = new Probe("com.tibco.pe.core.Job", "addException", "(Ljava/lang/Throwable;)V")
            .tracer(JobErrorTracer.class, PROCESS, ProcessNameFormatterHC.class);
    private final Probe handleError = new Probe("com.tibco.pe.core.Task", "handleError",
            "(Lcom/tibco/pe/core/Job;Ljava/lang/Object;Ljava/lang/Throwable;)V")
            .tracer(JobErrorTracer.class, PROCESS, ProcessNameFormatterHC.class);

    /** One courier run of the job, during which the engine does what the step does. */
    private InvocationData run(Job job, Runnable step) {
        // The courier's exit data is returned so tests can read its wall-clock times and trace
        // parameters.
        InvocationData data = courier.enter(null, job);
        step.run();
        return courier.exit(data, null, null);
    }

    private Map<String, Object> metrics() {
        return agent.IAgent_getDataAccumulatorFactory().getValues();
    }

    @Test
    void twoJobsOfAProcessGiveItsResponseTimeResponsesAndConcurrency() {
        Workflow orders = new Workflow("Orders");
        Job first = new Job(orders);
        Job second = new Job(orders);

        // Each job is removed inside its own run, so it ends normally before the courier exits.
        InvocationData one = run(first, () -> remove.call(null, null, first));
        InvocationData two = run(second, () -> remove.call(null, null, second));

        long firstTime = one.getWallClockFinishTime() - one.getWallClockStartTime();
        long secondTime = two.getWallClockFinishTime() - two.getWallClockStartTime();
        assertEquals(2L, metrics().get("Tibco|Processes|Orders:Responses Per Interval"));
        // There are two responses, so the average is the mean of the two courier durations with
        // long division. For 3 ms and 4 ms, (3 + 4) / 2 gives 3.
        assertEquals((firstTime + secondTime) / 2, metrics().get("Tibco|Processes|Orders:Average Response Time (ms)"));
        // Concurrency is back to 0 because each run has ended before the assertion.
        assertEquals(0L, metrics().get("Tibco|Processes|Orders:Concurrent Invocations"));
        assertEquals("Orders", two.getTraceParameters().get("business process"));
    }

    @Test
    void aJobRemovedWhileStillRunningIsReportedKilled() {
        Job job = new Job(new Workflow("Shipments"));
        // A current task marks the job as still in progress when it is removed, which is what gets
        // it reported as killed.
        job.setCurrentTask("P/Shipments.process/Wait");

        run(job, () -> {
            // A second remove of the same job adds no further error or response, so both counts
            // stay at 1.
            remove.call(null, null, job);
            remove.call(null, null, job);
        });

        assertEquals(1L, metrics().get("Tibco|Processes|Shipments:Errors Per Interval"));
        assertEquals(1L, metrics().get("Tibco|Processes|Shipments:Responses Per Interval"));
        assertEquals(0L, metrics().get("Tibco|Processes|Shipments:Concurrent Invocations"));
        assertTrue(agent.getEvents().contains("Error: Tibco|Processes|Shipments:Process Killed"));
    }

    @Test
    void aThrownErrorAndAHandledErrorAreCountedWithTheirEvents() {
        Workflow billing = new Workflow("Billing");
        Job job = new Job(billing);

        run(job, () -> {
            // The thrown addException and the handled Task.handleError each count once, giving 2.
            // Each event carries its exception message after the component path.
            addException.thrown(new IllegalStateException("no account"), job);
            handleError.call(new Task("Charge", billing), null, job, null, new IllegalArgumentException("card declined"));
            remove.call(null, null, job);
        });

        assertEquals(2L, metrics().get("Tibco|Processes|Billing:Errors Per Interval"));
        assertTrue(agent.getEvents().contains("Error: Tibco|Processes|Billing: no account"));
        assertTrue(agent.getEvents().contains("Error: Tibco|Processes|Billing: card declined"));

        // a courier run that throws is reported with the same "component: message" text
        Job failing = new Job(billing);
        // This run exits with a throwable and has no removeJob call in between.
        courier.exit(courier.enter(null, failing), null, new IllegalStateException("ledger closed"));
        assertTrue(agent.getEvents().contains("Error: Tibco|Processes|Billing: ledger closed"));
    }
}
