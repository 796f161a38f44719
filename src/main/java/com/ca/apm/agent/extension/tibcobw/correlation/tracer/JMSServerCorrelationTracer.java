/*
 * JMS server tracer that, when JMS reading is enabled, takes a correlation id from a property of
 * the received message. It passes that id to CorrelationId with a true flag. When MBBS is enabled,
 * it reports the cache's correlation id from before and after that step to
 * TibcoMBBSUtil.updateFrontend. A message with no id changes nothing apart from debug logging. All
 * exceptions are caught and logged.
 */
package com.ca.apm.agent.extension.tibcobw.correlation.tracer;

import com.ca.apm.agent.extension.tibcobw.util.TibcoBWUtils;
import com.ca.apm.agent.extension.tibcobw.util.TibcoMBBSUtil;
import com.ca.apm.agent.extension.tibcobw.util.TibcoReflectionUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.transactiontrace.CorrelationId;
import com.wily.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.wily.util.properties.AttributeListing;

/**
 * Server side tracer that reads the correlation id from received JMS messages
 */
public class JMSServerCorrelationTracer extends CorrelationTracer {
    public JMSServerCorrelationTracer(IAgent agent, AttributeListing attributes, ProbeIdentification identification, Object sampleTracedObject) {
        super(agent, attributes, identification, sampleTracedObject);
    }

    @Override
    public void ITracer_startTrace(int tracerIndex, InvocationData invocationData) {
        // Checked before the try block, so a disabled tracer returns without reading the message.
        if (!TibcoBWUtils.correlationJMSReadEnabled()) {
            return;
        }
        boolean debug = fLogger.isDebugEnabled();
        try {
            // The message is the second argument of the traced method.
            Object currentMessageObject = invocationData.getInvocationParameterAsObject(1);
            // The property value is cast to String. A non-String value throws ClassCastException,
            // which the catch below logs.
            String corIDAsString = (String) TibcoReflectionUtils.getMGetObjectProperty(currentMessageObject, new Class[] { String.class }, new Object[] { "CorID" });
            // The fallback property is read only when "CorID" is null or empty. For example, with
            // CorID "" and CorIDForSOAPInvocation "abc", the id used is "abc".
            if ((corIDAsString == null) || (corIDAsString.equals(""))) {
                corIDAsString = (String) TibcoReflectionUtils.getMGetObjectProperty(currentMessageObject, new Class[] { String.class }, new Object[] { "CorIDForSOAPInvocation" });

            }

            if ((corIDAsString != null) && (!corIDAsString.equals(""))) {
                // Read before the CorrelationId is built, so the pre-adoption value is kept for
                // the MBBS update below.
                String prevCorID = this.getComponentTracer().getCrossProcessDataCache().getCorrelationID();
                new CorrelationId(corIDAsString, true);
                SharedCrossProcessData sharedData = this.getComponentTracer().getCrossProcessDataCache();
                if (debug) {
                    fLogger.debug("JMSServerCorrelationTracer NBThreadTxn = " + sharedData.getStringParamIn("NBThreadTxn"));
                }

                // The cache is read again after construction, and that value is passed together
                // with the earlier one.
                if (TibcoBWUtils.isMBBSEnabled()) {
                    String newCorID = this.getComponentTracer().getCrossProcessDataCache().getCorrelationID();
                    TibcoMBBSUtil.updateFrontend(prevCorID, newCorID);
                }
            }
            else {

                // Without an id the shared data is left untouched.
                if (debug) {
                    this.fLogger.debug("JMSServerCorrelationTracer ITracer_startTrace no correlation id in JMS Message");
                }
            }
        }
        catch (Exception t) {
            // The full stack trace is logged and the exception is swallowed, so it does not leave
            // startTrace.
            this.fLogger.error("JMSServerCorrelationTracer ITracer_startTrace exception " + TibcoBWUtils.dumpStackTrace(t));
        }
    }
}
