/*
 * Blame point tracer for tasks that registers itself as the invocation's parameter callback when a
 * trace starts. Through that callback, the "Actual Path" value kept in the invocation data is
 * added to the trace's parameters. The showMetric flag is read once in the constructor and is
 * fixed for the tracer's life. When it is false, constructTransactionElement builds a reduced
 * WilyTransactionElement itself instead of delegating to BlamePointTracer.
 */
package com.ca.apm.agent.extension.tibcobw.tasks.tracer;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.IInvocationDataParameterCallback;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ProbeInformation;
import com.wily.introscope.agent.trace.cas.IBlameTransactionElement;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.introscope.agent.trace.hc2.BlamePointTracer;
import com.wily.introscope.agent.trace.hc2.WilyTransactionElement;
import com.wily.util.properties.AttributeListing;

import java.util.Collections;
import java.util.Map;

/**
 * Blame point tracer for tasks. The full transaction element is only built
 * when the "showMetric" parameter is set.
 */
public class TaskBlamePointTracer extends BlamePointTracer implements IInvocationDataParameterCallback {

    /**
     * Stays false when the parameter is absent; Boolean.parseBoolean yields true only for "true"
     * in any letter case, so any other value also means false.
     */
    private boolean showMetric = false;

    /**
     * @param agent {@link IAgent}
     * @param attributeListing {@link AttributeListing}
     * @param probeId {@link ProbeIdentification}
     * @param suggestedMetricKey {@link Object}
     */
    public TaskBlamePointTracer(IAgent agent, AttributeListing attributeListing, ProbeIdentification probeId,
            Object suggestedMetricKey) {
        super(agent, attributeListing, probeId, suggestedMetricKey);

        final String param = getParameter("showMetric");
        if (param != null) {
            showMetric = Boolean.parseBoolean(param);
        }
    }

    /**
     * @param staggeredBCIProbeIndex int
     * @param invocationData {@link InvocationData}
     */
    @Override
    public void ITracer_startTrace(int staggeredBCIProbeIndex, InvocationData invocationData) {
        // Registered before the base trace starts, so the callback is already in place for
        // anything the base class does during startTrace.
        invocationData.setParameterCallback(this);

        super.ITracer_startTrace(staggeredBCIProbeIndex, invocationData);
    }

    @Override
    protected WilyTransactionElement constructTransactionElement(Object metricKey,
            String backendName,
            int blameStatusProbeIndex,
            boolean isBackend,
            ITransactionElement parent,
            IBlameTransactionElement blameObj,
            IBlameTransactionElement currentNonSttsTransactionElement,
            ProbeInformation pi) {
        if (showMetric) {
            return super
                    .constructTransactionElement(metricKey, backendName, blameStatusProbeIndex, isBackend, parent, blameObj,
                                                 currentNonSttsTransactionElement, pi);
        }
        // The reduced element does not use the given blame status probe index or isBackend flag;
        // it passes getBlameStatus() and true in their place, an empty map, and null or false for
        // the remaining arguments.
        return new WilyTransactionElement(metricKey, backendName, getBlameStatus(), true, parent, blameObj, null,
                Collections.emptyMap(), null, null, null, null, null, pi, false, false);
    }

    /**
     * @param invocationData {@link InvocationData}
     * @param params {@link Map}
     */
    public void IInvocationDataParameterCallback_addParameters(InvocationData invocationData, Map params) {
        // The key is only put when a value is present, so params gets no "Actual Path" entry
        // rather than a null one.
        final String actualPath = (String) invocationData.get("Actual Path");
        if (actualPath != null) {
            params.put("Actual Path", actualPath);
        }
    }

}
