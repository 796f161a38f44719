/*
 * Records when a subprocess starts by storing a time in its parent job's variables map under the
 * tracer's component name, where SubprocessFinishTracer reads it back, and raises the shared
 * concurrent-invocation count for that component in TibcoRefCache. The work runs in doOnEndTrace,
 * so the stored time is the wall-clock finish of the traced start call.
 */
package com.ca.apm.agent.extension.tibcobw.processes.tracer;

import com.ca.apm.agent.extension.tibcobw.util.TibcoBWException;
import com.ca.apm.agent.extension.tibcobw.util.TibcoBWUtils;
import com.ca.apm.agent.extension.tibcobw.util.TibcoRefCache;
import com.ca.apm.agent.extension.tibcobw.util.TibcoReflectionUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.IInvocationDataParameterCallback;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.introscope.agent.trace.hc2.BlamePointTracer;
import com.wily.introscope.agent.trace.hc2.WilyTransactionElement;
import com.wily.util.properties.AttributeListing;

import java.util.HashMap;
import java.util.Map;

/**
 * Tracer that records the start time of a subprocess in its parent job.
 */
public class SubprocessStartTracer extends BlamePointTracer implements IInvocationDataParameterCallback {

	private static final String TRACER_NAME = "SubprocessStartTracer: ";

	public SubprocessStartTracer(IAgent agent, AttributeListing parameters, ProbeIdentification aPI, Object sampleTracedObject) {
		super(agent, parameters, aPI, sampleTracedObject);

	}

	public void doOnEndTrace(int tracerIndex, IStackElement elementData, ITransactionElement element) {
		WilyTransactionElement we = (WilyTransactionElement) element;

		// invocation data is stored in parameters
		InvocationData data = (InvocationData) elementData;

		we.getStartTraceBlamePoint();

		updateCustomMetricsIfAnywithTracerIndex(data, tracerIndex);
	}

	
	public void doOnStartTrace(int tracerIndex, IStackElement elementData, ITransactionElement element) {
		InvocationData data = (InvocationData)elementData;
		data.setStartCursorAt(element,tracerIndex);
	}

	
	protected long getFilterEnablerBit() {
		return 8L;
	}

	private HashMap getJobHashMap(Object createdJobObject) throws TibcoBWException {
		HashMap variablesMap = null;
		try {
			variablesMap = (HashMap) TibcoReflectionUtils.getFJobM(createdJobObject).get(createdJobObject);
		} catch (Exception e) {
			throw new TibcoBWException(TRACER_NAME, e.getMessage(), e);
		}

		return variablesMap;
	}

	
	/**
	 * The process name is logged at debug level even when null, but only a non-empty name becomes
	 * the "business process" parameter; the actual path is added whenever present.
	 */
	public void IInvocationDataParameterCallback_addParameters(InvocationData data, Map params) {

		String businessProcessName = (String)data.get("com.ca.apm.agent.extension.tibcobw.SubprocessNameKey");
		boolean isDebugEnabled = TibcoBWUtils.getLogger().isDebugEnabled();
		if (isDebugEnabled) {
			TibcoBWUtils.getLogger().debug(TRACER_NAME + "ProcessName for SOA TT Filter = " + businessProcessName);
		}
		if (businessProcessName != null && businessProcessName.length() > 0){
			params.put("business process", businessProcessName);
		}
		String actualPath = (String) data.get("Actual Path");
		if (actualPath != null)
			params.put("Actual Path", actualPath);
	}

	/**
	 * Registering the callback before the superclass starts the trace lets the parameters above
	 * reach it.
	 */
	public void ITracer_startTrace(int tracerIndex, InvocationData invocationdata) {
		invocationdata.setParameterCallback(this);
		super.ITracer_startTrace(tracerIndex, invocationdata);
	}

	private void setJobHashMap(Object createdJobObject, HashMap variablesMap) throws TibcoBWException {
		try {
			TibcoReflectionUtils.getFJobM(createdJobObject).set(createdJobObject, variablesMap);
		}

		catch (Exception e) {
			throw new TibcoBWException(TRACER_NAME, e.getMessage(), e);
		}

	}

	/**
	 * The parent job is the invocation's target object, not a parameter. A null map is replaced by
	 * a new one that is written back to the job. A time is stored only when the component has none
	 * yet, so a repeated start before its finish keeps the earliest value, while the concurrency
	 * count is incremented on every call. Reflection failures are logged at debug level and skip
	 * the increment.
	 */
	protected void updateCustomMetricsIfAnywithTracerIndex(InvocationData data, int index) {
		String component = data.getComponentNameAt(index);
		Object objparentJob = data.getInvocationObject();
		HashMap variablesMap;
		try {
			variablesMap = getJobHashMap(objparentJob);
			if (variablesMap == null) {
				variablesMap = new HashMap();
			}
			if (!variablesMap.containsKey(component)) {
				long sttime = data.getWallClockFinishTime();
				variablesMap.put(component, String.valueOf(sttime));
				setJobHashMap(objparentJob, variablesMap);
			}
			TibcoRefCache.incrementCICount(component);
		} catch (TibcoBWException e) {
			TibcoBWUtils.getLogger().debug(e.getMessage(), e);
		}
	}
}
