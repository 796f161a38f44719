/*
 * A heartbeat behavior that publishes job-creator metrics on each run. It asks the collector's
 * weak set for a map from each job creator to its name. For each entry it reads state and counters
 * reflectively and publishes them as metrics under "Tibco|Jobs|<name>". Errors are caught per
 * creator, so one failing object does not stop reporting for the others.
 */
package com.ca.apm.agent.extension.tibcobw.jobstatistics.tracer;

import com.ca.apm.agent.extension.tibcobw.util.TibcoBWUtils;
import com.ca.apm.agent.extension.tibcobw.util.TibcoWeakHashSet;
import com.wily.introscope.agent.IAgent;
import com.wily.util.heartbeat.ITimestampedRunnable;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;

/**
 * This class presents a wrapper to asynchronously monitor the JobCreator objects
 */
public class TibcoJobMonitor implements ITimestampedRunnable{

	private JobWatchCollector collector;
	private final IAgent agent;

	public TibcoJobMonitor(IAgent agent) {
		this.agent = agent;
		collector = JobWatchCollector.getInstance();
	}
	
	/**
	 * 1 maps to "Active", 2 to "Flow-Controlled", and any other value, including 0 or negatives,
	 * to "Inactive".
	 */
	public final String getStateAsString(int nState) {
		String jobstate;
		
		switch (nState) {
    	case 1: jobstate = "Active"; 
    	        break;
        case 2: jobstate = "Flow-Controlled";
                break;
        default: jobstate = "Inactive"; 
                 break;
    	}
		return jobstate;
		
	}

	public void ITimestampedRunnable_execute(long currentTimestamp) {
		Object tempJobCreator = null;
		// Instantiate temporary map
		HashMap tempMap = new HashMap();
		TibcoWeakHashSet jobCreatorCollection = collector.getJobCreators();
		// addAll's returned map replaces the empty one, and iteration works on that map rather
		// than on the set itself.
		tempMap = (HashMap) jobCreatorCollection.addAll(tempMap);

		if (tempMap != null) {
			Iterator tempIterator = tempMap.keySet().iterator();
			while (tempIterator.hasNext()) {
				tempJobCreator = tempIterator.next();
				// Null keys are skipped.
				if (tempJobCreator != null ) {
					try {
					String pathName =(String) tempMap.get(tempJobCreator);
						reportStatus(tempJobCreator, pathName);						
					} catch (Exception e) {
						TibcoBWUtils.getLogger().error(e);
					}
				}
			}
		}
	}

	/*
	 * Retrieves metrics from a JobCreator object by reflection
	 */
	private void reportStatus(Object jcObj,String jobname) throws NoSuchMethodException, IllegalAccessException,
			InvocationTargetException {
		
		// The six getters are read in a fixed order, and the first one that throws ends reporting
		// for this creator, so metrics after it are not updated this cycle.
		Method mthd = null;
		//get state info
		mthd = jcObj.getClass().getMethod("getState");
		// Unboxing a null state into getStateAsString throws, and the exception reaches the catch
		// in ITimestampedRunnable_execute.
		Integer value = (Integer) mthd.invoke(jcObj);
		agent.IAgent_getDataAccumulatorFactory().safeGetStringEveryEventDataAccumulator("Tibco|Jobs|"+jobname+":Process Starter State").IStringEveryEventDataAccumulator_addString(getStateAsString(value));

		//get jobs running
		mthd = jcObj.getClass().getMethod("getJobsRunning");
		value = (Integer) mthd.invoke(jcObj);
		// Fluctuating counters are set to the current reading each cycle rather than added up.
		agent.IAgent_getDataAccumulatorFactory().safeGetLongFluctuatingCounterDataAccumulator("Tibco|Jobs|"+jobname+":Running Jobs").ILongCounterDataAccumulator_setValue(value.longValue());

		//get jobs completed
		mthd = jcObj.getClass().getMethod("getCompleted");
		value = (Integer) mthd.invoke(jcObj);
		agent.IAgent_getDataAccumulatorFactory().safeGetLongFluctuatingCounterDataAccumulator("Tibco|Jobs|"+jobname+":Completed Jobs").ILongCounterDataAccumulator_setValue(value.longValue());

		//get jobs created
        mthd = jcObj.getClass().getMethod("getCreated");
        value = (Integer) mthd.invoke(jcObj);
        // The Integer is unboxed and widened to long here, giving the same value as longValue() in
        // the other calls.
        agent.IAgent_getDataAccumulatorFactory().safeGetLongFluctuatingCounterDataAccumulator("Tibco|Jobs|"+jobname+":Created Jobs").ILongCounterDataAccumulator_setValue(value);

        //get job creation Rate
        mthd = jcObj.getClass().getMethod("getJobCreationRate");
        value = (Integer) mthd.invoke(jcObj);
        // The value of getJobCreationRate is published under the "Jobs Created Per Hour" metric
        // name.
        agent.IAgent_getDataAccumulatorFactory().safeGetLongFluctuatingCounterDataAccumulator("Tibco|Jobs|"+jobname+":Jobs Created Per Hour").ILongCounterDataAccumulator_setValue(value.longValue());

        //get flow limit
        mthd = jcObj.getClass().getMethod("getFlowLimit");
        value = (Integer) mthd.invoke(jcObj);
        agent.IAgent_getDataAccumulatorFactory().safeGetLongFluctuatingCounterDataAccumulator("Tibco|Jobs|"+jobname+":Flow Limit").ILongCounterDataAccumulator_setValue(value);

		
	}

}
