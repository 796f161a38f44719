/*
 * Returns the destination it is given, and when none is given, fetches one by calling the
 * producer's public no-argument getDestination through reflection. The Method is cached in a
 * static field shared by all callers. It is looked up again whenever its declaring class does not
 * accept the current producer. Failures are reported through the agent's module feedback rather
 * than thrown.
 */
package com.ca.apm.agent.extension.tibcobw.util;

import com.wily.introscope.agent.IAgent;

import java.lang.reflect.Method;

/**
 * 
 * Helper class to extract JMS queue information.
 * 
 */
public class QueueNameHelper {

  private final static Object[] EMPTYOBJECTARRAY = {};
  private final static String GET_DESTINATION = "getDestination";
  private static Method getDestinationMethod;

  private QueueNameHelper(){
    // to prevent instantiation
	  super();
  }

  /**
   * 
   * Helper Method.
   * 
   * @param agent- IAgent object
   * @param destinationObject - Destination object
   * @param producerObject - Producer object
   * @return destinationObject
   */
  public static Object extractQueueName(IAgent agent, Object destinationObject, Object producerObject) {
    try {
      if (destinationObject == null) {
        // isInstance is also false for a null producer, which leads to a lookup that fails and is
        // logged, leaving the cached method as it was.
        if (getDestinationMethod == null || !getDestinationMethod.getDeclaringClass().isInstance(producerObject)) {
          findGetDestinationMethod(producerObject, agent);
        }
        destinationObject = getDesObj(agent, producerObject, destinationObject);
      }
    } catch (Exception e) {
      agent.IAgent_getModuleFeedback().error(e);
    }
    return destinationObject;
  }

  private static int findGetDestinationMethod(Object producerObject, IAgent agent) {
    int returnStatus = 0;
    try {
      getDestinationMethod = producerObject.getClass().getMethod(GET_DESTINATION);
      getDestinationMethod.setAccessible(true);
    } catch (Exception e) {
      agent.IAgent_getModuleFeedback().error(e);
      agent.IAgent_getModuleFeedback().error(
          "Tibco Monitoring: Instrumentation error - Code bas has probably changed!");
      returnStatus = 1;
    }
    return returnStatus;
  }

  private static Object getDesObj(IAgent agent, Object producerObject, Object destinationObject) {
    try {
      // On any failure, the destinationObject passed in is returned unchanged, which is null on
      // the path from extractQueueName.
      destinationObject = getDestinationMethod.invoke(producerObject, EMPTYOBJECTARRAY);
    } catch (Exception e) {
      agent.IAgent_getModuleFeedback().error(e);
      agent.IAgent_getModuleFeedback().error("Tibco Monitoring: Remote Invocation Error");
    }
    return destinationObject;
  }
}
