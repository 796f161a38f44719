/*
 * Checks the two correlation switches when they are turned off. With HTTP header insertion off,
 * the client tracer writes no CorID header. With serialization off, a job keeps its correlation id
 * as a plain string in its context and still passes it from the creating thread to the running
 * thread. The shared probes and the thread helper come from CorrelationTracerTest.
 */
package com.ca.apm.agent.extension.tibcobw.correlation.tracer;

import static com.ca.apm.agent.extension.tibcobw.correlation.tracer.CorrelationTracerTest.JOB_COURIER;
import static com.ca.apm.agent.extension.tibcobw.correlation.tracer.CorrelationTracerTest.JOB_CREATOR;
import static com.ca.apm.agent.extension.tibcobw.correlation.tracer.CorrelationTracerTest.contextOf;
import static com.ca.apm.agent.extension.tibcobw.correlation.tracer.CorrelationTracerTest.onOtherThread;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.pe.core.Job;
import com.tibco.pe.core.Workflow;
import com.tibco.plugin.http.HttpRequest;
import com.wily.introscope.agent.trace.Probe;

import org.junit.jupiter.api.Test;

class CorrelationSwitchesTest {

    static {
        // Set in a static block so both switches are in place before any test method in this class
        // runs a probe.
        System.setProperty("com.wily.introscope.agent.httpheaderinsertion.enabled", "false");
        System.setProperty("com.ca.apm.agent.extension.tibcobw.correlationserialization.enabled", "false");
    }

    @Test
    void withHeaderInsertionOffNoHeaderIsWritten() throws Exception {
        HttpRequest request = new HttpRequest();

        onOtherThread(() -> new Probe("com.tibco.plugin.http.HttpClient", "execute", "(Lcom/tibco/plugin/http/HttpRequest;)V")
                .tracer(HttpClientCorrelationTracer.class, null, null).call(null, null, request));

        assertNull(request.getHeader("CorID"));
    }

    @Test
    void withSerializationOffAJobCarriesTheIdAsAString() throws Exception {
        Job job = new Job(new Workflow("Orders"));

        String created = onOtherThread(() -> JOB_CREATOR.call(job, null));
        // The courier runs on a fresh thread, so an id equal to the creator's can only have come
        // from the job itself.
        String run = onOtherThread(() -> JOB_COURIER.exit(JOB_COURIER.enter(null, job), null, null));

        assertTrue(contextOf(job, "CorID") instanceof String);
        assertNotNull(created);
        assertEquals(created, run);
    }
}
