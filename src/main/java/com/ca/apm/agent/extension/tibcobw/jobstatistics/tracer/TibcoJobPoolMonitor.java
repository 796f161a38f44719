/*
 * Periodically samples statistics from the job pools held by the shared JobWatchCollector and
 * publishes them as fluctuating counter metrics under "Tibco|Jobs|<pool name>". On each heartbeat
 * tick, ITimestampedRunnable_execute takes the pool-to-name map from the collector's job pool set.
 * For each pool it calls four report methods in turn: running jobs, threads, errors and active
 * jobs. Each report method reads the pool's state by reflection and publishes its counter only
 * while that state is Active. All pool methods are invoked reflectively, so the pools are handled
 * as plain Object.
 */
package com.ca.apm.agent.extension.tibcobw.jobstatistics.tracer;

import com.ca.apm.agent.extension.tibcobw.util.TibcoBWUtils;
import com.ca.apm.agent.extension.tibcobw.util.TibcoConstants;
import com.ca.apm.agent.extension.tibcobw.util.TibcoWeakHashSet;
import com.wily.introscope.agent.IAgent;
import com.wily.util.heartbeat.ITimestampedRunnable;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;

public class TibcoJobPoolMonitor implements ITimestampedRunnable {

    private final IAgent agent;

    private static final String ACTIVE = "Active";

    /**
     * Obtained once in the constructor from JobWatchCollector.getInstance(); every tick reads its
     * job pool set.
     */
    private JobWatchCollector collector;

    public TibcoJobPoolMonitor(IAgent agent) {
        this.agent = agent;
        collector = JobWatchCollector.getInstance();
    }

    /**
     * The lookup uses getDeclaredMethod, so the method must be declared on the pool's own runtime
     * class rather than inherited, and it must take no arguments. The result is unboxed from
     * Integer, so a method returning another type fails with ClassCastException.
     */
    private int getIntValue(final String method, final Object jobPool)
        throws NoSuchMethodException, IllegalAccessException,
               InvocationTargetException {
        Method invocationMethod = jobPool.getClass().getDeclaredMethod(method);
        return (Integer) invocationMethod.invoke(jobPool);
    }

    /**
     * Same lookup rule as getIntValue, but the result must be a Long.
     */
    private long getLongValue(final String method, final Object jobPool)
        throws NoSuchMethodException, IllegalAccessException,
               InvocationTargetException {
        Method invocationMethod = jobPool.getClass().getDeclaredMethod(method);
        return (Long) invocationMethod.invoke(jobPool);
    }

    @Override
    public void ITimestampedRunnable_execute(long timestamp) {
        @SuppressWarnings("rawtypes")
        HashMap tempMap = new HashMap();
        TibcoWeakHashSet objJobPools = collector.getJobPools();
        // The value returned by addAll is cast to HashMap and read below as job pool keys mapped
        // to path-name values; a null return skips the whole tick.
        tempMap = (HashMap) objJobPools.addAll(tempMap);
        if (tempMap != null) {
            Iterator iterator = tempMap.keySet().iterator();
            while (iterator.hasNext()) {
                Object jobPool = iterator.next();
                Object pathnameObj = tempMap.get(jobPool);
                String jobPoolName;
                // A pool without a name is still reported, under "UnknownJobPool", so all unnamed
                // pools write to the same metric names.
                if(pathnameObj != null){
                    jobPoolName = (String)pathnameObj; 
                }
                else{
                    jobPoolName = "UnknownJobPool";
                }

                if (jobPool != null) {
                    // One try covers all four reports. A failure such as a missing method or a
                    // wrong return type skips the remaining reports for this pool, but the loop
                    // goes on to the next pool.
                    try {
                        reportRunningJobCount(jobPool, jobPoolName);
                        reportThreadCount(jobPool, jobPoolName);
                        reportErrorCount(jobPool, jobPoolName);
                        reportActiveJobCount(jobPool, jobPoolName);
                    } catch (Exception e) {
                        TibcoBWUtils.getLogger().error(e);
                    }
                }
            }
        }
    }

