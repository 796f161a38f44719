/*
 * A lazily created singleton holding two weak sets, one of job creators and one of job pools, with
 * each object stored next to a display name. The creator and pool tracers fill the sets through
 * register and registerJobPool, and the heartbeat monitors read them through the getters. Names
 * come from reflection: a creator gets "pool|process" from its invocation arguments, and a pool
 * gets the value of its own name method. Any naming failure is logged at debug level and the
 * object is not added.
 */
package com.ca.apm.agent.extension.tibcobw.jobstatistics.tracer;

import com.ca.apm.agent.extension.tibcobw.util.TibcoBWUtils;
import com.ca.apm.agent.extension.tibcobw.util.TibcoConstants;
import com.ca.apm.agent.extension.tibcobw.util.TibcoWeakHashSet;
import com.wily.introscope.agent.trace.InvocationData;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 
 * This class collects the JobCreator and JobPool objects in the JVM.
 * 
 */

public class JobWatchCollector {

	/** singleton instance **/
	private static JobWatchCollector instance;

	/** Collection of JobCreators */
	private TibcoWeakHashSet jobCollection = new TibcoWeakHashSet();
	
	/** Collection of JobPools */
	private TibcoWeakHashSet jobPoolCollection = new TibcoWeakHashSet();

	/**
	 * Synchronized so that concurrent first calls still create just one instance.
	 */
	public static synchronized JobWatchCollector getInstance() {
		if (instance == null) {
			instance = new JobWatchCollector();
		}
		return instance;
	}

	private JobWatchCollector() {
	}
	
	public TibcoWeakHashSet getJobCreators() {
		return jobCollection;
	}
	

	public TibcoWeakHashSet getJobPools() {
		return jobPoolCollection;
	}
	/**
	 * Argument 1 is the process name and argument 0 the job pool; for a pool named "P1" and
	 * process "Proc/A" the result is "P1|Proc/A", and a null process gives "P1|null".
	 */
	private String getName(InvocationData data)
			throws NoSuchMethodException, IllegalAccessException,
			InvocationTargetException {
		String processName = null;
		
		//Get process name
		processName = (String) data.getInvocationParameterAsObject(1);
				
		//Obtain pool name
		Object objJobPool = data.getInvocationParameterAsObject(0);
		// A null argument 0 throws here; register catches it and skips the object.
		Method getPoolNameMethod = objJobPool.getClass()
				.getMethod(TibcoConstants.KM_JOBPOOL_GETNAME);
		String poolname = (String) getPoolNameMethod.invoke(objJobPool);

		return poolname + "|" + processName;
	}

	private String getPoolName(Object jobPool)
			throws NoSuchMethodException, IllegalAccessException,
			InvocationTargetException {
		//Obtain pool name
		Method getPoolNameMethod = jobPool.getClass().getMethod(TibcoConstants.KM_JOBPOOL_GETNAME);
		return (String) getPoolNameMethod.invoke(jobPool);
	}
	
	/* register w/ singleton to follow  */
	public void register(InvocationData data) {
		Object objJobCreator = data.getInvocationObject();
		String pathName = null;
		try {
			pathName = getName(data);
			// Reached only when naming succeeded, so every stored creator has a name.
			jobCollection.add(objJobCreator, pathName);
		} catch (Exception e) {
			TibcoBWUtils.getLogger().debug(e.getMessage(),e);
		}
	}
	/* register w/ singleton to follow  */
	public void registerJobPool(Object invocationObject) {
		String pathName = null;
		try {
			pathName = getPoolName(invocationObject);
			// Reached only when the pool name was read without error.
			jobPoolCollection.add(invocationObject, pathName);
		} catch (Exception e) {
			TibcoBWUtils.getLogger().debug(e.getMessage(),e);
		}
	}

}
