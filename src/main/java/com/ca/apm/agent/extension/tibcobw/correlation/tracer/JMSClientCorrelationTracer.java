/*
 * Adds a correlation id to outgoing messages when JMS correlation insertion is enabled. The start
 * hook takes the traced call's second argument, flags the next cross-process call as non-blocking,
 * and sets the id on the message as the string property "CorID" by reflection. The finish hook
 * runs the parent's finish only under the same flag.
 */
package com.ca.apm.agent.extension.tibcobw.correlation.tracer;

import com.ca.apm.agent.extension.tibcobw.util.TibcoBWUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.transactiontrace.CorrelationId;
import com.wily.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.wily.util.properties.AttributeListing;

import java.lang.reflect.Method;

/**
 * Client Transaction tracer to handle JMS send transaction correlation
 */
public class JMSClientCorrelationTracer extends ClientCorrelationTracer {
    public JMSClientCorrelationTracer(IAgent agent, AttributeListing attributes, ProbeIdentification identification, Object sampleTracedObject) {
        super(agent, attributes, identification, sampleTracedObject);
    }

    @Override
    public void ITracer_finishTrace(int tracerIndex, InvocationData invocationData) {
        if (TibcoBWUtils.correlationJMSInsertionEnabled()) {
            super.ITracer_finishTrace(tracerIndex, invocationData);
        }
    }

    @Override
    public void ITracer_startTrace(int tracerIndex, InvocationData invocationData) {
        try {
            if (TibcoBWUtils.correlationJMSInsertionEnabled()) {
                // Index 1 is the traced method's second argument; a null argument skips
                // correlation entirely.
                Object currentMessageObject = invocationData.getInvocationParameterAsObject(1);
                if (currentMessageObject != null) {
                    SharedCrossProcessData sharedData = this.getComponentTracer().getCrossProcessDataCache();
                    sharedData.markNextCrossProcessCallAsNonBlocking();
                    String correlationString = new CorrelationId().getOutgoingCorrelationIdStrippedForHeader();
                    // A null id leaves the message unchanged.
                    if (correlationString != null) {
                        // Looked up on the runtime class with getMethod, so only a public
                        // setStringProperty(String, String) is found; a missing method throws and
                        // is caught below.
                        Method mSetStringProperty = currentMessageObject.getClass().getMethod("setStringProperty", new Class[] { String.class, String.class });
                        mSetStringProperty.setAccessible(true);
                        mSetStringProperty.invoke(currentMessageObject, new Object[] { "CorID", correlationString });
                    }
                }
            }
        }
        catch (Exception t) {
            // Any failure, including reflection errors, is logged with its stack trace and
            // swallowed, so the traced call itself proceeds.
            this.fLogger.error("JMSClientCorrelationTracer ITracer_startTrace exception " + TibcoBWUtils.dumpStackTrace(t));
        }
    }
}
