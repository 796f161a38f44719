/*
 * Polls registered Hawk method objects on each heartbeat tick and publishes their status
 * parameters as agent metrics. Objects enter and leave through registerMethodObject and
 * deRegisterMethodObject. ITimestampedRunnable_execute walks that list and reflectively calls
 * "onInvoke" on each object. It then reads the returned parameter list by index. Each parameter
 * becomes a metric under "Tibco|Hawk Metrics|Status|<processName>:<name>", where the process name
 * comes from the value of parameter 0. Three names are published as long counters and all others
 * as strings.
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

public class StatusMonitor implements ITimestampedRunnable {
    private static final String ERROR_IN_HAWKMONITOR_STATUS = "ERROR_IN_HAWKMONITOR_STATUS";
    /**
     * Shared instance handed out by getInstance. It is created lazily on the first call, and
     * getInstance is synchronized so concurrent first calls build only one.
     */
    private static StatusMonitor instance = null;
    private final IAgent iAgent;
    private static final String COMP = "Status";
    private static final String K_NEW_ERRORS = "New Errors";
    private static final String K_TOTAL_ERRORS = "Total Errors";
    private static final String K_UPTIME = "Uptime";

    private DataAccumulatorFactory dataAccumulatorFactory;

    public static synchronized StatusMonitor getInstance(IAgent agent) {
        if (instance == null) {
            instance = new StatusMonitor(agent);
        }
        return instance;
    }

    /**
     * Copy-on-write lets registration and removal run while execute is iterating, because the
     * iterator works on a snapshot. The same object added twice is polled twice, and remove drops
     * only one occurrence.
     */
    private List<Object> methodObjectList = new CopyOnWriteArrayList<Object>();

    public StatusMonitor(IAgent agent) {
        this.iAgent = agent;
        this.dataAccumulatorFactory = agent.IAgent_getDataAccumulatorFactory();
    }

    public void deRegisterMethodObject(Object methodObj) {
        methodObjectList.remove(methodObj);
    }

    /**
     * Written only from parameter 0 and kept across calls and across method objects. Until it is
     * first set, the component path contains the text null.
     */
    private String processName = null;

    /**
     * Fetches parameter i through getParameter(int), reads its name and value, logs them and
     * reports them. A null parameter is skipped without reporting anything.
     */
    private void forEach(int i, Object result) throws NoSuchMethodException,
            IllegalAccessException, InvocationTargetException {
        String name;
        Object value;
        Object param = TibcoBWUtils.invokeMethodOnObject(
                result, "getParameter", new Class[] { int.class },
                new Object[] { i });
        if (param != null) {
            name = (String) TibcoBWUtils.invokeMethodOnObject(param, "getName");
            value = TibcoBWUtils.invokeMethodOnObject(param, "getValue");
            // Index 0 must be processed first so that later parameters of the same result pick up
            // this process name.
            if (i == 0 && value != null) {
                processName = value.toString();
            }
            if (value != null) {
                TibcoBWUtils.getLogger().debug(name + ": " + value.toString());
                reportMetric(new StringBuilder(COMP).append("|")
                        .append(processName).toString(), name, value.toString());
            }
            else {
                TibcoBWUtils.getLogger().debug(
                        name + ": " + "NULL");
                // A null value is reported as an empty string, and reportMetric turns that into 0
                // for the counter names.
                reportMetric(new StringBuilder(COMP).append("|")
                        .append(processName).toString(), name, "");
            }
        }

    }

    private void getStatusMetrics(Object methodObj) {
        try {
            TibcoBWUtils.getLogger().debug(
                    "StatusMonitor.getStatusMetrics()");
            // The class is loaded without initialization, only to supply the parameter type for
            // the reflective method lookup. If it is absent, the exception lands in the catch
            // below.
            final Class amiParameterList = Class.forName(
                    "COM.TIBCO.hawk.ami.AmiParameterList", false,
                    ClassLoader.getSystemClassLoader());
            // A one-element array, so onInvoke receives a single null argument.
            Object[] invocationParameters = new Object[1];
            Object result = TibcoBWUtils.invokeMethodOnObject(
                    methodObj, "onInvoke", new Class[] { amiParameterList },
                    invocationParameters);
            if (result != null) {
                Integer size = (Integer) TibcoBWUtils.invokeMethodOnObject(
                        result, "size");
                TibcoBWUtils.getLogger().debug(
                        "StatusMonitor Size: " + size);
                // If size returns null, unboxing throws and the catch below handles it for this
                // object only.
                for (int i = 0; i < size; i++) {
                    forEach(i, result);
                }
            }
        } catch (Exception e) {
            TibcoBWUtils.handleError(iAgent,
                    ERROR_IN_HAWKMONITOR_STATUS, e);
        }
    }

    public void init() {
        try {
            TibcoBWUtils.getLogger()
                    .debug("init method");
        } catch (Exception e) {
            TibcoBWUtils.handleError(iAgent,
                    ERROR_IN_HAWKMONITOR_STATUS, e);
        }
    }

    /**
     * Heartbeat callback. The timestamp is not used; every registered object is polled once per
     * tick.
     */
    public void ITimestampedRunnable_execute(long timestamp) {
        try {
            Iterator<Object> itr = methodObjectList.iterator();
            while (itr.hasNext()) {
                getStatusMetrics(itr.next());
            }
        } catch (Exception e) {
            TibcoBWUtils.handleError(iAgent,
                    ERROR_IN_HAWKMONITOR_STATUS, e);
        }
    }

    public void registerMethodObject(Object methodObj) {
        methodObjectList.add(methodObj);
    }

    private void reportMetric(String component, String name, String value) {
        try {
            // For these three names, an empty value becomes "0" and is parsed as a long, so ""
            // gives 0. A non-numeric value throws NumberFormatException, which is handled by the
            // catch.
            if (name.equals(K_NEW_ERRORS) || name.equals(K_TOTAL_ERRORS)
                    || name.equals(K_UPTIME)) {
                if ("".equals(value)) {
                    value = "0";
                }
                dataAccumulatorFactory.safeGetLongFluctuatingCounterDataAccumulator("Tibco|Hawk Metrics|" + component + ":" + name).ILongCounterDataAccumulator_setValue(new
                        Long(value));
            } else {
                // All other names are recorded as strings after passing through
                // formatToBeResourceSafe.
                dataAccumulatorFactory.safeGetStringEveryEventDataAccumulator(
                        "Tibco|Hawk Metrics|" + component + ":" + name).IStringEveryEventDataAccumulator_addString(
                        TibcoBWUtils.formatToBeResourceSafe(value));
            }
        } catch (Exception e) {
            TibcoBWUtils.handleError(iAgent,
                    ERROR_IN_HAWKMONITOR_STATUS, e);
        }
    }

}
