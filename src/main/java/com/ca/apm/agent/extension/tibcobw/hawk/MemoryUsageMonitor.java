/*
 * Polls each registered method object on every heartbeat and turns the parameters it returns into
 * long counter metrics. ITimestampedRunnable_execute walks methodObjectList and hands each object
 * to getMemoryUsageMetrics; registerMethodObject and deRegisterMethodObject edit that list.
 * getMemoryUsageMetrics invokes onInvoke reflectively, then reads the name and value of each
 * returned parameter and passes them to reportMetric. Because the constructor is private and
 * getInstance creates the monitor lazily, all callers in a class loader share one instance and so
 * feed one poll.
 */
package com.ca.apm.agent.extension.tibcobw.hawk;

import com.ca.apm.agent.extension.tibcobw.util.TibcoBWUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.stat.DataAccumulatorFactory;
import com.wily.util.heartbeat.ITimestampedRunnable;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Collects values from the getMemoryUsage Hawk method and reports them as metrics.
 *
 */
public class MemoryUsageMonitor implements ITimestampedRunnable{
    private static final String ERROR_IN_HAWKMONITOR_MEMORYUSAGE = "ERROR_IN_HAWKMONITOR_MEMORYUSAGE";

    private static final String COMP = "MemoryUsage";

    /**
     * Created lazily by getInstance, which is the only way to obtain a monitor.
     */
    private static MemoryUsageMonitor instance = null;

    public static synchronized MemoryUsageMonitor getInstance(IAgent agent){
        if (instance == null) instance = new MemoryUsageMonitor(agent);
        return instance;
    }

    /**
     * Copy-on-write, so execute iterates a snapshot: registering or removing an object during a
     * poll neither throws ConcurrentModificationException nor changes the current pass.
     */
    private List<Object> methodObjectList = new CopyOnWriteArrayList<Object>();

    private DataAccumulatorFactory dataAccumulatorFactory;

    private final IAgent iAgent;

    private MemoryUsageMonitor(IAgent agent){
        this.iAgent = agent;
        // The factory is fetched once here and reused for every metric that reportMetric writes.
        this.dataAccumulatorFactory = agent.IAgent_getDataAccumulatorFactory();
    }

    public void deRegisterMethodObject(Object methodObj) {
        methodObjectList.remove(methodObj);
    }

    private void getMemoryUsageMetrics(Object methodObj) {

        try {
            // The AmiParameterList argument of the call is passed as null.
            TibcoBWUtils.getLogger().debug("MemoryUsageMonitor.getMemoryUsageMetrics()");

            // The class is loaded without running its initializers, only so that the reflective
            // lookup of onInvoke can name its parameter type for the null argument.
            Class amiParameterList = Class.forName("COM.TIBCO.hawk.ami.AmiParameterList", false, ClassLoader.getSystemClassLoader());

            // Actually makes the call to Hawk to get the AmiParameterList
            Object result = TibcoBWUtils.invokeMethodOnObject(methodObj, "onInvoke", new Class[]{amiParameterList}, new Object[]{null});

            // A null result means nothing is reported for this object on this pass.
            if (result != null) {
	            Integer size = ((Integer) TibcoBWUtils.invokeMethodOnObject(result, "size"));
	            TibcoBWUtils.getLogger().debug("MemoryUsage Size: " + size);
	            // Each index from 0 to size-1 is read; a size of 0 reports nothing.
	            for (int i = 0; i < size; i++) {
	                Object param = TibcoBWUtils.invokeMethodOnObject(result, "getParameter", new Class[]{int.class}, new Object[]{Integer.valueOf(i)});
	
	                if (param != null) {
	
	                    String name = (String) TibcoBWUtils.invokeMethodOnObject(param, "getName");
	                    Object value = TibcoBWUtils.invokeMethodOnObject(param, "getValue");
	
	                    if (value != null)
	                    {
	
	                        TibcoBWUtils.getLogger().debug(name + ": " + value.toString());
	                        reportMetric(COMP, name, value.toString());
	                    }else{
	                        TibcoBWUtils.getLogger().debug(name + ": NULL");
	                        // A missing value is reported as zero so that the counter still
	                        // receives a number.
	                        reportMetric(COMP, name, "0");
	                    }
	                }
	            }
	        }
        } catch (Exception e) {
            // Any reflective failure ends this object's pass and goes to handleError; execute then
            // moves on to the next object.
            TibcoBWUtils.handleError(iAgent, ERROR_IN_HAWKMONITOR_MEMORYUSAGE, e);
        }
    }

    public void init() {
        try {
            TibcoBWUtils.getLogger().debug("init method");

        } catch (Exception e) {
            TibcoBWUtils.handleError(iAgent, ERROR_IN_HAWKMONITOR_MEMORYUSAGE, e);
        }
    }

    public void ITimestampedRunnable_execute(long timestamp) {
        try {
            Iterator<Object> itr = methodObjectList.iterator();
            while (itr.hasNext()) {
                // getMemoryUsageMetrics catches its own exceptions, so one failing object does not
                // stop the others.
                this.getMemoryUsageMetrics(itr.next());
            }
        } catch (Exception e) {
            TibcoBWUtils.handleError(iAgent, ERROR_IN_HAWKMONITOR_MEMORYUSAGE, e);
        }
    }

    public void registerMethodObject(Object methodObj) {
        methodObjectList.add(methodObj);
    }

    private void reportMetric(String component, String name, String value)
    {
        try
        {
            // The path is "Tibco|Hawk Metrics|" + component + ":" + name; for example, a parameter
            // named Used with value "512" sets Tibco|Hawk Metrics|MemoryUsage:Used to 512. Text
            // that new Long cannot parse throws NumberFormatException, which is caught below, so
            // only that one metric is lost.
            dataAccumulatorFactory.safeGetLongFluctuatingCounterDataAccumulator("Tibco|Hawk Metrics|" + component + ":" + name).ILongCounterDataAccumulator_setValue(new Long(value));
        } catch (Exception e) {

            TibcoBWUtils.handleError(iAgent, ERROR_IN_HAWKMONITOR_MEMORYUSAGE, e);

        }
    }
}
