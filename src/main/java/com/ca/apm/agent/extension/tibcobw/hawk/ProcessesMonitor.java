/*
 * Polls registered method objects for running jobs and reports every returned parameter as a
 * string metric. execute hands each object to getProcessesMetrics, which reads the object's own
 * arguments through getArguments and passes them back to onInvoke. It then walks the result index
 * by index through forEach. forEach reads the flat result as blocks of 11 parameters per job,
 * takes the job name from the second entry and groups the rest of the block under it through the
 * jobName field, so indices must be walked in ascending order.
 */
package com.ca.apm.agent.extension.tibcobw.hawk;

import com.ca.apm.agent.extension.tibcobw.util.TibcoBWUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.stat.DataAccumulatorFactory;
import com.wily.util.heartbeat.ITimestampedRunnable;

import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ProcessesMonitor implements ITimestampedRunnable {
    private static final String ERROR_IN_HAWKMONITOR_PROCESSES = "ERROR_IN_HAWKMONITOR_PROCESSES";
    private static final String COMP = "Processes";

    private static ProcessesMonitor instance = null;

    public static synchronized ProcessesMonitor getInstance(IAgent agent){
        if (instance == null) instance  = new ProcessesMonitor(agent);
        return instance;
    }

    /**
     * Copy-on-write, so execute iterates a snapshot while objects are registered or removed.
     */
    private List<Object> methodObjectList = new CopyOnWriteArrayList<Object>();

    private DataAccumulatorFactory dataAccumulatorFactory;

    private final IAgent iAgent;

    public ProcessesMonitor(IAgent agent){
        this.iAgent = agent;
        this.dataAccumulatorFactory = agent.IAgent_getDataAccumulatorFactory();
    }

    public void deRegisterMethodObject(Object methodObj) {
        methodObjectList.remove(methodObj);
    }

    /**
     * Set at the second index of each 11-parameter block and read for every later index in that
     * block, so it carries state from one forEach call to the next.
     */
    private String jobName = null;

    private void forEach(int i,Object result) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {


        Object param = TibcoBWUtils.invokeMethodOnObject(result, "getParameter", new Class[]{int.class}, new Object[]{i});
        if (param != null) {
            String name = (String) TibcoBWUtils.invokeMethodOnObject(param, "getName");
            Object value = TibcoBWUtils.invokeMethodOnObject(param, "getValue");

            int blockSize = 11;

            // The second parameter of each group holds the job name
            if( i % blockSize == 1)
            {
                // With 11 per block, indices 1, 12, 23 and so on name a job; for example, index 15
                // is reported under the job named at index 12, and the naming parameter is itself
                // reported.
                jobName = String.valueOf(value);
            }

            // The first parameter of each group is not reported
            if(i % blockSize != 0) {

                if (value != null) {

                    TibcoBWUtils.getLogger().debug(name + ": " + value.toString());
                    reportMetric(COMP + "|" + jobName, name, value.toString());
                } else {
                    TibcoBWUtils.getLogger().debug(name + ": NULL");
                    // Null is reported as the text "0", since every metric here goes to a string
                    // accumulator.
                    reportMetric(COMP + "|" + jobName, name, "0");
                }
            }
        }
    }

    private void getProcessesMetrics(Object methodObj) {
        try {
            TibcoBWUtils.getLogger().debug("ProcessesMonitor.getProcessesMetrics()");

            // The method is invoked with its own arguments.
            Class amiParameterList = Class.forName("COM.TIBCO.hawk.ami.AmiParameterList", false, ClassLoader
                    .getSystemClassLoader());

            // The arguments are read again on every poll, so onInvoke receives whatever the object
            // holds at that moment.
            Object argument = TibcoBWUtils.invokeMethodOnObject(methodObj, "getArguments");

            Object result = TibcoBWUtils.invokeMethodOnObject(methodObj, "onInvoke", new Class[]{amiParameterList}, new Object[]{argument});

            if (result != null) {
                Integer size = ((Integer) TibcoBWUtils.invokeMethodOnObject(result, "size"));
                TibcoBWUtils.getLogger().debug("Processes Size: " + size);
                for (int i = 0; i < size; i++) {
                    forEach(i, result);
                }
            }
        } catch (Exception e) {
            // A failure ends this object's pass; execute still goes on to the next object.
            TibcoBWUtils.handleError(iAgent, ERROR_IN_HAWKMONITOR_PROCESSES, e);
        }
    }

    public void init() {
        try {
            TibcoBWUtils.getLogger().debug("init method");
        } catch (Exception e) {
            TibcoBWUtils.handleError(iAgent, ERROR_IN_HAWKMONITOR_PROCESSES, e);
        }
    }

    public void ITimestampedRunnable_execute(long timestamp) {
        try {
            Iterator<Object> itr = methodObjectList.iterator();
            while (itr.hasNext()) {
                // getProcessesMetrics catches its own exceptions, so one failing object does not
                // block the rest.
                this.getProcessesMetrics(itr.next());
            }
        } catch (Exception e) {
            TibcoBWUtils.handleError(iAgent, ERROR_IN_HAWKMONITOR_PROCESSES, e);
        }
    }

    public void registerMethodObject(Object methodObj) {
        methodObjectList.add(methodObj);
    }

    private void reportMetric(String component, String name, String value)
    {
        try
        {
            // Values are never parsed as numbers here; each passes through formatToBeResourceSafe
            // and is recorded under Tibco|Hawk Metrics|Processes|<job>:<name>.
            dataAccumulatorFactory.safeGetStringEveryEventDataAccumulator("Tibco|Hawk Metrics|" + component + ":" + name).IStringEveryEventDataAccumulator_addString(TibcoBWUtils.formatToBeResourceSafe(value));
        } catch (Exception e) {
            TibcoBWUtils.handleError(iAgent, ERROR_IN_HAWKMONITOR_PROCESSES, e);
        }
    }
}
