/*
 * Carries a correlation identity between traced process calls through the "CorID" entry of the
 * process-context map. On start, a stored "CorID" is applied to the agent's cross-process state,
 * and in that case a caller node ID from a web-service client or backend is cleared. On finish, a
 * transaction-trace ID is ensured and fresh outgoing correlation data replaces "CorID". The map is
 * then written both to the reflected field and to the invocation data under "Context_M". Both
 * phases prefer a map cached under "Context_M" over the reflected field and fall back to an empty
 * map.
 */
package com.ca.apm.agent.extension.tibcobw.correlation.tracer;

import com.ca.apm.agent.extension.tibcobw.util.TibcoBWUtils;
import com.ca.apm.agent.extension.tibcobw.util.TibcoReflectionUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.blame.ComponentTracer;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.transactiontrace.CorrelationId;
import com.wily.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.wily.introscope.agent.transactiontrace.ThreadCorrelationId;
import com.wily.introscope.spec.server.transactiontrace.GUIDGenerator;
import com.wily.util.properties.AttributeListing;

import java.util.HashMap;

public class ProcessCorrelationTracer extends CorrelationTracer {

    /**
     * Substrings of the incoming caller node ID that make ctxContainsCorrattr reset it to the
     * empty string; matching either one is enough.
     */
    private static final String[] excludeComponents = {"WebServices|Client", "Backends|"};
    private static GUIDGenerator sGuidGenerator = GUIDGenerator.getInstance();

    public ProcessCorrelationTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
                                    Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }

    /**
     * The stored value is cast to the form selected by the serialization setting. With
     * serialization on, the cache is synced from a serializable snapshot; with it off, a
     * ThreadCorrelationId is built from the string. If the value was stored under the other
     * setting, the cast throws and ITracer_startTrace catches it.
     */
    private void ctxContainsCorrattr(HashMap ctxMap, boolean isDebugEnabled) {
        Object correlationData = null;
        SharedCrossProcessData sharedCache = ComponentTracer.staticGetCrossProcessDataCache();
        if (TibcoBWUtils.isSerializationEnabled()) {
            correlationData = ctxMap.get("CorID");
            sharedCache.syncCache((SharedCrossProcessData.SerializableSharedCrossProcessData) correlationData);
        } else {
            correlationData = ctxMap.get("CorID");
            new ThreadCorrelationId((String) correlationData);
        }
        if (isDebugEnabled) {
            fLogger.debug(new StringBuilder().append("ProcessCorrelationTracer Correlation ID :").append(correlationData)
                    .toString());
        }
        if (isDebugEnabled) {
            fLogger.debug(new StringBuilder().append("ProcessCorrelationTracer NBThreadTxn = ")
                    .append(sharedCache.getStringParamIn("NBThreadTxn")).toString());
        }
        getComponentTracer();
        // Clear the caller node id when the incoming call came from a web service client or a backend
        if ((ComponentTracer.staticGetCrossProcessDataCache().getIncomingCalledByNodeId().contains(excludeComponents[0]))
                || (ComponentTracer.staticGetCrossProcessDataCache().getIncomingCalledByNodeId()
                .contains(excludeComponents[1]))) {
            getComponentTracer();
            ComponentTracer.staticGetCrossProcessDataCache().setIncomingCalledByNodeId("");
        }
    }

    private HashMap getProcessContextMap(Object processContext) {
        HashMap ctxMap = null;
        try {
            ctxMap = (HashMap) TibcoReflectionUtils.getFJobM(processContext).get(processContext);
        } catch (Exception e) {
            fLogger.error("Exception in getProcessContextMap :", e);
        }
        return ctxMap;
    }

    @Override
    public void ITracer_finishTrace(int traceIndex, InvocationData data) {
        SharedCrossProcessData cache = null;
        Object processContext = data.getInvocationParameterAsObject(0);
        Object correlationData = null;

        cache = getComponentTracer().getCrossProcessDataCache();
        String transactionId = cache.getStringParamOut("TxnTraceId");
        // A transaction-trace ID is generated only when the outgoing parameters lack one, so an ID
        // set earlier in the same flow is kept.
        if (transactionId == null) {
            cache.addParamOut("TxnTraceId", sGuidGenerator.generateKey());
        }

        // A map already cached on the invocation data under "Context_M" is used before the
        // reflected field is read; an empty map is used when neither yields one.
        Object ctxObj = data.get("Context_M");
        HashMap ctxMap;
        if (ctxObj == null) {
            ctxMap = getProcessContextMap(processContext);
        } else {
            ctxMap = (HashMap) ctxObj;
        }
        if (ctxMap == null) {
            ctxMap = new HashMap();
        }

        CorrelationId id = new CorrelationId();
        TibcoBWUtils.getLogger()
                .debug(new StringBuilder().append("ProcessCorrelationTracer Correlation Id ").append(id).toString());
        SharedCrossProcessData sharedCrossCache = getComponentTracer().getCrossProcessDataCache();
        sharedCrossCache.markNextCrossProcessCallAsNonBlocking();
        if (TibcoBWUtils.isSerializationEnabled()) {
            correlationData = sharedCrossCache.getOutgoingSerializableInstance();
            fLogger.debug("Cross Process data serialization is enabled, if checkpoints are failing change the property value to false");
        } else {
            correlationData = new ThreadCorrelationId().getOutgoingStringFromInstance();
        }
        // Unlike the job-creator tracer, this always overwrites "CorID", so each finish publishes
        // the latest outgoing correlation data.
        ctxMap.put("CorID", correlationData);
        setProcessContextMap(processContext, ctxMap);
        // Caching the map on the invocation data lets a later lookup of "Context_M" skip the
        // reflective read.
        data.put("Context_M", ctxMap);
    }

    @Override
    public void ITracer_startTrace(int tracerIndex, InvocationData data) {
        Object processContext = data.getInvocationParameterAsObject(0);
        boolean isDebugEnabled = fLogger.isDebugEnabled();
        try {
            HashMap ctxMap;
            Object ctxObj = data.get("Context_M");
            if (ctxObj == null) {
                ctxMap = getProcessContextMap(processContext);
            } else {
                ctxMap = (HashMap) ctxObj;
            }

            if (ctxMap == null) {
                ctxMap = new HashMap();
            }

            // Without a "CorID" entry nothing is applied, and the start does no further work.
            if (ctxMap.containsKey("CorID")) {
                ctxContainsCorrattr(ctxMap, isDebugEnabled);
            }

        } catch (Exception t) {

            // Any failure, including a cast mismatch, is only logged at debug level, and the
            // traced call proceeds.
            TibcoBWUtils.getLogger().debug(t);
        }
    }

    private void setProcessContextMap(Object processContext, HashMap ctxMap) {
        try {
            TibcoReflectionUtils.getFJobM(processContext).set(processContext, ctxMap);
        } catch (Exception e) {
            fLogger.error("Exception in setProcessContextMap :", e);
        }
    }
}
