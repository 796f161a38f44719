/*
 * Builds metric names for the TIBCO web-service frontend by filling the {URI} and {SoapAction}
 * placeholders in a component name. INameFormatter_format checks the name for each placeholder and
 * calls getTransportUri or getSoapAction. Both of these first reach the transport context through
 * getTransportContext, which reads it by reflection from invocation parameter 0. Looked-up values
 * are stored in the InvocationData under the Tibco.Producer.* keys, so formatting the same
 * invocation again skips reflection. The reflected Method objects are static, so they are resolved
 * from the first class seen and shared by every instance.
 */
package com.ca.apm.agent.extension.tibcobw.webservice.nameformatter;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.INameFormatter;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.Module;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * <strong>Frontend Name Formatter for TIBCO Webservices metrics</strong>
 * <p>This class calculates the name of the metric for +++ Frontend +++ metod<br>
 * possible variables to calculate
 * <ul><li>getSoapAction / URL mapping from HTTPWebServiceFrontendInstrumentation
 * 		</ul>
 * </p>
 */
public class HTTPWebServiceFrontendNameFormatter implements INameFormatter
{
	private static final String DEFAULT = "Default";
	private static final Class[] EMPTYCLASSARRAY = new Class[0];
	private static final String EMPTYSTRING = "";
	private static final String GET_SOAP_ACTION = "getSoapAction";
	private static final String GET_TRANSPORT_CONTEXT = "getTransportContext";
	private static final String GET_TRANSPORT_URI = "getTransportUri";
    /**
     * Resolved lazily on first use and shared across all instances; the no-arg method is looked up
     * on the runtime class of the first object seen and reused for every later object.
     */
    private static Method getSoapActionMethod;
    private static Method getTransportContextMethod;
    private static Method getUriMethod;
    private static final String HTTP = "https?://";
    private static Module sModule = new Module("Tibco WebService Producer Tracer");
    
    private static final String SOAPACTION = "{SoapAction}";
	/**
	 * InvocationData keys under which the soap action, transport context and URI are cached for
	 * the current invocation.
	 */
	private static final String TIBCO_PRODUCER_SOAP_ACTION = "Tibco.Producer.soapAction";
	private static final String TIBCO_PRODUCER_T_CONTEXT = "Tibco.Producer.tContext";
	private static final String TIBCO_PRODUCER_URI = "Tibco.Producer.uri";
	private static final String URI = "{URI}";
        
	private IAgent agent;
	private IModuleFeedbackChannel log;

	/**
	 * Getter for getSoapActionMethod
	 * @return
	 */
	private static Method getGetSoapActionMethod() {
		return getSoapActionMethod;
	}

	/**
	 * Getter for getTransportContextMethod
	 * @return
	 */	
	private static Method getGetTransportContextMethod() {
        return getTransportContextMethod;
    }

	/**
	 * Getter for getUriMethod 
	 * @return
	 */
	private static Method getGetUriMethod() {
		return getUriMethod;
    }
	
	/**
	 * Getter for sModule
	 * @return
	 */
	private static Module getsModule() {
		return sModule;
    }

	/**
	 * Setter for getSoapActionMethod
	 * @param getSoapActionMethod
	 */
	private static void setGetSoapActionMethod(Method getSoapActionMethod) {
		HTTPWebServiceFrontendNameFormatter.getSoapActionMethod = getSoapActionMethod;
    }
	
	/**
	 * Setter for getTransportContextMethod
	 * @param getTransportContextMethod
	 */	
	private static void setGetTransportContextMethod(Method getTransportContextMethod) {
		HTTPWebServiceFrontendNameFormatter.getTransportContextMethod = getTransportContextMethod;
    }	

	/**
	 * Setter for getUriMethod
	 * @param getUriMethod
	 */
	private static void setGetUriMethod(Method getUriMethod) {
		HTTPWebServiceFrontendNameFormatter.getUriMethod = getUriMethod;
    }

	/**
	 * Constructor
	 * @param agent
	 */
	public HTTPWebServiceFrontendNameFormatter(IAgent agent) {
		this.agent = agent;
		// With a null agent the log channel stays null as well.
		this.log = agent != null ? agent.IAgent_getModuleFeedback() : null;
	}
	
