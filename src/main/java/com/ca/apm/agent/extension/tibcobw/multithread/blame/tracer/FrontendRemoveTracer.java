/*
 * On TIBCO engine threads with MBBS enabled, drops the frontend recorded for the current
 * correlation id when the traced call finishes. The entry is kept if the process context passed as
 * the call's first argument marks the process as spawned. The spawned check reads a map held in a
 * field of that context, found by reflection. The start and end hooks and the repository do
 * nothing, so all work happens in ITracer_finishTrace.
 */
package com.ca.apm.agent.extension.tibcobw.multithread.blame.tracer;

import com.ca.apm.agent.extension.tibcobw.util.TibcoBWUtils;
import com.ca.apm.agent.extension.tibcobw.util.TibcoMBBSUtil;
import com.ca.apm.agent.extension.tibcobw.util.TibcoReflectionUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.cas.IRepository;
import com.wily.introscope.agent.trace.cas.ISharedMetricHolder;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.introscope.agent.trace.hc2.ASingleMetricTracerFactory;
import com.wily.util.properties.AttributeListing;

import java.lang.reflect.Field;
import java.util.HashMap;

public class FrontendRemoveTracer extends ASingleMetricTracerFactory {

    @Override
    protected void doOnEndTrace(int tracerIndex, IStackElement stackElement, ISingleMetricHolder metricHolder) {
    }

    @Override
    protected void doOnStartTrace(int tracerIndex, IStackElement stackElement, ISingleMetricHolder metricHolder) {

    }

    /**
     * Reads the map from the field that TibcoReflectionUtils.getFJobM returns. Any failure is
     * logged and yields null, which remove treats as not spawned.
     */
    private HashMap getProcessContextMap(final Object processContext) {
        HashMap ctxMap = null;
        try {

            Field fJobM = TibcoReflectionUtils.getFJobM(processContext);

            ctxMap = (HashMap) fJobM.get(processContext);

        } catch (Exception e) {
            TibcoBWUtils.getLogger().error("SpawnedProcessCorrelationTracer::Error in getProcessContextMap :" +
                                                   TibcoBWUtils.dumpStackTrace(e));
        }

        return ctxMap;
    }

    public FrontendRemoveTracer(IAgent agent, AttributeListing attributes,
                                ProbeIdentification id, Object tracedObj) {
        super(agent, attributes, id, tracedObj);
    }

    @Override
    protected IRepository getRepository(InvocationData invocationData,
                                        ISharedMetricHolder sharedMetricHolder) {
        return null;
    }

    @Override
    public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
        if (TibcoBWUtils.isMBBSEnabled() && TibcoBWUtils.isTibcoEngineThread()) {
            // The first invocation parameter is taken as the process context; it may be null.
            Object processContext = data.getInvocationParameterAsObject(0);
            String correlationId = getComponentTracer().getCrossProcessDataCache().getCorrelationID();
            ITransactionElement frontend =
                TibcoMBBSUtil.getFrontend(correlationId);
            remove(frontend, processContext, true, correlationId);
        }
    }

    @Override
    public void ITracer_startTrace(int tracerIndex, InvocationData data) {
    }

    /**
     * Without a frontend, nothing is removed. A null context or a missing "is_Spawned" entry
     * removes the entry. Only the exact string "true" keeps it, so "TRUE" or "false" still
     * removes.
     */
    private void remove(ITransactionElement frontend, Object processContext,
                        boolean remove, String correlationId) {

        if (frontend != null) {
            if (processContext != null) {
                HashMap processContextMap =
                    getProcessContextMap(processContext);
                Object isSpawnObj =
                    processContextMap == null ? null : processContextMap.get("is_Spawned");
                if (isSpawnObj != null) {
                    String spawn = (String) isSpawnObj;
                    if ("true".equals(spawn)) {
                        remove = false;
                    }
                }

            }
            if (remove) {
                TibcoMBBSUtil.removeFrontendEntry(correlationId);
            }
        }
    }
}
