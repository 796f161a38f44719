/*
 * Extends the client formatter so that each SOAP operation gets its own blame key. getKey resolves
 * the namespace and then the operation name, and stores each in the invocation data under its own
 * key. It returns the three-element component {name, namespace, operation}. The operation name is
 * read by reflection from the activity's requestor, with the same error reporting and placeholder
 * fallback as the parent.
 */
package com.ca.apm.agent.extension.tibcobw.webservice.nameformatter;

import com.ca.apm.agent.extension.tibcobw.util.TibcoBWUtils;
import com.ca.apm.agent.extension.tibcobw.util.TibcoReflectionUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.cas.IBlameComponent;
import com.wily.introscope.agent.trace.hc2.ABlameComponent;
import com.wily.util.feedback.IModuleFeedbackChannel;

/**
 * Custom Method formatter Web services client's Operation
 * 
 */

public class WebServicesClientOPFormatterHC extends
		WebServicesClientFormatterHC {

	public WebServicesClientOPFormatterHC(IAgent agent) {
		super(agent);
	}

	/**
	 * Both values are put into the invocation data before the component is created, so consumers
	 * of NamespaceKey and OperationNameKey match the blame key.
	 */
	@Override
	public IBlameComponent getKey(
			IModuleFeedbackChannel feedback, String name,
			InvocationData invocationdata) {
		String namespace = getNamespace(invocationdata);
		invocationdata.put(
				"com.ca.apm.agent.extension.tibcobw.NamespaceKey", namespace);
		String opname=getOperationName(invocationdata);
		invocationdata.put(
				"com.ca.apm.agent.extension.tibcobw.OperationNameKey", opname);
			
		return ABlameComponent.getArrayInstance(new Object[] {
				name, namespace,opname});
	}


	@Override
	public String getOperationName(InvocationData data) {
		String operationName = null;

		boolean isDebugEnabled = TibcoBWUtils.getLogger().isDebugEnabled();
		try {

			Object soapSendReceive = data.getInvocationObject();
			if (soapSendReceive != null) {

				Object requestor = TibcoReflectionUtils
						.getFSoapSendReceiveActivityRequestor(soapSendReceive);
				if (requestor != null) {
					// A non-String value throws ClassCastException, which is caught below and
					// reported as an operation-name error.
					operationName = (String) TibcoReflectionUtils
							.getFSoapRequestorOperationName(requestor);

				}

			}
			if (isDebugEnabled) {
				TibcoBWUtils
						.getLogger()
						.debug("WebServicesClientFormatter.getOperationName: "
								+ operationName);
			}
		} catch (Exception ex) {
			TibcoBWUtils.handleError(getAgent(),
					"ERROR_IN_WEBSERVICE_OPERATION_NAME", ex);
		}

		// Null, blank or whitespace-only names map to "UnknownOperationName".
		return operationName == null || operationName.trim().length() == 0
				|| operationName.equals("UnknownOperationName") ? "UnknownOperationName"
				: operationName;

	}

}