	/**
	 * calls getSoapAction if the {SoapAction} keyword is included in the component name
	 * @param data
	 * @return
	 */
	private String getSoapAction(InvocationData data) {
		// A value already cached for this invocation is returned with any trailing pipe removed,
		// and no reflection is done.
		String soapAction = (String)data.get(TIBCO_PRODUCER_SOAP_ACTION);
        if (soapAction!=null && !soapAction.trim().equals(EMPTYSTRING)) {
            return WebServiceNameHelper.removeTrailingPipe(soapAction);
        }
        
		try{
		Object transportContext = getTransportContext(data);
		if(getGetSoapActionMethod()==null){
            // The first call resolves getSoapAction on the transport context's class and caches
            // the Method statically for later calls.
            setGetSoapActionMethod(transportContext.getClass().getMethod(GET_SOAP_ACTION, EMPTYCLASSARRAY));
            getSoapActionMethod.setAccessible(true);
        }
		
		// Get Tibco - getSoapAction value
        soapAction = (String)getSoapActionMethod.invoke(transportContext);					

        // Double quotes become spaces and the ends are trimmed, so "\"urn:getOrder\"" becomes
        // "urn:getOrder"; a null or quote-only value falls back to Default.
        if (soapAction != null && !soapAction.replace('"',' ').trim().equals(EMPTYSTRING)) {
        	soapAction = soapAction.replace('"',' ').trim();
        } else {
            soapAction = DEFAULT;
        }
        // Default is cached as well, so a missing soap action is not looked up again for this
        // invocation.
        data.put(TIBCO_PRODUCER_SOAP_ACTION, soapAction);
        
        return soapAction;	
		}
		catch(Exception e)
		{
			log.error(e);
			log.error(getsModule(), "Error in getting Soap Action");
		}
        // Any reflection failure, including a missing method or a null transport context, yields
        // Default.
        return DEFAULT;
	}
	
	/**
	 * Gets the MessageTransportContext object
	 * @param data
	 * @return
	 * @throws NoSuchMethodException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 */
	private Object getTransportContext(InvocationData data) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		// The transport context is fetched once per invocation and shared by the URI and
		// soap-action lookups.
		Object transportContext = data.get(TIBCO_PRODUCER_T_CONTEXT);
        if (transportContext == null) {
        	// Invocation parameter 0 must expose a public no-arg getTransportContext method.
        	Object transportMessageObject = data.getInvocationParameterAsObject(0);

            if (getGetTransportContextMethod() == null) {
                    setGetTransportContextMethod(transportMessageObject.getClass().getMethod(GET_TRANSPORT_CONTEXT, EMPTYCLASSARRAY));
                    getTransportContextMethod.setAccessible(true);
            }

            transportContext = getTransportContextMethod.invoke(transportMessageObject);
            data.put(TIBCO_PRODUCER_T_CONTEXT, transportContext);
        }
	return transportContext;						
	}	
	
	/**
	 * calls getTransportUri if the {URI} keyword is included in the component name
	 * @param data
	 * @return
	 */
	private String getTransportUri(InvocationData data) {
		
        String transportURI = (String)data.get(TIBCO_PRODUCER_URI);		
        if (transportURI != null && !transportURI.trim().equals(EMPTYSTRING)){        	
            return WebServiceNameHelper.removeTrailingPipe(transportURI);
        }        
        
        try{
	        Object transportContext = getTransportContext(data);
	
	        if (getGetUriMethod() == null) {
	                setGetUriMethod(transportContext.getClass().getMethod(GET_TRANSPORT_URI, EMPTYCLASSARRAY));
	                getUriMethod.setAccessible(true);
	        }
	        // Get Tibco - getUri value
	     	Object uriObject = getUriMethod.invoke(transportContext);
	

	        if (uriObject != null) {
	        	transportURI = uriObject.toString().replaceAll(HTTP,"");	        	
	        	transportURI = transportURI.substring(transportURI.indexOf('/')+1).trim();
	        	transportURI = WebServiceNameHelper.removeTrailingPipe(transportURI);
	        } else {
	        	return DEFAULT;
	        }
	
	        // An empty path returns Default without caching it, so the lookup is repeated on the
	        // next call for the same invocation.
	        if (transportURI.trim().equals(EMPTYSTRING)) {
	        	return DEFAULT;
	        }
	
	        data.put(TIBCO_PRODUCER_URI, transportURI);
	        
	        return WebServiceNameHelper.removeTrailingPipe(transportURI);
		}catch(Exception e)
		{
			log.error(e);
			log.error(sModule, "Error in getting Transport Uri");			
		}
        return DEFAULT;
	}

	/**
	 * {@inheritDoc}
	 */
	public String INameFormatter_format(String component, InvocationData data) {        
        String formattedName = component;

        // Each placeholder is resolved only when it is present, and String.replace substitutes
        // every occurrence; e.g. "WebServices|{URI}|{SoapAction}" becomes
        // "WebServices|svc/order|urn:getOrder".
        if(formattedName.contains(URI)) {
            String transportURI = getTransportUri(data);
            transportURI = WebServiceNameHelper.removeTrailingPipe(transportURI);
            formattedName = formattedName.replace(URI, transportURI);
        }
        
        if (formattedName.contains(SOAPACTION)) {
        	String soapAction = getSoapAction(data);
            formattedName = formattedName.replace(SOAPACTION, soapAction);
        }      
       
        return formattedName;
	}
	
}
