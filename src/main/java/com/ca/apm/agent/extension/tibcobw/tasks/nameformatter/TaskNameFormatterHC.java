/*
 * Fills the {taskname} placeholder with the name of the traced task object, then always passes the
 * name on to ProcessNameFormatterHC so its own placeholders are handled too. The task name is read
 * by reflection through the method that TibcoReflectionUtils.getMTaskGetName returns. It is made
 * resource safe and stored in the invocation data under a fixed key, so later formatting of the
 * same invocation reuses it instead of calling reflection again. If no name can be read,
 * "UnKnownTaskName" is used.
 */
package com.ca.apm.agent.extension.tibcobw.tasks.nameformatter;

import com.ca.apm.agent.extension.tibcobw.processes.nameformatter.ProcessNameFormatterHC;
import com.ca.apm.agent.extension.tibcobw.util.TibcoBWException;
import com.ca.apm.agent.extension.tibcobw.util.TibcoBWUtils;
import com.ca.apm.agent.extension.tibcobw.util.TibcoConstants;
import com.ca.apm.agent.extension.tibcobw.util.TibcoReflectionUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.util.StringUtils;

/**
 * Task name formatter.
 */
public class TaskNameFormatterHC extends ProcessNameFormatterHC {

    private static final String FORMATTER_NAME = "TaskNameFormatter";

    /**
     * @param agent {@link IAgent}
     */
    public TaskNameFormatterHC(IAgent agent) {
        super(agent);
    }

    private String doTaskNaming(final InvocationData invocationData, final boolean isDebug) {
        String taskName = null;
        // A stored name wins unless it is missing or is the unknown marker, so an earlier failed
        // lookup is retried on each call.
        taskName = (String) invocationData.get("com.ca.apm.agent.extension.tibcobw.TaskNameKey");
        if ((taskName == null) || taskName.equals("UnKnownTaskName")) {
            taskName = getTaskName(invocationData);
            if (taskName == null) { return "UnKnownTaskName"; }
        }
        // Ensure that entity's name is "resource safe"
        if (taskName != null) {
            taskName = TibcoBWUtils.formatToBeResourceSafe(taskName);
            if (isDebug) {
                TibcoBWUtils.getLogger().debug("Found TaskName: " + taskName);
            }
            // The stored value is the resource-safe form, so a later call for the same invocation
            // gets it from the key and formats it again.
            invocationData.put("com.ca.apm.agent.extension.tibcobw.TaskNameKey", taskName);
        }
        return taskName;
    }

    /**
     * Any failure in the reflective call, including a result that is not a String, becomes a
     * TibcoBWException tagged with this formatter's name; a null result is returned as null.
     */
    private String getName(Object objTask) throws TibcoBWException {
        String taskname = null;
        try {
            taskname =
                (String) TibcoReflectionUtils.getMTaskGetName(objTask)
                        .invoke(objTask, TibcoConstants.EMPTY_OBJECT_ARRAY);
        } catch (Exception e) {
            throw new TibcoBWException(FORMATTER_NAME, e.getMessage(), e);
        }
        return taskname;
    }

    /**
     * @param invocationData {@link InvocationData}
     * @return {@link String}
     */
    public String getTaskName(InvocationData invocationData) {
        String taskname = null;
        try {
            final Object objTask = invocationData.getInvocationObject();
            taskname = getName(objTask);
        } catch (TibcoBWException e) {
            // The failure is logged at debug level only and swallowed, so the caller sees null and
            // falls back to the unknown marker.
            TibcoBWUtils.getLogger().debug(e.getMessage(), e);
        }

        return taskname;
    }

    /**
     * @param name {@link String}
     * @param data {@link InvocationData}
     */
    @Override
    public String INameFormatter_format(String name, InvocationData data) {

        String taskName = null;
        final boolean isDebug = TibcoBWUtils.getLogger().isDebugEnabled();
        int index = name.indexOf("{taskname}", 0);
        if (index >= 0) {
            taskName = doTaskNaming(data, isDebug);
            name = StringUtils.replace(name, "{taskname}", taskName);
        }

        return super.INameFormatter_format(name, data);
    }

}
