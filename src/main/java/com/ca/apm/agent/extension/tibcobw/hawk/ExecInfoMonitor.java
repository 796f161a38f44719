/*
 * Collects Hawk ExecInfo data for every registered method object and publishes each returned
 * parameter as an Introscope metric. getInstance creates one shared instance, and it is driven
 * through the ITimestampedRunnable callback. Callers add and remove method objects with
 * registerMethodObject and deRegisterMethodObject. On each execute tick, every registered object
 * is queried through reflection: its job pool name labels the metrics, and onInvoke supplies the
 * parameter list. reportMetric sends the Status parameter to a string accumulator and every other
 * parameter to a long counter.
 */
package com.ca.apm.agent.extension.tibcobw.hawk;

import com.ca.apm.agent.extension.tibcobw.util.TibcoBWUtils;
import com.ca.apm.agent.extension.tibcobw.util.TibcoConstants;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.stat.DataAccumulatorFactory;
import com.wily.util.heartbeat.ITimestampedRunnable;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ExecInfoMonitor implements ITimestampedRunnable
{
    /**
     * First path segment after "Tibco|Hawk Metrics|"; getExecInfoMetrics appends a bar and the job
     * pool name to it.
     */
    private static final String COMP = "ExecInfo";
    private static final String ERROR_IN_HAWKMONITOR_EXECINFOS = "ERROR_IN_HAWKMONITOR_EXECINFOS";
    /**
     * Parameter name whose value is reported as text; reportMetric parses every other value as a
     * long.
     */
    private static final String K_STATUS = "Status";
    private DataAccumulatorFactory dataAccumulatorFactory;

    private static ExecInfoMonitor instance = null;
    private final IAgent iAgent;

    /**
     * Lazy singleton guarded by the class lock; the agent argument is used only by the call that
     * creates the instance, and later calls return that instance whatever agent they pass.
     */
    public static synchronized ExecInfoMonitor getInstance(IAgent agent)
    {
        if (instance == null)
        {
            instance = new ExecInfoMonitor(agent);
        }
        return instance;
    }

    /**
     * Copy-on-write so execute can iterate while other threads register or deregister without a
     * ConcurrentModificationException; add does not check for duplicates, so an object registered
     * twice is polled twice per tick.
     */
    private List<Object> methodObjectList = new CopyOnWriteArrayList<Object>();

    private ExecInfoMonitor(IAgent agent)
    {
        this.iAgent = agent;
        this.dataAccumulatorFactory = agent.IAgent_getDataAccumulatorFactory();
    }

    public void deRegisterMethodObject(Object methodObj)
    {
        this.methodObjectList.remove(methodObj);
    }

    @SuppressWarnings("unchecked")
    private void getExecInfoMetrics(Object methodObj)
    {
        try
        {
            TibcoBWUtils.getLogger().debug("ExecInfoMonitor.getExecInfoMetrics()");

            // Reflection chain: the method object's field yields the micro agent, and the micro
            // agent's field yields the job pool whose name becomes the metric component.
            Object hawkMicroAgent = TibcoBWUtils.getField(methodObj,
                    TibcoConstants.KF_HAWKMICROAGENTMETHODFIELD);
            Object jobPool = TibcoBWUtils.getField(hawkMicroAgent, TibcoConstants.KF_HAWKMICROAGENTFIELD);
            String adapterString = (String) TibcoBWUtils.invokeMethodOnObject(jobPool,
                    TibcoConstants.KM_JOBPOOL_GETNAME);
            TibcoBWUtils.getLogger().debug("ExecInfoMonitor Adapter String: " + adapterString);
            // Loads the parameter list class from the system class loader without initializing it,
            // only to build the parameter type for the reflective onInvoke lookup; if the class is
            // missing, the exception goes to handleError.
            Class amiParameterList = Class.forName("COM.TIBCO.hawk.ami.AmiParameterList", false,
                    ClassLoader.getSystemClassLoader());

            // new Object[1] passes one null argument to onInvoke.
            Object result = TibcoBWUtils.invokeMethodOnObject(methodObj, "onInvoke",
                    new Class[] { amiParameterList }, new Object[1]);

            // If no data, then return.
            if (result == null)
                return;

            // A null size skips the loop, so nothing is reported for this object.
            Integer size = (Integer) TibcoBWUtils.invokeMethodOnObject(result, "size");
            TibcoBWUtils.getLogger().debug("ExecInfo Size: " + size);

            // loop through retrieved parameters.
            if (size != null)
            {
                for (int i = 0; i < size; i++)
                {
                    Object param = TibcoBWUtils.invokeMethodOnObject(result, "getParameter",
                            new Class[] { int.class }, new Object[] { i });

                    if (param != null)
                    {
                        String name = (String) TibcoBWUtils.invokeMethodOnObject(param, "getName");
                        Object value = TibcoBWUtils.invokeMethodOnObject(param, "getValue");
                        if (value != null)
                        {
                            TibcoBWUtils.getLogger().debug(name + ": " + value.toString());
                            // Example: pool "P" and parameter "Status" with value "ACTIVE" give
                            // the metric "Tibco|Hawk Metrics|ExecInfo|P:Status" with text ACTIVE.
                            reportMetric(COMP + "|" + adapterString, name, value.toString());
                        }
                        else
                        {
                            TibcoBWUtils.getLogger().debug(name + ": " + "NULL");
                            // A null value is passed as "", which reportMetric turns into 0 for
                            // numeric parameters.
                            reportMetric(COMP + "|" + adapterString, name, "");
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            TibcoBWUtils.handleError(this.iAgent, ERROR_IN_HAWKMONITOR_EXECINFOS, e);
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
            TibcoBWUtils.handleError(this.iAgent, ERROR_IN_HAWKMONITOR_EXECINFOS, e);
        }
    }

    @Override
    public void ITimestampedRunnable_execute(long timestamp)
    {
        try
        {
            // The iterator works on a snapshot of the list, so objects added or removed during
            // this pass only take part from the next tick.
            Iterator<Object> itr = this.methodObjectList.iterator();
            while (itr.hasNext())
            {
                // getExecInfoMetrics catches its own exceptions, so one failing object does not
                // stop the remaining ones.
                getExecInfoMetrics(itr.next());
            }
        }
        catch (Exception e)
        {
            TibcoBWUtils.handleError(this.iAgent, ERROR_IN_HAWKMONITOR_EXECINFOS, e);
        }

    }

    public void registerMethodObject(Object methodObj)
    {
        this.methodObjectList.add(methodObj);
    }

    private void reportMetric(String component, String name, String value)
    {
        try
        {
            // Status goes to a string accumulator after formatToBeResourceSafe; any other name
            // needs a value that parses as a long.
            if (name.equals(K_STATUS))
            {
                dataAccumulatorFactory
                        .safeGetStringEveryEventDataAccumulator(
                                "Tibco|Hawk Metrics|" + component + ":" + name)
                        .IStringEveryEventDataAccumulator_addString(TibcoBWUtils.formatToBeResourceSafe(value));
            }
            else
            {
                // An empty value is stored as 0; a non-numeric value makes the Long constructor
                // throw NumberFormatException, which handleError receives, and no metric is set
                // for that parameter.
                if ("".equals(value))
                    value = "0";
                dataAccumulatorFactory
                        .safeGetLongFluctuatingCounterDataAccumulator(
                                "Tibco|Hawk Metrics|" + component + ":" + name)
                        .ILongCounterDataAccumulator_setValue(new Long(value));
            }
        }
        catch (Exception e)
        {
            TibcoBWUtils.handleError(this.iAgent, ERROR_IN_HAWKMONITOR_EXECINFOS, e);
        }
    }
}
