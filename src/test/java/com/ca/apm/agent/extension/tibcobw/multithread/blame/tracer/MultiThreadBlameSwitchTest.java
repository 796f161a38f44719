/*
 * Checks that turning the multi-boundary blame property off stops a backend called on the engine
 * thread from being charged to the frontend that started the job. The backend keeps its own
 * response count, but no Called Backends metric appears.
 */
package com.ca.apm.agent.extension.tibcobw.multithread.blame.tracer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.wily.introscope.agent.Agent;

import java.util.Map;

import org.junit.jupiter.api.Test;

class MultiThreadBlameSwitchTest {

    static {
        // This is set in a static block so the property is in place before startInATibcoEngine
        // starts the blame service.
        System.setProperty("com.ca.apm.agent.extension.tibcobw.mbbs.enabled", "false");
    }

    @Test
    void withMultiBoundaryBlameOffABackendOnTheEngineThreadIsNotBlamedOnTheFrontend() throws Exception {
        MultiThreadBlameTest.startInATibcoEngine();
        MultiThreadBlameTest.runJob(() -> MultiThreadBlameTest.backend("Orders DB").call(null, null));

        Map<String, Object> metrics = Agent.instance().IAgent_getDataAccumulatorFactory().getValues();
        assertEquals(1L, metrics.get("Backends|Orders DB:Responses Per Interval"));
        assertFalse(metrics.keySet().stream().anyMatch(name -> name.contains("Called Backends")));
    }
}
