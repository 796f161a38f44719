/*
 * HTTP server tracer that, when HTTP reading is enabled, looks up the "CorID" header on the
 * incoming request through reflection. A non-empty value is passed to the CorrelationId
 * constructor; otherwise a CorrelationId is built with no arguments. Only startTrace is
 * overridden, and unlike the HTTP client tracer it does not call the parent start. Exceptions are
 * logged and never propagate.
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
 * Tracer for the Correlation of HTTP transactions
 */
public class HttpServerCorrelationTracer extends CorrelationTracer {
    public HttpServerCorrelationTracer(IAgent agent, AttributeListing attributes, ProbeIdentification identification, Object sampleTracedObject) {
        super(agent, attributes, identification, sampleTracedObject);
    }

    @Override
    public void ITracer_startTrace(int tracerIndex, InvocationData invocationData) {
        try {
            if (TibcoBWUtils.correlationHTTPReadEnabled()) {
                // Read once so the debug checks below do not repeat the lookup.
                boolean debugOn = fLogger.isDebugEnabled();
                Object firstParameter = invocationData.getInvocationParameterAsObject(0);
                Object correlationValue = TibcoReflectionUtils.getMGetHeader(firstParameter, new Class[] { String.class }, new Object[] { "CorID" });
                // Null and empty are both treated as no header. A header value of "" therefore
                // takes the else branch.
                if ((correlationValue != null) && (!correlationValue.equals(""))) {
                    // The object is discarded. Only the effect of constructing it with the
                    // incoming value matters here.
                    new CorrelationId(correlationValue.toString());
                    SharedCrossProcessData sharedData = this.getComponentTracer().getCrossProcessDataCache();
                    if (debugOn) {
                        // Diagnostic only. The shared data is read for logging and not changed
                        // here.
                        fLogger.debug("HttpServerCorrelationTracer NBThreadTxn = " + sharedData.getStringParamIn("NBThreadTxn"));
                    }
                }
                else {
                    if (debugOn) {
                        this.fLogger.debug("HttpServerCorrelationTracer ITracer_startTrace no header");
                    }
                    // Built even when debug is off, so a no-argument CorrelationId is constructed
                    // for every request without a usable header.
                    CorrelationId corIdTmp = new CorrelationId();
                    if (debugOn) {
                        this.fLogger.debug("HttpServerCorrelationTracer Correlation ID is: " + corIdTmp.getOutgoingCorrelationIdStrippedForHeader());
                    }
                }
            }
        }
        catch (Exception t) {
            // Logged and swallowed so the exception does not leave startTrace.
            this.fLogger.error("HttpServerCorrelationTracer ITracer_startTrace exception ", t);
        }
    }
}
