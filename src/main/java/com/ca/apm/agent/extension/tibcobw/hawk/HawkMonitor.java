/*
 * Polls up to five Hawk method objects each heartbeat and reports the parameters they return as
 * string metrics under "Tibco|Hawk Metrics|". registerMethodObject stores each object in one of
 * five slots, picked by a substring of its class name. On each execute call, every filled slot is
 * queried in a fixed order: ExecInfo, ProcessDefs, MemoryUsage, ProcessStarters, ServiceInfos.
 * Each query calls onInvoke through reflection and walks the returned list by index. The
 * ProcessDefs and ProcessStarters queries group their parameters into fixed-size blocks that share
 * a process name. Errors are caught at each level and passed to handleError with the same error
 * key.
 */
package com.ca.apm.agent.extension.tibcobw.hawk;

import com.ca.apm.agent.extension.tibcobw.util.TibcoBWUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.stat.DataAccumulatorFactory;
import com.wily.util.heartbeat.ITimestampedRunnable;

/**
 * Monitors hawk agent data/statistics and reports them as metrics.
 */
public class HawkMonitor implements ITimestampedRunnable
{
    /**
     * Prefix for the debug line that logs how many parameters a query returned.
     */
    private static final String SIZE = "Size: ";

    /**
     * Parameter type used to look up the reflective onInvoke method; it is loaded by name through
     * the system class loader.
     */
    private static final String C_AMI_PARAMETER_LIST = "COM.TIBCO.hawk.ami.AmiParameterList";
    private static final String ERROR_IN_HAWKMONITOR = "ERROR_IN_HAWKMONITOR";

    private static final String GET_NAME = "getName";
    private static final String GET_PARAMETER = "getParameter";
    private static final String GET_VALUE = "getValue";
    private static final String M_ON_INVOKE = "onInvoke";
    private DataAccumulatorFactory dataAccumulatorFactory;

    private static HawkMonitor instance = null;
    private final IAgent iAgent;

    /**
     * Synchronized lazy singleton; once the instance exists, the agent argument is ignored. The
     * constructor is public, so instances built directly with it are separate from this shared
     * one.
     */
    public static synchronized HawkMonitor getInstance(IAgent agent)
    {
        if (instance == null)
        {
            instance = new HawkMonitor(agent);
        }
        return instance;
    }

    /**
     * One slot per Hawk query type; each stays null until registerMethodObject fills it, and
     * execute skips null slots.
     */
    private Object execInfoMethodObject = null;

    private Object memoryUsageMethodObject = null;

    private Object processDefsMethodObject = null;

    private Object processStartersMethodObject = null;

    private Object serviceInfosMethodObject = null;

    public HawkMonitor(IAgent agent)
    {
        this.iAgent = agent;
        this.dataAccumulatorFactory = agent.IAgent_getDataAccumulatorFactory();
    }

    /**
     * Reports the ExecInfo hawk metrics.
     */
    @SuppressWarnings("unchecked")
    private void getExecInfoMetrics(Object methodObj)
    {
        try
        {

            // Loading with initialize set to false only resolves the Class object for the
            // parameter types array; a missing class throws, and the whole query is skipped
            // through handleError.
            Class amiParameterList = Class.forName(C_AMI_PARAMETER_LIST, false, ClassLoader.getSystemClassLoader());

            // The argument array holds one null element, so onInvoke receives null as its
            // parameter list.
            Object result = TibcoBWUtils.invokeMethodOnObject(methodObj, M_ON_INVOKE,
                    new Class[] { amiParameterList }, new Object[1]);

            String comp = "ExecInfo";
            // If no data, then return.
            if (result == null)
                return;

            // The loop unboxes size, so a null size throws; the exception goes to handleError, and
            // nothing is reported for this query.
            Integer size = (Integer) TibcoBWUtils.invokeMethodOnObject(result, "size");
            TibcoBWUtils.getLogger().debug(SIZE + size);
            // loop through retrieved parameters.
            for (int i = 0; i < size; i++)
            {
                Object param = TibcoBWUtils.invokeMethodOnObject(result, GET_PARAMETER,
                        new Class[] { int.class }, new Object[] { i });

                if (param != null)
                {
                    String name = (String) TibcoBWUtils.invokeMethodOnObject(param, GET_NAME);
                    Object value = TibcoBWUtils.invokeMethodOnObject(param, GET_VALUE);
                    // value.toString() is called without a null check, so a null value throws
                    // here; the catch below then ends this whole query, and later parameters are
                    // not reported.
                    TibcoBWUtils.getLogger().debug(name + ": " + value.toString());
                    reportMetric(comp, name, value.toString());
                }

            }
        }
        catch (Exception e)
        {
            TibcoBWUtils.handleError(this.iAgent, ERROR_IN_HAWKMONITOR, e);
        }

    }

