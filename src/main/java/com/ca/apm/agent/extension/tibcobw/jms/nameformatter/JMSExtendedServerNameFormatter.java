/*
 * Fills the "{queue}" placeholder in a metric name with a queue name read by reflection from the
 * first argument of the traced call. It first reads that argument's public "message" field and
 * calls getJMSDestination on it, then tries the destination name from the configuration of the
 * "evs" field, then uses "Default". The name is shortened for EMS-SERVER or $TMP$ destinations and
 * cleaned of ':', '[' and ']' before it is substituted. Any exception along the way is logged and
 * the name is returned unchanged.
 */
package com.ca.apm.agent.extension.tibcobw.jms.nameformatter;

import com.ca.apm.agent.extension.tibcobw.util.TibcoBWUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.INameFormatter;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.util.feedback.Module;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class JMSExtendedServerNameFormatter implements INameFormatter {

    private static final String EMS_SERVER_TMP = "$TMP$";
    private static final String QUEUE_TMP_SERVER = "TMP";

    private static final String QUEUE_EMS_SERVER = "EMS-SERVER";
    private static final String EMS_SERVER = "EMS-SERVER";

    private static final String GET_DEST_METHOD = "getJMSDestination";

    private final IAgent agent;

    public JMSExtendedServerNameFormatter(IAgent agent) {
        this.agent = agent;
    }

    private String extractQueueName(Object eventcontextObject) throws NoSuchFieldException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // EventContext
        if (eventcontextObject != null) {
            // getField finds only public fields, including inherited ones; a missing field throws
            // NoSuchFieldException, which INameFormatter_format catches before secondOption is
            // ever tried.
            Field messageField = eventcontextObject.getClass().getField(
                    "message");
            messageField.setAccessible(true);
            Object messageObject = messageField.get(eventcontextObject);

            if (messageObject != null) {
                // queue
                Method getDestinationMethod = messageObject.getClass().getMethod(GET_DEST_METHOD, new Class<?>[]{});
                getDestinationMethod.setAccessible(true);
                Object destinationObject = getDestinationMethod.invoke(messageObject);

                //Removing unnecessary characters
                if (destinationObject != null) {
                    return formatDestination(destinationObject);
                }
            }
        }
        return null;
    }

    private String formatDestination(Object destinationObject) {
        String destinationString = destinationObject.toString();
        // EMS-SERVER is tested first, so a destination string holding both markers becomes
        // "EMS-SERVER"; any other string is returned whole.
        if (destinationString.indexOf(EMS_SERVER) >= 0) {
            return QUEUE_EMS_SERVER;
        }
        if (destinationString.indexOf(EMS_SERVER_TMP) >= 0) {
            return QUEUE_TMP_SERVER;
        }
        return destinationString;
    }

    @Override
    public String INameFormatter_format(String name, InvocationData invocationData) {
        String formattedName = name;
        // Names without the placeholder skip all reflection and come back as given.
        if (formattedName.contains("{queue}")) {
            try {
                Object eventcontextObject = invocationData
                        .getInvocationParameterAsObject(0);

                String queueName = extractQueueName(eventcontextObject);
                // extractQueueName returns null when the argument, its message or the destination
                // is null; if the argument itself is null, secondOption throws and the catch logs
                // it.
                if (queueName == null) {
                    queueName = secondOption(invocationData);
                }
                if (queueName == null) {
                    queueName = "Default";
                }
                queueName = removeBadCharacters(queueName);

                formattedName = formattedName.replace("{queue}",
                        queueName);
            } catch (Exception e) {

                TibcoBWUtils.getLogger().error(new Module("JMS Receive Tracer"),
                        "Error extracting queue name", e);
            }
        }
        return formattedName;
    }

    private String removeBadCharacters(String queueName) {
        // For example "queue:[A]" becomes "queue-[A]", then "queue-|A]", then "queue-|A " and,
        // after trim, "queue-|A".
        queueName = queueName.replace(':', '-');
        queueName = queueName.replace('[', '|');
        queueName = queueName.replace(']', ' ').trim();

        return queueName;
    }

    private String secondOption(InvocationData invocationData) throws NoSuchFieldException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {

        Object eventcontextObject = invocationData.getInvocationParameterAsObject(0);

        Field jmsreceiverField = eventcontextObject.getClass().getField("evs");
        jmsreceiverField.setAccessible(true);
        Object jmsreceiver = jmsreceiverField.get(eventcontextObject);

        Method getConfigurationMethod = jmsreceiver.getClass().getMethod("getConfiguration");
        Object configuration = getConfigurationMethod.invoke(jmsreceiver);

        Method getDestinationNameMethod = configuration.getClass().getMethod("getDestinationName");
        // A non-String destination name throws ClassCastException here, which the caller's catch
        // handles.
        return (String) getDestinationNameMethod.invoke(configuration);
    }

}
