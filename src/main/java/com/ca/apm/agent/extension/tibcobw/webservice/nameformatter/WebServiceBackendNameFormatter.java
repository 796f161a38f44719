/*
 * Builds backend (consumer) metric names for TIBCO web-service calls by filling placeholders in a
 * component name. INameFormatter_format replaces {URI} with a URI computed by
 * WebServiceNameHelper, and {WSAPandOptName} with the WSAPName and OptName invocation values. It
 * fills {namespace} and {operation} from the transport context's field map, which lookupMap
 * obtains. Every colon in the result is finally turned into a dash. Lookup errors are caught and
 * logged, and missing values become "undefined" or cause the placeholder to be dropped.
 */
package com.ca.apm.agent.extension.tibcobw.webservice.nameformatter;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.INameFormatter;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.Module;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * <strong>Name Formatter for TIBCO Webservices metrics</strong>
 * <p>This class calculates the name of the metric<br>
 * possible variables to calculate
 * <ul><li>URI
 * 		<li>WSAPandOptName
 * 		<li>Namespace
 * 		<li>operation name
 * 		</ul>
 * </p>
 */
public class WebServiceBackendNameFormatter implements INameFormatter
{
	private static final Class[] EMPTYCLASSARRAY = new Class[0];
	private static final Object[] EMPTYOBJECTARRAY = new Object [0];
	private static final String GET_FIELD_MAP = "getFieldMap";
	/**
	 * Resolved once from the runtime class of the first transport context seen, then reused by
	 * every instance.
	 */
	private static Method getFieldMapMethod;
	private static final String NAMESPACE = "{namespace}";
	private static final String OPERATION = "{operation}";
	private static Module sModule;
	private static final String METRIC_SEPARATOR = "|";
	private static final String UNDEFINED = "undefined";
	private static final String URI = "{URI}";
	/**
	 * A single shared helper; its reflected members are cached in static fields.
	 */
	private static final WebServiceNameHelper webServiceNameHelper = new WebServiceNameHelper();
	private static final String WSAP_AND_OPT_NAME = "{WSAPandOptName}";
	private static final String SEPARATOR_AND_WSAP_AND_OPT_NAME = "|{WSAPandOptName}";
	private final IAgent agent;
	private IModuleFeedbackChannel feedback;
	
	/**
	 * initilize the sModule
	 */
	static
    {
        sModule = new Module("Tibco WebService Consumer Tracer");
    }

	/**
	 * Getter for getFieldMapMethod
	 * @return
	 */
	private static Method getGetFieldMapMethod() {
        return getFieldMapMethod;
    }
	
	/**
	 * Setter for getFieldMapMethod
	 * @param getFieldMapMethod
	 */
	private static void setGetFieldMapMethod(Method getFieldMapMethod) {
        WebServiceBackendNameFormatter.getFieldMapMethod = getFieldMapMethod;
    }
	
	/**
	 * Constructor
	 * @param agent
	 */
	public WebServiceBackendNameFormatter(IAgent agent) {
		this.agent = agent;
		// The agent must be non-null, because its feedback channel is read here.
		feedback = agent.IAgent_getModuleFeedback();
	}
	
	/**
     * Replaces the namespace and operation placeholders with the values
     * from the transport context's field map
     * 
     * @param invocationData
     * @param componentName
     * @return String
     */
	private String duringComponentNameExist(InvocationData invocationData, String componentName) {
		try {
        	Map fieldMap = lookupMap(invocationData);
            
            // lookupMap returns an empty map on failure, so this branch runs only when getFieldMap
            // itself returns null.
            if (fieldMap == null) {
            	feedback.error("Error in analyzing namespace and operation. No fieldmap available");
            	return componentName.replaceAll(":","-");
            } 
            
        if (componentName.contains(NAMESPACE)) {
        	
        	//get namespace from fieldmap
        	Object namespace = fieldMap.get("namespace");
    		String namespaceString;
            if (namespace != null) {
            	namespaceString = (String)namespace;
             } else {
            	namespaceString = UNDEFINED;
            }
            componentName = componentName.replace(NAMESPACE,namespaceString);
        }
            
        if (componentName.contains(OPERATION)) {	
        	
        	Object operation = fieldMap.get("operation");
        	String operationString;
            if (operation != null) {
            	operationString = (String)operation;           	
            } else {
            	operationString = UNDEFINED;
            }
            componentName = componentName.replace(OPERATION,operationString);
        }
        
		} catch (Exception ex)
        {
            agent.IAgent_getModuleFeedback().error("Error analyzing namespace and operation");
            agent.IAgent_getModuleFeedback().error(ex);
        }
		return componentName;
    }
	
