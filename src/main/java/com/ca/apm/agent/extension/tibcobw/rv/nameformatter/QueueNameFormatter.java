/*
 * Resolves the Rendezvous queue name and queue kind for a traced call and puts them into the
 * {queuename} and {queuetype} placeholders of a metric name. INameFormatter_format calls
 * getQueueName and getQueueType, which both classify the invocation object by its simple class
 * name. A TibrvQueue object is asked for its name directly, while the other listed queue classes
 * are asked through their "_parent" field. That field is read by reflection and cached in a static
 * shared by all instances.
 */
package com.ca.apm.agent.extension.tibcobw.rv.nameformatter;

import com.ca.apm.agent.extension.tibcobw.util.TibcoBWUtils;
import com.ca.apm.agent.extension.tibcobw.util.TibcoConstants;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.INameFormatter;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.util.StringUtils;

import java.lang.reflect.Field;

/**
 * Name formatter for Rendezvous Queues.
 */
public class QueueNameFormatter implements INameFormatter {
    /**
     * Cached "_parent" Field for the last queue class seen; volatile so a field stored by one
     * thread is visible to others.
     */
    private static volatile Field fParentQueue = null;

    private static Field getfParentQueue() {
        return fParentQueue;
    }

    private static void setfParentQueue(Field fParentQue) {
        QueueNameFormatter.fParentQueue = fParentQue;
    }

    // queue classes whose queue name can be resolved
    private static final String[] KQUEUECLASSES = new String[]
    {
        "TibrvQueue",
        "TibrvImplQueueC",
        "TibrvImplQueueJ",
    };

    /**
     * @param agent {@link IAgent}
     */
    public QueueNameFormatter(IAgent agent) {
    }

    private Object getParentQueue(Object orgqueue) {
        Object queue = null;
        try {
            Field parentQueue = getfParentQueue();
            // The cache holds one class's field only, so calls that alternate between, say,
            // TibrvImplQueueC and TibrvImplQueueJ repeat the lookup each time.
            if ((parentQueue == null) || (parentQueue.getDeclaringClass() != orgqueue.getClass())) {
                parentQueue = orgqueue.getClass().getDeclaredField("_parent");
                // Lets get read the field regardless of its declared access level.
                parentQueue.setAccessible(true);
                setfParentQueue(parentQueue);
            }
            queue = parentQueue.get(orgqueue);
        } catch (Exception e) {
            // On any reflection failure the method returns null.
            TibcoBWUtils.getLogger().debug(e.getMessage(), e);
        }
        return queue;

    }

    /**
     * @param invocationData {@link InvocationData}
     * @return {@link String}
     */
    public String getQueueName(InvocationData invocationData) {

        final Object invocationObject = invocationData.getInvocationObject();
        if (invocationObject != null) {
            // Matching uses the simple class name without regard to case, so the package of the
            // queue class does not matter.
            final String queueClass = invocationObject.getClass().getSimpleName();
            if (isQueue(queueClass)) {
                return getQueueNameOfQueueClass(queueClass, invocationObject);
            } else if (queueClass.equalsIgnoreCase("TibrvQueueGroup")) {
                return "TibrvQueueGroup";
            }
        }
        return "UnknownQueue";
    }

    /**
     * @param invocationData {@link InvocationData}
     * @return {@link String}
     */
    public String getQueueType(InvocationData invocationData) {

        final Object invocationObject = invocationData.getInvocationObject();
        if (invocationObject != null) {
            final String queueClass = invocationObject.getClass().getSimpleName();
            if (isQueue(queueClass)) {
                return "Queues";
            } else if (queueClass.equalsIgnoreCase("TibrvQueueGroup")) {
                return "Queue Groups";
            }
        }
        return "UnknownQueueType";
    }

    /**
     * @param name {@link String}
     * @param data {@link InvocationData}
     */
    public String INameFormatter_format(String name, InvocationData data) {
        // Each placeholder is replaced only when the template contains it, so the reflective
        // lookup is skipped for names that do not use it.
        if (name.indexOf("{queuename}", 0) >= 0) {
            name = StringUtils.replace(name, "{queuename}", getQueueName(data));
        }
        if (name.indexOf("{queuetype}", 0) >= 0) {
            name = StringUtils.replace(name, "{queuetype}", getQueueType(data));
        }
        return name;
    }

    /**
     * Need to handle different types of transport queues.
     */
    private boolean isQueue(String name) {

        for (int i = 0; i < KQUEUECLASSES.length; i++) {
            if (name.equalsIgnoreCase(KQUEUECLASSES[i])) {
                return true;
            }
        }
        return false;
    }

    private String getQueueNameOfQueueClass(String queueClass, Object invocationObject) {
        String queueName = "UnknownQueue";
        try {
            // Only TibrvQueue answers the KM_TIBRVQUEUE_GETNAME method itself; the implementation
            // classes call it on their parent queue.
            if (queueClass.equalsIgnoreCase("TibrvQueue")) {
                queueName =
                    (String) TibcoBWUtils.invokeMethodOnObject(invocationObject, TibcoConstants.KM_TIBRVQUEUE_GETNAME);
            } else {
                queueName =
                    (String) TibcoBWUtils
                            .invokeMethodOnObject(getParentQueue(invocationObject), TibcoConstants.KM_TIBRVQUEUE_GETNAME);
            }
        } catch (Exception e) {
            // An exception during the call leaves the default "UnknownQueue" as the result.
            TibcoBWUtils.getLogger().debug(e.getMessage(), e);
        }
        return queueName;
    }
}
