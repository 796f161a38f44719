/*
 * Reports TIBCO BW business process and nested subprocess metrics from a job-removal probe, using
 * start times kept in the job's own variables map. ITracer_startTrace toggles a per-thread flag in
 * JobThreadlocal: a call that finds it clear only sets it and marks JobRemovedThreadLocal, while a
 * call that finds it set runs callJobFinish and clears it. callJobFinish reflects the map out of
 * the job and reports each subprocess on the current track's task path, then the business process
 * itself. Each report goes through processMetrics, which registers four global gatherers for the
 * component if absent, updates them and may send an error snapshot.
 */
package com.ca.apm.agent.extension.tibcobw.processes.tracer;

import com.ca.apm.agent.extension.tibcobw.util.TibcoBWException;
import com.ca.apm.agent.extension.tibcobw.util.TibcoBWUtils;
import com.ca.apm.agent.extension.tibcobw.util.TibcoConstants;
import com.ca.apm.agent.extension.tibcobw.util.TibcoReflectionUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.blame.VirtualStack;
import com.wily.introscope.agent.feature.ErrorFeature;
import com.wily.introscope.agent.feature.VirtualStackFeatureHelper;
import com.wily.introscope.agent.trace.IInvocationDataParameterCallback;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.cas.AAgentMetricArray;
import com.wily.introscope.agent.trace.cas.IRepository;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.introscope.agent.trace.cas.SharedDataStructure2;
import com.wily.introscope.agent.trace.cas.SharedDataStructure3;
import com.wily.introscope.agent.trace.hc2.AverageMetricGathererWrapper;
import com.wily.introscope.agent.trace.hc2.BlamePointTracer;
import com.wily.introscope.agent.trace.hc2.CountMetricGathererWrapper;
import com.wily.introscope.agent.trace.hc2.WilyTransactionStructure;
import com.wily.introscope.spec.metric.AgentMetric;
import com.wily.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.wily.util.properties.AttributeListing;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

/**
 * Tracer that reports business process and subprocess metrics when a job is
 * removed.
 */
public class JobRemoveTracer extends ATibcoSingleInstanceTracer implements IInvocationDataParameterCallback {

	private static final String TRACER_NAME = "JobRemoveTracer: ";
	/**
	 * Reflected field holding the job's variables map. It is resolved only while this is null,
	 * from the class of the first job seen, and is then applied to every job on every thread, so
	 * all jobs are expected to share the class that declares it.
	 */
	private static Field jobVariablesField = null;
	private static final String K_SUBPROCESS_START_CHAR = ">";
	/**
	 * Prefix joined with a subprocess name to form both the key looked up for its start time and
	 * the component its metrics are reported under.
	 */
	private static final String K_PATH_SUBPROCSTART = "Tibco|Processes|Subprocesses|";
	private static final String K_ERROR_MSG = ":Process Killed";

	private static Field getJobVariablesField() {
		return jobVariablesField;
	}

	private static void setJobVariablesField(Field jobVariablesField) {
		JobRemoveTracer.jobVariablesField = jobVariablesField;
	}

	public JobRemoveTracer(IAgent agent, AttributeListing parameters, ProbeIdentification aPI, Object sampleTracedObject) {
		super(agent, parameters, aPI, sampleTracedObject);

	}

	/**
	 * Invocation parameter 0 is taken as the job being removed. Nothing is reported unless its
	 * variables map holds the business process start-time key. Any failure, including reflection
	 * errors and a non-numeric stored time, is wrapped in TibcoBWException for the caller to log.
	 */
	private void callJobFinish(InvocationData data) throws TibcoBWException {
		Object objJob = data.getInvocationParameterAsObject(0);
		String component = formatParameterizedName(data);
		HashMap variablesMap = null;
		try {
			variablesMap = getJobHashMap(objJob);//getting variable map from job
			if (variablesMap != null && variablesMap.containsKey("com.ca.apm.agent.extension.tibcobw.BPstarttimeKey")) {
				Object track = TibcoReflectionUtils.getMGetCurrentTrack(objJob);
				ifTrackExist(track, variablesMap, data);
				String st = (String) variablesMap.get("com.ca.apm.agent.extension.tibcobw.BPstarttimeKey");
				processMetrics(component, st, data);
			}
		} catch (Exception e) {
			throw new TibcoBWException(TRACER_NAME, e.getMessage(), e);
		} 
	}

	@Override
	protected void doOnAbortedTransactionEndTrace(int tracerIndex, IStackElement data) {
		// if you need/want to do something to the transaction structure, or run
		// worker tracer on it, do it here
		// (remember to fixup the doOnEndTrace() before you run it!!)
		// note that the data won't necessarily be ready for
		// transactiontracebuilder-esque tasks - you'll need to use
		// vadomain.gettransactioncache()
	}

