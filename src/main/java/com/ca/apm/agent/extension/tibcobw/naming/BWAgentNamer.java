/*
 * Derives the agent name from the running TIBCO BusinessWorks engine and hands it to the agent
 * environment. The heartbeat calls ITimestampedRunnable_execute repeatedly. Each call reflectively
 * loads the engine class, reads its static props object, and asks it for the domain, name and
 * deployment strings, which it combines into newAgentName.
 * IAppserverEnvironmentInfoCallback_getAgentName returns that field, which stays empty until a run
 * succeeds. Once a name is found and BWNameService holds the registered behavior, the next run
 * removes that behavior so polling stops.
 */
package com.ca.apm.agent.extension.tibcobw.naming;

import com.ca.apm.agent.extension.tibcobw.util.TibcoBWUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.environment.CallbackFailedPermanentlyException;
import com.wily.introscope.agent.environment.CallbackFailedTemporarilyException;
import com.wily.introscope.agent.environment.IAppserverEnvironmentInfoCallback;
import com.wily.util.feedback.Module;
import com.wily.util.heartbeat.ITimestampedRunnable;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class BWAgentNamer implements ITimestampedRunnable, IAppserverEnvironmentInfoCallback {
    private final IAgent agent;
    /**
     * Set only after the engine properties are read successfully. Together with BWNameService's
     * behavior handle, it decides whether a run polls or unsubscribes.
     */
    private boolean agentNameFound = false;
    Module module;
    /**
     * Empty until the first successful run, so the callback returns an empty string before then.
     */
    String newAgentName = "";

    private static final String C_ENGINE = "com.tibco.pe.core.Engine";
    private static final String M_GETSTRING = "getString";
    private static final String F_PROPS = "props";
    private static final String P_DEPLOYMENT = "tibco.deployment";
    private static final String P_DOMAIN = "tibco.domain";
    private static final String P_NAME = "name";
    private static final String SEPARATOR = "_";

    public BWAgentNamer(IAgent agent) {
        this.agent = agent;
        this.module = new Module("TibcoBW");
    }

    /**
     * Appends the name argument if present, otherwise the deployment name, adding the separator
     * only when the buffer already holds a domain. For domain "D", name null and deployment "Dep"
     * the result is "D_Dep"; for domain null and name "N" it is "N"; with both null nothing is
     * added.
     */
    private void appendNameOrDeployment(String argumentName, StringBuilder buff, String deploymentName) {
	if (argumentName != null) {
	    buff.append((buff.length() > 0) ? SEPARATOR : "");
	    buff.append(argumentName);
	} else if (deploymentName != null) {
	    buff.append((buff.length() > 0) ? SEPARATOR : "");
	    buff.append(deploymentName);
	}
    }

    private String extractDeploymentName(Object engineProperties, Method getPropertyMethod) throws IllegalAccessException,
	InvocationTargetException {
	return (String) getPropertyMethod.invoke(engineProperties, P_DEPLOYMENT);

    }

    private String extractDomainName(Object engineProperties, Method getPropertyMethod) throws IllegalAccessException,
	InvocationTargetException {
	return (String) getPropertyMethod.invoke(engineProperties, P_DOMAIN);
    }

    private String extractNameArgument(Object engineProperties, Method getPropertyMethod) throws IllegalAccessException,
	InvocationTargetException {
	return (String) getPropertyMethod.invoke(engineProperties, P_NAME);
    }

    public String IAppserverEnvironmentInfoCallback_getAgentName()
	    throws CallbackFailedTemporarilyException, CallbackFailedPermanentlyException {
        TibcoBWUtils.getLogger().debug(module, "BWAgentNamer.getAgentName: " + newAgentName);
        return newAgentName;
    }

    public void ITimestampedRunnable_execute(long timestamp) {
        String domainName = null, argumentName = null, deploymentName = null;

        /*
         * Keep looking for the TIBCO Engine class until the agent name is found and the behavior is registered
         */

        if ((!agentNameFound) || BWNameService.getTibcoNameBehavior() == null) {
            // Polling continues while the name is missing or while the handle is still null, which
            // covers a run that arrives before BWNameService stores the handle; otherwise the else
            // branch unsubscribes.
            try {
                // The class is looked up without being initialized, so this does not run the
                // engine's static initializers. A missing class raises ClassNotFoundException,
                // which is handled below as "not ready yet".
                Class engineClass = Class.forName(C_ENGINE, false, ClassLoader.getSystemClassLoader());
                if (engineClass == null) {
                    TibcoBWUtils.getLogger().debug(module, "Waiting for engile class initialization");
                    return;
                }

                Field enginePropertiesField = engineClass.getField(F_PROPS);

                enginePropertiesField.setAccessible(true);

                // A null target reads a static field. Null props ends the run without setting
                // agentNameFound, so the next heartbeat tries again.
                Object engineProperties = enginePropertiesField.get(null);
                if (engineProperties != null) {
                    // getString is resolved on the runtime class of the props object and reused
                    // for all three keys.
                    Method getPropertyMethod = engineProperties.getClass().getMethod(M_GETSTRING, String.class);

                    domainName = extractDomainName(engineProperties, getPropertyMethod);
                    StringBuilder buff = new StringBuilder();
                    buff.append((domainName == null) ? "" : domainName);

                    argumentName = extractNameArgument(engineProperties, getPropertyMethod);
                    deploymentName = extractDeploymentName(engineProperties, getPropertyMethod);

		    appendNameOrDeployment(argumentName, buff, deploymentName);
                    newAgentName = buff.toString();

		    agentNameFound = true;
                    TibcoBWUtils.getLogger().debug(module, "BWAgentNamer - Agent Name Found :" + newAgentName);

                } else {
                    TibcoBWUtils.getLogger().info(module, "Not getting tibco engine properties");
                    return;
                }
            } catch (ClassNotFoundException e) {
                TibcoBWUtils.getLogger().debug(module, "Waiting for engile class initialization");
                return;
            } catch (Exception e) {
                // Any other reflection failure is logged and leaves agentNameFound unchanged, so
                // polling continues on the next heartbeat.
                TibcoBWUtils.getLogger().error(module, "BWAgentNamer - Error in BW deployment", e);
                return;
            }
        } else {

	    /* the agent name is known, so this behavior is unsubscribed */
            agent.IAgent_getCommonHeartbeat().removeBehavior(BWNameService.getTibcoNameBehavior());
        }

    }
}
