/*
 * Carries the transaction correlation from a parent Tibco job into a job it spawns, once the
 * spawning call returns. The invocation object is the parent job context and the return value is
 * the spawned one; each context's map is read and written through a reflected field.
 * setCorInfoInParentProcess first makes sure a TxnTraceId exists, creates a CorrelationId, marks
 * the next cross-process call as non-blocking and stores the outgoing correlation under "CorID" in
 * the parent map. ITracer_finishTrace then copies that entry into the spawned map and flags it
 * with "is_Spawned". The serialization setting picks whether the stored value is a serializable
 * data object or a String.
 */
package com.ca.apm.agent.extension.tibcobw.correlation.tracer;

import com.ca.apm.agent.extension.tibcobw.util.TibcoBWUtils;
import com.ca.apm.agent.extension.tibcobw.util.TibcoReflectionUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.transactiontrace.CorrelationId;
import com.wily.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.wily.introscope.agent.transactiontrace.ThreadCorrelationId;
import com.wily.introscope.spec.server.transactiontrace.GUIDGenerator;
import com.wily.util.properties.AttributeListing;

import java.util.HashMap;

public class SpawnedProcessCorrelationTracer extends CorrelationTracer {
	private static GUIDGenerator sGuidGenerator = GUIDGenerator.getInstance();

	public SpawnedProcessCorrelationTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

	/**
	 * Returns null on any reflection failure, and callers then use an empty map instead.
	 */
	private HashMap getProcessContextMap(final Object processContext) {
		HashMap ctxMap = null;
		try {
			ctxMap = (HashMap) TibcoReflectionUtils.getFJobM(processContext).get(processContext);
		} catch (final Exception e) {
			fLogger.error("SpawnedProcessCorrelationTracer::Error in getProcessContextMap :"+TibcoBWUtils.dumpStackTrace(e));
		}
		return ctxMap;
	}

	@Override
	public void ITracer_finishTrace(final int tracerIndex, final InvocationData data) {
		try {
			final Object parentProcessContext = data.getInvocationObject();
			final boolean debug = this.fLogger.isDebugEnabled();
			Object correlationData = null;
			setCorInfoInParentProcess(parentProcessContext);

			final Object spawnedProcessContext = data.getInvocationReturnValueAsObject();

			if ((parentProcessContext== null) || (spawnedProcessContext == null)) {
				return;
			}

			HashMap parentCtxMap = getProcessContextMap(parentProcessContext);
			HashMap spawnedCtxMap = getProcessContextMap(spawnedProcessContext);
			if (parentCtxMap == null) {
				parentCtxMap = new HashMap();
			}
			if (spawnedCtxMap == null) {
				spawnedCtxMap = new HashMap();
			}

			// The key is missing when setCorInfoInParentProcess got no correlation data or could
			// not write the parent map.
			if(parentCtxMap.containsKey("CorID")) {
				if(TibcoBWUtils.isSerializationEnabled()) {
					correlationData = (SharedCrossProcessData.SerializableSharedCrossProcessData)parentCtxMap.get("CorID");
				} else {
					correlationData = (String)parentCtxMap.get("CorID");
				}
				if (debug) {
					this.fLogger.debug("Found Correlation ID from Parent Job:" + correlationData);
				}

				if (correlationData != null) {
					spawnedCtxMap.put("CorID", correlationData);
				}
				// The field is given this same map object, so the "is_Spawned" entry added on the
				// next line is still seen through the job.
				setProcessContextMap(spawnedProcessContext, spawnedCtxMap);
				spawnedCtxMap.put("is_Spawned", "true");
			} else {
				if (debug) {
					this.fLogger.debug("Could not set the Correlation Id in spawned job.");
				}
			}

			data.IParameterizedMethodTracer_setReturnValue(spawnedProcessContext);
		} catch (final Exception e) {

			this.fLogger.debug("SpawnedProcessCorrelationTracer:ITracer_finishTrace : Error in correlation");
		}
		super.ITracer_finishTrace(tracerIndex, data);
	}

	private void setCorInfoInParentProcess(final Object parentContext) {
		SharedCrossProcessData cacheG = null;
		Object correlationData = null;

		cacheG = getComponentTracer().getCrossProcessDataCache();
		final String transactionId = cacheG.getStringParamOut("TxnTraceId");

		// A transaction ID is generated only when the cache does not already hold one.
		if (transactionId == null) {
			cacheG.addParamOut("TxnTraceId", sGuidGenerator.generateKey());
		}

		HashMap ctxMap = getProcessContextMap(parentContext);
		if (ctxMap == null) {
			ctxMap = new HashMap();
		}
		new CorrelationId();
		final SharedCrossProcessData cache = getComponentTracer().getCrossProcessDataCache();
		cache.markNextCrossProcessCallAsNonBlocking();

		// With serialization enabled the object form from the cache is stored; otherwise the
		// thread's correlation is stored as a string.
		if(TibcoBWUtils.isSerializationEnabled()) {
			correlationData = cache.getOutgoingSerializableInstance();
		} else {
			correlationData = new ThreadCorrelationId().getOutgoingStringFromInstance();
		}

		if(correlationData!=null) {
			ctxMap.put("CorID", correlationData);
		}

		setProcessContextMap(parentContext, ctxMap);
	}

	/**
	 * Writes the map back into the context's field; on failure the map is not attached and only a
	 * debug message is logged.
	 */
	private void setProcessContextMap(final Object processContext, final HashMap ctxMap) {
		try {

			TibcoReflectionUtils.getFJobM(processContext).set(processContext, ctxMap);
		} catch (final Exception e) {
			this.fLogger.debug("SpawnedProcessCorrelationTracer::Error in setProcessContextMap :"+e.toString());
		}
	}
}
