/*
 * Polls registered method objects for process definitions and, optionally, for each process's
 * activities, and reports the returned parameters as metrics. execute passes each registered
 * object to getProcessDefsMetrics, which calls onInvoke with a null list and feeds every returned
 * index to forEach. forEach reads the flat result as blocks of 21 parameters, one block per
 * process, and keeps the first value of each block in processName. When the activities property is
 * on, forEach also calls getActivitiesMetrics, which queries the object stored by
 * registerActivitiesMethodObject for that process and feeds blocks of 18 to forEachActivity. The
 * processName and activityName fields carry state between calls, so indices must be visited in
 * ascending order.
 */
package com.ca.apm.agent.extension.tibcobw.hawk;

import com.ca.apm.agent.extension.tibcobw.util.TibcoBWUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.stat.DataAccumulatorFactory;
import com.wily.util.heartbeat.ITimestampedRunnable;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ProcessDefsMonitor implements ITimestampedRunnable {
    private static final String ERROR_IN_HAWKMONITOR_PROCESSDEFS = "ERROR_IN_HAWKMONITOR_PROCESSDEFS";
    private static final String COMP = "ProcessDefs";

    /**
     * Parameter names whose values are text; reportMetric and reportActivityMetric send these to
     * string accumulators instead of counters.
     */
    private static final String K_STARTER = "Starter";
    private static final String K_NAME = "Name";

    private static final String K_ACTIVITY_CLASS = "ActivityClass";
    private static final String K_LAST_RETURN_CODE = "LastReturnCode";
    private static final String K_CALLED_PROCESS_DEFS = "CalledProcessDefs";
    private static final String K_TRACING = "Tracing";

    /**
     * Set by registerActivitiesMethodObject; unlike methodObjectList it holds a single object, and
     * each registration replaces the one before.
     */
    private Object activitiesMethodObject = null;

    private static ProcessDefsMonitor instance = null;

    public static synchronized ProcessDefsMonitor getInstance(IAgent agent){
        if (instance == null) instance  = new ProcessDefsMonitor(agent);
        return instance;
    }

    /**
     * Copy-on-write, so a poll iterates a snapshot while objects are registered or removed.
     */
    private List<Object> methodObjectList = new CopyOnWriteArrayList<Object>();

    private DataAccumulatorFactory dataAccumulatorFactory;

    private final IAgent iAgent;

    /**
     * The constructor is public, so monitors other than the one from getInstance can exist, each
     * with its own registrations.
     */
    public ProcessDefsMonitor(IAgent agent){
        this.iAgent = agent;
        this.dataAccumulatorFactory = agent.IAgent_getDataAccumulatorFactory();
    }

    public void deRegisterMethodObject(Object methodObj) {
        methodObjectList.remove(methodObj);
    }


    /**
     * Name taken from the start of the current 21-parameter block; forEach sets it and each later
     * index in the block reads it.
     */
    private String processName = null;

    private void forEach(int i,Object result) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {


        // The int index is autoboxed into the argument array, which the reflective call matches
        // against int.class.
        Object param = TibcoBWUtils.invokeMethodOnObject(result, "getParameter", new Class[]{int.class}, new Object[]{i});
        if (param != null) {
            String name = (String) TibcoBWUtils.invokeMethodOnObject(param, "getName");
            Object value = TibcoBWUtils.invokeMethodOnObject(param, "getValue");

            int blockSize = 21;
            //get the full name of the process
            if( i % blockSize == 0)
            {
                // Indices 0, 21, 42 and so on open a process block; for example, index 21 sets
                // processName, and indices 21 to 41 are reported under ProcessDefs|<that name>. A
                // null value gives the name "null".
                processName = String.valueOf(value);

                // Activities are fetched as soon as the process name is known, before the rest of
                // its block is reported; the nested call changes only activityName.
                if (TibcoBWUtils.getHawkPropertyValue("com.ca.apm.agent.extension.tibcobw.hawkmonitor.activities")) {
                    // now collect the metrics for all the activities of that process
                    getActivitiesMetrics(processName);
                }

            }

            // A null value is sent as an empty string, which reportMetric turns into 0 for
            // counters and keeps as empty text for Name and Starter.
            if (value != null) {

                TibcoBWUtils.getLogger().debug(name + ": " + value.toString());
                reportMetric(COMP + "|" + processName, name, value.toString());
            } else {
                TibcoBWUtils.getLogger().debug(name + ": NULL");
                reportMetric(COMP + "|" + processName, name, "");
            }

        }
    }

    /**
     * Name of the activity in the current 18-parameter block, set by forEachActivity at the
     * block's second index and read for the rest of the block.
     */
    private String activityName = null;

    private void forEachActivity(int i,Object result,String processName) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {

        Object param = TibcoBWUtils.invokeMethodOnObject(result, "getParameter", new Class[]{int.class}, new Object[]{i});
        if (param != null) {
            String name = (String) TibcoBWUtils.invokeMethodOnObject(param, "getName");
            Object value = TibcoBWUtils.invokeMethodOnObject(param, "getValue");

                //get the name of the activity being reported on
                int blockSize = 18;
                // With 18 per block, indices 1, 19, 37 and so on name an activity; for example,
                // index 20 is reported under the activity named at 19, and the naming parameter is
                // itself reported.
                if( i % blockSize == 1)
                {
                    activityName = String.valueOf(value);
                }
                // If name refers to an actual activity
                if(i % blockSize != 0) {

                    if (value != null) {

                        TibcoBWUtils.getLogger().debug(name + ": " + value.toString());
                        reportActivityMetric(COMP + "|" + processName + "|" + activityName, name, value.toString());
                    } else {
                        TibcoBWUtils.getLogger().debug(name + ": NULL");
                        reportActivityMetric(COMP + "|" + processName + "|" + activityName, name, "");
                    }
                }

        }
    }

    private void getActivitiesMetrics(String processName) {
        //now collect activities metrics

        try {
            TibcoBWUtils.getLogger().debug("ProcessDefsMonitor.getActivitiesMetrics()");



            Class amiParameterList = Class.forName("COM.TIBCO.hawk.ami.AmiParameterList", false, ClassLoader
                    .getSystemClassLoader());

            Class amiParameter = Class.forName("COM.TIBCO.hawk.ami.AmiParameter", false, ClassLoader
                    .getSystemClassLoader());

            //Get the appropriate constructor
            Class[] stringArgClass = new Class[]{String.class, String.class, Object.class};
            // The three-argument constructor is given a name, an empty second string and the
            // value.
            Constructor constAmiParameter = amiParameter.getConstructor(stringArgClass);

            //Fill object parameters
            Object[] amiElement = new Object[3];
            // The single query parameter carries the process name under the key ProcessDefName.
            amiElement[0] = "ProcessDefName";
            amiElement[1] = "";
            amiElement[2] = processName;

            Object amiParObject = constAmiParameter.newInstance(amiElement);

            // A null parameter-type array is treated as empty, so this selects the no-argument
            // constructor.
            Constructor constAmiParameterList = amiParameterList.getConstructor(null);
            Object amiParListObject = constAmiParameterList.newInstance();

            TibcoBWUtils.invokeMethodOnObject(amiParListObject, "add", new Class[]{amiParameter}, new Object[]{amiParObject});


            // Uses whatever object registerActivitiesMethodObject last stored; this call runs in
            // the middle of forEach's loop over process parameters.
            Object result = TibcoBWUtils.invokeMethodOnObject(activitiesMethodObject, "onInvoke", new Class[]{amiParameterList}, new Object[]{amiParListObject});

            if (result != null) {
                Integer size = ((Integer) TibcoBWUtils.invokeMethodOnObject(result, "size"));
                TibcoBWUtils.getLogger().debug("ActivitiesMetric Size: " + size);
                // Starting at 1 leaves index 0 of the activity result unread.
                for (int i = 1 ; i < size; i++) {
                    forEachActivity(i,result,processName);
                }
            }
        } catch (Exception e) {
            // Failures here use their own error key and end only this process's activity pass; the
            // outer process loop goes on.
            TibcoBWUtils.handleError(iAgent, "ERROR_IN_HAWKMONITOR_ACTIVITIES", e);
        }
    }


    private void getProcessDefsMetrics(Object methodObj) {
        //First collecting process definitions metrics

        try {
            TibcoBWUtils.getLogger().debug("ProcessDefsMonitor.getProcessDefsMetrics()");

            Class amiParameterList = Class.forName("COM.TIBCO.hawk.ami.AmiParameterList", false, ClassLoader
                    .getSystemClassLoader());

            // A null argument list is passed here, while getActivitiesMetrics builds a
            // one-parameter list.
            Object result = TibcoBWUtils.invokeMethodOnObject(methodObj, "onInvoke", new Class[]{amiParameterList}, new Object[]{null});

            if (result != null) {
                Integer size = ((Integer) TibcoBWUtils.invokeMethodOnObject(result, "size"));
                TibcoBWUtils.getLogger().debug("ProcessDefs Size: " + size);
                for (int i = 0; i < size; i++) {
                    // An exception thrown from forEach ends the walk of this result, and
                    // processName stays at the last block reached.
                    forEach(i, result);
                }
            }
        } catch (Exception e) {
            TibcoBWUtils.handleError(iAgent, ERROR_IN_HAWKMONITOR_PROCESSDEFS, e);
        }
    }

    public void init() {
        try {
            TibcoBWUtils.getLogger().debug("init  method");
        } catch (Exception e) {
            TibcoBWUtils.handleError(iAgent, ERROR_IN_HAWKMONITOR_PROCESSDEFS, e);
        }
    }

    public void ITimestampedRunnable_execute(long timestamp) {
        try {
            Iterator<Object> itr = methodObjectList.iterator();
            while (itr.hasNext()) {
                // getProcessDefsMetrics catches its own exceptions, so each registered object is
                // polled even if an earlier one fails.
                this.getProcessDefsMetrics(itr.next());
            }
        } catch (Exception e) {
            TibcoBWUtils.handleError(iAgent, ERROR_IN_HAWKMONITOR_PROCESSDEFS, e);
        }
    }

    public void registerActivitiesMethodObject(Object methodObj){
        // The object is replaced rather than added; getActivitiesMetrics reads this field for
        // every process block.
        activitiesMethodObject = methodObj;
    }

    public void registerMethodObject(Object methodObj) {
        methodObjectList.add(methodObj);
    }

    /**
     * Descriptive activity fields are reported as string metrics, all others as counters.
     * @param component
     * @param name
     * @param value
     */
    private void reportActivityMetric(String component, String name, String value)
    {
        try
        {
            // These five text fields go to an every-event string accumulator after
            // formatToBeResourceSafe; every other field is parsed as a long.
            if(name.equals(K_NAME) || name.equals(K_TRACING) || name.equals(K_LAST_RETURN_CODE) || name.equals(K_CALLED_PROCESS_DEFS) || name.equals(K_ACTIVITY_CLASS))
            {
                dataAccumulatorFactory.safeGetStringEveryEventDataAccumulator("Tibco|Hawk Metrics|" + component + ":" + name).IStringEveryEventDataAccumulator_addString(TibcoBWUtils.formatToBeResourceSafe(value));
            }else {
                // An empty value, which forEachActivity sends for null, becomes 0; other
                // non-numeric text makes new Long throw, and handleError receives it for this
                // metric only.
                if ("".equals(value)) value = "0";
                dataAccumulatorFactory.safeGetLongFluctuatingCounterDataAccumulator("Tibco|Hawk Metrics|" + component + ":" + name).ILongCounterDataAccumulator_setValue(new Long(value));
            }
        } catch (Exception e) {
            TibcoBWUtils.handleError(iAgent, "ERROR_IN_HAWKMONITOR_ACTIVITIES", e);
        }
    }


    private void reportMetric(String component, String name, String value)
    {
        try
        {
            // Only Name and Starter are text; any other field is parsed as a long, so for process
            // P a field X with value "5" sets Tibco|Hawk Metrics|ProcessDefs|P:X to 5.
            if (name.equals(K_NAME) || name.equals(K_STARTER)){
                dataAccumulatorFactory.safeGetStringEveryEventDataAccumulator("Tibco|Hawk Metrics|" + component + ":" + name).IStringEveryEventDataAccumulator_addString(TibcoBWUtils.formatToBeResourceSafe(value));
            }else{
                if("".equals(value)) value = "0";
                dataAccumulatorFactory.safeGetLongFluctuatingCounterDataAccumulator("Tibco|Hawk Metrics|" + component + ":" + name).ILongCounterDataAccumulator_setValue(new Long(value));
            }
        } catch (Exception e) {

            TibcoBWUtils.handleError(iAgent, ERROR_IN_HAWKMONITOR_PROCESSDEFS, e);

        }
    }
}
