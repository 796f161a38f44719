/*
 * Stamps a correlation identity into a job's process-context map when the traced call finishes, so
 * that later tracers on the same job can pick it up. ITracer_finishTrace reads the map held in a
 * reflected field of the invocation object. Only when that map has no "CorID" entry does it build
 * fresh outgoing correlation data and hand it to duringCorrelationDataExist. That method stores
 * the data, may record the frontend for the ID, and writes the map back to the field. The base
 * tracer's finish logic runs afterwards, even after a caught exception.
 */
package com.ca.apm.agent.extension.tibcobw.correlation.tracer;

import com.ca.apm.agent.extension.tibcobw.util.TibcoBWUtils;
import com.ca.apm.agent.extension.tibcobw.util.TibcoMBBSUtil;
import com.ca.apm.agent.extension.tibcobw.util.TibcoReflectionUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.correlation.CrossProcessCorrelationAdmin;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.transactiontrace.CorrelationId;
import com.wily.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.wily.introscope.agent.transactiontrace.ThreadCorrelationId;
import com.wily.util.properties.AttributeListing;

import java.util.HashMap;

public class JobCreatorCorrelationTracer extends CorrelationTracer 
{

	public JobCreatorCorrelationTracer(IAgent agent, AttributeListing parameters,
			ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}
	
	/**
	 * Stores the data under "CorID". When MBBS is enabled, it registers invocationdata as the
	 * frontend for the cache's correlation ID, but only if none is registered yet, so the first
	 * job seen for an ID keeps its frontend. The map is written back last, so a new map created by
	 * the caller becomes the field's value.
	 */
	private void duringCorrelationDataExist(Object correlationData,
			HashMap ctxMap, InvocationData invocationdata, boolean debug,
			Object processContext, SharedCrossProcessData cache) {
		
		if(debug)
		{
			fLogger.debug( "JobCreatorCorrelationTracer::ITracer_finishTrace Inserting Correlation Id "+correlationData );	
		}	
		
		ctxMap.put("CorID", correlationData);
		
		if (TibcoBWUtils.isMBBSEnabled())
		{
			String corId = cache.getCorrelationID();
			Object frontEnd = TibcoMBBSUtil.getFrontend(corId);
			if(frontEnd == null)
			{
				if(invocationdata != null)
				{
					TibcoMBBSUtil.addFrontendEntry(corId, invocationdata);
					if(debug)
					{
						fLogger.debug(new StringBuilder()
						.append("JobCreatorCorrelationTracer:: Adding frontend: ")
						.append(TibcoMBBSUtil.getLastFrontendCursor (invocationdata))
						.append(" for id:")
						.append(corId).toString());
					}
				}
			}
		}
		
		setProcessContextMap(processContext, ctxMap);
	}
	
	/**
	 * Returns null instead of throwing when the reflective read fails; the caller then starts from
	 * an empty map.
	 */
	private HashMap getProcessContextMap(Object processContext) {
		HashMap ctxMap = null;
		try {
			ctxMap = (HashMap) TibcoReflectionUtils.getFJobM(processContext)
			.get(processContext);
		} catch (Exception e) {
			fLogger.info("Exception in getProcessContextMap :", e);
		}
		return ctxMap;
	}
	
	
	
	@Override
	public void ITracer_finishTrace(int traceIndex, InvocationData invocationdata) {
		Object processContext = invocationdata.getInvocationObject();
		boolean debug = fLogger.isDebugEnabled();
		try {
			Object correlationData = null;

			HashMap ctxMap = null;
			if(processContext != null)
			{
				ctxMap = getProcessContextMap(processContext);
			}

			if (ctxMap == null) {
				ctxMap = new HashMap();
			}

			// An existing "CorID" means this context was already stamped, so it is left as is and
			// repeat finishes don't replace it.
			if (!ctxMap.containsKey("CorID")) 
			{
				new CorrelationId();

				SharedCrossProcessData cache = CrossProcessCorrelationAdmin
						.getCrossProcessCorrelationCache();
				
				cache.markNextCrossProcessCallAsNonBlocking();

				// The serialization setting decides the form of the stored value: either the
				// cache's serializable snapshot or the thread correlation ID as a string. Readers
				// of "CorID" must cast to the same form.
				if (TibcoBWUtils.isSerializationEnabled()) {
					correlationData = cache.getOutgoingSerializableInstance();
					fLogger.debug("Cross Process data serialization is enabled, if checkpoints are failing change the property value to false");
				} else {
					correlationData = new ThreadCorrelationId().getOutgoingStringFromInstance();
				}

				if (correlationData != null) {
					duringCorrelationDataExist(correlationData, ctxMap,
							invocationdata, debug, processContext, cache);
				}
			}
		} catch (Exception t) {
			fLogger.error("JobCreatorCorrelationTracer:ITracer_finishTrace : Unexpected Error.", t);
			TibcoBWUtils.dumpStackTrace(t);
		}
		super.ITracer_finishTrace(traceIndex, invocationdata);
	}
	
	private void setProcessContextMap(Object processContext, HashMap ctxMap) {
		try {
			TibcoReflectionUtils.getFJobM(processContext).set(processContext, ctxMap);
		} catch (Exception e) {
			fLogger.info("Exception in setProcessContextMap :", e);
		}
	}
	
	
}
