/*
 * Builds a backend server name for EMS/JMS calls and puts it in place of the "{emsserver}" token
 * in a metric name. INameFormatter_format first reuses a name stored in the invocation data;
 * otherwise getEMSString reads the JMS message ID of the call's second argument and the connection
 * held by the invoked object, then derives host and port from the connection's text.
 * extractHostPort sets the instance flag isHostPort, and buildServerName then reads it, so the two
 * must run in that order. getEMSString is synchronized, so calls on one formatter cannot
 * interleave and change that flag between those steps. Any failure ends in
 * "UnknownTibcoEMSServer".
 */
package com.ca.apm.agent.extension.tibcobw.backend.nameformatter;

import com.ca.apm.agent.extension.tibcobw.util.TibcoBWUtils;
import com.ca.apm.agent.extension.tibcobw.util.TibcoConstants;
import com.ca.apm.agent.extension.tibcobw.util.TibcoReflectionUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.INameFormatter;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.util.StringUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.regex.Pattern;

public class EMSBackendFormatter implements INameFormatter {

	private final IAgent fAgent;

	private static final String K_TIBCO_EMS_SERVER = "TIBCO EMS Server";
	private static final String K_JMS_SERVER = "JMS Server";
	private static final String K_EMS_SERVER = "EMS-SERVER";

	private static final String K_URL_STRING = "URL=tcp://";
	private static final String K_REGEX = ".*:\\d*";
	private static final String K_ON_PORTSTRING = " on port ";
	private static final String K_AT_STRING = " at ";

	/**
	 * Shared state between extractHostPort and buildServerName; it is only reassigned when the
	 * connection text contains the URL prefix.
	 */
	private boolean isHostPort = false;

	public EMSBackendFormatter(IAgent agent) {
		this.fAgent = agent;

	}

	/**
	 * Extracts the host and port from the connection object string, if present
	 */
	private String extractHostPort(Object connObj) {

		boolean isDebugEnabled = TibcoBWUtils.getLogger().isDebugEnabled();
		String hostPort = null;
		String connString = connObj.toString();
		if (connString.contains(K_URL_STRING)) {

			int urlIndex = connString.indexOf(K_URL_STRING);
			int lastIndex = connString.lastIndexOf(']');
			hostPort = connString.substring((urlIndex + 10), lastIndex);

			if (isDebugEnabled)
				TibcoBWUtils.getLogger().debug(
						"EMSBackendFormatter Host Port String_1: " + hostPort);

			// verify if host port string matches pattern of
			// .*:\d*
			isHostPort = Pattern.matches(K_REGEX, hostPort);

			if (hostPort != null && isHostPort) {
				// Turns "host:7222" into "host on port 7222"; text that fails the regex is
				// returned unchanged with isHostPort false.
				hostPort = hostPort.replace(":", K_ON_PORTSTRING);

				if (isDebugEnabled)
					TibcoBWUtils.getLogger().debug(
							"EMSBackendFormatter Host Port String_2: "
									+ hostPort);
			}
		}
		return hostPort;
	}

	/**
	 * Builds the server name from the message ID string and the host/port
	 * 
	 * @param objString
	 * @param hostPort
	 */
	private String buildServerName(String objString, String hostPort) {

		String servername = hostPort;

		// The message ID decides the label. An ID containing "EMS-SERVER" with host "h" on port
		// 7222 gives "TIBCO EMS Server at h on port 7222"; any other ID gives the "JMS Server"
		// form.
		if (objString.contains(K_EMS_SERVER)) {
			if (servername != null && isHostPort) {
				servername = K_TIBCO_EMS_SERVER + K_AT_STRING + hostPort;
			} else {
				servername = K_TIBCO_EMS_SERVER;
			}

		} else {
			if (servername != null && isHostPort) {
				servername = K_JMS_SERVER + K_AT_STRING + hostPort;
			} else {
				servername = K_JMS_SERVER;
			}
		}
		return servername;
	}

	/**
	 * Returns connection object
	 * 
	 * @throws NoSuchFieldException
	 * @throws IllegalAccessException
	 */
	private Object getConnection(Object emsobj) throws NoSuchFieldException,
			IllegalAccessException {
		Object connection = null;
		Field connF = TibcoReflectionUtils.getFemsConnection(emsobj);

		if (connF != null) {
			connection = connF.get(emsobj);
		}
		return connection;
	}

	/**
	 * Obtain EMS Server String
	 */
	public synchronized String getEMSString(InvocationData data) {

		boolean isDebugEnabled = TibcoBWUtils.getLogger().isDebugEnabled();
		String servername = null;
		String objString = null;
		String hostPort = null;

		if (isDebugEnabled) {
			TibcoBWUtils.getLogger().debug("EMSBackendFormatter: getEMSString()");
		}

		try {

			// The message is the argument at index 1, while the connection is read from the
			// invoked object itself.
			Object emsObj = data.getInvocationParameterAsObject(1);
			objString = getMessageID(emsObj);

			if (isDebugEnabled) {
				TibcoBWUtils.getLogger().debug(
						"EMSBackendFormatter Message ID: " + objString);
			}
			emsObj = data.getInvocationObject();

			if (emsObj != null) {
				Object connObj = getConnection(emsObj);

				if (connObj != null) {
					hostPort = extractHostPort(connObj);
				}
			}

			// Without a message ID no name is built, and the fallback below applies.
			if (objString != null) {
				servername = buildServerName(objString, hostPort);
			}

			if (isDebugEnabled) {
				TibcoBWUtils.getLogger().debug(
						"EMSBackendFormatter EMS Server String: " + servername);
			}
		} catch (Exception e) {
			TibcoBWUtils.handleError(fAgent, "EMSBackendFormatter error:", e);
		}

		// Null, blank or failed results all collapse to the single fallback name.
		if (servername == null || servername.trim().length() == 0
				|| servername.equals("UnknownTibcoEMSServer")) {
			servername = "UnknownTibcoEMSServer";
		}

		return servername;
	}

	/**
	 * Method to get the Message ID from the EMS message
	 * 
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 * @throws NoSuchMethodException
	 */
	private String getMessageID(Object msg) throws IllegalAccessException,
			InvocationTargetException, NoSuchMethodException {

		return (String) TibcoReflectionUtils.getmGetJMSMessageID(msg).invoke(
				msg, TibcoConstants.EMPTY_OBJECT_ARRAY);
	}

	/**
	 * Method to format EMS Backend In case it's not working the {emsserver} by
	 * default it will return UnknownTibcoEMSServer
	 */
	public String INameFormatter_format(String name, InvocationData data) {

		String serverName = null;

		if (name.indexOf("{emsserver}", 0) >= 0) {

			serverName = (String) data
					.get("com.ca.apm.agent.extension.tibcobw.EMSServerKey");

			// A cached fallback is not trusted, so lookup is retried on each call until a real
			// name is found.
			if (serverName == null || serverName.equals("UnknownTibcoEMSServer")) {

				serverName = getEMSString(data);

				if (serverName == null) {
					return "UnknownTibcoEMSServer";
				}
			}
			// The cleaned name is what gets cached, so later calls skip both reflection and
			// formatting.
			serverName = TibcoBWUtils.formatToBeResourceSafe(serverName);

			data.put("com.ca.apm.agent.extension.tibcobw.EMSServerKey", serverName);
			name = StringUtils.replace(name,
					"{emsserver}", serverName);
		}
		return name;
	}
}
