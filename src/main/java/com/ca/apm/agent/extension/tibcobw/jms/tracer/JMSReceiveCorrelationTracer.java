/*
 * Tags the component of a traced JMS receive with a "Normalized URL" parameter and marks it as
 * being in URL tracing context. If JMS correlation reading is enabled, it then gets the inbound
 * message by calling getMessage reflectively on the first invocation argument. The message's
 * string properties "CorID" and then "CorIDForSOAPInvocation" are checked through readCorrelation,
 * and the first non-blank value is handed to a new CorrelationId. Reflection failures are caught
 * and logged, so the traced receive goes on either way.
 */
package com.ca.apm.agent.extension.tibcobw.jms.tracer;

import com.ca.apm.agent.extension.tibcobw.util.TibcoBWUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.hc2.BlamePointTracer;
import com.wily.introscope.agent.transactiontrace.CorrelationId;
import com.wily.util.feedback.Module;
import com.wily.util.properties.AttributeListing;

import java.lang.reflect.Method;

/**
 * 
 * This class intercepts the Tibco call to Receive Message (over JMS
 * transports) . Retrieves the correlation information from message object
 * 
 */

public class JMSReceiveCorrelationTracer extends BlamePointTracer{
	
	/**
	 * Empty parameter-type and argument arrays used together for the no-argument getMessage lookup
	 * and call.
	 */
	private static final Object[] EMPTYOBJECTARRAY = new Object[0];
	private static final Class[] EMPTYCLASSARRAY = new Class[0];
	private static final String GET_MESSAGE = "getMessage";
	private static final String GET_STRING_PROPERTY = "getStringProperty";
	private static final Module sModule = new Module("Tibco JMS Receive Tracer");
	/**
	 * Parameter types for looking up the one-argument getStringProperty(String) method.
	 */
	private static final Class[] STRINGCLASSARRAY = new Class[] { String.class };

	public JMSReceiveCorrelationTracer(IAgent agent, AttributeListing attributes, ProbeIdentification probe, Object sampleTracedObject){
			    super(agent, attributes, probe, sampleTracedObject);
  }

  public void ITracer_startTrace(int tracerIndex, InvocationData data) {
	  // The parent start runs first, and the component tracer it exposes then takes the component
	  // name as the Normalized URL parameter.
	  super.ITracer_startTrace(tracerIndex, data);
	  getComponentTracer().addExtraParameter("Normalized URL", data.getComponentName());
	  getComponentTracer().setInURLTracingContext();
		

		if (TibcoBWUtils.correlationJMSReadEnabled()) {
		    Method method =null;
            Object message = null;
			Object eventContext = data.getInvocationParameterAsObject(0);
						
			try {
				// getMethod finds only public methods, inherited ones included; a missing method
				// or a null context throws and is caught below, leaving message null.
				method = eventContext.getClass().getMethod(GET_MESSAGE, EMPTYCLASSARRAY);
				method.setAccessible(true);
				message = method.invoke(eventContext, EMPTYOBJECTARRAY);
			} catch (Exception e) {
				TibcoBWUtils.getLogger().error(e);
				TibcoBWUtils.getLogger().error(sModule,"Error in addon jms correlation");
			}
			// Null here means either getMessage returned null or the reflective lookup failed
			// above.
			if (message == null) {
	            TibcoBWUtils.getLogger().debug("No message Object found by JMS receive");
			}
			else {
	    		boolean result = false;
	            // CorID wins when present; the SOAP-invocation key is tried only when CorID is
	            // absent, blank or unreadable.
	            result = readCorrelation(message,"CorID");
	            if (!result) {
	                result = readCorrelation(message,"CorIDForSOAPInvocation");
	            }
	            if (!result) {
	                TibcoBWUtils.getLogger().warn("\"No correlation ID found in inbound JMS message - JMS Receive Correlation\"");
	            }
			}			
		}
  }
	             
  /**
   * Returns true only when the property holds a non-blank value, for example "abc" gives true
   * while null or "   " gives false; any reflection error is logged and also gives false.
   */
  private boolean readCorrelation(Object message,String field) {
		String uniqueId = null;
		Method method = null;
		try{
		method = message.getClass().getMethod(GET_STRING_PROPERTY, STRINGCLASSARRAY);
	    method.setAccessible(true);
	    uniqueId = (String) method.invoke(message,field);
	    if ((uniqueId != null)&&(!uniqueId.trim().equals(""))) {
			  	// Correlation
	        new CorrelationId(uniqueId);
	        return true;
		}
		} catch (Exception e) {
			TibcoBWUtils.getLogger().error(e);
			TibcoBWUtils.getLogger().error(sModule,"Error in addon jms correlation");
		}
	    return false;
	}
}
