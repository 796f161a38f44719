package com.ca.apm.agent.extension.tibcobw.activity.tracer;

import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.Module;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * XiNodeInformationExtractor - helps to extract necessary parameters that are to be transferred in the serialize trace
 * and build TraceAttributes.
 */
public class XiNodeInformationExtractor {

	private static final Module sModule = new Module("XiNode Parameter Extract");
	protected static final String DOCUMENT = "document";

	// regex for parameter extraction
	private static final String PARAMETER_DEFAULT_REGEX = ".*SessionId.*>(.{10})\\|(\\d*)</.*SessionId.*";
	// session id regex match at index 1
	// sequence number regex match at index 2

	private static final String NOT_DEFINED = "Not defined";
	private static final String SESSION_ID = "Session ID: ";
	private static final String SEQUENCE_NUMBER = "Sequence Number: ";
	private static final String WSAP_NAME = "WSAP Name: ";
	private static final String OPT_NAME = "OptName: ";

	private static final String UNDEFINIED = "undefinied";

	private static final String HTTP = "http://";
	private static final String SLASH = "/";

	// for reflection calls
	private static final Class[] CLASSES = new Class[]{};
	private static final Object[] OBJECTS = new Object[]{};
	/**
	 * Cached from the class of the first node passed in and reused for every later node, so all
	 * nodes are expected to share that class.
	 */
	private static Method getNodeKindMethod = null;
	private static Method documentGetStringValueMethod = null;

	
	/**
	 * extracts the Tibco XI Node kind as string.
	 */
	private static String extractNodeKind(Object xiNodeData,
			IModuleFeedbackChannel moduleFeedback) {

		try {
			if (getNodeKindMethod == null) {
				getNodeKindMethod = xiNodeData.getClass().getMethod(
						"getNodeKind", CLASSES);
				getNodeKindMethod.setAccessible(true);
			}

			Object nodeKind = getNodeKindMethod.invoke(xiNodeData, OBJECTS);
			if (nodeKind == null) {
				return NOT_DEFINED;
			} else {
				return nodeKind.toString();
			}
		} catch (Exception e) {
			moduleFeedback.error(sModule, "Error extracting Node Kind");
			moduleFeedback.error(e);
		}
		// Reached only when the lookup or the invocation threw.
		return NOT_DEFINED;
	}

	/**
	 * extracts the string value from xiNodeData (type document node).
	 */
	public static String getDocumentString(Object xiNodeData,
			IModuleFeedbackChannel moduleFeedback) {

		String nodeKind = extractNodeKind(xiNodeData, moduleFeedback);
		// Returned unchanged for non-document nodes, for a failed reflective lookup and for a null
		// or blank string value.
		String result = "undefined";
		String value = "";

		// NOT_DEFINED never equals DOCUMENT, so any failure in extractNodeKind lands in the else
		// branch.
		if (nodeKind.equals(DOCUMENT)) {

			// only node type "document" has string values
			if (documentGetStringValueMethod == null) {
				try {
					documentGetStringValueMethod = xiNodeData.getClass()
							.getMethod("getStringValue", CLASSES);
					documentGetStringValueMethod.setAccessible(true);
				} catch (Exception e) {
					moduleFeedback.error(sModule,
							"Error getting string value vom document node");
					moduleFeedback.error(e);
					return result;
				}
			}
			try {
				value = (String) documentGetStringValueMethod.invoke(
						xiNodeData, OBJECTS);
			} catch (Exception e) {
				moduleFeedback
						.error(sModule,
								"Error converting string value from document node to string");
				moduleFeedback.error(e);
			}

			// A null or whitespace-only value keeps the "undefined" default.
			if (value != null && !value.trim().equals("")) {
				result = value;
			}
		} else if (moduleFeedback.isDebugEnabled()) {
			moduleFeedback.debug(sModule, "XiNode type is not DOCUMENT");
		}
		return result;
	}

