/*
 * Reads a correlation ID from an incoming SOAP message's header blocks and adopts it as the
 * current transaction's correlation, using reflection because the Tibco SOAP and XML classes are
 * reached through the message's own class loader. ITracer_startTrace holds the class lock,
 * resolves the ExpandedName class and the "CorID" name key through checkClassLoading, fetches the
 * header list, then hands it to duringSoapHeadersExist. That method sets the correlation, lets
 * updateFrontEnd react to the changed ID and removes the consumed header. In container mode each
 * call resolves the classes again from the current loader; otherwise the first resolved values are
 * cached in static fields.
 */
package com.ca.apm.agent.extension.tibcobw.correlation.tracer;

import com.ca.apm.agent.extension.tibcobw.util.BWObfuscationHelper;
import com.ca.apm.agent.extension.tibcobw.util.TibcoBWUtils;
import com.ca.apm.agent.extension.tibcobw.util.TibcoConstants;
import com.ca.apm.agent.extension.tibcobw.util.TibcoMBBSUtil;
import com.ca.apm.agent.extension.tibcobw.util.TibcoReflectionUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.transactiontrace.CorrelationId;
import com.wily.util.properties.AttributeListing;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;

public class SOAPServerCorrelationTracer extends CorrelationTracer {

	/**
	 * Fully qualified Tibco class names, resolved at run time through the traced message's class
	 * loader.
	 */
	private static final String C_SOAP_MESSAGE = "com.tibco.xml.soap.api.SoapMessage";
	private static final String C_CONTEXT_UTILS = "com.tibco.spin.utils.ContextUtils";
	private static final String C_EXPAND_NAME = "com.tibco.xml.data.primitive.ExpandedName";

	/**
	 * Shared by every instance and call, so every read and write of these happens under the class
	 * lock taken in ITracer_startTrace.
	 */
	private static Class clazzContextUtils = null;
	private static Class clazzExpandedName = null;
	private static Class clazzSoapMessage = null;
	private static Object corIDAttribute = null;

	private static Class getClazzContextUtils() {
		return clazzContextUtils;
	}

	private static Class getClazzExpandedName() {
		return clazzExpandedName;
	}

	private static Class getClazzSoapMessage() {
		return clazzSoapMessage;
	}

	private static Object getCorIDAttribute() {
		return corIDAttribute;
	}

	private static void setClazzContextUtils(Class clazzContextUtils) {
		SOAPServerCorrelationTracer.clazzContextUtils = clazzContextUtils;
	}

	private static void setClazzExpandedName(Class clazzExpandedName) {
		SOAPServerCorrelationTracer.clazzExpandedName = clazzExpandedName;
	}

	private static void setClazzSoapMessage(Class clazzSoapMessage) {
		SOAPServerCorrelationTracer.clazzSoapMessage = clazzSoapMessage;
	}

	private static void setCorIDAttribute(Object corIDAttribute) {
		SOAPServerCorrelationTracer.corIDAttribute = corIDAttribute;
	}

	public SOAPServerCorrelationTracer(final IAgent agent, final AttributeListing parameters, final ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

	/**
	 * The loader comes from invocation parameter 1, the SOAP message, so the Tibco classes resolve
	 * from the same loader as the message; passing false to Class.forName loads without running
	 * static initializers.
	 */
	private void checkClassLoading(final InvocationData data) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		ClassLoader loader = data.getInvocationParameterAsObject(1).getClass().getClassLoader();
		// In container mode the class is looked up again on each call; otherwise it is resolved
		// only once and kept.
		if (BWObfuscationHelper.isContainer()) {
			setClazzExpandedName(Class.forName(C_EXPAND_NAME, false, loader));
		} else {
			if (getClazzExpandedName() == null) {
				setClazzExpandedName(Class.forName(C_EXPAND_NAME, false, loader));
			}
		}

		if (BWObfuscationHelper.isContainer()) {
			// Builds the name object for the "CorID" attribute from the class resolved above, so
			// the class must be set first; the header attribute lookup uses it as its key.
			setCorIDAttribute(TibcoBWUtils.invokeMethodOnClass(clazzExpandedName, TibcoConstants.M_EXPANDEDNAME_MAKENAME, new Class[]{String.class}, new Object[]{"CorID"}));
		} else {
			if (getCorIDAttribute() == null) {
				setCorIDAttribute(TibcoBWUtils.invokeMethodOnClass(clazzExpandedName, TibcoConstants.M_EXPANDEDNAME_MAKENAME, new Class[]{String.class}, new Object[]{"CorID"}));
			}
		}
	}

