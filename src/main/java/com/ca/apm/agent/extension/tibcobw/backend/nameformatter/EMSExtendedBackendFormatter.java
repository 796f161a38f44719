/*
 * Rewrites a metric name for a JMS send by replacing every {queue} placeholder with a destination
 * label. INameFormatter_format gets the destination from the first invocation parameter and the
 * invoked producer object through QueueNameHelper. formatDestination then turns it into a fixed
 * EMS-server or temporary-queue name, or reshapes its text into metric path segments.
 */
package com.ca.apm.agent.extension.tibcobw.backend.nameformatter;

import com.ca.apm.agent.extension.tibcobw.util.QueueNameHelper;
import com.ca.apm.agent.extension.tibcobw.util.TibcoBWUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.INameFormatter;
import com.wily.introscope.agent.trace.InvocationData;

public class EMSExtendedBackendFormatter implements INameFormatter {

	private static final String EMS_SERVER_TMP = "$TMP$";
	private static final String EMS_SERVER = "EMS-SERVER";
	private static final String QUEUE_EMS_SERVER = "Queue|EMS-SERVER";
	private static final String QUEUE_TMP_SERVER = "Queue|TMP";
	private static final String QUEUE = "{queue}";
	
	private final IAgent agent;

	public EMSExtendedBackendFormatter(IAgent agent) {
		super();
		this.agent = agent;
	}

	private String formatDestination(final Object destinationObject) {
		String destinationString = destinationObject.toString();
		TibcoBWUtils.getLogger().debug("Detected Destination: " + destinationString);

		// The EMS-SERVER check runs first, so a destination containing both markers maps to
		// Queue|EMS-SERVER.
		if(destinationString.indexOf(EMS_SERVER) >= 0) {
			return QUEUE_EMS_SERVER;
		} else if(destinationString.indexOf(EMS_SERVER_TMP) >= 0) {
			return QUEUE_TMP_SERVER;
		}

		// For example, "Queue[a:b]" becomes "Queue|a-b", and trim drops the space left by ']'.
		destinationString = destinationString.replace(':', '-');
		destinationString = destinationString.replace('[', '|');
		destinationString = destinationString.replace(']', ' ').trim();

		return destinationString;
	}

	@Override
	public String INameFormatter_format(String name, InvocationData data) {
		String formattedName = name;
		if (formattedName.indexOf(QUEUE, 0) >= 0) {
			Object destinationObject = data.getInvocationParameterAsObject(0);
			Object producerObject = data.getInvocationObject();
			Object destination = QueueNameHelper.extractQueueName(agent, 
					destinationObject, producerObject);
			if(destination != null) {
				formattedName = formattedName.replace(QUEUE, formatDestination(destination));
			} else {
				TibcoBWUtils.getLogger().warn("No destination found on JMS send");
			}
		}
		return formattedName;
	}
}