	@Override
	public void doOnEndTrace(int tracerIndex, IStackElement elementData, ITransactionElement element) {
		// not doing anything

	}

	@Override
	public void doOnStartTrace(int tracerIndex, IStackElement elementData, ITransactionElement element) {
		// not doing anything

	}

	/**
	 * A null job makes the field lookup or read throw, and a field value that is not a HashMap
	 * fails the cast; both come back wrapped in TibcoBWException. Returns null when the field
	 * holds null.
	 */
	private HashMap getJobHashMap(Object createdJobObject) throws TibcoBWException {
		HashMap variablesMap = null;
		try {
			if (getJobVariablesField() == null) {
				Class clazz = createdJobObject.getClass();
				setJobVariablesField(TibcoReflectionUtils.getFieldReflection(TibcoConstants.KF_JOB_M, clazz, true));
			}
			variablesMap = (HashMap) jobVariablesField.get(createdJobObject);
		} catch (Exception e) {
			throw new TibcoBWException(TRACER_NAME, e.getMessage(), e);
		}
		return variablesMap;
	}

	/**
	 * Reports each subprocess on the track's task path from the innermost outwards, stopping once
	 * no '>' remains. For "A/x>B/y>C/z" the first pass takes the text between the last '>' (index
	 * 7) and the last '/' (index 9), "C", and cuts the path to "A/x>B/y"; the second pass takes
	 * "B" and leaves "A/x". A subprocess with no stored start time is skipped.
	 */
	private void ifTrackExist(Object track, HashMap variablesMap, InvocationData data) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		if (track != null) {
			Object objFullTaskName = TibcoReflectionUtils.getMGetFullTaskName(track);
			if (objFullTaskName != null) {
				String taskName = (String) objFullTaskName;
				String subcompname;
				int startindex;
				int lastindex;
				String tempProcname;
				// walk the nested subprocesses from the innermost outwards
				while (taskName.contains(K_SUBPROCESS_START_CHAR)) {
					subcompname = K_PATH_SUBPROCSTART;
					startindex = taskName.lastIndexOf('>');
					// Assumes the last '/' lies after the last '>'; otherwise substring throws and
					// callJobFinish wraps the exception.
					lastindex = taskName.lastIndexOf('/');
					tempProcname = taskName.substring(startindex + 1, lastindex);
					taskName = taskName.substring(0, startindex);
					subcompname = subcompname + tempProcname;
					Object substarttime = variablesMap.get(subcompname);
					if (substarttime != null) {
						processMetrics(subcompname, (String) substarttime, data);
					}
				}
			}
		}
	}

	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		// not doing anything

	}

	/**
	 * The parameter callback is registered on every call, so the actual path is added to the trace
	 * whichever branch runs.
	 */
	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		data.setParameterCallback(this);
		// A thread whose flag is clear only records that removal was reached; the report waits for
		// the next call on the same thread, which finds the flag set.
		if (!JobThreadlocal.isEnd()) {
			JobThreadlocal.setEnd(true);

			// mark that job removal was reached on this thread
			JobRemovedThreadLocal.setEntered(true);
		} else {
			try {
				callJobFinish(data);
			} catch (TibcoBWException e) {
				TibcoBWUtils.getLogger().debug(e.getMessage(), e);
			}
			// Removing the thread-local value returns the flag to its initial false, so the next
			// call on this thread starts the cycle again.
			JobThreadlocal.removeEndTh();
		}
	}

	/**
	 * st must be a decimal millisecond timestamp, or Long.parseLong throws NumberFormatException.
	 * Elapsed time is the invocation's wall-clock finish minus that start, so st "1000" with a
	 * finish of 1450 records 450 ms.
	 */
	private void processMetrics(String component, String st, InvocationData data) {
		long startTime = Long.parseLong(st);
		long endTime = data.getWallClockFinishTime();
		long elapsedTime = endTime - startTime;
		// create metrics for business process for TIBCO BW Business process
		// agent monitoring

		boolean isDebugEnabled = TibcoBWUtils.getLogger().isDebugEnabled();
		AgentMetric responseTimeMetric = getDataAccumulatorFactory().safeGetMetricOfType(component + ":" + "Average Response Time (ms)",
				1025,
				"Invalid Names:Invalid name given for an integer duration metric");
		AverageMetricGathererWrapper timerWrapper = AverageMetricGathererWrapper.getFactory(true);
		IRepository newResp = new SharedDataStructure2(timerWrapper);
		AAgentMetricArray responseTimeAAgentMetricArray = AAgentMetricArray.getInstance(responseTimeMetric);
		// putIntoGlobalGathererIfAbsent keeps any repository already registered for this metric,
		// so the wrapper built here is only used on a component's first report.
		WilyTransactionStructure.putIntoGlobalGathererIfAbsent(responseTimeAAgentMetricArray, newResp);

		AgentMetric responsePerIntervalMetric = getDataAccumulatorFactory().safeGetMetricOfType(
				component + ":" + "Responses Per Interval", 8194,
				"Invalid Names:Invalid name given for a long interval counter metric");
		CountMetricGathererWrapper perIntervalWrapper = CountMetricGathererWrapper.getFactory(true);
		IRepository newPerInt = new SharedDataStructure2(perIntervalWrapper);
		AAgentMetricArray responsePerIntervalAAgentMetricArray = AAgentMetricArray.getInstance(responsePerIntervalMetric);
		WilyTransactionStructure.putIntoGlobalGathererIfAbsent(responsePerIntervalAAgentMetricArray, newPerInt);

		AgentMetric concurrentInvocationMetric = getDataAccumulatorFactory().safeGetMetricOfType(
				component + ":" + "Concurrent Invocations", 257,
				"Invalid Names:Invalid name given for an integer fluctuating counter metric");
		CountMetricGathererWrapper concurrentWrapper = CountMetricGathererWrapper.getFactory(false);
		IRepository newConcurrentDS = new SharedDataStructure3(concurrentWrapper);
		AAgentMetricArray concurrentInvocationAAgentMetricArray = AAgentMetricArray.getInstance(concurrentInvocationMetric);
		WilyTransactionStructure.putIntoGlobalGathererIfAbsent(concurrentInvocationAAgentMetricArray, newConcurrentDS);

		AgentMetric errorsPerIntervalMetric = getDataAccumulatorFactory().safeGetMetricOfType(component + ":" + "Errors Per Interval",
				8194, "Invalid Names:Invalid name given for a long interval counter metric");
		CountMetricGathererWrapper errorsWrapper = CountMetricGathererWrapper.getFactory(true);
		IRepository newErr = new SharedDataStructure2(errorsWrapper);
		AAgentMetricArray errorsPerIntervalAAgentMetricArray = AAgentMetricArray.getInstance(errorsPerIntervalMetric);
		WilyTransactionStructure.putIntoGlobalGathererIfAbsent(errorsPerIntervalAAgentMetricArray, newErr);

		// The response time receives the elapsed time, responses per interval is increased and
		// concurrent invocations is decreased, each over the interval from start to end.
		WilyTransactionStructure.getGlobalGatherer(responseTimeAAgentMetricArray).update(BlamePointTracer.getUpdater(), elapsedTime, startTime, endTime);
		WilyTransactionStructure.getGlobalGatherer(responsePerIntervalAAgentMetricArray).update(BlamePointTracer.getIncreaser(), 0L, startTime, endTime);
		WilyTransactionStructure.getGlobalGatherer(concurrentInvocationAAgentMetricArray).update(BlamePointTracer.getDecreaser(), 0L,
				startTime, endTime);

		String errorMessage = component + K_ERROR_MSG;
		Runnable t = null;
		Throwable error = data.getInvocationThrownException();
		// The snapshot is taken against the thread held by the virtual stack's transaction cache
		// when external thread ids are in use, otherwise against the current thread.
		if (InvocationData.getCacheHelper().isUseExternalThreadId()) {
			t = VirtualStack.getTransactionCache().getThread();
		} else {
			t = Thread.currentThread();
		}
		TransactionComponentData root = VirtualStackFeatureHelper.getTransactionSnapshotFromStack(data, t, error, errorMessage);
		// The error snapshot is sent and the transaction decorated only when a snapshot could be
		// built from the stack.
		if (root != null) {
			ErrorFeature.constructAndSendErrorSnapshotToServer(data, errorMessage, getAgent());
			ErrorFeature.decorateTransactionsWithError(data, errorMessage);
		}
		if (isDebugEnabled) {
			TibcoBWUtils.getLogger().debug(TRACER_NAME + errorMessage);
		}

		// Errors per interval is increased on every call, whether or not a snapshot was built.
		WilyTransactionStructure.getGlobalGatherer(errorsPerIntervalAAgentMetricArray).update(BlamePointTracer.getIncreaser(), 0L, startTime,
				endTime);
	}

	/**
	 * Adds the actual path to the trace parameters.
	 */
	public void IInvocationDataParameterCallback_addParameters(InvocationData data, Map params) {
		String actualPath = (String) data.get("Actual Path");
		if (actualPath != null)
			params.put("Actual Path", actualPath);
	}
}
