package com.ca.apm.agent.extension.tibcobw.webservice.nameformatter;

import com.ca.apm.agent.extension.tibcobw.util.ReflectionUtils;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.util.feedback.IModuleFeedbackChannel;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * These are shared reflection helpers for consumer names; reflected members are cached in static
 * fields and results in the InvocationData.
 */
public class WebServiceNameHelper 
{
	public static final String COR_ID = "CorID";
	public static final String CORR_ID = "CorrID";
	public static final String CORRELATION_ID = "CorrelationID";
	private static final Class[] EMPTYCLASSARRAY = new Class[0];
    private static final Object[] EMPTYOBJECTARRAY = new Object [0];
    private static final String GET_TRANSPORT_URI = "getTransportUri";
    private static Method getTransportUriMethod;
    private static final String METRIC_SEPARATOR = "|";
    private static final String TIBCO_CONSUMER_SERVICE = "Tibco.Consumer.OPERATION";
    private static final String TIBCO_CONSUMER_URL = "Tibco.Consumer.URL";
    private static Field transportContextField;
    private static final String UNKNOWN = "unknown";
	
	/**
	 * Removes the PIPE if it is the last char, e.g. URI|operation|
	 * @param formattedName
	 * @return
	 */
	public static String removeTrailingPipe(String formattedName) {
		// Only one trailing pipe is removed, e.g. "a|b||" becomes "a|b|".
		if (formattedName.endsWith(METRIC_SEPARATOR)) {
			return formattedName.substring(0, formattedName.length()-1);
		} else {
			return formattedName;
		}
	}
	
	/**
	 * replace the wrong chars
	 * @param formattedName
	 * @return
	 */
	public static String replaceColonsAndPipes(String formattedName) {
        // For example, " host:80|op " becomes "host-80-op".
        formattedName = formattedName.replace(':','-');
        formattedName = formattedName.replace('|','-');
        formattedName = formattedName.trim();
        return formattedName;
    }
	
	/**
	 * Get the getTransportUriMethod Method 
	 * @return
	 */
	private static Method getGetTransportUriMethod() {
	        return getTransportUriMethod;
	    }
		
	/**
	 * get the transportContextField
	 * @return
	 */
	private static Field getTransportContextField() {
        return transportContextField;
    }
	
	/**
	 * Setter for getTransportUriMethod
	 * @param getTransportUriMethod
	 */
	private static void setGetTransportUriMethod(Method getTransportUriMethod) {
        WebServiceNameHelper.getTransportUriMethod = getTransportUriMethod;
    }
	
	/**
	 * Setter for transportContextField
	 * @param transportContextField
	 */
	private static void setTransportContextField(Field transportContextField) {
        WebServiceNameHelper.transportContextField = transportContextField;
    }
	
	/**
	 * Gets the getTransportContext Object frm the requestExecutor
	 * @param requestExecutor Object
	 * @param feedback Feedback channel
	 * @return Object which is the getTransportContext Object
	 * @throws IllegalAccessException
	 */
	public Object analyzeTransportContext(Object requestExecutor,IModuleFeedbackChannel feedback) throws IllegalAccessException
    {
        // The field is resolved once from the first request executor's class and reused for every
        // later executor.
        if (getTransportContextField() == null)
        {
        	Field jakartaTransportContext = ReflectionUtils.getFRequestExecutorJakartaTransportContext(requestExecutor,feedback);
            setTransportContextField (jakartaTransportContext);
            transportContextField.setAccessible(true);
        }
        // A null transport context makes callers fall back to "unknown" or an empty field map.
        return transportContextField.get(requestExecutor);
    }
	
	/**
	 * calculate the uri for the web service to use if for name formatter
	 * @param data InvocationData 
	 * @param feedback IModuleFeedbackChannel
	 * @return webService String
	 * @throws IllegalAccessException
	 * @throws NoSuchMethodException
	 * @throws InvocationTargetException
	 */
	public String calculateURIWebService(InvocationData data,IModuleFeedbackChannel feedback) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException
    {
        // A cached value is returned as is; otherwise it is derived once per invocation and
        // stored.
        String webService = (String)data.get(TIBCO_CONSUMER_SERVICE);
        if(webService == null)
        {
            String transportUri = getURLWithOperation(data,feedback);
            // The text after the last "//" is kept; colons were already replaced, so
            // "http-//host-80/svc" gives "host-80/svc".
            webService = transportUri.contains("//") ? transportUri.substring(transportUri.lastIndexOf("//") + 2) : transportUri;
            data.put(TIBCO_CONSUMER_SERVICE, webService);
        }
        return removeTrailingPipe(webService);
    }
	
	/**
     * Reads the transport URI of the consumer, with ':' replaced by '-'
     * @param data
     * @param feedback
     * @return
     * @throws java.lang.IllegalAccessException
     * @throws java.lang.NoSuchMethodException
     * @throws java.lang.reflect.InvocationTargetException
     */
    private String getURLWithOperation(InvocationData data,IModuleFeedbackChannel feedback) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException
    {
        String transportURI = (String)data.get(TIBCO_CONSUMER_URL);
        if(transportURI == null)
        {
            Object requestExecutor = data.getInvocationObject();
            Object transportContextObject = analyzeTransportContext(requestExecutor,feedback);
            if (transportContextObject == null)
                return UNKNOWN;
            if (getGetTransportUriMethod() == null)
            {
                setGetTransportUriMethod(transportContextObject.getClass().getMethod(GET_TRANSPORT_URI, EMPTYCLASSARRAY));
                getTransportUriMethod.setAccessible(true);
            }
            transportURI = getTransportUriMethod.invoke(transportContextObject, EMPTYOBJECTARRAY).toString();
            //just for the name formatter
            transportURI = transportURI.replace(':','-');
            data.put(TIBCO_CONSUMER_URL, transportURI);
        }
        if (feedback.isDebugEnabled())
        {
        	feedback.debug(new StringBuilder().append("Detected URL: ").append(transportURI).toString());
        }
        return removeTrailingPipe(transportURI);
    }
}
