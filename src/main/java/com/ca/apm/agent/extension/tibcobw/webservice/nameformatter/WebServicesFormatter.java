/*
 * Reads naming details for a traced web-service call from the object the agent intercepted, using
 * reflection helpers to step from that object to its service config, operation context or SOAP
 * message. Each of the three getters follows the same pattern: null-checked reflective steps, an
 * optional debug log, exceptions passed to the agent's error handler, and a fixed placeholder when
 * no usable value was found. The getters share no state and can be called in any order.
 */
package com.ca.apm.agent.extension.tibcobw.webservice.nameformatter;

import com.ca.apm.agent.extension.tibcobw.nameformatter.BWGenericFormatter;
import com.ca.apm.agent.extension.tibcobw.util.TibcoBWUtils;
import com.ca.apm.agent.extension.tibcobw.util.TibcoConstants;
import com.ca.apm.agent.extension.tibcobw.util.TibcoReflectionUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;

/**
 * Formatter for Tibco Web services
 * 
 */
public class WebServicesFormatter extends BWGenericFormatter {

	/**
	 * Compared, ignoring case, with the simple class name of the service config object to choose
	 * how getNamespace reads the namespace.
	 */
	public static final String C_SOAP_SERVICE_CONFIG = "SoapServiceConfig";

	public WebServicesFormatter(IAgent agent) {
		super(agent);
	}

	@Override
	public String getNamespace(InvocationData data) {
		String namespace = null;
		boolean isDebugEnabled = TibcoBWUtils.getLogger().isDebugEnabled();
		try {
			Object invocationObj = data.getInvocationObject();
			if (invocationObj != null) {
				Object soapServiceConfig = TibcoReflectionUtils
						.getFDefaultXDataSoapletFinisherISoapServiceConfig(invocationObj);
				if (soapServiceConfig != null) {
					// A matching config class yields its concrete WSDL namespace; any other config
					// type instead gives the namespace URI of its endpoint-name field, read by
					// field name.
					if (soapServiceConfig.getClass().getSimpleName()
							.equalsIgnoreCase(C_SOAP_SERVICE_CONFIG)) {
						namespace = (String) TibcoReflectionUtils
								.getMSoapServiceConfigGetConcreteWsdlNamespace(soapServiceConfig);
					} else {
						Object endpointName = TibcoBWUtils.getField(
								soapServiceConfig,
								TibcoConstants.KF_SOAPSERVICECONFIGADAPTER_ENDPOINTNAME);
						if (endpointName != null) {
							namespace = (String) TibcoReflectionUtils
									.getMExpandedNameGetNamespaceURI(endpointName);
						}

					}
				}
			}
			if (isDebugEnabled) {
				TibcoBWUtils.getLogger().debug("WebServicesFormatter:getNamespace: "
						+ namespace);
			}
		} catch (Exception ex) {

			// Exceptions are reported rather than thrown, so the method still returns either the
			// placeholder or a value assigned before the failure.
			TibcoBWUtils.handleError(getAgent(), "ERROR_IN_WEBSERVICE_NAME", ex);
		}
		// Null, whitespace-only (for example "  ") or already-placeholder values all become
		// "UnknownNamespace", so callers never receive null or an empty name.
		return namespace == null || namespace.trim().length() == 0
				|| namespace.equals("UnknownNamespace") ? "UnknownNamespace"
				: namespace;
	}

	@Override
	public String getOperationName(InvocationData data) {
		String operationName = null;
		boolean isDebugEnabled = TibcoBWUtils.getLogger().isDebugEnabled();
		try {
			Object invocationObj = data.getInvocationObject();
			if (invocationObj != null) {
				Object operationContext = TibcoReflectionUtils
						.getFDefaultXDataSoapletFinisherOperationContext(invocationObj);
				if (operationContext != null) {
					operationName = (String) TibcoReflectionUtils
							.getMOperationContextGetOperationName(operationContext);
				}
			}
			if (isDebugEnabled) {
				TibcoBWUtils.getLogger().debug(
						"WebServicesFormatter:getOperationName: "
								+ operationName);
			}
		} catch (Exception ex) {

			TibcoBWUtils.handleError(getAgent(),
					"ERROR_IN_WEBSERVICE_OPERATION_NAME", ex);
		}
		// A missing context or blank name gives "UnknownOperationName" rather than null.
		return operationName == null || operationName.trim().length() == 0
				|| operationName.equals("UnknownOperationName") ? "UnknownOperationName"
				: operationName;
	}

	@Override
	public String getWebServiceURI(InvocationData data) {
		String webServiceURI = null;
		boolean isDebugEnabled = TibcoBWUtils.getLogger().isDebugEnabled();
		try {
			Object invocationObj = data.getInvocationObject();
			if (invocationObj != null) {
				Object defaultSoapMessage = TibcoReflectionUtils
						.getFDefaultXDataSoapletFinisherSoapMessage(invocationObj);
				if (defaultSoapMessage != null) {
					Object transportContext = TibcoReflectionUtils
							.getMSoapMessageGetTransportContext(defaultSoapMessage);
					if (transportContext != null) {

						Object url = TibcoReflectionUtils
								.getMTransportContextGetUrl(transportContext);
						// A null URL makes this call throw; the catch reports it and the method
						// returns "UnknownServiceName".
						webServiceURI = url.toString();
					}
				}
			}
			if (isDebugEnabled) {
				TibcoBWUtils.getLogger().debug(
						"WebServicesFormatter:getWebServiceURI: "
								+ webServiceURI);
			}
		} catch (Exception ex) {

			TibcoBWUtils.handleError(getAgent(), "ERROR_IN_WEBSERVICE_NAME", ex);
		}
		// The result is the URL text as given, or "UnknownServiceName" when it is absent or blank.
		return webServiceURI == null || webServiceURI.trim().length() == 0
				|| webServiceURI.equals("UnknownServiceName") ? "UnknownServiceName"
				: webServiceURI;
	}
}
