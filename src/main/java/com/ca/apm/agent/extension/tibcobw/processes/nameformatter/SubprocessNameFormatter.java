/*
 * Fills the "{subprocessname}" placeholder of a metric name with the name of the subprocess being
 * invoked, then runs process clamp validation and the parent formatter on the result. The resolved
 * name is cached in the InvocationData under a fixed key, so later format calls on the same
 * invocation reuse it. On a cache miss, a "callProcess" probe takes the name from its first
 * argument; any other probe reads it by reflection from the calling activity. Lookup errors are
 * logged, and the placeholder then becomes "UnKnownSubprocessName".
 */
package com.ca.apm.agent.extension.tibcobw.processes.nameformatter;

import com.ca.apm.agent.extension.tibcobw.clamp.TibcoBWProcessClamp;
import com.ca.apm.agent.extension.tibcobw.util.TibcoBWException;
import com.ca.apm.agent.extension.tibcobw.util.TibcoBWUtils;
import com.ca.apm.agent.extension.tibcobw.util.TibcoReflectionUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.util.StringUtils;

public class SubprocessNameFormatter extends ProcessNameFormatterHC {
    private static final String FORMATTER_NAME = "SubprocessNameFormatter: ";
    private static final String THREAD_NAME = "ThreadName: ";

    public SubprocessNameFormatter(IAgent agent) {
        super(agent);
    }

    private String dosubProcessNaming(InvocationData data) {
        String subProcessName = null;

        subProcessName = (String) data.get("com.ca.apm.agent.extension.tibcobw.SubprocessNameKey");
        // A cached "UnKnownSubprocessName" counts as a miss, so lookup is retried on each call
        // until a real name is found.
        if (subProcessName == null || subProcessName.equals("UnKnownSubprocessName")) {
            subProcessName = getSubProcessName(data);
            // The unknown marker is returned without being stored or made resource safe.
            if (subProcessName == null)
                return "UnKnownSubprocessName";
        }
        // A cached hit is also passed through this formatting again before being stored back.
        subProcessName = TibcoBWUtils.formatToBeResourceSafe(subProcessName);
        TibcoBWUtils.getLogger().debug("Found Subprocess Name: " + subProcessName);
        data.put("com.ca.apm.agent.extension.tibcobw.SubprocessNameKey", subProcessName);

        return subProcessName;
    }

    private String getcustomprocessname(Object objCallActivity) throws TibcoBWException {
        String processName = null;
        try {
            // The reflection helper supplies an accessor whose get reads the name from the
            // activity; a non-String value fails the cast and is wrapped like any other error.
            processName = (String) TibcoReflectionUtils.getFCallCustomProcessActivityProcessName(objCallActivity).get(
                    objCallActivity);

        } catch (Exception e) {
            throw new TibcoBWException(FORMATTER_NAME, e.getMessage(), e);
        }
        return processName;
    }

    private String getName(Object objCallActivity, Object processContext) throws TibcoBWException {
        // The path is chosen by a substring of the runtime class name, so any activity class
        // containing "CallCustomProcessActivity" takes the custom branch.
        if (objCallActivity.getClass().getName().contains("CallCustomProcessActivity")) {
            if (TibcoBWUtils.getLogger().isDebugEnabled()) {
                TibcoBWUtils.getLogger().debug(
                        THREAD_NAME + Thread.currentThread().getName() + ": calling getcustomprocessname");
            }
            return getcustomprocessname(objCallActivity);
        } else {
            if (TibcoBWUtils.getLogger().isDebugEnabled()) {
                TibcoBWUtils.getLogger().debug(
                        THREAD_NAME + Thread.currentThread().getName() + ": calling getTWprocessname");
            }

            return getTWprocessname(objCallActivity, processContext);
        }
    }

    public String getSubProcessName(InvocationData data) {
        try {

            String invokedMethodname = data.getProbeInformation().getProbeIdentification().getProbeMethodName();
            // The match ignores case; a non-String first argument throws ClassCastException, which
            // the catch below turns into null.
            if (invokedMethodname.equalsIgnoreCase("callProcess")) {
                Object name = data.getInvocationParameterAsObject(0);
                if (name != null)
                    return (String) name;
                return null;

            }

            Object objCallActivity = data.getInvocationObject();
            // For non-callProcess probes the first argument is treated as the process context that
            // the reflection lookup needs.
            Object processContext = data.getInvocationParameterAsObject(0);
            String name = getName(objCallActivity, processContext);
            if (TibcoBWUtils.getLogger().isDebugEnabled()) {
                TibcoBWUtils.getLogger().debug(
                        THREAD_NAME + Thread.currentThread().getName()
                        + ": SubprocessNameFormatter: getSubProcessName(): name: " + name + ", objCallActivity: "
                        + objCallActivity + ", processContext: " + processContext);
            }
            return name;

        } catch (Exception e) {
            // Returning null instead of rethrowing lets the caller fall back to the unknown
            // marker, so formatting still completes.
            TibcoBWUtils.getLogger().error(e.getMessage(), e);
            return null;
        }
    }

    private String getTWprocessname(Object objCallActivity, Object processContext) throws TibcoBWException {
        String processName = null;
        try {
            processName = TibcoReflectionUtils.getFCallProcessActivityProcessName(objCallActivity, processContext);

        } catch (Exception e) {
            throw new TibcoBWException(FORMATTER_NAME, e.getMessage(), e);
        }
        return processName;
    }

    @Override
    public String INameFormatter_format(String name, InvocationData data) {
        String processName = null;
    	
        // Only names containing the token trigger a lookup; for example,
        // "Processes|{subprocessname}" with subprocess "Orders" becomes "Processes|Orders" if the
        // resource-safe formatting leaves "Orders" unchanged.
        if (name.indexOf("{subprocessname}", 0) >= 0) {
            processName = dosubProcessNaming(data);
            name = StringUtils.replace(name, "{subprocessname}", processName);            
        }
        // Clamp validation runs on every name, with or without the token, before the parent
        // formatter applies its own rules.
        name = TibcoBWProcessClamp.buildProcessMetricClampValidation(name, data);
        name = super.INameFormatter_format(name, data);
        return name;
    }
}