    /**
     * Reports the MemoryUsage hawk metrics.
     */
    @SuppressWarnings("unchecked")
    private void getMemoryUsageMetrics(Object methodObj)
    {
        try
        {
            Class amiParameterList = Class.forName(C_AMI_PARAMETER_LIST, false, ClassLoader.getSystemClassLoader());

            Object result = TibcoBWUtils.invokeMethodOnObject(methodObj, M_ON_INVOKE,
                    new Class[] { amiParameterList }, new Object[1]);

            // Unlike the ServiceInfos query, values here are not checked for null; a null value
            // ends the pass through the catch block.
            String comp = "MemoryUsage";

            // If no data, then return.
            if (result == null)
                return;

            Integer size = (Integer) TibcoBWUtils.invokeMethodOnObject(result, "size");
            TibcoBWUtils.getLogger().debug(SIZE + size);
            // loop through retrieved parameters.
            for (int i = 0; i < size; i++)
            {
                Object param = TibcoBWUtils.invokeMethodOnObject(result, GET_PARAMETER,
                        new Class[] { int.class }, new Object[] { i });

                if (param != null)
                {
                    String name = (String) TibcoBWUtils.invokeMethodOnObject(param, GET_NAME);
                    Object value = TibcoBWUtils.invokeMethodOnObject(param, GET_VALUE);
                    TibcoBWUtils.getLogger().debug(name + ": " + value.toString());
                    reportMetric(comp, name, value.toString());
                }

            }
        }
        catch (Exception e)
        {
            TibcoBWUtils.handleError(this.iAgent, ERROR_IN_HAWKMONITOR, e);
        }

    }

    /**
     * Reports the ProcessDefs hawk metrics, grouped by process name.
     */
    @SuppressWarnings("unchecked")
    private void getProcessDefsMetrics(Object methodObj)
    {
        // Declared outside the loop so the name read at the start of a block carries over to the
        // following indices; it stays null until the first block start is read.
        String processName = null;
        try
        {
            Class amiParameterList = Class.forName(C_AMI_PARAMETER_LIST, false, ClassLoader.getSystemClassLoader());

            Object result = TibcoBWUtils.invokeMethodOnObject(methodObj, M_ON_INVOKE,
                    new Class[] { amiParameterList }, new Object[1]);

            String comp = "ProcessDefs";

            // If no data, then return.
            if (result == null)
                return;

            Integer size = (Integer) TibcoBWUtils.invokeMethodOnObject(result, "size");
            TibcoBWUtils.getLogger().debug(SIZE + size);
            // loop through retrieved parameters.
            for (int i = 0; i < size; i++)
            {
                Object param = TibcoBWUtils.invokeMethodOnObject(result, GET_PARAMETER,
                        new Class[] { int.class }, new Object[] { i });

                if (param != null)
                {
                    String name = (String) TibcoBWUtils.invokeMethodOnObject(param, GET_NAME);
                    Object value = TibcoBWUtils.invokeMethodOnObject(param, GET_VALUE);
                    // these positions start a new process block and hold its name
                    if (i % 21 == 0)
                    {
                        // Indices 0, 21, 42 and so on start a block of 21 parameters. For example,
                        // if index 0 holds "OrderProc", then indices 0 to 20 are reported under
                        // "ProcessDefs|OrderProc", and index 21 sets the next name.
                        processName = value.toString();
                    }
                    TibcoBWUtils.getLogger().debug(name + ": " + value.toString());
                    // A null param at a block start leaves the previous name in place, or the text
                    // "null" for the first block, so that block is reported under the wrong
                    // component.
                    reportMetric(comp + "|" + processName, name, value.toString());
                }
            }
        }
        catch (Exception e)
        {
            TibcoBWUtils.handleError(this.iAgent, ERROR_IN_HAWKMONITOR, e);
        }

    }