	/**
	 * helper for getting the parameters.
	 */
	private static void getParameters(Matcher matcher,
			IModuleFeedbackChannel moduleFeedback,
			Map<String, String> parameters) {

		// Kept when the matcher has no group 1, e.g. a custom regex with fewer capturing groups,
		// where group(1) throws IndexOutOfBoundsException.
		String sessionId = UNDEFINIED;
		try {
			sessionId = matcher.group(1);
		} catch (Exception e) {
			moduleFeedback
					.error(sModule,
							"Regular expression for parameter extraction incorrect: session id");
			moduleFeedback.error(e);
		}

		String sequenceNumber = UNDEFINIED;
		try {
			sequenceNumber = matcher.group(2);
		} catch (Exception e) {
			moduleFeedback
					.error(sModule,
							"Regular expression for parameter extraction incorrect: sequence number");
			moduleFeedback.error(e);
		}

		// put params into map, which will be serialized as trace attributes.
		parameters.put("SessionID", sessionId);
		parameters.put("SequenceNumber", sequenceNumber);

		if (moduleFeedback.isDebugEnabled()) {
			moduleFeedback.debug(SESSION_ID + sessionId);
			moduleFeedback.debug(SEQUENCE_NUMBER + sequenceNumber);
		}
	}

	/**
	 * get the parameters of a XI Node object and return a list of parameter
	 * name-value pairs.
	 *
	 * @param xiNodeDataObject
	 *            : XINode trace object
	 * @param moduleFeedback
	 *            : Agent feedback channel
	 * @param webserviceCheck
	 *            : String that defines if String value of document node is a
	 *            Webservice call
	 * @param regex
	 *            : regular Expression for parameter info (sequence number,
	 *            session id) extraction
	 * @return param name, param value pairs
	 */
	public static Map<String, String> getParameters(Object xiNodeDataObject,
			IModuleFeedbackChannel moduleFeedback, String webserviceCheck,
			String regex) {
		
		HashMap<String, String> parameters = new HashMap<String, String>();

		// Never null here: getDocumentString returns either "undefined" or a non-blank value.
		String input = getDocumentString(xiNodeDataObject, moduleFeedback);

		/**
		 * from now on the following steps for Webservice parameter extraction
		 * assume a fixed input string representing a Web Service specific XI
		 * Node trace.
		 * 
		 * Regex and substring extractions provide knowledge of the XINode trace
		 * string structure.
		 */

		if (input.contains(webserviceCheck)) {

			// default pattern, used if the given regex cannot be compiled
			Pattern pattern = Pattern.compile(PARAMETER_DEFAULT_REGEX);

			// A null or invalid regex leaves the default pattern in place and only logs the error.
			try {
				// try to compile the given String.
				pattern = Pattern.compile(regex);
			} catch (Exception e) {
				// given string is not a valid regular expression or null.
				moduleFeedback
						.error(sModule,
								"Regular expression for parameter extraction incorrect");
				moduleFeedback.error(e);
			}

			Matcher matcher = pattern.matcher(input);
			// find() takes the first match only; with no match the SessionID and SequenceNumber
			// keys are left out of the map.
			if (matcher.find()) {
				getParameters(matcher, moduleFeedback, parameters);
			}

			int lastHttp = input.lastIndexOf(HTTP);
			String substrHttp = lastHttp < 0 ? "" : input.substring(lastHttp, input.length());
			String[] substrings = substrHttp.split(SLASH);
			String wSAPName = UNDEFINIED;
			try {

				wSAPName = substrings[3];
			} catch (Exception e) {
				moduleFeedback
						.error(sModule,
								"Substring extraction for parameters failed: WSAP Name");
				moduleFeedback.error(e);
			}
			String optName = UNDEFINIED;
			try {
				optName = substrings[4];
			} catch (Exception e) {
				moduleFeedback
						.error(sModule,
								"Substring extraction for parameters failed: OptName");
				moduleFeedback.error(e);
			}

			// put name-value pairs to the list
			parameters.put("WSAPName", wSAPName);
			parameters.put("OptName", optName);
			if (moduleFeedback.isDebugEnabled()) {
				moduleFeedback.debug(sModule, WSAP_NAME + wSAPName);
				moduleFeedback.debug(sModule, OPT_NAME + optName);
			}
		}
		return parameters;
	}

	/**
	 * private constructor for utility class.
	 */
	private XiNodeInformationExtractor() {
		super();
	}
}
