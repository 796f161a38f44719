/*
 * Writes a fresh outgoing correlation id into a JMS message when a traced send starts, and only
 * when running in a Tibco environment. getMessageObject finds which of the first two arguments is
 * a javax.jms.Message. It caches that index per probe method descriptor in a static map shared by
 * every instance, so later calls for the same probe skip the type check. ITracer_startTrace then
 * sets the "CorID" string property reflectively and logs the id with the destination's queue name.
 * The lifecycle callbacks and finishTrace do nothing, and the reentrancy level is computed once
 * from kNone.
 */
package com.ca.apm.agent.extension.tibcobw.jms.tracer;

import com.ca.apm.agent.extension.tibcobw.bootstrap.BootstrapTracer;
import com.ca.apm.agent.extension.tibcobw.util.QueueNameHelper;
import com.ca.apm.agent.extension.tibcobw.util.TibcoBWUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.wily.introscope.agent.transactiontrace.CorrelationId;
import com.wily.util.properties.AttributeListing;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 
 * This class intercepts the Tibco call to Send Message (over JMS
 * transports) . Injects the correlation information to outgoing message
 * 
 */

public class JMSSendCorrelationTracer extends ASingleInstanceTracerFactoryHC{

	/**
	 * Static cache from probe method descriptor to argument index (0 or 1); a concurrent map
	 * because any thread running a traced send may read or write it.
	 */
	private static Map<String,Integer> positionMap = new ConcurrentHashMap<String  ,Integer>();
	private static final String SET_STRING_PROPERTY = "setStringProperty";
	/**
	 * Reentrancy level derived once per instance from kNone and returned unchanged by
	 * ITracerFactory_getReentrancyLevel.
	 */
	private ReentrancyLevel fReentrancyLevel = calculateReentrancyLevel((ReentrancyLevel.kNone));
    
	public JMSSendCorrelationTracer(IAgent agent, AttributeListing attributes, ProbeIdentification probe, Object sampleTracedObject){
				super(agent, attributes, probe, sampleTracedObject);
	}

    protected void doOnAbortedTransactionEndTrace(int tracerIndex, IStackElement stackElement) {

    }

    public void doOnEndTrace(int tracerIndex, IStackElement stackElement, ITransactionElement transactionElement) {

    }

    public void doOnStartTrace(int tracerIndex, IStackElement stackElement, ITransactionElement transactionElement) {

    }

    private Object getMessageObject(InvocationData data){

    	// Null means no position has been found yet for this probe method.
    	Integer position = positionMap.get(data.getProbeInformation().getProbeIdentification().getProbeMethodDescriptor());
    	Object result = null;
    	// Unknown position, so the arguments are examined; -1 is treated the same as no entry.
    	if (position == null || position == -1){
    		Object parameter = data.getInvocationParameterAsObject(0);
	    	try{
	            // javax.jms.Message is resolved through the producer's class loader without
	            // initialising it, so the check uses the Message type the traced code sees; a load
	            // failure is caught below and the result stays null.
	            Class<?> messageClass = Class.forName("javax.jms.Message", 
	                    false, data.getInvocationObject().getClass().getClassLoader());
	    		// Argument 0 is tried first: send(message) caches 0, while send(destination,
	    		// message) falls through to argument 1 and caches 1; if neither matches, nothing
	    		// is cached and the next call examines the arguments again.
	    		if (parameter != null && messageClass.isAssignableFrom(parameter.getClass())){
	    			result = parameter;
	                positionMap.put(data.getProbeInformation().getProbeIdentification().getProbeMethodDescriptor(), 0);
	    		}
	    		else{
        			parameter = data.getInvocationParameterAsObject(1);
        			if (parameter != null &&messageClass.isAssignableFrom(parameter.getClass())){
        				result = parameter;
                        positionMap.put(data.getProbeInformation().getProbeIdentification().getProbeMethodDescriptor(), 1);
        			}
    	    	}
	    	}
    		catch (Exception e) {
                getModuleFeedback().error("Error looking up MessageProducer class");
            	getModuleFeedback().error(e);
            }
    	}
    	else{
    		// Cached path: the argument at the stored index is returned without a type check.
    		result = data.getInvocationParameterAsObject(position);
    	}
		return result;

    }

    
    public void ITracer_finishTrace(int tracerIndex, InvocationData invocationData) {
    		
    }

	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
	    Method method =null;
		// Outside a Tibco environment the send is left untouched apart from a debug line.
		if (!BootstrapTracer.isTibcoEnv()) {
            TibcoBWUtils.getLogger().debug("JMSSendCorrelationTracer Tibco Environment false");
		}
		else {
			Object message = null;
			message = getMessageObject(data);
			if (message != null) {
				try{
			        method = message.getClass().getMethod(SET_STRING_PROPERTY, new Class[] {String.class,String.class});
                    method.setAccessible(true);
					// A new CorrelationId supplies the outgoing id in the stripped form used for
					// message headers.
					String correlationInfo = new CorrelationId().getOutgoingCorrelationIdStrippedForHeader();
					method.invoke(message,new Object[] {"CorID",correlationInfo});
					// Argument 0 and the invocation object are passed as destination and producer
					// to get a queue name, which is used only in the info log.
					Object destination = data.getInvocationParameterAsObject(0);
					Object producer = data.getInvocationObject();
					Object qname = QueueNameHelper.extractQueueName(getAgent(), destination, producer);
					getModuleFeedback().info(new StringBuilder().append("Destination ").append(qname).append("- Injected CorID ").append(correlationInfo).toString());
                    
				} catch (Exception e) {
					// Any failure, including a message class without setStringProperty, is only
					// logged, so the send itself is not interrupted.
					TibcoBWUtils.getLogger().error(new StringBuilder().append("Error in correlation").append(e).toString());
				}
			}
		}
	}

    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        return fReentrancyLevel;
    }

    public boolean ITracerFactory_isShutoff() {
        return false;
    }

}
