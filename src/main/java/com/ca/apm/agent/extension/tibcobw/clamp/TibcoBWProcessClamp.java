package com.ca.apm.agent.extension.tibcobw.clamp;

import com.ca.apm.agent.extension.tibcobw.util.TibcoBWUtils;
import com.ca.apm.agent.extension.tibcobw.util.TibcoConstants;
import com.wily.introscope.agent.AgentNotAvailableException;
import com.wily.introscope.agent.AgentShim;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.util.adt.IGuaranteedCounter;
import com.wily.util.properties.hot.ConfigurationManager;
import com.wily.util.properties.hot.IntegerConfigurationProperty;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * This java class helps in clamping process name in the metric name. It only has static state, so that only
 * one IGuaranteedCounter is being used by multiple threads. It helps in tracking number of processes for which metrics have
 * been reported and returning the correct metric name for a process. Once the number of processes reach above the
 * configured clamp value, any new process that is discovered is reported under the default node
 */
public class TibcoBWProcessClamp {
    /**
     * no instances
     */
    private TibcoBWProcessClamp(){

    }

    /**
     * the clamp value for process metric
     */
    private static int      processClampValue;

    /**
     * initalized for clamp value
     */
    private static volatile boolean  initialized = false;

    /**
     * map of current processes
     */
    private static final ConcurrentMap<String, String> processNames = new ConcurrentHashMap<String, String>();

    /**
     * number of processes for which metrics have been sent to Introscope
     */
    private static IGuaranteedCounter               fProcessCounter;

    /**
     * the IAgent
     */
    private static IAgent fAgent;

    /**
     * gets the clamp value for Process metric
     * @return      : process clamp value
     */
    public static int getProcessClampValue() {
        return processClampValue;
    }

    /**
     * sets the clamp value for process metric
     * @param processClampValue : clamp value
     */
    public static void setProcessClampValue(int processClampValue) {
        TibcoBWProcessClamp.processClampValue = processClampValue;
        if (TibcoBWUtils.getLogger().isDebugEnabled()) {
            TibcoBWUtils.getLogger().debug("TibcoBW process metric clamp value set at: " + processClampValue);
        }
    }

    /**
     * init with the IAgent
     * @param agent     : IAgent
     */
    public static synchronized void init(IAgent agent){
        // The agent is replaced on every call, but the counter and the hot property are set up
        // only once. The method is synchronized so that concurrent first calls cannot register the
        // property twice.
        fAgent = agent;
        if (!initialized) {
            fProcessCounter = agent.IAgent_getGuaranteedCounter();
            initialize();
            initialized = true;
        }
    }

    /**
     * initialise the agent with configuration required
     */
    private static void initialize() {
        final ConfigurationManager configManager = fAgent.IAgent_getConfigurationManager();
        final IntegerConfigurationProperty tibcoBWProcessClampProperty = new IntegerConfigurationProperty("introscope.agent.tibcobw.processes.clamp",
                TibcoConstants.TIBCOBW_PROCESS_CLAMP_HOTPROPERTY_KEY_DEFAULT_VAL, "Metric clamp for number of process for TibcoBW", "",
                true, true, fAgent.IAgent_getModuleFeedback(), TibcoConstants.MODULE, fAgent.IAgent_getStringLocalizer()) {
            public void set(Object newProcessClampValue) {
                // Each hot change of the property pushes the new value through
                // setProcessClampValue.
                TibcoBWProcessClamp.setProcessClampValue((Integer) newProcessClampValue);
            }
        };
        configManager.add(tibcoBWProcessClampProperty, true);
    }

    /**
     * builds the process metric name with clamping applied based on the values set for property "introscope.agent.tibcobw.processes.clamp" in the agent profile file.
     *
     * @param processMetric    - The process metric received
     * @param data             - Invocation Data object
     * @return                 - Returns the processMetric with clamping rules applied to it.
     */
    public static String buildProcessMetricClampValidation(String processMetric, InvocationData data) {
        String previousValue = "";
        String processName = "";

        // Expects at least three '|'-separated segments, and the third is the process name. For
        // example, "A|B|P1|C" gives "P1". Fewer segments throw ArrayIndexOutOfBoundsException.
        String[] metricDetails = processMetric.split("\\|");
        processName = metricDetails[2];

        //an already known process keeps its metric path
        if (processNames.containsKey(processName)) {
            // A known process is returned unchanged and never touches the counter.
            return processMetric;
        }

        //checks if we are clamping the metrics and all clamping processes are already added,
        //then change the metrics to 'default' metrics.
        if (!checkProcessesClamp()) {
            // Past the clamp, the unclamped path is kept on the invocation data and the process
            // segment is replaced. For example, "A|B|P9|C" becomes "A|B|default|C". split drops
            // trailing empty segments, so a trailing '|' is lost.
            data.put("Actual Path", processMetric);
            metricDetails[2] = "default";
            return String.join("|", metricDetails);
        }

        //if putIfAbsent returns null then it's a new process name, so it is now added to the map
        previousValue = processNames.putIfAbsent(processName, "");

        //if putIfAbsent returns NOT null then another thread already added the process name,
        //so decrement the counter by -1, since the new name was not unique
        if (previousValue != null) {
            // checkProcessesClamp already counted this name. If another thread added it first, the
            // count is undone so each name is counted once.
            fProcessCounter.prev();
        }
        return processMetric;
    }


    /**
     * checks if we are clamping the metrics and if the clamp value is exceeded for unique processes
     * @return          - true if we are not clamping the process metric (negative clamp value) or the clamp is not exceeded,
     *                    false if the new process goes beyond the clamp.
     */
    private static boolean checkProcessesClamp() {
        init();
        // A negative clamp turns clamping off: the counter is left alone and every new process
        // passes.
        if (processClampValue >= 0) {
            //increments the number of unique processes for a new process found
            int processCount = fProcessCounter.next();
            // A count equal to the clamp is still accepted and logged once. Any higher count is
            // rolled back with prev() and rejected, so the counter stops growing past the clamp.
            if (processCount >= processClampValue) {
                //need to log the following on only when we reach processClampValue
                if (processCount == processClampValue) {
                    if (TibcoBWUtils.getLogger().isDebugEnabled()) {
                        TibcoBWUtils.getLogger().debug(
                                "TibcoBW process metric clamp of " + processClampValue + " reached, metrics for other processes will not be created. " +
                                        "All other proceses will be reported under default node. If you wish to increase the clamp value, change the property -"
                                        + "introscope.agent.tibcobw.processes.clamp");
                    }
                    return true;
                } else {
                    fProcessCounter.prev();
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * initalises the IAgent instance
     */
    public static void init() {
        try {
            // This lock-free check reads the volatile flag. init(IAgent) checks it again under the
            // lock.
            if (initialized) {
                return;
            }
            init(AgentShim.getAgent());
        } catch (AgentNotAvailableException e) {
            // If no agent is available, the error is logged and the class stays uninitialized, so
            // a later call retries.
            TibcoBWUtils.getLogger().error(e);
        }
    }
}