    /**
     * Reports the ProcessStarters hawk metrics, grouped by process name.
     */

    private void getProcessStartersMetrics(Object methodObj)
    {
        // Same grouping as ProcessDefs, but with 11 parameters per block: indices 0, 11, 22 and so
        // on hold the process name.
        String processName = null;
        try
        {
            Class amiParameterList = Class.forName(C_AMI_PARAMETER_LIST, false, ClassLoader.getSystemClassLoader());

            Object result = TibcoBWUtils.invokeMethodOnObject(methodObj, M_ON_INVOKE,
                    new Class[] { amiParameterList }, new Object[1]);

            String comp = "ProcessStarters";

            // If no data, then return.
            if (result == null)
                return;

            Integer size = (Integer) TibcoBWUtils.invokeMethodOnObject(result, "size");
            TibcoBWUtils.getLogger().debug(SIZE + size);
            // loop through retrieved parameters.
            for (int i = 0; i < size; i++)
            {
                Object param = TibcoBWUtils.invokeMethodOnObject(result, GET_PARAMETER,
                        new Class[] { int.class }, new Object[] { i });

                if (param != null)
                {
                    String name = (String) TibcoBWUtils.invokeMethodOnObject(param, GET_NAME);
                    Object value = TibcoBWUtils.invokeMethodOnObject(param, GET_VALUE);
                    // these positions start a new process block and hold its name
                    if (i % 11 == 0)
                        processName = value.toString();
                    // Example: index 11 holding "Starter2" sends indices 11 to 21 to "Tibco|Hawk
                    // Metrics|ProcessStarters|Starter2:<name>".
                    TibcoBWUtils.getLogger().debug(name + ": " + value.toString());
                    reportMetric(comp + "|" + processName, name, value.toString());
                }
            }
        }
        catch (Exception e)
        {
            TibcoBWUtils.handleError(this.iAgent, ERROR_IN_HAWKMONITOR, e);
        }

    }

    /**
     * Reports the ServiceInfos hawk metrics.
     */

    @SuppressWarnings("unchecked")
    private void getServiceInfosMetrics(Object methodObj)
    {
        try
        {
            Class amiParameterList = Class.forName(C_AMI_PARAMETER_LIST, false, ClassLoader.getSystemClassLoader());

            Object result = TibcoBWUtils.invokeMethodOnObject(methodObj, M_ON_INVOKE,
                    new Class[] { amiParameterList }, new Object[1]);

            // Only this query checks values for null, so a missing value does not end the loop.
            String comp = "ServiceInfos";

            // If no data, then return.
            if (result == null)
                return;

            Integer size = (Integer) TibcoBWUtils.invokeMethodOnObject(result, "size");
            TibcoBWUtils.getLogger().debug(SIZE + size);
            // loop through retrieved parameters.
            for (int i = 0; i < size; i++)
            {
                Object param = TibcoBWUtils.invokeMethodOnObject(result, GET_PARAMETER,
                        new Class[] { int.class }, new Object[] { i });

                if (param != null)
                {
                    String name = (String) TibcoBWUtils.invokeMethodOnObject(param, GET_NAME);
                    Object value = TibcoBWUtils.invokeMethodOnObject(param, GET_VALUE);
                    if (value != null)
                    {
                        TibcoBWUtils.getLogger().debug(name + ": " + value.toString());
                        reportMetric(comp, name, value.toString());
                    }
                    else
                    {
                        TibcoBWUtils.getLogger().debug(name + ": " + "NULL");
                        // The null is passed to formatToBeResourceSafe inside reportMetric, and
                        // any exception that raises is caught there.
                        reportMetric(comp, name, null);
                    }
                }
            }
        }
        catch (Exception e)
        {
            TibcoBWUtils.handleError(this.iAgent, ERROR_IN_HAWKMONITOR, e);
        }

    }

