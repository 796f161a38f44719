/*
 * Polls registered method objects for service information and reports each returned parameter as a
 * string metric, grouped by process. execute passes every registered object to
 * getServiceInfosMetrics, which calls onInvoke with a null argument list and walks the result
 * through forEach. forEach reads the flat result as blocks of 9 parameters and keeps the first
 * entry of each block in the processName field. It reports every entry, that first one included,
 * under the kept name, so indices must be visited in ascending order.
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

public class ServiceInfosMonitor implements ITimestampedRunnable {
    private static final String ERROR_IN_HAWKMONITOR_SERVICEINFOS = "ERROR_IN_HAWKMONITOR_SERVICEINFOS";
    private static final String COMP = "ServicesInfo";
    private static final String BINDING_NAME="bindingName";

    private static ServiceInfosMonitor instance = null;

    public static synchronized ServiceInfosMonitor getInstance(IAgent agent){
        if (instance == null) instance  = new ServiceInfosMonitor(agent);
        return instance;
    }

    /**
     * Copy-on-write, so execute iterates a snapshot while objects are registered or removed.
     */
    private List<Object> methodObjectList = new CopyOnWriteArrayList<Object>();

    private DataAccumulatorFactory dataAccumulatorFactory;

    private final IAgent iAgent;

    public ServiceInfosMonitor(IAgent agent){
        this.iAgent = agent;
        this.dataAccumulatorFactory = agent.IAgent_getDataAccumulatorFactory();
    }

    public void deRegisterMethodObject(Object methodObj) {
        methodObjectList.remove(methodObj);
    }

    /**
     * First value of the current 9-parameter block, kept between forEach calls and read by each
     * later index in that block.
     */
    private String processName = null;

    private void forEach(int i,Object result) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {




        Object param = TibcoBWUtils.invokeMethodOnObject(result, "getParameter", new Class[]{int.class}, new Object[]{i});
        if (param != null) {
            String name = (String) TibcoBWUtils.invokeMethodOnObject(param, "getName");
            Object value = TibcoBWUtils.invokeMethodOnObject(param, "getValue");

            int blockSize = 9;
            //get the full name of the process
            if( i % blockSize == 0)
            {
                // Indices 0, 9, 18 and so on open a block; for example, index 12 is reported under
                // the name read at index 9. A null first value gives the name "null".
                processName = String.valueOf(value);
            }

                // Unlike the other monitors, no index in a block is skipped here.
                if (value != null) {

                    // The binding name is used as a metric name, so its capitalization is normalized.
                    if (name.equalsIgnoreCase(BINDING_NAME)) name="BindingName";

                    TibcoBWUtils.getLogger().debug(name + ": " + value.toString());
                    reportMetric(COMP + "|" + processName, name, value.toString());
                } else {
                    TibcoBWUtils.getLogger().debug(name + ": NULL");
                    // Null is reported as an empty string, and the name is left as received
                    // because the normalization above runs only for non-null values.
                    reportMetric(COMP + "|" + processName, name, "");
                }
            }
    }

    private void getServiceInfosMetrics(Object methodObj) {
        try {
            // Loaded without initialization, only so that onInvoke can be looked up by its
            // parameter type for the null argument.
            Class amiParameterList = Class.forName("COM.TIBCO.hawk.ami.AmiParameterList", false, ClassLoader
                    .getSystemClassLoader());

            Object result = TibcoBWUtils.invokeMethodOnObject(methodObj, "onInvoke", new Class[]{amiParameterList}, new Object[]{null});

            if (result != null) {
                Integer size = ((Integer) TibcoBWUtils.invokeMethodOnObject(result, "size"));
                TibcoBWUtils.getLogger().debug("ServiceInfos Size: " + size);
                for (int i = 0; i < size; i++) {
                    // An exception from forEach ends the walk of this result; the catch below
                    // reports it, and execute continues with the next object.
                    forEach(i,result);
                }
            }
        } catch (Exception e) {
            TibcoBWUtils.handleError(iAgent, ERROR_IN_HAWKMONITOR_SERVICEINFOS, e);
        }
    }

    public void init() {
        try {
            TibcoBWUtils.getLogger().debug("init method");
        } catch (Exception e) {
            TibcoBWUtils.handleError(iAgent, ERROR_IN_HAWKMONITOR_SERVICEINFOS, e);
        }
    }

    public void ITimestampedRunnable_execute(long timestamp) {
        try {
            Iterator<Object> itr = methodObjectList.iterator();
            while (itr.hasNext()) {
                // getServiceInfosMetrics handles its own errors, so each registered object is
                // polled in turn.
                this.getServiceInfosMetrics(itr.next());
            }
        } catch (Exception e) {
            TibcoBWUtils.handleError(iAgent, ERROR_IN_HAWKMONITOR_SERVICEINFOS, e);
        }
    }

    public void registerMethodObject(Object methodObj) {
        methodObjectList.add(methodObj);
    }

    private void reportMetric(String component, String name, String value)
    {
        try
        {
            // Every value, numeric or not, goes to a string accumulator under Tibco|Hawk
            // Metrics|ServicesInfo|<process>:<name>.
            dataAccumulatorFactory.safeGetStringEveryEventDataAccumulator("Tibco|Hawk Metrics|" + component + ":" + name).IStringEveryEventDataAccumulator_addString(TibcoBWUtils.formatToBeResourceSafe(value));
        } catch (Exception e) {

            TibcoBWUtils.handleError(iAgent, ERROR_IN_HAWKMONITOR_SERVICEINFOS, e);

        }
    }
}
