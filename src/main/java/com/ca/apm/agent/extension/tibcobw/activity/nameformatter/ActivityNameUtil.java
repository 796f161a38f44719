/*
 * Reads a TIBCO activity's display name through reflection, from the activity's private context
 * object via its getName method, and adapts it for use in a metric path. Both reflection handles
 * are resolved on first use and cached in volatile static fields, so a handle stored by one thread
 * is seen by others.
 */
package com.ca.apm.agent.extension.tibcobw.activity.nameformatter;

import com.ca.apm.agent.extension.tibcobw.util.TibcoBWUtils;
import com.wily.introscope.agent.trace.InvocationData;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * This class is used to extract the name of the activity from the activity class.
 * 
 */
public class ActivityNameUtil {

    private static final Object[] EMPTYOBJECTARRAY = new Object[0];

    private static final char METRICSEPERATORII = '|';

    private static final String METRICSEPERATOR = METRICSEPERATORII + "";

    private static final char METRICDIVIDER = ':';

    private static final String ERROR_IN_GETTING_ACTIVITY_NAME = "Error in getting Activity Name";

    private static final String COM_TIBCO_PE_PLUGIN_ACTIVITY = "com.tibco.pe.plugin.Activity";

    /**
     * Resolved from the runtime class of the first context object seen; a later context of an
     * unrelated class makes invoke fail, and the caught exception leaves "undefined".
     */
    private static volatile Method getActivityNameMethod;

    private static final String GET_NAME = "getName";

    private static final String CONTEXT_FIELD = "context";

    private static volatile Field contextField;

    private ActivityNameUtil() {
    }


    /**
     * Extracts the name of the probed activity, with ':' and '|' replaced by '-'.
     * 
     * @return the activity name, or "undefined" if it cannot be determined.
     */
    public static String extractActivityName(InvocationData invocationData) {

        String activityName = "undefined";
        try {
            if (contextField == null) {
                // Loaded from the system class loader without running its static initialisers.
                Class activityClass = Class.forName(COM_TIBCO_PE_PLUGIN_ACTIVITY, false, ClassLoader.getSystemClassLoader());

                Field field = activityClass.getDeclaredField(CONTEXT_FIELD);
                field.setAccessible(true);
                contextField = field;
            }

            Object activityContext = contextField.get(invocationData.getInvocationObject());
            if (activityContext != null) {
                if (getActivityNameMethod == null) {
                    Method method = activityContext.getClass().getDeclaredMethod(GET_NAME, new Class[0]);
                    method.setAccessible(true);
                    getActivityNameMethod = method;
                }
                activityName = (String) getActivityNameMethod.invoke(activityContext, EMPTYOBJECTARRAY);
                // Example: "Map:Data|Out|" becomes "Map-Data|Out|", loses its one trailing '|' and
                // ends as "Map-Data-Out". A null from getName is returned as null, and a blank
                // name is returned unchanged.
                if (activityName != null && !activityName.trim().equals("")) {
                    activityName = activityName.replace(METRICDIVIDER, '-');
                    if (activityName.endsWith(METRICSEPERATOR)) {
                        activityName = activityName.substring(0, activityName.length() - 1);
                    }
                    activityName = activityName.replace(METRICSEPERATORII, '-');
                }
            }
        } catch (Exception e) {
            // Any failure, including a missing class, field or method, is logged at error level
            // and leaves the result as "undefined".
            TibcoBWUtils.getLogger().error(ERROR_IN_GETTING_ACTIVITY_NAME, e);
        }
        return activityName;
    }

}
