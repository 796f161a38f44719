package com.ca.apm.agent.extension.tibcobw.multithread.blame.tracer;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.introscope.agent.trace.hc2.FrontendTracer;
import com.wily.util.properties.AttributeListing;

public class TibcoFrontendTracer extends FrontendTracer {

    /**
     * @param agent
     *            agent
     * @param parameters
     *            List of attributes used for the tracer
     * @param probe
     *            Probe which create the tracer
     * @param sampleTracedObject
     *            sample traced object
     */
    public TibcoFrontendTracer(final IAgent agent, final AttributeListing parameters, final ProbeIdentification probe,
            final Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }

    /**
     * Records the transaction element as the last frontend cursor before starting the trace.
     * 
     * @param tracerIndex
     *            position of tracer
     * @param elementData
     *            invocation data of the traced call
     * @param element
     *            transaction element
     */
    @Override
    public void doOnStartTrace(final int tracerIndex, final IStackElement elementData, final ITransactionElement element) {
        // The cast assumes the agent always passes InvocationData here. Any other type throws
        // ClassCastException.
        InvocationData data = (InvocationData) elementData;
        // The cursor is set before calling super, so the element is already recorded when the base
        // tracer's start logic runs.
        data.setLastFrontendCursor(element);
        super.doOnStartTrace(tracerIndex, elementData, element);
    }
}
