/*
 * Checks what TibcoBWService logs when it starts. Once the bootstrap probe has marked the engine
 * as a TIBCO BW engine, it logs the agent release and build. Otherwise it logs only a debug
 * notice. Each test looks only at the log lines written during its own start, and the module's
 * feedback level goes back to INFO after every test.
 */
package com.ca.apm.agent.extension.tibcobw;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ca.apm.agent.extension.tibcobw.bootstrap.BootstrapTracer;
import com.ca.apm.agent.extension.tibcobw.util.TibcoConstants;
import com.wily.introscope.agent.Agent;
import com.wily.introscope.agent.trace.Probe;
import com.wily.util.feedback.SeverityLevel;

import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class TibcoBWServiceTest {

    private final Agent agent = Agent.instance();

    @AfterEach
    void quietAgain() {
        agent.IAgent_getModuleFeedback().setLevel(SeverityLevel.INFO, TibcoConstants.MODULE);
    }

    /**
     * Counts the agent's log lines before the start and returns only the lines added after it, so
     * output from earlier tests or probes is not counted.
     */
    private List<String> linesOfStart() throws Exception {
        int before = agent.getLogLines().size();
        new TibcoBWService().IAgentService_startService(agent, new HashMap());
        List<String> lines = agent.getLogLines();
        return lines.subList(before, lines.size());
    }

    @Test
    void afterTheBootstrapProbeLogsTheAgentReleaseUnderTibcoBW() throws Exception {
        System.setProperty("agent.release", "10.7");
        System.setProperty("agent.build", "42");
        new Probe("com.tibco.pe.core.Engine", "start", "()V").tracer(BootstrapTracer.class, null, null).call(null, null);

        assertEquals(List.of("[INFO] [TibcoBW] Introscope Agent Release 10.7 (Build 42)"), linesOfStart());
    }

    @Test
    void withoutTheBootstrapProbeOnlySaysItIsNoTibcoEnvironment() throws Exception {
        // The flag is held statically on BootstrapTracer and may still be set by another test, so
        // it is cleared here.
        BootstrapTracer.setTibcoEnv(false);
        agent.IAgent_getModuleFeedback().setLevel(SeverityLevel.DEBUG, TibcoConstants.MODULE);

        assertEquals(List.of("[DEBUG] [TibcoBW] TibcoBWService Tibco Environment false"), linesOfStart());
    }
}
