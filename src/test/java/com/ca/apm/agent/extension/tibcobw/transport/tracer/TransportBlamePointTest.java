/*
 * Checks that transport blame points on an RV queue stay silent until the engine start probe has
 * marked the agent as running in TIBCO. The same pair of dispatches is sent before and after the
 * start probe, and only the second pair is counted.
 */
package com.ca.apm.agent.extension.tibcobw.transport.tracer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ca.apm.agent.extension.tibcobw.bootstrap.BootstrapTracer;
import com.tibco.tibrv.TibrvQueue;
import com.wily.introscope.agent.Agent;
import com.wily.introscope.agent.trace.Probe;

import java.util.Map;

import org.junit.jupiter.api.Test;

class TransportBlamePointTest {

    static Probe dispatch() {
        return new Probe("com.tibco.tibrv.TibrvQueue", "dispatch", "()V")
                .tracer(TibcoBlamePointTracer.class, "Tibco|Transports|RV|Queues|orders", null)
                .tracer(TibcoMethodThrewErrorReportingTracer.class, "Tibco|Transports|RV|Queues|orders", null);
    }

    /**
     * Each pair adds two responses, one of which is an error with the message no listener.
     */
    static void dispatchTwice(Probe dispatch, TibrvQueue queue) {
        dispatch.call(queue, null);
        dispatch.thrown(new IllegalStateException("no listener"), queue);
    }

    @Test
    void transportBlamePointsReportOnlyOnceTheTibcoEnvironmentIsKnown() {
        TibrvQueue queue = new TibrvQueue("orders");
        dispatchTwice(dispatch(), queue);
        // The first pair has already run and added nothing.
        new Probe("com.tibco.pe.core.Engine", "start", "()V").tracer(BootstrapTracer.class, null, null).call(null, null);
        dispatchTwice(dispatch(), queue);

        Map<String, Object> metrics = Agent.instance().IAgent_getDataAccumulatorFactory().getValues();
        // Both 2 and 1 come from the second pair alone.
        assertEquals(2L, metrics.get("Tibco|Transports|RV|Queues|orders:Responses Per Interval"));
        assertEquals(1L, metrics.get("Tibco|Transports|RV|Queues|orders:Errors Per Interval"));
        assertTrue(Agent.instance().getEvents().contains("Error: Tibco|Transports|RV|Queues|orders: no listener"));
    }
}
