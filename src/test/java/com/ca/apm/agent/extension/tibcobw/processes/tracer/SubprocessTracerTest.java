/*
 * Checks the subprocess tracers: Job.callProcess starts a subprocess call and
 * CallProcessActivity.postEval finishes it. SubprocessNameFormatter fills the template from the
 * called process name and, when the template asks, the calling process name. The response time
 * runs from the finish of the start call to the finish of the end call.
 */
package com.ca.apm.agent.extension.tibcobw.processes.tracer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ca.apm.agent.extension.tibcobw.processes.nameformatter.SubprocessNameFormatter;
import com.tibco.pe.core.CallProcessActivity;
import com.tibco.pe.core.Job;
import com.tibco.pe.core.Workflow;
import com.wily.introscope.agent.Agent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.Probe;

import java.util.Map;

import org.junit.jupiter.api.Test;

class SubprocessTracerTest {

    private static final String SUBPROCESS = "Tibco|Processes|Subprocesses|{subprocessname}";

    /**
     * Only the template varies, and the second test uses that to put the calling process into the
     * path.
     */
    private static Probe subprocessEnd(String template) {
        return new Probe("com.tibco.pe.core.CallProcessActivity", "postEval", "(Lcom/tibco/pe/core/Job;)V")
                .tracer(SubprocessFinishTracer.class, template, SubprocessNameFormatter.class);
    }

    @Test
    void aSubprocessCallGivesItsTimeResponsesAndConcurrency() {
        Probe callProcess = new Probe("com.tibco.pe.core.Job", "callProcess", "(Ljava/lang/String;)V")
                .tracer(SubprocessStartTracer.class, SUBPROCESS, SubprocessNameFormatter.class);
        Job job = new Job(new Workflow("Orders"));

        // Here the subprocess name comes from the string argument of callProcess, while on the end
        // probe it comes from the activity. Both give Credit Check.
        InvocationData start = callProcess.call(job, null, "Credit Check");
        InvocationData end = subprocessEnd(SUBPROCESS).call(new CallProcessActivity("Credit Check"), null, job);

        Map<String, Object> metrics = Agent.instance().IAgent_getDataAccumulatorFactory().getValues();
        String subprocess = "Tibco|Processes|Subprocesses|Credit Check";
        // For example, if the start call finished at 100 ms and the end call at 140 ms, the single
        // response averages 40 ms.
        assertEquals(end.getWallClockFinishTime() - start.getWallClockFinishTime(),
                metrics.get(subprocess + ":Average Response Time (ms)"));
        assertEquals(1L, metrics.get(subprocess + ":Responses Per Interval"));
        // The start raised concurrency and the end lowered it, leaving 0.
        assertEquals(0L, metrics.get(subprocess + ":Concurrent Invocations"));
        assertEquals("Credit Check", end.getTraceParameters().get("business process"));
    }

    @Test
    void aSubprocessTemplateAlsoNamesTheCallingProcess() {
        InvocationData end = subprocessEnd("Tibco|Processes|{processname}|{subprocessname}")
                .call(new CallProcessActivity("Credit Check"), null, new Job(new Workflow("Orders")));

        // {processname} comes from the job's workflow, and {subprocessname} comes from the
        // activity.
        assertEquals("Tibco|Processes|Orders|Credit Check", end.getComponentNameAt(0));
    }
}
