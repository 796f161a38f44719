/*
 * Reports a subprocess's response time, response count and concurrency when its traced call ends,
 * using the start time SubprocessStartTracer left in the job's variables map under the same tracer
 * component name. doOnEndTrace takes that entry out of the map and writes the map back to the job,
 * so each stored start is reported once, then updates the repositories held by the start blame
 * point element recorded in doOnStartTrace.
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
import com.wily.introscope.agent.trace.cas.IRepository;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.introscope.agent.trace.hc2.BlamePointTracer;
import com.wily.introscope.agent.trace.hc2.WilyTransactionElement;
import com.wily.util.properties.AttributeListing;

import java.util.HashMap;
import java.util.Map;

/**
 * Tracer that reports subprocess metrics when a subprocess finishes.
 */
public class SubprocessFinishTracer extends BlamePointTracer implements IInvocationDataParameterCallback {

	private static final String TRACER_NAME = "JobCourierTracer: ";

	public SubprocessFinishTracer(IAgent agent, AttributeListing parameters, ProbeIdentification aPI, Object sampleTracedObject) {
		super(agent, parameters, aPI, sampleTracedObject);

	}

	
	/**
	 * Invocation parameter 0 is taken as the job. A reflection failure is logged at debug level
	 * and also skips the concurrency update below.
	 */
	public void doOnEndTrace(int tracerIndex, IStackElement dataElement, ITransactionElement element) {
		WilyTransactionElement we = (WilyTransactionElement) element;

		// invocation data is stored in parameters
		InvocationData data = (InvocationData) dataElement;

		WilyTransactionElement start = (WilyTransactionElement) we.getStartTraceBlamePoint();

		// take the stored start time of the subprocess from the job
		Object objcreatedJob = data.getInvocationParameterAsObject(0);
		String component = data.getComponentNameAt(tracerIndex);
		HashMap variablesMap = null;
		try {
			variablesMap = getJobHashMap(objcreatedJob);//getting variable map from job
			if (variablesMap != null && variablesMap.containsKey(component)) {
				String st = (String) variablesMap.get(component);
				// Removing the key before writing the map back means a later finish for the same
				// component without a new start reports no response time, though it still updates
				// concurrency.
				variablesMap.remove(component);
				setJobHashMap(objcreatedJob, variablesMap);
				updateCustomMetricsIfAny(st, start, data);
			}
			long endTime = data.getWallClockFinishTime();
			// The concurrency update runs whether or not a start time was found, but the shared
			// count in TibcoRefCache is decremented only when the start element holds a
			// concurrent-invocations repository; the new count is written with the non-combining
			// updater, together with the finish time and the invocation data's hash code.
			IRepository cin = start.getConcurrentInvocations();
			int hashcode = data.hashCode();
			if (cin != null) {
				int count = TibcoRefCache.decrementCICount(component);
				cin.update(BlamePointTracer.getNonCombiningUpdater(), count, endTime, hashcode);
			}
		} catch (TibcoBWException e) {
			TibcoBWUtils.getLogger().debug(e.getMessage(), e);
		}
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
		}

		catch (Exception e) {
			throw new TibcoBWException(TRACER_NAME, e.getMessage(), e);
		}
		return variablesMap;
	}

	
	public void IInvocationDataParameterCallback_addParameters(InvocationData data, Map params) {

		String businessProcessName = (String)data.get("com.ca.apm.agent.extension.tibcobw.SubprocessNameKey");
		if (businessProcessName != null && businessProcessName.length() > 0){
			params.put("business process", businessProcessName);
		}	
		String actualPath = (String) data.get("Actual Path");
		if (actualPath != null)
			params.put("Actual Path", actualPath);
	}

	/**
	 * The callback is set before the superclass starts the trace, so the business process name and
	 * actual path are added to its parameters.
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
	 * Elapsed time is the wall-clock finish minus the parsed start, so "5000" finishing at 5320
	 * gives 320 ms; each repository is updated only if the start element holds one.
	 */
	protected void updateCustomMetricsIfAny(String st, WilyTransactionElement start, InvocationData data) {
		long startTime = Long.parseLong(st);
		long endTime = data.getWallClockFinishTime();
		long elapsed = endTime - startTime;
		int hashcode = data.hashCode();
		IRepository rep = start.getTimerRepository();
		if (rep != null) {
			rep.update(BlamePointTracer.getUpdater(), elapsed, endTime, hashcode);
		}
		rep = start.getPerIntervalRepository();
		if (rep != null) {
			rep.update(BlamePointTracer.getIncreaser(), 0L, endTime, hashcode);
		}
	}

}
