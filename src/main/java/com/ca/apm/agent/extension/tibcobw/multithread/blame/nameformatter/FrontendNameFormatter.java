/*
 * Expands a "{frontendurl}" placeholder in trace names into a label built from the invoked
 * object's process starter: the event source's simple class name followed by the process name in
 * parentheses. The fields are read through TibcoBWUtils, and any failure leaves "UnknownURL".
 * isJMSType separately checks a type string against a fixed list of context names.
 */
package com.ca.apm.agent.extension.tibcobw.multithread.blame.nameformatter;

import com.ca.apm.agent.extension.tibcobw.util.TibcoBWUtils;
import com.ca.apm.agent.extension.tibcobw.util.TibcoConstants;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.INameFormatter;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.util.StringUtils;

public class FrontendNameFormatter implements INameFormatter {

    /**
     * The agent argument is not kept or used.
     */
    public FrontendNameFormatter(IAgent agent) {

    }

    /**
     * isJMSType matches these as substrings.
     */
    private static final String[] JMSContextTypes =
    { "JMSEventContext", "AEEventSourceContext", "JMSGetMessageEventContext",
      "ReceiveNotificationJmsEventContext", "SoapJmsEventContext" };

    public String getFrontendURL(InvocationData data) {
        Object invocationObject = data.getInvocationObject();
        String frontendURL = "UnknownURL";
        data.getInvocationParameterAsObject(1);

        try {
            Object processStarter =
                TibcoBWUtils.getField(invocationObject,
                                      TibcoConstants.KF_PROCESSSTARTER_LONG);
            Object eventSource =
                TibcoBWUtils.getField(processStarter, "eventSource");
            Object processName =
                TibcoBWUtils.getField(processStarter, "processName");
            // For example, an event source of class JMSEventContext with process name Orders gives
            // "JMSEventContext(Orders)".
            StringBuilder sb = new StringBuilder();
            // A null eventSource throws here, so the label falls back to "UnknownURL".
            sb.append(eventSource.getClass().getSimpleName());
            sb.append("(");
            sb.append(processName);
            sb.append(")");
            frontendURL = sb.toString();
        } catch (Exception e) {
            TibcoBWUtils.getLogger().debug(e.getMessage(), e);
        }
        return frontendURL;
    }

    public String INameFormatter_format(String name, InvocationData data) {

        // Names without the placeholder are returned unchanged, and no lookup is done.
        if (name.indexOf("{frontendurl}", 0) >= 0) {
            name =
                    StringUtils.replace(name, "{frontendurl}",
                                        getFrontendURL(data));
        }
        TibcoBWUtils.getLogger().debug("FrontendNameFormatter" + name);
        return name;
    }
    
    public boolean isJMSType(String jmsType) {
        boolean flag = false;
        for (String s : JMSContextTypes) {
            // This is a substring test, so any type name that contains a listed entry matches.
            if (jmsType.contains(s)) {
                flag =  true;
                break;
            }
        }
        return flag;
    }
}