	/**
	 * Takes the first header block whose element has a CorID attribute and stops scanning there;
	 * if no block has it, a fresh CorrelationId is created instead.
	 */
	private void duringSoapHeadersExist(List soapHeaders, boolean debug, Object soapMessage, InvocationData data) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		String correlationIdAsString = "";
		Object headerElement = null;
		Object xiNode = null;
		Object attribute = null;
		boolean hasCorId = false;
		for (Iterator iterator = soapHeaders.iterator(); iterator.hasNext(); ) {
			headerElement = iterator.next();
			xiNode = TibcoReflectionUtils.getMXinXmlElementGetElement(headerElement);
			attribute = TibcoReflectionUtils.getMXiNodeGetAttribute(xiNode, new Class[]{clazzExpandedName}, new Object[]{getCorIDAttribute()});
			if (attribute == null) continue;
			Method mAttribute = TibcoReflectionUtils.getMAttributeGetStringValue(attribute);
			// If the attribute's string value is null, the empty string is passed on as the
			// correlation ID.
			Object correlationIdObj = mAttribute.invoke(attribute, TibcoConstants.EMPTY_OBJECT_ARRAY);
			if (correlationIdObj != null) {
				correlationIdAsString = (String) correlationIdObj;
			}

			// The cached ID is read before and after the CorrelationId constructor so
			// updateFrontEnd can compare the old and new values.
			final String prevCorID = getComponentTracer().getCrossProcessDataCache().getCorrelationID();
			new CorrelationId(correlationIdAsString, true);
			final String newCorID = getComponentTracer().getCrossProcessDataCache().getCorrelationID();
			updateFrontEnd(prevCorID, newCorID, debug);
			hasCorId = true;
			break;
		}
		if (hasCorId) {
			// headerElement still holds the matched block because the loop broke on it, so only
			// that header is removed from the list.
			soapHeaders.remove(headerElement);
			if (debug) {
				printSOAPMessage(soapMessage, data, "SOAP Message at server side After Processing : ");
			}
		} else {
			new CorrelationId();
		}
	}

	@Override
	public void ITracer_startTrace(final int tracerIndex, final InvocationData data) {
		boolean debug = false;
		if (!TibcoBWUtils.correlationSOAPReadEnabled()) {
			return;
		}
		Object soapMessage = null;
		List soapHeaders = null;
		// the class and name fields are shared by every call; in container mode each call sets them from its own loader
		synchronized (SOAPServerCorrelationTracer.class) {
			try {
				checkClassLoading(data);
				soapMessage = data.getInvocationParameterAsObject(1);
				Method mSoapMessage = TibcoReflectionUtils.getMSoapMessageGetSoapHeaderBlocks(soapMessage);
				Object soapHeadersObj = mSoapMessage.invoke(soapMessage, TibcoConstants.EMPTY_OBJECT_ARRAY);
				if (soapHeadersObj != null) {
					soapHeaders = (List) soapHeadersObj;

				}
				debug = fLogger.isDebugEnabled();
				if (debug) {
					printSOAPMessage(soapMessage, data, "SOAP Message at server side Before Processing :");
				}

				if (soapHeaders != null && !soapHeaders.isEmpty()) {
					duringSoapHeadersExist(soapHeaders, debug, soapMessage, data);
				}

			} catch (ClassNotFoundException e) {
				fLogger.error("SOAPServerCorrelationTracer :: ClassNotFoundException" + TibcoBWUtils.dumpStackTrace(e));
			} catch (SecurityException e) {
				fLogger.error("SOAPServerCorrelationTracer :: SecurityException" + TibcoBWUtils.dumpStackTrace(e));
			} catch (IllegalArgumentException e) {
				fLogger.error("SOAPServerCorrelationTracer :: IllegalArgumentException" + TibcoBWUtils.dumpStackTrace(e));
			} catch (NoSuchMethodException e) {
				fLogger.error("SOAPServerCorrelationTracer :: NoSuchMethodException" + TibcoBWUtils.dumpStackTrace(e));
			} catch (IllegalAccessException e) {
				fLogger.error("SOAPServerCorrelationTracer :: IllegalAccessException" + TibcoBWUtils.dumpStackTrace(e));
			} catch (InvocationTargetException e) {
				fLogger.error("SOAPServerCorrelationTracer :: InvocationTargetException" + e.getCause().getMessage());
			}
		}
	}

	/**
	 * Resolves ContextUtils and SoapMessage under the same container and caching rules as
	 * checkClassLoading, then calls the static string conversion with SoapMessage as the declared
	 * parameter type; failures are only logged.
	 */
	public void printSOAPMessage(final Object soapMessage, final InvocationData data, final String prependMsg) {
		try {
			Object soapMessageAsString = null;
			ClassLoader loader = data.getInvocationParameterAsObject(1).getClass().getClassLoader();
			if (BWObfuscationHelper.isContainer())
				setClazzContextUtils(Class.forName(C_CONTEXT_UTILS, false, loader));
			else if (getClazzContextUtils() == null) {
				setClazzContextUtils(Class.forName(C_CONTEXT_UTILS, false, loader));
			}
			if (BWObfuscationHelper.isContainer())
				setClazzSoapMessage(Class.forName(C_SOAP_MESSAGE, false, loader));
			else if (getClazzSoapMessage() == null) {
				setClazzSoapMessage(Class.forName(C_SOAP_MESSAGE, false, loader));
			}
			soapMessageAsString = TibcoBWUtils.invokeMethodOnClass(clazzContextUtils, TibcoConstants.KM_CONTEXTUTILS_GETSOAPMESSAGEASSTRING, new Class[]{clazzSoapMessage}, new Object[]{soapMessage});
			fLogger.debug(prependMsg + " " + soapMessageAsString);
		} catch (ClassNotFoundException e) {
			fLogger.error("printSOAPMessage :: ClassNotFoundException" + TibcoBWUtils.dumpStackTrace(e));
		} catch (SecurityException e) {
			fLogger.error("printSOAPMessage :: SecurityException" + TibcoBWUtils.dumpStackTrace(e));
		} catch (IllegalArgumentException e) {
			fLogger.error("printSOAPMessage :: IllegalArgumentException" + TibcoBWUtils.dumpStackTrace(e));
		} catch (NoSuchMethodException e) {
			fLogger.error("printSOAPMessage :: NoSuchMethodException" + TibcoBWUtils.dumpStackTrace(e));
		} catch (IllegalAccessException e) {
			fLogger.error("printSOAPMessage :: IllegalAccessException" + TibcoBWUtils.dumpStackTrace(e));
		} catch (InvocationTargetException e) {
			fLogger.error("printSOAPMessage :: InvocationTargetException" + e.getCause().getMessage());
		}
	}

	/**
	 * The front-end update only runs when MBBS is enabled; the debug message is logged either way.
	 */
	private void updateFrontEnd(String prevCorID, String newCorID, boolean debug) {
		if (TibcoBWUtils.isMBBSEnabled()) {
			TibcoMBBSUtil.updateFrontend(prevCorID, newCorID);
		}

		if (debug) {
			fLogger.debug("SOAPServerCorrelationTracer ITracer_startTrace :: Override with new correlationId" + newCorID);
		}
	}
}
