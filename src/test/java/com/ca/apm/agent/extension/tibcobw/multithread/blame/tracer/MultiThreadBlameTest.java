/*
 * Drives the multi-thread blame tracers through a simulated TIBCO job whose frontend work and
 * engine work run on separate threads, and checks which backend calls are charged to the frontend.
 * startInATibcoEngine fires the engine start probe and then starts MultiThreadBlameService. runJob
 * creates the job under an HTTP frontend on one thread and runs it under the job courier on
 * another, so the job object is the only link between the two threads. Each backend probe stacks a
 * call tracer and an error tracer on one JDBC activity, so every call feeds both.
 */
package com.ca.apm.agent.extension.tibcobw.multithread.blame.tracer;

import static com.ca.apm.agent.extension.tibcobw.correlation.tracer.CorrelationTracerTest.JOB_COURIER;
import static com.ca.apm.agent.extension.tibcobw.correlation.tracer.CorrelationTracerTest.JOB_CREATOR;
import static com.ca.apm.agent.extension.tibcobw.correlation.tracer.CorrelationTracerTest.onOtherThread;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.ca.apm.agent.extension.tibcobw.bootstrap.BootstrapTracer;
import com.ca.apm.agent.extension.tibcobw.correlation.tracer.SpawnedProcessCorrelationTracer;
import com.ca.apm.agent.extension.tibcobw.multithread.blame.nameformatter.FrontendNameFormatter;
import com.tibco.pe.core.Job;
import com.tibco.pe.core.Workflow;
import com.tibco.plugin.http.HttpEventSource;
import com.wily.introscope.agent.Agent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.Probe;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MultiThreadBlameTest {

    /**
     * This probe is shared by all tests. FrontendNameFormatter fills {frontendurl}, and the
     * assertions below expect HttpEventSource(Orders) for an event source named Orders.
     */
    static final Probe FRONTEND = new Probe("com.tibco.plugin.http.HttpEventSource", "onEvent", "()V")
            .tracer(TibcoFrontendTracer.class, "Frontends|Apps|{frontendurl}", FrontendNameFormatter.class);

    /**
     * The method is static and package-visible, so MultiThreadBlameSwitchTest calls it directly
     * besides JUnit running it before all tests here.
     */
    @BeforeAll
    static void startInATibcoEngine() throws Exception {
        new Probe("com.tibco.pe.core.Engine", "start", "()V").tracer(BootstrapTracer.class, null, null).call(null, null);
        new MultiThreadBlameService().IAgentService_startService(Agent.instance(), new HashMap());
    }

    /**
     * A fresh probe is built on each call. The response tracer's path gets the Backends| prefix,
     * while the error tracer gets the bare name.
     */
    static Probe backend(String name) {
        return new Probe("com.tibco.plugin.jdbc.JDBCQueryActivity", "eval", "()V")
                .tracer(CalledBackendTracer.class, "Backends|" + name, null)
                .tracer(CalledBackendErrorTracer.class, name, null);
    }

    /** The frontend starts the job on one thread and the engine runs the job on another. */
    static void runJob(Runnable engineWork) throws Exception {
        Job job = new Job(new Workflow("Orders"));
        // The frontend request brackets the job creation, so the job is created while the Orders
        // frontend is active on this thread.
        onOtherThread(() -> {
            InvocationData request = FRONTEND.enter(new HttpEventSource("Orders"));
            JOB_CREATOR.call(job, null);
            FRONTEND.exit(request, null, null);
        });
        // engineWork runs inside the courier's enter/exit pair, so its backend calls happen while
        // this thread holds the job.
        onOtherThread(() -> {
            InvocationData run = JOB_COURIER.enter(null, job);
            engineWork.run();
            JOB_COURIER.exit(run, null, null);
        });
    }

    @Test
    void aBackendOnTheEngineThreadIsBlamedOnTheFrontendThatStartedTheJob() throws Exception {
        Probe backend = backend("Orders DB");
        Probe remove = new Probe("com.tibco.pe.core.JobPool", "removeJob", "(Lcom/tibco/pe/core/Job;)V")
                .tracer(FrontendRemoveTracer.class, null, null);
        Probe spawn = new Probe("com.tibco.pe.core.Job", "spawn", "()Lcom/tibco/pe/core/Job;")
                .tracer(SpawnedProcessCorrelationTracer.class, null, null);
        Job current = new Job(new Workflow("Orders"));
        Job spawned = new Job(new Workflow("Audit"));

        // There are four backend calls in all: a plain one, a thrown one, one after the spawned
        // job is removed, and one after the started job is removed.
        runJob(() -> {
            backend.call(null, null);
            backend.thrown(new IllegalStateException("deadlock"), null);
            spawn.call(current, spawned);
            // Removing the spawned Audit job leaves the frontend link of the Orders job in place,
            // so the next backend call is still blamed.
            remove.call(null, null, spawned);
            backend.call(null, null);
            // Removing the job the frontend started ends the link, so the last backend call counts
            // only under Backends.
            remove.call(null, null, current);
            backend.call(null, null);
        });

        Map<String, Object> metrics = Agent.instance().IAgent_getDataAccumulatorFactory().getValues();
        String frontend = "Frontends|Apps|HttpEventSource(Orders)";
        assertEquals(1L, metrics.get(frontend + ":Responses Per Interval"));
        // The count of 4 includes the thrown call. The count of 3 covers the calls made before the
        // started job was removed.
        assertEquals(4L, metrics.get("Backends|Orders DB:Responses Per Interval"));
        assertEquals(3L, metrics.get(frontend + "|Called Backends|Orders DB:Responses Per Interval"));
        // The single thrown call is counted as an error under the frontend's called backend, under
        // the backend itself and under the frontend.
        assertEquals(1L, metrics.get(frontend + "|Called Backends|Orders DB:Errors Per Interval"));
        assertEquals(1L, metrics.get("Backends|Orders DB:Errors Per Interval"));
        assertEquals(1L, metrics.get(frontend + ":Errors Per Interval"));
    }

    @Test
    void aBackendWithoutACorrelationIdIsNotBlamedOnAnyFrontend() throws Exception {
        // This thread never entered a frontend or a courier, so the call has nothing to link it to
        // a frontend.
        onOtherThread(() -> backend("Ledger").call(null, null));

        Map<String, Object> metrics = Agent.instance().IAgent_getDataAccumulatorFactory().getValues();
        assertEquals(1L, metrics.get("Backends|Ledger:Responses Per Interval"));
        assertFalse(metrics.keySet().stream().anyMatch(name -> name.contains("Called Backends|Ledger")));
    }
}
