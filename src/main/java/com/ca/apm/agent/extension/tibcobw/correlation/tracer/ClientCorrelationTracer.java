/*
 * Client-side correlation tracer that, when a traced call finishes, decrements the correlation
 * count through a new CorrelationId. The resulting count is only used for debug logging.
 * Subclasses such as HttpClientCorrelationTracer call this method to do the decrement.
 */
package com.ca.apm.agent.extension.tibcobw.correlation.tracer;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.transactiontrace.CorrelationId;
import com.wily.util.properties.AttributeListing;

/**
 * Generic Client Transaction tracer to handle transaction correlation
 */
public class ClientCorrelationTracer extends CorrelationTracer {
    public ClientCorrelationTracer(IAgent agent, AttributeListing attributes, ProbeIdentification identification, Object sampleTracedObject) {
        super(agent, attributes, identification, sampleTracedObject);
    }

    @Override
    public void ITracer_finishTrace(int tracerIndex, InvocationData invocationData) {
        // The CorrelationId is created only to reach the count. The returned value is not stored.
        int correlationCount = new CorrelationId().decrementCorrelationCount();
        // fLogger is checked for null before use, so a tracer without a logger still performs the
        // decrement.
        if (fLogger != null) {
            if (fLogger.isDebugEnabled()) {
                fLogger.debug("ClientCorrelationTracer ITracer_finishTrace correlationCount=" + correlationCount);
            }
        }
    }
}