	/**
	 * {@inheritDoc}
	 */
	public String INameFormatter_format(String componentName, InvocationData invocationData) {
		
	    // Stays "undefined" if the helper throws, so the placeholder is still replaced.
	    String uri = UNDEFINED;
	    if (componentName.contains(URI)) {
	        try
	        {
	            uri = webServiceNameHelper.calculateURIWebService(invocationData,feedback);
	        } catch (Exception e)
	        {
	        	feedback.error(e);
	        	feedback.error(sModule, "Error in calculating WebService Consumer Name for Backend metric");
	        }
	        componentName = componentName.replace(URI, uri);
	    } 

	    // Read from the InvocationData under these keys; either one may be absent.
	    Object wsapName = invocationData.get("WSAPName");
	    Object optName = invocationData.get("OptName");

	    if (componentName.contains(WSAP_AND_OPT_NAME)){    
	    	if (feedback.isDebugEnabled())
	        {  
	        	feedback.debug(new StringBuilder().append("Creating component name with CorrelationID: ")
	        			.append(agent.IAgent_getComponentTracer().getCrossProcessDataCache().getCorrelationID())
	        			.append("; wsapName: ").append(wsapName).append("; optName: ").append(optName).append(" for URI: ")
	        			.append(uri).toString());
	        }
	    	
	    	// When both are present, "Backend|{WSAPandOptName}" with wsapName "Svc" and optName
	    	// "op" becomes "Backend|Svc|op"; otherwise the placeholder and its leading pipe are
	    	// dropped, giving "Backend".
	    	if (wsapName != null && optName != null ){	        	
	       		componentName = componentName.replace(WSAP_AND_OPT_NAME, wsapName.toString()+METRIC_SEPARATOR+ optName.toString());
	       	}
	    	else{
	    		componentName = componentName.replace(SEPARATOR_AND_WSAP_AND_OPT_NAME, "");
	    	}
	    }
	    
	    //namespace or operation is used
	    if(componentName.contains(NAMESPACE) || componentName.contains(OPERATION)) {
	    	componentName = duringComponentNameExist(invocationData,componentName);
	    }
	    
	    // Runs last so colons from any substituted value are also converted, e.g. "urn:ns" becomes
	    // "urn-ns".
	    componentName = componentName.replaceAll(":","-");
	    return componentName;
	}
	
	/**
	 * Gets the fieldMap 
	 * @param data InvocationData
	 * @return fieldMap
	 */
	private Map lookupMap(InvocationData data) {

        try
        {
            Object requestExecutor = data.getInvocationObject();
            Object transportContext;
            // The helper reads the transport context from a field of the invoked request executor.
            transportContext = webServiceNameHelper.analyzeTransportContext(requestExecutor, feedback);
            if (transportContext != null)
            {
                if (getGetFieldMapMethod() == null)
                {
                    setGetFieldMapMethod (transportContext.getClass().getMethod(GET_FIELD_MAP, EMPTYCLASSARRAY));
                    getFieldMapMethod.setAccessible(true);
                }         
                return (Map) getFieldMapMethod.invoke(transportContext, EMPTYOBJECTARRAY);
            }
        } catch (Exception exception)
        {
        	feedback.error(exception);
        	feedback.error(sModule, "Error with code injection - Version change???");
        }
        // An empty map, returned on failure or when there is no transport context, makes namespace
        // and operation resolve to "undefined".
        return new HashMap();        
    }
}
