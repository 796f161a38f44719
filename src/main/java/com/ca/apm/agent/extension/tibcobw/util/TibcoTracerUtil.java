/*
 * Creates and updates a component's errors-per-interval repository: createErrorsRepository
 * registers one repository per metric in a global gatherer, and updateErrorMetric records an
 * invocation into a repository returned by it.
 */
package com.ca.apm.agent.extension.tibcobw.util;

import com.wily.introscope.agent.stat.DataAccumulatorFactory;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.cas.AAgentMetricArray;
import com.wily.introscope.agent.trace.cas.IRepository;
import com.wily.introscope.agent.trace.cas.SharedDataStructure2;
import com.wily.introscope.agent.trace.hc2.BlamePointTracer;
import com.wily.introscope.agent.trace.hc2.CountMetricGathererWrapper;
import com.wily.introscope.agent.trace.hc2.WilyTransactionStructure;
import com.wily.introscope.spec.metric.AgentMetric;

public class TibcoTracerUtil {
	
	/**
	 * Create the errors-per-interval repository for a component
	 * @param componentName
	 * @param dataAccumulatorFactory
	 * @return
	 */
	public static IRepository createErrorsRepository(String componentName, DataAccumulatorFactory dataAccumulatorFactory) {
		// For the component "Orders" the name is "Orders:Errors Per Interval", and a null name
		// gives "null:Errors Per Interval".
		String errorMetricName = new StringBuilder(String.valueOf(componentName)).append(":").append("Errors Per Interval").toString();
		// 8194 is the long interval counter metric type
		AgentMetric errorsPerIntervalMetric = dataAccumulatorFactory.safeGetMetricOfType(
                errorMetricName,
                8194, "Invalid Names:Invalid name given for a long interval counter metric");
		AAgentMetricArray errorsPerIntervalMetricArray = AAgentMetricArray.getInstance(errorsPerIntervalMetric);
		CountMetricGathererWrapper wrapper = CountMetricGathererWrapper.getFactory(true);
		IRepository newErrRep = new SharedDataStructure2 (wrapper);
		IRepository prevErrRep = WilyTransactionStructure.putIntoGlobalGathererIfAbsent (errorsPerIntervalMetricArray, newErrRep);
        // If another caller registered first, its repository is returned and the new one is
        // dropped, so every caller for the same metric shares one repository.
        if(prevErrRep != null){
			newErrRep = prevErrRep;
        }
		
		return newErrRep; 
	}
	
	public static void updateErrorMetric(IRepository repository,InvocationData data){
        // Passes the invocation's wall-clock start and finish times, with 0L as the value
        // argument.
        repository.update(BlamePointTracer.getIncreaser(),0L, data.getWallClockStartTime(),data.getWallClockFinishTime());
    }
	
	private TibcoTracerUtil(){
   	 
    }	
	

}
