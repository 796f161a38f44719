/*
 * Derives the namespace and endpoint URI of an outgoing SOAP client call by reading fields through
 * reflection, starting from the invocation object and its requestor. getNamespace walks from the
 * activity to the requestor, then to the service config and its WSDL namespace. getWebServiceURI
 * walks from the activity to the requestor and then picks a JMS or HTTP branch. getKey calls
 * getNamespace, records the result in the invocation data, and builds the blame component from the
 * tracer name plus that namespace. Each lookup reports any exception through
 * TibcoBWUtils.handleError and falls back to a fixed placeholder string.
 */
package com.ca.apm.agent.extension.tibcobw.webservice.nameformatter;

import com.ca.apm.agent.extension.tibcobw.nameformatter.BWGenericFormatterHC;
import com.ca.apm.agent.extension.tibcobw.util.TibcoBWUtils;
import com.ca.apm.agent.extension.tibcobw.util.TibcoReflectionUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.cas.IBlameComponent;
import com.wily.introscope.agent.trace.hc2.ABlameComponent;
import com.wily.util.feedback.IModuleFeedbackChannel;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * Formatter for Tibco Web services client
 * 
 * 
 */
public class WebServicesClientFormatterHC extends BWGenericFormatterHC {

	/**
	 * Fully qualified class name matched case-insensitively against the requestor's runtime class
	 * to choose the JMS branch.
	 */
	private static final String C_SOAP_JMS_REQUESTOR = "com.tibco.bw.soap.share.reqrep.SoapJmsRequestor";

	public WebServicesClientFormatterHC(IAgent agent) {
		super(agent);
	}

	/**
	 * Returns the endpoint URI for the requestor, or the incoming webServiceURI unchanged when a
	 * link in the reflection chain is null; reflection errors propagate to getWebServiceURI's
	 * catch.
	 */
	private String duringRequestorExist(Object requestor, String webServiceURI) throws NoSuchFieldException,
			IllegalAccessException {

		if (requestor.getClass().getName().equalsIgnoreCase(C_SOAP_JMS_REQUESTOR)) {
			Object engineConfig = TibcoReflectionUtils
					.getFSoapRequestorSoapEngineConfig(requestor);
			if (engineConfig != null) {
				Map urlToServiceConfigListMap = (Map) TibcoReflectionUtils
						.getFSoapEngineConfigUrlToServiceConfigListMap(engineConfig);
				if (urlToServiceConfigListMap != null) {
					Collection col = urlToServiceConfigListMap.keySet();
					Iterator itr = col.iterator();
					// Each pass overwrites the result, so the URI returned is the last key in the
					// map's iteration order; with an empty map the incoming value is kept.
					while (itr.hasNext()) {
						webServiceURI = itr.next().toString();
					}

				}
			}


		} else {
			// Every requestor class other than the JMS one takes this branch; a non-String
			// configuration value fails the cast and ends up in the caller's catch.
			Object endpointConfig = TibcoReflectionUtils.getFSoapHttpRequestorSoapEndpointConfig(requestor);
			if (endpointConfig != null) {
				webServiceURI = (String) TibcoReflectionUtils
						.getFSoapEndpointConfigurationkString(endpointConfig);

			}
		}
		return webServiceURI;
	}


	/**
	 * The namespace is stored under NamespaceKey before the component is built, so later readers
	 * of the invocation data see the same value the key holds: a two-element array {name,
	 * namespace}.
	 */
	public IBlameComponent getKey(IModuleFeedbackChannel feedback,
			String name, InvocationData invocationdata) {
		String namespace = getNamespace(invocationdata);
		invocationdata.put(
				"com.ca.apm.agent.extension.tibcobw.NamespaceKey", namespace);
		return ABlameComponent.getArrayInstance(new Object[] {
				name, namespace });
	}

	@Override
	public String getNamespace(InvocationData data) {

		String namespace = null;
		boolean isDebugEnabled = TibcoBWUtils.getLogger().isDebugEnabled();
		try {
			Object soapSendReceive = data.getInvocationObject();
			if (soapSendReceive != null) {
				Object requestor = TibcoReflectionUtils
						.getFSoapSendReceiveActivityRequestor(soapSendReceive);
				if (requestor != null) {

					Object service = TibcoReflectionUtils
							.getFSoapRequestorISoapServiceConfig(requestor);
					if (service != null) {
						namespace = (String) TibcoReflectionUtils
								.getFSoapCommonConfigWsdlNamespace(service);

					}
				}
			}
			if (isDebugEnabled) {
				TibcoBWUtils.getLogger()
						.debug("WebServicesClientFormatter.getNamespace: "
								+ namespace);
			}
		} catch (Exception ex) {
			TibcoBWUtils.handleError(getAgent(), "ERROR_IN_WEBSERVICE_NAME", ex);
		}
		// Null, empty or whitespace-only values become "UnknownNamespace"; for example "  " trims
		// to length 0 and maps to the placeholder.
		return namespace == null || namespace.trim().length() == 0
				|| namespace.equals("UnknownNamespace") ? "UnknownNamespace"
				: namespace;    
	}



	@Override
	public String getWebServiceURI(InvocationData data) {

		String webServiceURI = null;
		boolean isDebugEnabled = TibcoBWUtils.getLogger().isDebugEnabled();
		try {
			Object soapSendReceive = data.getInvocationObject();
			if (soapSendReceive != null) {
				Object requestor = TibcoReflectionUtils
						.getFSoapSendReceiveActivityRequestor(soapSendReceive);
				if (requestor != null) {

					webServiceURI = duringRequestorExist(requestor,
							webServiceURI);
				}
			}
			if (isDebugEnabled) {
				TibcoBWUtils.getLogger()
						.debug("WebServicesClientFormatter.getWebServiceURI: "
								+ webServiceURI);
			}
		} catch (Exception ex) {
			TibcoBWUtils.handleError(getAgent(), "ERROR_IN_WEBSERVICE_NAME", ex);
		}
		// If duringRequestorExist throws, the assignment never happens, webServiceURI stays null,
		// and this returns "UnknownServiceName".
		return webServiceURI == null || webServiceURI.trim().length() == 0
				|| webServiceURI.equals("UnknownServiceName") ? "UnknownServiceName"
				: webServiceURI;
	}

}
