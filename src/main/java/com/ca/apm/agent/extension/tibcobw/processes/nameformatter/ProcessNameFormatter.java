/*
 * Replaces the {processname} placeholder in metric names with the name of the BusinessWorks
 * workflow behind the current probe. INameFormatter_format calls doProcessNaming, which reuses a
 * name cached in the InvocationData or resolves it through getProcessName. That method takes the
 * job or task from the probe's target or first argument and reaches the workflow name through
 * reflective methods from TibcoReflectionUtils. Reflection failures surface as TibcoBWException
 * and end as "UnknownProcessName".
 */
package com.ca.apm.agent.extension.tibcobw.processes.nameformatter;

import com.ca.apm.agent.extension.tibcobw.clamp.TibcoBWProcessClamp;
import com.ca.apm.agent.extension.tibcobw.util.TibcoBWException;
import com.ca.apm.agent.extension.tibcobw.util.TibcoBWUtils;
import com.ca.apm.agent.extension.tibcobw.util.TibcoConstants;
import com.ca.apm.agent.extension.tibcobw.util.TibcoReflectionUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.INameFormatter;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.util.StringUtils;

public class ProcessNameFormatter implements INameFormatter {
    private static final String FORMATTER_NAME = "ProcessNameFormatter";

    public ProcessNameFormatter(IAgent agent) {
    }

    /**
     * A cached "UnknownProcessName" is treated like a missing entry and resolved again. An
     * unresolved name is returned but not stored, so later probes on the same invocation retry.
     */
    private String doProcessNaming(InvocationData data) {
        String processName = null;

        processName = (String) data.get("com.ca.apm.agent.extension.tibcobw.ProcessNameKey");
        if (processName == null || processName.equals("UnknownProcessName")) {
            processName = getProcessName(data);
            if (processName == null)
                return "UnknownProcessName";
        }
        // Cached values also pass through formatToBeResourceSafe before being stored back under
        // the same key.
        processName = TibcoBWUtils.formatToBeResourceSafe(processName);
        TibcoBWUtils.getLogger().debug("Found ProcessName: " + processName);
        data.put("com.ca.apm.agent.extension.tibcobw.ProcessNameKey", processName);

        return processName;
    }

    public String getProcessName(InvocationData data) {
        Object job = null;
        Object task = null;
        Object workflow = null;
        String probedMethodName = null;
        String name = null;

        if (data != null) {
            probedMethodName = data.getProbeInformation().getProbeIdentification().getProbeMethodName();
            try {
                // For addException the probed instance is the job; for every other probe, the job
                // is the first invocation argument.
                if (probedMethodName.equalsIgnoreCase("addException"))
                    job = data.getInvocationObject();
                else
                    job = data.getInvocationParameterAsObject(0);


                // For eval and handleError the probed instance is a task, and the workflow comes
                // from the task instead of the job.
                if (probedMethodName.equalsIgnoreCase("eval") || probedMethodName.equalsIgnoreCase("handleError")) {
                    task = data.getInvocationObject();
                    workflow = getTaskWorkFlow(task);
                } else
                    workflow = getWorkFlow(job);

                name = getWorkFlowName(workflow);
            } catch (TibcoBWException e) {
                TibcoBWUtils.getLogger().debug(e.getMessage(), e);
                return null;
            }

        }
        return name;
    }

    private Object getTaskWorkFlow(Object task) throws TibcoBWException {

        Object workflow = null;
        try {
            workflow = TibcoReflectionUtils.getMTaskGetWorkflow(task).invoke(task, TibcoConstants.EMPTY_OBJECT_ARRAY);
        } catch (Exception e) {
            throw new TibcoBWException(FORMATTER_NAME, e.getMessage(), e);
        }
        return workflow;
    }

    private Object getWorkFlow(Object job) throws TibcoBWException {
        Object workflow = null;
        try {
            workflow = TibcoReflectionUtils.getKMJobGetWorkflow(job).invoke(job, TibcoConstants.EMPTY_OBJECT_ARRAY);
        } catch (Exception e) {
            throw new TibcoBWException(FORMATTER_NAME, e.getMessage(), e);
        }
        return workflow;
    }

    private String getWorkFlowName(Object workflow) throws TibcoBWException {
        String name = null;
        try {
            name = (String) TibcoReflectionUtils.getMworkflowGetName(workflow).invoke(workflow,
                    TibcoConstants.EMPTY_OBJECT_ARRAY);
        } catch (Exception e) {
            throw new TibcoBWException(FORMATTER_NAME, e.getMessage(), e);
        }
        return name;
    }

    public String INameFormatter_format(String name, InvocationData data) {
        String processName = null;

        // Names without the placeholder are returned unchanged and trigger no lookup. For
        // "Processes|{processname}|Time" and a workflow named "Orders", the replacement gives
        // "Processes|Orders|Time", which then goes through the clamp validation; that result is
        // returned.
        if (name.indexOf("{processname}", 0) >= 0) {
            processName = doProcessNaming(data);
            name = StringUtils.replace(name, "{processname}", processName);
            name = TibcoBWProcessClamp.buildProcessMetricClampValidation(name, data);
            return name;
        }

        return name;
    }
}
