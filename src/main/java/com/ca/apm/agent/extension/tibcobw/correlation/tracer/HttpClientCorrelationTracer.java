/*
 * HTTP client tracer that, when HTTP insertion is enabled, adds a "CorID" header carrying the
 * outgoing correlation id to the request object. It then hands off to the parent start. Finish
 * decrements the correlation count only under the same flag, so the decrement is skipped whenever
 * insertion is disabled.
 */
package com.ca.apm.agent.extension.tibcobw.correlation.tracer;

import com.ca.apm.agent.extension.tibcobw.util.TibcoBWUtils;
import com.ca.apm.agent.extension.tibcobw.util.TibcoReflectionUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.transactiontrace.CorrelationId;
import com.wily.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.wily.util.properties.AttributeListing;

/**
 * Client Transaction tracer to handle HTTP send transaction correlation
 */
public class HttpClientCorrelationTracer extends ClientCorrelationTracer {
    public HttpClientCorrelationTracer(IAgent agent, AttributeListing attributes, ProbeIdentification identification, Object sampleTracedObject) {
        super(agent, attributes, identification, sampleTracedObject);
    }

    @Override
    public void ITracer_finishTrace(int tracerIndex, InvocationData invocationData) {
        // The decrement in ClientCorrelationTracer is gated on the insertion flag, matching the
        // condition under which startTrace inserts a header.
        if (TibcoBWUtils.correlationHTTPInsertionEnabled()) {
            super.ITracer_finishTrace(tracerIndex, invocationData);
        }
    }

    @Override
    public void ITracer_startTrace(int tracerIndex, InvocationData invocationData) {
        try {
            if (TibcoBWUtils.correlationHTTPInsertionEnabled()) {
                // The first argument of the traced method is the request that receives the header.
                Object firstParameter = invocationData.getInvocationParameterAsObject(0);
                SharedCrossProcessData sharedData = this.getComponentTracer().getCrossProcessDataCache();
                // The cross-process cache is flagged before the outgoing id is fetched for the
                // header value.
                sharedData.markNextCrossProcessCallAsNonBlocking();
                // Invoked reflectively with two String arguments: the header name "CorID" and the
                // outgoing id in its header-stripped form.
                TibcoReflectionUtils.getMAddRequestHeader(firstParameter, new Class[] { String.class, String.class },
                        new Object[] { "CorID", new CorrelationId().getOutgoingCorrelationIdStrippedForHeader() });
            }
        }
        catch (Exception t) {
            // Any failure is logged with its stack trace and swallowed, so the call below still
            // runs.
            this.fLogger.error("HttpClientCorrelationTracer::ITracer_startTrace:" + TibcoBWUtils.dumpStackTrace(t));
        }
        // Runs whether or not insertion is enabled and even after a failure above.
        super.ITracer_startTrace(tracerIndex, invocationData);
    }
}
