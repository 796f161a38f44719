/*
 * Builds the namespace, operation name and service URI that name a traced SOAP client call, by
 * reading fields from the call's invocation object through TibcoReflectionUtils. Each public
 * method starts from data.getInvocationObject(), reaches the requestor stored on that activity,
 * and reads one value from the requestor or from an object hanging off it. Every exception is
 * passed to TibcoBWUtils.handleError instead of being thrown. A null or blank result is replaced
 * by a fixed "Unknown…" placeholder, so callers always get a non-empty string.
 */
package com.ca.apm.agent.extension.tibcobw.webservice.nameformatter;

import com.ca.apm.agent.extension.tibcobw.nameformatter.BWGenericFormatter;
import com.ca.apm.agent.extension.tibcobw.util.TibcoBWUtils;
import com.ca.apm.agent.extension.tibcobw.util.TibcoReflectionUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class WebServicesClientFormatter extends BWGenericFormatter
{
	/**
	 * Compared case-insensitively with the requestor's runtime class name to decide which object
	 * the URI is read from.
	 */
	private static final String C_SOAP_JMS_REQUESTOR = "com.tibco.bw.soap.share.reqrep.SoapJmsRequestor";
	
	public WebServicesClientFormatter(IAgent agent)
    {
        super(agent);
    }
	
	/**
	 * extractes the uri during the EngineConfig exists
	 * @param engineConfig EngineConfig
	 * 
	 * @return web service uri
	 * @throws NoSuchFieldException 
	 * @throws IllegalAccessException 
	 */
	private String duringEngineConfigExist(Object engineConfig) throws NoSuchFieldException, IllegalAccessException{
		
		String webServiceURI = null;				
		
		//get the URL to service config map from the EngineConfig
		Map urlToServiceConfigListMap = (Map)TibcoReflectionUtils.getFSoapEngineConfigUrlToServiceConfigListMap(engineConfig);			
		
		// A null map leaves the URI null, which getWebServiceURI turns into "UnknownServiceName";
		// an empty map does the same.
		if (urlToServiceConfigListMap!=null){
		    //get URL (the last key wins)
		    Collection col = urlToServiceConfigListMap.keySet();
		    // The result depends on the Map's iteration order: with keys "a" then "b", "b" is
		    // returned.
		    for (Iterator itr = col.iterator(); itr.hasNext();) {
		    	webServiceURI = itr.next().toString();	
		    }	    	    
		}		
		
		return webServiceURI;
	}
	
	/**
	 * Returns null whenever the requestor or its config object is null; reflection exceptions
	 * propagate to getWebServiceURI, which handles them.
	 */
	private String duringSoapSendReceiveExist(Object soapSendReceive) throws NoSuchFieldException, 
	IllegalAccessException
	{
		String webServiceURI = null;
		
		Object requestor = TibcoReflectionUtils.getFSoapSendReceiveActivityRequestor(soapSendReceive);
				
		if (requestor != null){
			
			//JMS requestor: read the URI from the engine config
			if (requestor.getClass().getName().equalsIgnoreCase(C_SOAP_JMS_REQUESTOR)){
			
				Object engineConfig = TibcoReflectionUtils.getFSoapRequestorSoapEngineConfig(requestor);
				
				if (engineConfig!=null){
					webServiceURI = duringEngineConfigExist(engineConfig);	
				}
			}
			//otherwise read the URI from the endpoint config
			else{
				Object endpointConfig = TibcoReflectionUtils.getFSoapHttpRequestorSoapEndpointConfig(requestor);
				
				if (endpointConfig!=null){
					// The cast assumes a String; any other type throws ClassCastException, which
					// is caught in getWebServiceURI.
					webServiceURI = (String)TibcoReflectionUtils.getFSoapEndpointConfigurationkString(endpointConfig);
				}
				
			}	
					
		}
		
		return webServiceURI;
	}
	
	/**
	 * {@inheritDoc}
	 */     
	@Override
	public String getNamespace(InvocationData data)
	{       
		String namespace=null;
		
		boolean isDebugEnabled = TibcoBWUtils.getLogger().isDebugEnabled();

		try {
			//get the SoapSendReceiveActivity
			Object soapSendReceive = data.getInvocationObject();

			if (soapSendReceive != null){
				//get the requestor
				Object requestor = TibcoReflectionUtils.getFSoapSendReceiveActivityRequestor(soapSendReceive);
				
				if (requestor != null){
					//get the Namespace
					Object service = TibcoReflectionUtils.getFSoapRequestorISoapServiceConfig(requestor);
										
					// The namespace comes from the requestor's service config, one level deeper
					// than the operation name read in getOperationName.
					if (service!=null){
						namespace = (String)TibcoReflectionUtils.getFSoapCommonConfigWsdlNamespace(service);
					}
                        
				}
			}
			
			if (isDebugEnabled) {
                TibcoBWUtils.getLogger().debug("WebServicesClientFormatter.getNamespace: " + namespace);
            }
			
		} catch (Exception e) {

			// The error is only reported; execution falls through to the placeholder check with
			// whatever namespace was assigned before the failure.
			TibcoBWUtils.handleError(getAgent(), "ERROR_IN_WEBSERVICE_NAME",e);
		}
		
		// Whitespace-only values such as "  " are also mapped to the placeholder, so callers never
		// receive a blank name.
		if (namespace == null || namespace.trim().length() == 0 || namespace.equals("UnknownNamespace")) {
            return "UnknownNamespace";
        }

		return namespace;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
    public String getOperationName(InvocationData data)
	{
		String operationName=null;
				
		boolean isDebugEnabled = TibcoBWUtils.getLogger().isDebugEnabled();

		try {
			
			Object soapSendReceive = data.getInvocationObject();

			if (soapSendReceive != null){
				//get the requestor
				Object requestor = TibcoReflectionUtils.getFSoapSendReceiveActivityRequestor(soapSendReceive);
				
				if (requestor != null){
					//get the operation name
					operationName = (String)TibcoReflectionUtils.getFSoapRequestorOperationName(requestor);
                
				}
			}
			
			if (isDebugEnabled) {
                TibcoBWUtils.getLogger().debug("WebServicesClientFormatter.getOperationName: " + operationName);
            }
			
		} catch (Exception e) {

			// Uses a different error key from getNamespace and getWebServiceURI, which share
			// "ERROR_IN_WEBSERVICE_NAME".
			TibcoBWUtils.handleError(getAgent(), "ERROR_IN_WEBSERVICE_OPERATION_NAME",e);
		}
		
		if (operationName == null || operationName.trim().length() == 0 || operationName.equals("UnknownOperationName")) {
            return "UnknownOperationName";
        }

		return operationName;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
    public String getWebServiceURI(InvocationData data)
	{
		String webServiceURI=null;
				
		boolean isDebugEnabled = TibcoBWUtils.getLogger().isDebugEnabled();
		
		try {
			
			Object soapSendReceive = data.getInvocationObject();
			
			if (soapSendReceive!=null){
				
				// All requestor-type branching for the URI lives in duringSoapSendReceiveExist;
				// this method only adds logging, error handling and the fallback.
				webServiceURI = duringSoapSendReceiveExist(soapSendReceive);	
			}
			if (isDebugEnabled) {
                TibcoBWUtils.getLogger().debug("WebServicesClientFormatter.getWebServiceURI: " + webServiceURI);
            }
						

		} catch (Exception e) {

			TibcoBWUtils.handleError(getAgent(), "ERROR_IN_WEBSERVICE_NAME",e);
		}
		
		// For example, a JMS requestor whose engine config has no URL map ends here as
		// "UnknownServiceName".
		if (webServiceURI == null || webServiceURI.trim().length() == 0 || webServiceURI.equals("UnknownServiceName")) {
            return "UnknownServiceName";
        }

		return webServiceURI;
	}
}