    /**
     * Publishes to "Tibco|Jobs|<name>:Active Jobs in Jobpool". For a pool named "P1" in state 1
     * with 5 active jobs, that counter is set to 5.
     */
    private void reportActiveJobCount(Object jobPool, String jobPoolName)
        throws NoSuchMethodException, IllegalAccessException,
               InvocationTargetException {
        String state = reportState(jobPool);
        if (state.equalsIgnoreCase(ACTIVE)) {
            int activeJobs =
                getIntValue(TibcoConstants.KM_JOBPOOL_GETACTIVEJOBCOUNT, jobPool);
            agent.IAgent_getDataAccumulatorFactory().safeGetLongFluctuatingCounterDataAccumulator("Tibco|Jobs|" +
                                                                                                          jobPoolName +
                                                                                                          ":Active Jobs in Jobpool").ILongCounterDataAccumulator_setValue(activeJobs);
        }
    }

    /**
     * Same pattern as reportActiveJobCount, but the error count is read as a long.
     */
    private void reportErrorCount(Object jobPool, String jobPoolName)
        throws NoSuchMethodException, IllegalAccessException,
               InvocationTargetException {
        String state = reportState(jobPool);
        if (state.equalsIgnoreCase(ACTIVE)) {
            long errorCount =
                getLongValue(TibcoConstants.KM_JOBPOOL_GETERRORCOUNT, jobPool);
            agent.IAgent_getDataAccumulatorFactory().safeGetLongFluctuatingCounterDataAccumulator("Tibco|Jobs|" +
                                                                                                          jobPoolName +
                                                                                                          ":Job Error Count in Jobpool").ILongCounterDataAccumulator_setValue(errorCount);
        }
    }

    /**
     * Runs first for each pool. The state is re-read here and in each later report, so a state
     * change mid-tick can publish some counters and not others.
     */
    private void reportRunningJobCount(Object jobPool, String jobPoolName)
        throws NoSuchMethodException, IllegalAccessException,
               InvocationTargetException {
        String state = reportState(jobPool);
        if (state.equalsIgnoreCase(ACTIVE)) {
            int runningJobCount =
                getIntValue(TibcoConstants.KM_JOBPOOL_GETRUNNINGJOBCOUNT,
                            jobPool);
            agent.IAgent_getDataAccumulatorFactory().safeGetLongFluctuatingCounterDataAccumulator("Tibco|Jobs|" +
                                                                                                          jobPoolName +
                                                                                                          ":Running Jobs in Jobpool").ILongCounterDataAccumulator_setValue(runningJobCount);
        }
    }

    /**
     * Unlike the value getters, this uses getMethod, so a public getState inherited from a
     * superclass is found. Codes 0 to 3 map to Suspended, Active, Standby and Stopping, and
     * anything else maps to "unknown". Only "Active" (code 1) lets the callers publish.
     */
    private String reportState(Object jobPool)
        throws NoSuchMethodException, IllegalAccessException,
               InvocationTargetException {
        Method getStateMethod = jobPool.getClass().getMethod("getState");
        Integer state = (Integer) getStateMethod.invoke(jobPool);
        String stateName = null;

        switch (state) {
        case 0:
            stateName = "Suspended";
            break;
        case 1:
            stateName = ACTIVE;
            break;
        case 2:
            stateName = "Standby";
            break;
        case 3:
            stateName = "Stopping";
            break;
        default:
            stateName = "unknown";
            break;
        }

        return stateName;
    }

    /**
     * The thread count goes to "Tibco|Jobs|<name>:Thread Count", a name without the "in Jobpool"
     * suffix that the other counters carry.
     */
    private void reportThreadCount(Object jobPool, String jobPoolName)
        throws NoSuchMethodException, IllegalAccessException,
               InvocationTargetException {
        String state = reportState(jobPool);
        if (state.equalsIgnoreCase(ACTIVE)) {
            int threadCount =
                getIntValue(TibcoConstants.KM_JOBPOOL_GETTHREADCOUNT, jobPool);
            agent.IAgent_getDataAccumulatorFactory().safeGetLongFluctuatingCounterDataAccumulator("Tibco|Jobs|" +
                                                                                                          jobPoolName +
                                                                                                          ":Thread Count").ILongCounterDataAccumulator_setValue(threadCount);
        }
    }
}
