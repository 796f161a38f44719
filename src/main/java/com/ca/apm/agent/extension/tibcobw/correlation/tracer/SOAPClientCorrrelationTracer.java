/*
 * Inserts a correlation-ID header into an outgoing SOAP client message, using reflection on
 * classes loaded from the traced object's class loader. Under a class-wide lock,
 * ITracer_startTrace has checkClasses resolve and cache the needed classes and attribute name. It
 * then builds a header element whose "CorID" attribute holds the stripped outgoing correlation ID
 * and appends it to the message's header-block list when the message yields one.
 * ITracer_finishTrace defers to the base client tracer, and both phases do nothing when SOAP
 * correlation insertion is switched off. Reflected classes and names live in static fields: in
 * container mode they are reloaded on every call, otherwise loaded once and reused.
 */
package com.ca.apm.agent.extension.tibcobw.correlation.tracer;

import com.ca.apm.agent.extension.tibcobw.util.BWObfuscationHelper;
import com.ca.apm.agent.extension.tibcobw.util.TibcoBWUtils;
import com.ca.apm.agent.extension.tibcobw.util.TibcoConstants;
import com.ca.apm.agent.extension.tibcobw.util.TibcoReflectionUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.transactiontrace.CorrelationId;
import com.wily.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.wily.util.properties.AttributeListing;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class SOAPClientCorrrelationTracer extends ClientCorrelationTracer
{
	private static final String C_SOAP_MESSAGE = "com.tibco.xml.soap.api.SoapMessage";
	private static final String C_XML_CURSOR = "com.tibco.xml.data.cursor.XmlCursor";
	private static final String C_EXPANDED_NAME = "com.tibco.xml.data.primitive.ExpandedName";
	private static final String C_CONTEXT_UTILS = "com.tibco.spin.utils.ContextUtils";
	private static final String C_XML_ELEMENT_HELPER = "com.tibco.xml.soap.helpers.XmlElementHelper";
	
	/**
	 * These are static caches shared by every instance and thread. The null checks in the loading
	 * methods rely on them, so outside container mode each class or name is loaded only once.
	 */
	private static Class clazzXmlCursor = null;
	private static Class clazzSoapMessage = null;
	private static Object corIDAttribute = null;
	private static Object expandedname = null;
	private static Class clazzXmlElementHelper;
	private static Class clazzExpandedName;
	private static Class clazzContextUtil;
	
	/**
	 * @return the clazzContextUtil
	 */
	private static Class getClazzContextUtil() {
		return clazzContextUtil;
	}

	/**
	 * @return the clazzExpandedName
	 */
	private static Class getClazzExpandedName() {
		return clazzExpandedName;
	}

	/**
	 * @return the clazzSoapMessage
	 */
	private static Class getClazzSoapMessage() {
		return clazzSoapMessage;
	}

	/**
	 * @return the clazzXmlCursor
	 */
	private static Class getClazzXmlCursor() {
		return clazzXmlCursor;
	}

	/**
	 * @return the clazzXmlElementHelper
	 */
	private static Class getClazzXmlElementHelper() {
		return clazzXmlElementHelper;
	}

	/**
	 * @return the corIDAttribute
	 */
	private static Object getCorIDAttribute() {
		return corIDAttribute;
	}

	/**
	 * @return the expandedname
	 */
	private static Object getExpandedname() {
		return expandedname;
	}

	/**
	 * @param clazzContextUtil the clazzContextUtil to set
	 */
	private static void setClazzContextUtil(Class clazzContextUtil) {
		SOAPClientCorrrelationTracer.clazzContextUtil = clazzContextUtil;
	}

	/**
	 * @param clazzExpandedName the clazzExpandedName to set
	 */
	private static void setClazzExpandedName(Class clazzExpandedName) {
		SOAPClientCorrrelationTracer.clazzExpandedName = clazzExpandedName;
	}

	/**
	 * @param clazzSoapMessage the clazzSoapMessage to set
	 */
	private static void setClazzSoapMessage(Class clazzSoapMessage) {
		SOAPClientCorrrelationTracer.clazzSoapMessage = clazzSoapMessage;
	}

	/**
	 * @param clazzXmlCursor the clazzXmlCursor to set
	 */
	private static void setClazzXmlCursor(Class clazzXmlCursor) {
		SOAPClientCorrrelationTracer.clazzXmlCursor = clazzXmlCursor;
	}

	/**
	 * @param clazzXmlElementHelper the clazzXmlElementHelper to set
	 */
	private static void setClazzXmlElementHelper(Class clazzXmlElementHelper) {
		SOAPClientCorrrelationTracer.clazzXmlElementHelper = clazzXmlElementHelper;
	}

	/**
	 * @param corIDAttribute the corIDAttribute to set
	 */
	private static void setCorIDAttribute(Object corIDAttribute) {
		SOAPClientCorrrelationTracer.corIDAttribute = corIDAttribute;
	}

	/**
	 * @param expandedname the expandedname to set
	 */
	private static void setExpandedname(Object expandedname) {
		SOAPClientCorrrelationTracer.expandedname = expandedname;
	}

	public SOAPClientCorrrelationTracer(IAgent agent,AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
	{
		super(agent,parameters,probe,sampleTracedObject);	 
	}

	/**
	 * Order matters here. The ExpandedName class must be cached before the "CorID" attribute name
	 * is built, since that name comes from a method invoked on that class. Classes are loaded with
	 * initialization off. For example, outside container mode the first call loads all four
	 * classes and the name, and later calls skip every branch because no field is null.
	 */
	private void checkClasses(InvocationData data) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		ClassLoader loader = data.getInvocationObject().getClass().getClassLoader();
		expandedNameReflection(loader);
		elementHelperReflection(loader);
		
		// Outside container mode, a non-null cached class is kept even if this call's loader
		// differs from the one that loaded it.
		if(BWObfuscationHelper.isContainer())
		{
			setClazzXmlCursor(Class.forName(C_XML_CURSOR, false, loader));
		}
		else if(clazzXmlCursor == null)
		{
			setClazzXmlCursor(Class.forName(C_XML_CURSOR, false, loader));
		}
		
		if(BWObfuscationHelper.isContainer())
		{
			setClazzSoapMessage(Class.forName(C_SOAP_MESSAGE, false, loader));
		}
		else if(getClazzSoapMessage() == null)
		{
			setClazzSoapMessage(Class.forName(C_SOAP_MESSAGE, false, loader));
		}
		
		if(BWObfuscationHelper.isContainer())
		{
			setCorIDAttribute (TibcoBWUtils.invokeMethodOnClass(clazzExpandedName,TibcoConstants.M_EXPANDEDNAME_MAKENAME,new Class[]{String.class},new Object[]{"CorID"})) ;
		}
		else if(getCorIDAttribute() == null)
		{
			setCorIDAttribute (TibcoBWUtils.invokeMethodOnClass(clazzExpandedName,TibcoConstants.M_EXPANDEDNAME_MAKENAME,new Class[]{String.class},new Object[]{"CorID"})) ;
		}
		
		
	}

	/**
	 * Follows the same load policy as expandedNameReflection: it reloads in container mode, and
	 * otherwise loads only while the field is null.
	 */
	private void elementHelperReflection(ClassLoader loader) throws ClassNotFoundException {
		if(BWObfuscationHelper.isContainer())
		{
			setClazzXmlElementHelper(Class.forName(C_XML_ELEMENT_HELPER, false, loader)) ;
		}
		else if(clazzXmlElementHelper == null)
		{
			setClazzXmlElementHelper(Class.forName(C_XML_ELEMENT_HELPER, false, loader)) ;
		}
	}

	private void expandedNameReflection(ClassLoader loader)	throws ClassNotFoundException 
	{
		if(BWObfuscationHelper.isContainer())
		{
			setClazzExpandedName(Class.forName(C_EXPANDED_NAME, false, loader));
		}
		else if(getClazzExpandedName() == null)
		{
			setClazzExpandedName(Class.forName(C_EXPANDED_NAME, false, loader));
		}
	}
	
	@Override
	public void ITracer_finishTrace(int index, InvocationData data) 
	{
		// The base client tracer's finish runs only when insertion is on, matching the early
		// return in ITracer_startTrace.
		if (TibcoBWUtils.correlationSOAPInsertionEnabled())
		{
			super.ITracer_finishTrace(index, data);
		}
    }

	@Override
	public void ITracer_startTrace(int tracerIndex, InvocationData data)
	{
		boolean debug = false;
		
		if (!TibcoBWUtils.correlationSOAPInsertionEnabled())
		{
			return;
		}
		
		Object soapMessage = null;
		Object msgContext= null;
		List soapHeaders = null;
		// the class and name fields are shared by every call; in container mode each call sets them from its own loader
		synchronized (SOAPClientCorrrelationTracer.class)
		{
			try
			{		
				// This must run first, because every later reflective call passes the classes and
				// names it caches.
				checkClasses(data);
			
				msgContext = data.getInvocationParameterAsObject(0);
				// The message context is the first argument of the traced call, and the SOAP
				// message is read from it reflectively.
				soapMessage = TibcoReflectionUtils.getMMessageContextGetSoapMessage(msgContext);
			
				// This is the qualified name given to the header element: a fixed namespace with
				// local name "WSCorIDSOAPHeader". It is built through the ExpandedName factory
				// method and cached under the same container rule.
				if(BWObfuscationHelper.isContainer())
				{
					setExpandedname(TibcoBWUtils.invokeMethodOnClass(clazzExpandedName,TibcoConstants.M_EXPANDEDNAME_MAKENAME,new Class[]{String.class,String.class},new Object[]{"http://www.apm-vendor.example/","WSCorIDSOAPHeader"})) ;
				}
				else if(getExpandedname() == null)
				{
					setExpandedname(TibcoBWUtils.invokeMethodOnClass(clazzExpandedName,TibcoConstants.M_EXPANDEDNAME_MAKENAME,new Class[]{String.class,String.class},new Object[]{"http://www.apm-vendor.example/","WSCorIDSOAPHeader"})) ;
				}
				//Get the soap header blocks from the message
			
				Method mSoapMessage = TibcoReflectionUtils.getMSoapMessageGetSoapHeaderBlocks(soapMessage);
				// The empty argument array invokes the no-argument header-block getter. A null
				// result leaves soapHeaders null, so the element is still built but never
				// attached.
				Object soapHeadersObj = mSoapMessage.invoke(soapMessage, TibcoConstants.EMPTY_OBJECT_ARRAY);
				if(soapHeadersObj != null)
				{
					soapHeaders = (List)soapHeadersObj;
				}
			
				//Define the element that will store the correlation ID
			
				Object corIdHeaderElement = TibcoBWUtils.invokeMethodOnClass(clazzXmlElementHelper,TibcoConstants.M_XMLELEMENTHELPER_CREATEXMLELEMENT);
			
				Object xmlcursor = TibcoReflectionUtils.getMXinXmlElementGetXmlCursor(corIdHeaderElement);
				// These are the parameter types for the cursor's element-creation call: the
				// element's ExpandedName, a String, and an XmlCursor, with the last passed as
				// null.
				Class[] paramTypes = new Class[]{clazzExpandedName,String.class,getClazzXmlCursor() };
				Object[] params = new Object[]{expandedname,"WSCorIDSOAPHeader",null};
				TibcoReflectionUtils.getMXmlCursorCreateElement(xmlcursor, paramTypes, params);
			

				SharedCrossProcessData cache = getComponentTracer().getCrossProcessDataCache();
				// The next cross-process call is marked non-blocking before the correlation ID for
				// the header is taken.
				cache.markNextCrossProcessCallAsNonBlocking();
				// Sets the "CorID" attribute, named by corIDAttribute, to a new outgoing
				// correlation ID in the form stripped for headers.
				TibcoReflectionUtils.getMXmlCursorSetAttributeStringValue(xmlcursor,new Class[]{clazzExpandedName,String.class},new Object[]{corIDAttribute,new CorrelationId().getOutgoingCorrelationIdStrippedForHeader()});
				// The debug level is read only here, after the header element is fully built, so
				// the before and after dumps bracket just the insertion.
				debug = fLogger.isDebugEnabled();
				if(debug)
				{
					printSOAPMessage(soapMessage,data,clazzSoapMessage,"Before Inserting the SOAP Header");
				}
			
				//Add the element to the SOAP message header
				if(soapHeaders!=null)
				{
					soapHeaders.add(corIdHeaderElement);
				}
			
				if(debug)
				{
					printSOAPMessage(soapMessage,data,clazzSoapMessage,"After Inserting the SOAP Header");
				}
			
			}catch (ClassNotFoundException e) {
				// Each caught failure is logged with its stack trace, and the call continues
				// without a header. Exception types not caught here, such as ClassCastException or
				// NullPointerException, leave the method.
				fLogger.error(new StringBuilder().append("SOAPClientCorrrelationTracer :: ClassNotFoundException").append(TibcoBWUtils.dumpStackTrace(e)).toString()); 
			}
			catch (SecurityException e) {
				fLogger.error(new StringBuilder().append("SOAPClientCorrrelationTracer :: SecurityException").append(TibcoBWUtils.dumpStackTrace(e)).toString()); 
			} catch (IllegalArgumentException e) { 
				fLogger.error(new StringBuilder().append("SOAPClientCorrrelationTracer :: IllegalArgumentException").append(TibcoBWUtils.dumpStackTrace(e)).toString()); 
			} catch (NoSuchMethodException e) {
				fLogger.error(new StringBuilder().append("SOAPClientCorrrelationTracer :: NoSuchMethodException").append(TibcoBWUtils.dumpStackTrace(e)).toString()); 
			}catch (IllegalAccessException e) {
				fLogger.error(new StringBuilder().append("SOAPClientCorrrelationTracer :: IllegalAccessException").append(TibcoBWUtils.dumpStackTrace(e)).toString()); 
			}catch (InvocationTargetException e) {
				fLogger.error(new StringBuilder().append("SOAPClientCorrrelationTracer :: InvocationTargetException").append(TibcoBWUtils.dumpStackTrace(e)).toString()); 
			}
		}
	}
	
	/**
	 * Loads ContextUtils by the same container rule, then calls its method named by
	 * KM_CONTEXTUTILS_GETSOAPMESSAGEASSTRING with clazzSoapMessage as the parameter type. The
	 * resulting text is logged at debug level under the given label. Failures are logged and never
	 * thrown; for InvocationTargetException only the wrapped cause's message is logged. When
	 * called from ITracer_startTrace, its write to the shared clazzContextUtil happens under the
	 * class lock.
	 */
	public void printSOAPMessage(Object soapMessage,InvocationData data,Class clazzSoapMessage,String comment)
	{
		try
		{
			Object soapMessageAsString = null;
			ClassLoader loader = data.getInvocationObject().getClass().getClassLoader();
			
			if(BWObfuscationHelper.isContainer())
			{
				setClazzContextUtil(Class.forName(C_CONTEXT_UTILS, false, loader));
			}
			else if(getClazzContextUtil() == null)
			{
				setClazzContextUtil(Class.forName(C_CONTEXT_UTILS, false, loader));
			}
			
			soapMessageAsString = TibcoBWUtils.invokeMethodOnClass(clazzContextUtil,TibcoConstants.KM_CONTEXTUTILS_GETSOAPMESSAGEASSTRING,new Class[]{clazzSoapMessage},new Object[]{soapMessage});
			
			fLogger.debug(new StringBuilder().append("printSOAPMessage ::").append(comment).append("Outbound SoapMessage :").append(soapMessageAsString).toString());
		} catch (ClassNotFoundException e) {
			fLogger.error(new StringBuilder().append("printSOAPMessage :: ClassNotFoundException").append(TibcoBWUtils.dumpStackTrace(e)).toString()); 
		}
		catch (SecurityException e) {
			fLogger.error(new StringBuilder().append("printSOAPMessage :: SecurityException").append(TibcoBWUtils.dumpStackTrace(e)).toString()); 
		} catch (IllegalArgumentException e) { 
			fLogger.error(new StringBuilder().append("printSOAPMessage :: IllegalArgumentException").append(TibcoBWUtils.dumpStackTrace(e)).toString()); 
		} catch (NoSuchMethodException e) {
			fLogger.error(new StringBuilder().append("printSOAPMessage :: NoSuchMethodException").append(TibcoBWUtils.dumpStackTrace(e)).toString()); 
		}catch (IllegalAccessException e) {
			fLogger.error(new StringBuilder().append("printSOAPMessage :: IllegalAccessException").append(TibcoBWUtils.dumpStackTrace(e)).toString()); 
		}catch (InvocationTargetException e) {
			fLogger.error(new StringBuilder().append("printSOAPMessage :: InvocationTargetException").append(e.getCause().getMessage()).toString()); 		}

	}

}
