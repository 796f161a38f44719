/*
 * Resolves the same server-side namespace, operation name and URI as the non-HC server formatter,
 * through the same reflection chains. It sits on BWGenericFormatterHC and adds getKey, which
 * builds a blame component. getKey calls getNamespace, stores the namespace in the invocation
 * data, logs it, and returns {name, namespace}. The other getters report any exception through
 * TibcoBWUtils.handleError and fall back to their placeholder strings.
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

import java.lang.reflect.InvocationTargetException;

/**
 * Formatter for Tibco WebServices Server with blamecomponent
 * 
 */
public class WebServicesServerFormatterHC extends BWGenericFormatterHC {

	/**
	 * Matched case-insensitively against the service config's simple class name to pick the
	 * concrete WSDL namespace lookup.
	 */
	public static final String C_SOAP_SERVICE_CONFIG = "SoapServiceConfig";

	public WebServicesServerFormatterHC(IAgent agent) {
		super(agent);

	}

	/**
	 * Yields the namespace from either the concrete WSDL or the adapter endpoint's expanded name,
	 * or null if that endpoint name is missing; exceptions reach getNamespace's catch.
	 */
	private String duringMconfigExist(Object mConfig)
			throws NoSuchFieldException, IllegalAccessException,
			NoSuchMethodException, InvocationTargetException {
		String namespace = null;
		if (mConfig.getClass().getSimpleName()
				.equalsIgnoreCase(C_SOAP_SERVICE_CONFIG)) {
			namespace = (String) TibcoReflectionUtils
					.getMSoapServiceConfigGetConcreteWsdlNamespace(mConfig);
		} else {

			// Any config class other than SoapServiceConfig takes this adapter endpoint path.
			Object endpointName = TibcoReflectionUtils.getFSoapServiceConfigAdapterEndpointName(mConfig);
			if (endpointName != null) {
				namespace = (String) TibcoReflectionUtils
						.getMExpandedNameGetNamespaceURI(endpointName);
			}
		}
		return namespace;
	}

	/**
	 * The namespace is stored under NamespaceKey before the two-element component {name,
	 * namespace} is returned, so both carry the same value.
	 */
	public IBlameComponent getKey(
			IModuleFeedbackChannel feedback, String name,
			InvocationData invocationdata) {

		String namespace = getNamespace(invocationdata);
		invocationdata.put(
				"com.ca.apm.agent.extension.tibcobw.NamespaceKey", namespace);
		// Unlike the getters, this call is not guarded by isDebugEnabled, so the message string is
		// built on every getKey call.
		TibcoBWUtils
				.getLogger()
				.debug("WebServicesServerFormatterHC getKey " + namespace);
		return ABlameComponent
				.getArrayInstance(new Object[] { name, namespace });

	}

	@Override
	public String getNamespace(InvocationData invocationdata) {
		String namespace = null;
		boolean isDebugEnabled = TibcoBWUtils.getLogger().isDebugEnabled();
		try {
			Object invObj = invocationdata.getInvocationObject();
			if (invObj != null) {
				Object headerSoaplet = TibcoReflectionUtils
						.getFDefaultSoapApplicationHeaderSoaplet(invObj);
				if (headerSoaplet != null) {
					// The header soaplet's service config is the source of the namespace;
					// getOperationName uses the body soaplet.
					Object mConfig = TibcoReflectionUtils
							.getFXDataAdapterSoapletISoapServiceConfig(headerSoaplet);
					if (mConfig != null) {

						namespace = duringMconfigExist(mConfig);
					}

				}
			}
			if (isDebugEnabled) {
				TibcoBWUtils.getLogger().debug("WebServicesServerFormatter.getNamespace: "
						+ namespace);
			}
		} catch (Exception ex) {
			TibcoBWUtils.handleError(getAgent(), "ERROR_IN_WEBSERVICE_NAME", ex);
		}
		// Null, empty or whitespace-only namespaces, including the null left after a caught
		// exception, map to "UnknownNamespace".
		return namespace == null || namespace.trim().length() == 0
				|| namespace.equals("UnknownNamespace") ? "UnknownNamespace"
				: namespace;
	}

	@Override
	public String getOperationName(InvocationData invocationdata) {

		String operationName = null;
		boolean isDebugEnabled = TibcoBWUtils.getLogger().isDebugEnabled();
		try {

			Object dSoapApplication = invocationdata.getInvocationObject();
			if (dSoapApplication != null) {
				Object xDataAdapSoaplet = TibcoReflectionUtils
						.getFDefaultSoapApplicationBodySoaplet(dSoapApplication);
				if (xDataAdapSoaplet != null) {
					// A non-String operation name fails the cast and is reported as
					// ERROR_IN_WEBSERVICE_OPERATION_NAME.
					operationName = (String) TibcoReflectionUtils
							.getFXDataAdapterSoapletOperationName(xDataAdapSoaplet);
				}

			}
			if (isDebugEnabled) {
				TibcoBWUtils.getLogger().debug("WebServicesServerFormatter.getOperationName: "
						+ operationName);
			}
		} catch (Exception ex) {
			TibcoBWUtils.handleError(getAgent(), "ERROR_IN_WEBSERVICE_OPERATION_NAME", ex);
		}
		// Blank results map to "UnknownOperationName", for example "" or "\t".
		return operationName == null || operationName.trim().length() == 0
				|| operationName.equals("UnknownOperationName") ? "UnknownOperationName"
				: operationName;

	}

	@Override
	public String getWebServiceURI(InvocationData invocationdata) {
		String webServiceURI = null;
		boolean isDebugEnabled = TibcoBWUtils.getLogger().isDebugEnabled();
		try {
			// The SOAP message is read from the invocation parameter at index 1; a null there
			// leaves the URI null.
			Object soapMessage = invocationdata.getInvocationParameterAsObject(1);
			if (soapMessage != null) {

				Object tCtx=TibcoReflectionUtils.getMSoapMessageGetTransportContext(soapMessage);
				if(tCtx!=null){
					Object tUri=TibcoReflectionUtils.getMTransportContextGetTransportUri(tCtx);
					if(tUri!=null){
						webServiceURI = tUri.toString();
					}

				}
			}

			if (isDebugEnabled) {
				TibcoBWUtils.getLogger().debug("WebServicesServerFormatter.getWebServiceURI: "
						+ webServiceURI);
			}

		} catch (Exception ex) {
			TibcoBWUtils.handleError(getAgent(), "ERROR_IN_WEBSERVICE_NAME", ex);
		}
		// Null or whitespace-only URIs map to "UnknownServiceName".
		return webServiceURI == null || webServiceURI.trim().length() == 0
				|| webServiceURI.equals("UnknownServiceName") ? "UnknownServiceName"
				: webServiceURI;
	}
}
