/*
 * Replaces the {transport} placeholder in a metric name with a label for the kind of Rendezvous
 * transport being traced. The label comes from the simple class name of the traced object,
 * compared case-insensitively against fixed names. The result is "Certified", "Distributed Queue",
 * "Reliable" or, for any other class, "UnknownTransport".
 */
package com.ca.apm.agent.extension.tibcobw.rv.nameformatter;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.INameFormatter;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.util.StringUtils;

/**
 * Name formatter for Rendezvous Transports.
 */
public class TransportNameFormatter implements INameFormatter {

    /**
     * Simple class names, without package, that are all labelled "Reliable"; adding a name here is
     * enough to give that class the label.
     */
    private static final String[] KRELIABLETRANSPORTCLASSES = new String[]
    {
        "TibrvRvaTransport",
        "RepoTibrvRvdTransport",
        "TibrvRvdTransport",
        "TibrvProcessTransport"
    };

    /**
     * @param agent {@link IAgent}
     */
    public TransportNameFormatter(IAgent agent) {
    }

    /**
     * @param invocationData {@link InvocationData}
     * @return {@link String}
     */
    public String getTransportType(InvocationData invocationData) {
        final Object invocationObj = invocationData.getInvocationObject();
        // Because only the simple name is compared, a subclass with a different simple name gets
        // "UnknownTransport".
        final String className = invocationObj.getClass().getSimpleName();
        if (className.equalsIgnoreCase("TibrvCmTransport")) {
            return "Certified";
        } else if (className.equalsIgnoreCase("TibrvCmQueueTransport")) {
            return "Distributed Queue";
        } else {
            for (int i = 0; i < KRELIABLETRANSPORTCLASSES.length; i++) {
                if (className.equalsIgnoreCase(KRELIABLETRANSPORTCLASSES[i])) {
                    return "Reliable";
                }
            }
        }
        return "UnknownTransport";
    }

    /**
     * @param name {@link String}
     * @param data {@link InvocationData}
     */
    public String INameFormatter_format(String name, InvocationData data) {
        // The transport type is only worked out when the placeholder is present; names without it
        // come back unchanged.
        if (name.indexOf("{transport}", 0) >= 0) {
            name = StringUtils.replace(name, "{transport}", getTransportType(data));
        }
        return name;
    }
}