    public void init()
    {
        try
        {
            TibcoBWUtils.getLogger().debug("init method");
        }
        catch (Exception e)
        {
            TibcoBWUtils.handleError(this.iAgent, ERROR_IN_HAWKMONITOR, e);
        }
    }

    @Override
    public void ITimestampedRunnable_execute(long timestamp)
    {
        try
        {

            // Each query catches its own exceptions, so a failure in one does not stop the queries
            // after it in this tick.
            if (this.execInfoMethodObject != null)
            {
                TibcoBWUtils.getLogger().info("getExecInfoMetrics");
                getExecInfoMetrics(this.execInfoMethodObject);
            }

            if (this.processDefsMethodObject != null)
            {
                TibcoBWUtils.getLogger().info("getProcessDefsMetrics");
                getProcessDefsMetrics(this.processDefsMethodObject);
            }

            if (this.memoryUsageMethodObject != null)
            {
                TibcoBWUtils.getLogger().info("getMemoryUsageMetrics");
                getMemoryUsageMetrics(this.memoryUsageMethodObject);
            }

            if (this.processStartersMethodObject != null)
            {
                TibcoBWUtils.getLogger().info("getProcessStartersMetrics");
                getProcessStartersMetrics(this.processStartersMethodObject);
            }

            if (this.serviceInfosMethodObject != null)
            {
                TibcoBWUtils.getLogger().info("getServiceInfosMetrics");
                getServiceInfosMetrics(this.serviceInfosMethodObject);
            }
        }
        catch (Exception e)
        {
            TibcoBWUtils.handleError(this.iAgent, ERROR_IN_HAWKMONITOR, e);
        }

    }

    /**
     * The first matching substring wins. A class name that matches none of them is ignored,
     * registering the same type again replaces the earlier object, and a null className throws
     * because it is not caught here.
     */
    public void registerMethodObject(String className, Object methodObj)
    {
        if (className.contains("GetExecInfoMethod"))
        {
            this.execInfoMethodObject = methodObj;
        }
        else if (className.contains("GetProcessDefsMethod"))
        {
            this.processDefsMethodObject = methodObj;
        }
        else if (className.contains("GetMemoryUsageMethod"))
        {
            this.memoryUsageMethodObject = methodObj;
        }
        else if (className.contains("GetProcessStartersMethod"))
        {
            this.processStartersMethodObject = methodObj;
        }
        else if (className.contains("GetServiceInfosHAWKMethod"))
        {
            this.serviceInfosMethodObject = methodObj;
        }
    }

    private void reportMetric(String component, String name, String value)
    {
        try
        {
            // Every value, including numbers, is sent to a string accumulator named "Tibco|Hawk
            // Metrics|<component>:<name>", so no numeric counters are created here.
            dataAccumulatorFactory
                    .safeGetStringEveryEventDataAccumulator(
                            "Tibco|Hawk Metrics|" + component + ":" + name)
                    .IStringEveryEventDataAccumulator_addString(TibcoBWUtils.formatToBeResourceSafe(value));
        }
        catch (Exception e)
        {
            TibcoBWUtils.handleError(this.iAgent, ERROR_IN_HAWKMONITOR, e);
        }
    }
}
