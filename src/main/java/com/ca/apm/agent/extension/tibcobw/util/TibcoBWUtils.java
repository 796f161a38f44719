package com.ca.apm.agent.extension.tibcobw.util;

import com.wily.introscope.agent.AgentNotAvailableException;
import com.wily.introscope.agent.AgentShim;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.io.StreamMap;
import com.wily.introscope.agent.trace.nio.DatagramChannelMap;
import com.wily.introscope.agent.trace.nio.SocketChannelMap;
import com.wily.org.apache.commons.io.output.ByteArrayOutputStream;
import com.wily.util.StringUtils;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.Module;
import com.wily.util.feedback.SeverityLevel;
import com.wily.util.io.ExtendedFile;
import com.wily.util.properties.IndexedProperties;
import com.wily.util.resource.FileBasedResource;
import com.wily.util.resource.IResource;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SocketChannel;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * A collection of utility functions used by the TIBCO BW Extension.
 */
public class TibcoBWUtils {
	private static boolean kIsMBBSEnabled;

	private static boolean kIsCorrelationHTTPInsertionEnabled;

	private static boolean kIsCorrelationHTTPReadEnabled;

	private static boolean kIsCorrelationJMSInsertionEnabled;

	private static boolean kIsCorrelationJMSReadEnabled;

	private static boolean kIsCorrelationSOAPInsertionEnabled;

	private static boolean kIsCorrelationSOAPReadEnabled;

	private static boolean kIsSerializationEnabled;

	private TibcoBWUtils() {
	}

	static {
		// Static initializers run in textual order, so this block runs before sLogger and
		// tibcoClassLoaders are assigned. It must not log or touch the class loader cache. Each
		// flag is read once, here. It defaults to true both when the property is absent and when
		// the agent or its properties cannot be reached.
		try {
			kIsMBBSEnabled = getAgent().IAgent_getIndexedProperties().getBooleanProperty(
					"com.ca.apm.agent.extension.tibcobw.mbbs.enabled", true);
		} catch (Exception e) {
			kIsMBBSEnabled = true;
		}

		try {
			kIsCorrelationSOAPReadEnabled = getAgent().IAgent_getIndexedProperties().getBooleanProperty(
					"com.wily.introscope.agent.soapheaderread.enabled", true);
		} catch (Exception e) {
			kIsCorrelationSOAPReadEnabled = true;
		}

		try {
			kIsCorrelationHTTPReadEnabled = getAgent().IAgent_getIndexedProperties().getBooleanProperty(
					"com.wily.introscope.agent.httpheaderread.enabled", true);
		} catch (Exception e) {
			kIsCorrelationHTTPReadEnabled = true;
		}

		try {
			kIsCorrelationJMSReadEnabled = getAgent().IAgent_getIndexedProperties().getBooleanProperty(
					"com.wily.introscope.agent.jmsheaderread.enabled", true);
		} catch (Exception e) {
			kIsCorrelationJMSReadEnabled = true;
		}

		try {
			kIsCorrelationSOAPInsertionEnabled = getAgent().IAgent_getIndexedProperties().getBooleanProperty(
					"com.wily.introscope.agent.soapheaderinsertion.enabled", true);
		} catch (Exception e) {
			kIsCorrelationSOAPInsertionEnabled = true;
		}

		try {
			kIsCorrelationHTTPInsertionEnabled = getAgent().IAgent_getIndexedProperties().getBooleanProperty(
					"com.wily.introscope.agent.httpheaderinsertion.enabled", true);
		} catch (Exception e) {
			kIsCorrelationHTTPInsertionEnabled = true;
		}

		try {
			kIsCorrelationJMSInsertionEnabled = getAgent().IAgent_getIndexedProperties().getBooleanProperty(
					"com.wily.introscope.agent.jmsheaderinsertion.enabled", true);
		} catch (Exception e) {
			kIsCorrelationJMSInsertionEnabled = true;
		}

		try {
			kIsSerializationEnabled = getAgent().IAgent_getIndexedProperties().getBooleanProperty(
					"com.ca.apm.agent.extension.tibcobw.correlationserialization.enabled", true);
		} catch (Exception e) {
			kIsSerializationEnabled = true;
		}
	}

	/**
	 * Name of the system property holding the platform specific line separator.
	 */
	private static final String KLINESEPARATORPROPERTYNAME = "line.separator";

	/**
	 * CUSTOMCLASSLOADERJAR - Name of the integration agent jar to be loaded by a class loader.
	 */
	public static final String CUSTOMCLASSLOADERJAR = "tibcobw-agent.jar";

	/**
	 * The correlation*Enabled and isCorrelation*Enabled accessors read the same fields, so setters
	 * affect both.
	 */
	public static boolean correlationHTTPInsertionEnabled() {
		return kIsCorrelationHTTPInsertionEnabled;
	}

	public static boolean correlationHTTPReadEnabled() {
		return kIsCorrelationHTTPReadEnabled;

	}

	public static boolean correlationJMSInsertionEnabled() {
		return kIsCorrelationJMSInsertionEnabled;
	}

	public static boolean correlationJMSReadEnabled() {
		return kIsCorrelationJMSReadEnabled;
	}

	public static boolean correlationSOAPInsertionEnabled() {
		return kIsCorrelationSOAPInsertionEnabled;
	}

	public static boolean correlationSOAPReadEnabled() {
		return kIsCorrelationSOAPReadEnabled;
	}

	public static URLClassLoader createClassLoader(final ClassLoader parent, String customClassLoaderJarFile)
			throws MalformedURLException {

		// The jar path is <agent dir>/<extensions dir>/<jar name>. For example, "/a/agent" with
		// "ext" gives /a/agent/ext/tibcobw-agent.jar. With no agent, the agent dir is the relative
		// "wily" and the extensions dir is "", so the path is resolved against the working
		// directory.
		IResource resource = getDirFinder(getAbsoluteAgentPath() + File.separator + getExtensionDirectory()
				+ File.separator, customClassLoaderJarFile);
		URL[] urlResources = { resource.IResource_getURL() };
		// URLClassLoader asks the parent first. Classes in the jar can therefore link against
		// anything the parent sees, and a class present in both comes from the parent.
		return new URLClassLoader(urlResources, parent);
	}

	/**
	 * Converts a throwable stacktrace info into a string.
	 *
	 * @param e
	 *            the throwable instance
	 * @return a string containing the stacktrace info.
	 */
	public static String dumpStackTrace(Throwable e) {
		// The trace is collected in this stream's char buffer, which starts at 1024 chars and
		// grows as needed. The wrapped stream only receives text from PrintStream methods not
		// overridden below, and getString never returns that text.
		StackTracePrintStream stack = new StackTracePrintStream(new ByteArrayOutputStream(), 1024);
		e.printStackTrace(stack);
		return stack.getString();
	}

	public static String formatToBeResourceSafe(String value) {
		return StringUtils.replaceIllegalChars(value, TibcoConstants.KILLEGALRESOURCECHARS, '_');
	}

	public static String formatURLToBeResourceSafe(String url) {
		String newURL = null;
		StringBuilder newURLBuffer = new StringBuilder();

		if (url != null) {
			StringTokenizer strTok = new StringTokenizer(url, ":@=&$-+!*'(),");
			int tokens = strTok.countTokens();

			for (int x = 0; x < tokens; x++) {
				String token = strTok.nextToken();
				if (!token.equals("")) {
					newURLBuffer.append(token).append("_");
				}
			}

			// Every kept token adds at least two chars (the token plus '_'), so a length under 2
			// means there were no tokens. That happens when the input is empty or made only of
			// delimiters, such as "::@". Null is returned then, the same as for null input.
			if (newURLBuffer.length() < 2) {
				return (newURL = null);
			}

			String tempURL = newURLBuffer.toString();
			newURL = tempURL.trim().substring(0, (tempURL.length() - 1));
			return (newURL);
		} else {
			return (newURL);
		}
	}

	/**
	 * Returns the absolute path of the directory containing the agent's configuration.
	 *
	 * @return the agent's absolute path.
	 */
	public static String getAbsoluteAgentPath() {
		// The path stays "" when the configuration resource is not a file, so paths built from it
		// are then relative to the working directory.
		String path = "";

		IResource profileResource;
		try {
			profileResource = getAgent().IAgent_getConfigurationResource();
			if (profileResource.IResource_isFileResource()) {
				File profileDirectory = new File(profileResource.IResource_getLocation()).getParentFile();
				// A child named "" resolves to the parent directory itself. For example, a profile
				// at /a/b/agent.profile yields /a/b.
				File pathFile = new File(profileDirectory, path);
				path = pathFile.getAbsolutePath();
			}
		} catch (AgentNotAvailableException e) {
			// Relative fallback, used only when the agent is unavailable.
			path = "wily";
		}

		return path;
	}

	public static IAgent getAgent() throws AgentNotAvailableException {
		return AgentShim.getAgent();
	}

	public static IndexedProperties getAgentConfiguration() throws AgentNotAvailableException {
		return getAgent().IAgent_getIndexedProperties();
	}

	public static IModuleFeedbackChannel getAgentLogger() throws AgentNotAvailableException {
		return getAgent().IAgent_getModuleFeedback();
	}

	/**
	 * Retrieves the class specified from the TIBCO class loader. The upside of this being used rather than Class.forName
	 * is that classes are cached by the InvocationData instance. In the event that the method being monitored is called
	 * multiple times this will save some CPU cycles that would otherwise be spent looking up the same class.
	 *
	 * @param className
	 *            Name of the class to find.
	 * @param data
	 *            The data that stores cached information
	 * @return Class for the specified class name.
	 */
	public static Class getClassFromInvocationObjectLoader(String className, InvocationData data)
			throws ClassNotFoundException {
		// The cache is per InvocationData and keyed by class name. A lookup that throws
		// ClassNotFoundException leaves nothing cached, so the next call searches again.
		Class clazz = (Class) data.get(className);

		if (clazz == null) {
			String classNameString = data.getInvocationObject().getClass().getName();
			ClassLoader cl = data.getInvocationObject().getClass().getClassLoader();

			// When the invoked object's class name contains "com.wily", the search starts one
			// level above that object's loader.
			if (classNameString.indexOf("com.wily") >= 0) {
				cl = cl.getParent();
			}

			getLogger().debug(
					"ANameFormatter.getClassFromInvocationObjectLoader(): "
							+ data.getInvocationObject().getClass().getName());
			ClassLoader classLoader = setClassLoader(cl);

			// setClassLoader returns null only when the start loader is null and creating the jar
			// loader failed. In that case null is returned and nothing is cached.
			if (classLoader != null) {
				clazz = classLoader.loadClass(className);

				data.put(className, clazz);
			} else {
				getLogger().error("anameformatter, classloader is null");
			}
		}

		return clazz;
	}

	public static IResource getDirFinder(String directoryName, String fileName) {
		ExtendedFile wilyDirectory = new ExtendedFile(directoryName);
		String fullPath = new ExtendedFile(wilyDirectory, fileName).safeGetCanonicalPath();
		return new FileBasedResource(fullPath);
	}

	/**
	 * Gets the agent's extensions directory as configured in the agent properties.
	 *
	 * @return a string containing the extensions directory.
	 */
	public static String getExtensionDirectory() {
		String extFolder = "";
		try {
			IndexedProperties props = getAgentConfiguration();
			// createClassLoader uses this value verbatim as a path segment. It is "" when the
			// agent is unavailable.
			extFolder = props.getTrimmedProperty("introscope.agent.extensions.directory");
		} catch (AgentNotAvailableException e) {
			getLogger().error("getExtensionDirectory " + dumpStackTrace(e));
		}
		return extFolder;
	}

	/**
	 * Get the value of the specified field from the given object. The field can be in the object, a parent class, or an
	 * interface implemented by the class.
	 *
	 * @return the field's value, or null if the field cannot be found.
	 */
	public static Object getField(Object object, String fieldName) throws IllegalAccessException {
		Class clazz = object.getClass();
		// The second lookup runs only when the first returns null. Null is returned when neither
		// finds the field, and a null object throws NullPointerException.
		Field field = TibcoReflectionUtils.getFieldReflection(fieldName, clazz, true);
		if (field == null) {
			field = TibcoReflectionUtils.getFieldReflection(fieldName, clazz, false);
		}

		if (field != null) {
			field.setAccessible(true);
		}

		if (field != null) {
			return field.get(object);
		}

		return null;
	}

	public static boolean getHawkPropertyValue(String property) {
		try {
			// Defaults to true when the property is absent, but to false when the agent or its
			// properties cannot be reached.
			return getAgent().IAgent_getIndexedProperties().getBooleanProperty(property, true);
		} catch (Exception e) {
			return false;
		}
	}

	public static long getJobMonitorfreq() {
		try {
			IAgent agent = getAgent();
			// Only AgentNotAvailableException is caught; any other exception from reading the
			// property reaches the caller.
			return agent.IAgent_getIndexedProperties().getLongProperty(
					"com.ca.apm.agent.extension.tibcobw.jobmointor.frequency", TibcoConstants.KJOBMONTRFREQ_DEFAULT);
		} catch (AgentNotAvailableException e) {
			return TibcoConstants.KJOBMONTRFREQ_DEFAULT;
		}
	}

	/**
	 * This is the error function logged to which will not propagate errors thrown by the agent when unavailable.
	 *
	 * @return the protected logger.
	 */
	public static IModuleFeedbackChannel getLogger() {
		// Never throws when the agent is missing; calls are ignored instead. sLogger is assigned
		// after the static block, so a call from that block would return null.
		return sLogger;
	}

	public static Module getModule() {
		return TibcoConstants.MODULE;
	}

	/**
	 * Get the value of the specified field declared in the given object's class or one of its superclasses.
	 *
	 * @return the field's value, or null if the field cannot be found.
	 */
	public static Object getParentField(Object object, String fieldName) throws IllegalAccessException {
		Field field = null;
		Class clazz = object.getClass();

		while (clazz != null) {
			try {
				// getDeclaredField sees private fields but not inherited ones, hence the walk up
				// the superclasses. The most derived declaration wins when a name is shadowed.
				field = clazz.getDeclaredField(fieldName);
				field.setAccessible(true);
				break;
			} catch (NoSuchFieldException e) {
				// ignore
			}

			clazz = clazz.getSuperclass();
		}

		if (field != null) {
			return field.get(object);
		}

		return null;
	}

	public static void handleError(IAgent agent, String localizedKey, Throwable t) {
		// At verbose level the throwable is logged with the message. Otherwise only the localized
		// message is logged, at error level, and the throwable is dropped.
		if (getLogger().isVerboseEnabled()) {
			getLogger().verbose(agent.IAgent_getStringLocalizer().IStringLocalizer_getLocalizedString(localizedKey), t);
		} else {
			getLogger().error(agent.IAgent_getStringLocalizer().IStringLocalizer_getLocalizedString(localizedKey));
		}
	}

	/**
	 * Invokes the specified method on the given class. The method must not require any arguments, and must be a static
	 * method (i.e. it does not operate on any object).
	 *
	 * @return the return value of the method, or null if the method didn't return a value.
	 */
	public static Object invokeMethodOnClass(Class clazz, String methodName) throws NoSuchMethodException,
			IllegalAccessException, InvocationTargetException {
		return invokeMethodOnClass(clazz, methodName, new Class[] {}, new Object[] {});
	}

	/**
	 * Invokes the specified method on the given class. The method must be a static method (i.e. it does not operate on
	 * any object).
	 *
	 * @return the return value of the method, or null if the method didn't return a value.
	 */
	public static Object invokeMethodOnClass(Class clazz, String methodName, Class[] parameterTypes, Object[] args)
			throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		Method method = clazz.getMethod(methodName, parameterTypes);
		method.setAccessible(true);
		// A null target works only for static methods. For an instance method, Method.invoke
		// throws NullPointerException. Only public methods are found.
		return method.invoke(null, args);
	}

	/**
	 * Invokes the specified method on the given object. The method must not require any arguments.
	 *
	 * @return the return value of the method, or null if the method didn't return a value.
	 */
	public static Object invokeMethodOnObject(Object object, String methodName) throws NoSuchMethodException,
			IllegalAccessException, InvocationTargetException {
		return invokeMethodOnObject(object, methodName, new Class[] {}, new Object[] {});
	}

	/**
	 * Invokes the specified method on the given object.
	 *
	 * @return the return value of the method, or null if the method didn't return a value.
	 */
	public static Object invokeMethodOnObject(Object object, String methodName, Class[] parameterTypes, Object[] args)
			throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		Class clazz = object.getClass();
		Method method = clazz.getMethod(methodName, parameterTypes);
		// setAccessible lets a public method declared on a non-public class be invoked from here.
		method.setAccessible(true);
		return method.invoke(object, args);
	}

	/**
	 * Invokes the specified method on the given object. The method may be declared in a parent class or in an
	 * interface implemented by the given object.
	 *
	 * @return the return value of the method, or null if the method was not invoked or didn't return a value.
	 */
	public static Object invokeParentMethodOnObject(Object object, String methodName, Class[] parameterTypes,
			Object[] args) throws IllegalAccessException, InvocationTargetException {
		Method method = null;
		Class clazz = object.getClass();

		while (clazz != null) {
			try {
				// getMethod finds public methods only, inherited ones included. A missing method
				// is not reported: null comes back both when nothing matched and when the method
				// returns null or is void.
				method = clazz.getMethod(methodName, parameterTypes);
				method.setAccessible(true);
				break;
			} catch (NoSuchMethodException e) {
				clazz = clazz.getSuperclass();
			}
		}

		if (method != null) {
			return method.invoke(object, args);
		}

		return null;
	}

	public static boolean isHawkMonitorEnabled() {
		try {
			// Unlike getHawkPropertyValue, this defaults to false when the property is absent.
			return getAgent().IAgent_getIndexedProperties().getBooleanProperty("com." + "ca." + "apm." + "agent."
					+ "extension." + "tibcobw." + "hawkmonitor." + "enabled", false);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Returns whether job monitoring is turned on or not.
	 *
	 * @return true, if job monitoring is on.
	 */
	public static boolean isJobMonitoringEnabled() {
		try {
			// Both an absent property and an unreachable agent leave job monitoring on.
			return getAgent().IAgent_getIndexedProperties().getBooleanProperty(
					"com.ca.apm.agent.extension.tibcobw.jobmonitor.enabled", true);
		} catch (Exception e) {
			return true;
		}
	}

	/**
	 * @return the kIsCorrelationHTTPInsertionEnabled
	 */
	public static boolean isCorrelationHTTPInsertionEnabled() {
		return kIsCorrelationHTTPInsertionEnabled;
	}

	/**
	 * @return the kIsCorrelationHTTPReadEnabled
	 */
	public static boolean isCorrelationHTTPReadEnabled() {
		return kIsCorrelationHTTPReadEnabled;
	}

	/**
	 * @return the kIsCorrelationJMSInsertionEnabled
	 */
	public static boolean isCorrelationJMSInsertionEnabled() {
		return kIsCorrelationJMSInsertionEnabled;
	}

	/**
	 * @return the kIsCorrelationJMSReadEnabled
	 */
	public static boolean isCorrelationJMSReadEnabled() {
		return kIsCorrelationJMSReadEnabled;
	}

	/**
	 * @return the kIsCorrelationSOAPInsertionEnabled
	 */
	public static boolean isCorrelationSOAPInsertionEnabled() {
		return kIsCorrelationSOAPInsertionEnabled;
	}

	/**
	 * @return the kIsCorrelationSOAPReadEnabled
	 */
	public static boolean isCorrelationSOAPReadEnabled() {
		return kIsCorrelationSOAPReadEnabled;
	}

	public static boolean isMBBSEnabled() {
		return kIsMBBSEnabled;
	}

	public static boolean isSerializationEnabled() {
		return kIsSerializationEnabled;
	}

	/**
	 * Checks whether the invocation object is a stream or a socket/datagram channel.
	 *
	 * @see #isSocketBackendTracingRequired(InvocationData, IAgent)
	 */
	public static boolean isSocketBackend(InvocationData data) {
		Object invocationObject = data.getInvocationObject();
		// True for any stream or channel, whether or not it is traced. See
		// isSocketBackendTracingRequired for the tracing decision.
		if (!(invocationObject instanceof InputStream) && !(invocationObject instanceof OutputStream)
				&& !(invocationObject instanceof SocketChannel) && !(invocationObject instanceof DatagramChannel)) {
			return false;
		}
		return true;
	}

	/**
	 * Checks whether the invocation object is a stream or channel that is required to be traced and belongs to a
	 * client connection.
	 */
	public static boolean isSocketBackendTracingRequired(InvocationData data, IAgent agent) {
		Object invocationObject = data.getInvocationObject();

		// Each branch returns as soon as its map says the object must be traced. An object that is
		// not required falls through to the later checks and finally to false.
		if ((invocationObject instanceof InputStream || invocationObject instanceof OutputStream)
				&& StreamMap.isRequired(invocationObject, agent)) {
			return StreamMap.isClientConnection(invocationObject);
		}
		if (invocationObject instanceof SocketChannel) {
			SocketChannel channel = (SocketChannel) invocationObject;
			if (SocketChannelMap.isRequired(channel, agent)) {
				return SocketChannelMap.isClientConnection(channel);
			}
		}

		if (data.getInvocationObject() instanceof DatagramChannel) {
			DatagramChannel channel = (DatagramChannel) data.getInvocationObject();
			// getRemoteSocketAddress returns null for an unconnected socket, and casting null is
			// allowed. The map then decides with a null address.
			InetSocketAddress remoteAddress = (InetSocketAddress) channel.socket().getRemoteSocketAddress();
			if (DatagramChannelMap.isRequired(channel, remoteAddress, agent)) {
				return DatagramChannelMap.isClientConnection(channel, remoteAddress);
			}
		}

		// This second datagram check covers calls that carry the target address as parameter index
		// 1. Here the client test runs before the required test, the reverse of the branch above.
		if (data.getInvocationObject() instanceof DatagramChannel && data.hasInvocationParametersAvailable()
				&& data.getInvocationParameterAsObject(1) instanceof InetSocketAddress) {
			DatagramChannel channel = (DatagramChannel) data.getInvocationObject();
			InetSocketAddress remoteAddress = (InetSocketAddress) data.getInvocationParameterAsObject(1);
			if (DatagramChannelMap.isClientConnection(channel, remoteAddress)) {
				return DatagramChannelMap.isClientRequired(channel, remoteAddress, agent);
			}
		}

		return false;
	}

	/**
	 * Checks if the current thread is tibco's engine thread.
	 *
	 * @return true, if this is the engine thread.
	 */
	public static boolean isTibcoEngineThread() {
		try {
			// Matches any thread whose name contains "JobCourier". If the name cannot be read, the
			// thread is treated as an engine thread.
			return Thread.currentThread().getName().contains("JobCourier");
		} catch (Exception e) {
			return true;
		}
	}

	/**
	 * Converts a resource name to it's URI equivalent. This is done by replacing the first <code>'_'</code> character
	 * with the <code>':'</code> character.
	 *
	 * @return a <code>java.lang.String</code> containing the URI.
	 *
	 * @see #uri2Resource(String)
	 */
	public static String resource2URI(String resource) {
		if (resource != null) {
			// Only the first '_' changes, so "jms_queue_a" becomes "jms:queue_a". The pair is not
			// an exact inverse: uri2Resource("a_b:c") gives "a_b_c", and this method turns that
			// into "a:b_c".
			int index = resource.indexOf('_');

			if (index != -1) {
				StringBuilder buf = new StringBuilder(resource);
				buf.setCharAt(index, ':');
				resource = buf.toString();
			}
		}

		return resource;
	}

	/**
	 * Attempts to set the TIBCO class loader, which can then subsequently be used to find the needed TIBCO classes
	 *
	 * @return The class loader to use.
	 */
	public static ClassLoader setClassLoader(ClassLoader cl) {
		ClassLoader tibcoClassLoader = null;

		// The lookup and the put happen under one lock, so two threads cannot both create a loader
		// for the same parent.
		synchronized (tibcoClassLoaders) {
			tibcoClassLoader = tibcoClassLoaders.get(cl);

			if (tibcoClassLoader == null) {
				try {
					tibcoClassLoader = createClassLoader(cl, CUSTOMCLASSLOADERJAR);
					tibcoClassLoaders.put(cl, tibcoClassLoader);
				} catch (Exception e) {
					// On failure nothing is cached, so the next call retries creation. The caller
					// gets the passed loader back, which is null if cl was null.
					getLogger().debug(e.getMessage(), e);
					return cl;
				}
			}

			getLogger().debug(tibcoClassLoaders.size() + " classloaders in hash");
			return tibcoClassLoader;
		}
	}

	/**
	 * Same as setClassLoader(ClassLoader) except the object's class loader is used.
	 *
	 * @return The class loader to use.
	 */
	public static ClassLoader setClassLoader(Object o) {
		ClassLoader parent = o.getClass().getClassLoader();
		ClassLoader tibcoClassLoader = null;

		synchronized (tibcoClassLoaders) {
			// With a single entry keyed by parent, the only value is the loader get(parent) would
			// return. This shortcut just skips the lookup and the debug logging.
			if (tibcoClassLoaders.size() == 1 && tibcoClassLoaders.containsKey(parent)) {
				Collection c = tibcoClassLoaders.values();
				Object[] co = c.toArray();
				return (ClassLoader) co[0];
			}
			tibcoClassLoader = tibcoClassLoaders.get(parent);
			String nameparent = "";
			String name = "";

			if (tibcoClassLoader != null) {
				if (tibcoClassLoader.getParent() != null) {
					nameparent = tibcoClassLoader.getParent().getClass().getName();
					getLogger().debug("adding nameparent: " + nameparent);
				}
				name = tibcoClassLoaders.getClass().getName();
				getLogger().debug("adding classloaders: " + name);
			} else {
				try {
					tibcoClassLoader = createClassLoader(parent, CUSTOMCLASSLOADERJAR);
					name = parent.getClass().getName();
					getLogger().debug("adding classloaders: " + name);
					tibcoClassLoaders.put(parent, tibcoClassLoader);
				} catch (Exception e) {
					// As in the other overload, nothing is cached on failure and the object's own
					// loader is returned, so a later call tries again.
					getLogger().debug(e.getMessage(), e);
					return o.getClass().getClassLoader();
				}
			}

			getLogger().debug(tibcoClassLoaders.size() + " classloaders in hash");
			return tibcoClassLoader;
		}
	}

	/**
	 * Changes the flag for every later caller in the process. The property read at class load is
	 * not consulted again.
	 */
	public static void setCorrelationHTTPInsertionEnabled(boolean kIsCorrelationHTTPInsertionEnabled) {
		TibcoBWUtils.kIsCorrelationHTTPInsertionEnabled = kIsCorrelationHTTPInsertionEnabled;
	}

	/**
	 * @param kIsCorrelationHTTPReadEnabled
	 *            the kIsCorrelationHTTPReadEnabled to set
	 */
	public static void setCorrelationHTTPReadEnabled(boolean kIsCorrelationHTTPReadEnabled) {
		TibcoBWUtils.kIsCorrelationHTTPReadEnabled = kIsCorrelationHTTPReadEnabled;
	}

	/**
	 * @param kIsCorrelationJMSInsertionEnabled
	 *            the kIsCorrelationJMSInsertionEnabled to set
	 */
	public static void setCorrelationJMSInsertionEnabled(boolean kIsCorrelationJMSInsertionEnabled) {
		TibcoBWUtils.kIsCorrelationJMSInsertionEnabled = kIsCorrelationJMSInsertionEnabled;
	}

	/**
	 * @param kIsCorrelationJMSReadEnabled
	 *            the kIsCorrelationJMSReadEnabled to set
	 */
	public static void setCorrelationJMSReadEnabled(boolean kIsCorrelationJMSReadEnabled) {
		TibcoBWUtils.kIsCorrelationJMSReadEnabled = kIsCorrelationJMSReadEnabled;
	}

	/**
	 * @param kIsCorrelationSOAPInsertionEnabled
	 *            the kIsCorrelationSOAPInsertionEnabled to set
	 */
	public static void setCorrelationSOAPInsertionEnabled(boolean kIsCorrelationSOAPInsertionEnabled) {
		TibcoBWUtils.kIsCorrelationSOAPInsertionEnabled = kIsCorrelationSOAPInsertionEnabled;
	}

	/**
	 * @param kIsCorrelationSOAPReadEnabled
	 *            the kIsCorrelationSOAPReadEnabled to set
	 */
	public static void setCorrelationSOAPReadEnabled(boolean kIsCorrelationSOAPReadEnabled) {
		TibcoBWUtils.kIsCorrelationSOAPReadEnabled = kIsCorrelationSOAPReadEnabled;
	}

	/**
	 * Converts a URI name to it's resource name equivalent. This is done by replacing the first <code>':'</code>
	 * character with the <code>'_'</code> character.
	 *
	 * @return a <code>java.lang.String</code> containing the resource name.
	 *
	 * @see #resource2URI(String)
	 */
	public static String uri2Resource(String uri) {
		if (uri != null) {
			// Only the first ':' changes, so "jms:queue:a" becomes "jms_queue:a".
			int index = uri.indexOf(':');

			if (index != -1) {
				StringBuilder buf = new StringBuilder(uri);
				buf.setCharAt(index, '_');
				uri = buf.toString();
			}
		}

		return uri;
	}

	/**
	 * This is the error function logged to which will not propagate errors thrown by the agent when unavailable.
	 *
	 */
	private static ProtectedLogger sLogger = new ProtectedLogger();

	/**
	 * This class implements methods to log messages through the local agent only if the agent is currently running. If
	 * the agent is not running or cannot be found the call will be ignored. This protects some of the code in other
	 * areas from having to understand the agent is not running.
	 */
	private static class ProtectedLogger implements IModuleFeedbackChannel {
		@Override
		public void debug(Module module, String what) {
			// Debug, info and warn calls are gated on the level of the extension's own module,
			// even when another module is passed in. Error, trace, verbose and log calls are not
			// gated here.
			if (isDebugEnabled()) {
				IModuleFeedbackChannel channel = getFeedbackChannel();
				if (channel != null) {
					channel.debug(module, what);
				}
			}
		}

		@Override
		public void debug(Module module, String what, Throwable throwable) {
			if (isDebugEnabled()) {
				IModuleFeedbackChannel channel = getFeedbackChannel();
				if (channel != null) {
					channel.debug(module, what, throwable);
				}
			}
		}

		@Override
		public void debug(String what) {
			if (isDebugEnabled()) {
				IModuleFeedbackChannel channel = getFeedbackChannel();
				if (channel != null) {
					channel.debug(TibcoBWUtils.getModule(), what);
				}
			}
		}

		@Override
		public void debug(String what, Throwable throwable) {
			if (isDebugEnabled()) {
				IModuleFeedbackChannel channel = getFeedbackChannel();
				if (channel != null) {
					channel.debug(TibcoBWUtils.getModule(), what, throwable);
				}
			}
		}

		@Override
		public void debug(Throwable throwable) {
			if (isDebugEnabled()) {
				IModuleFeedbackChannel channel = getFeedbackChannel();
				if (channel != null) {
					// getMessage may be null; the throwable is still passed along.
					channel.debug(TibcoBWUtils.getModule(), throwable.getMessage(), throwable);
				}
			}
		}

		@Override
		public void error(Module module, String what) {
			IModuleFeedbackChannel channel = getFeedbackChannel();
			if (channel != null) {
				channel.error(module, what);
			}
		}

		@Override
		public void error(Module module, String what, Throwable throwable) {
			IModuleFeedbackChannel channel = getFeedbackChannel();
			if (channel != null) {
				channel.error(module, what, throwable);
			}
		}

		@Override
		public void error(String what) {
			IModuleFeedbackChannel channel = getFeedbackChannel();
			if (channel != null) {
				channel.error(TibcoBWUtils.getModule(), what);
			}
		}

		@Override
		public void error(String what, Throwable throwable) {
			IModuleFeedbackChannel channel = getFeedbackChannel();
			if (channel != null) {
				channel.error(TibcoBWUtils.getModule(), what, throwable);
			}
		}

		@Override
		public void error(Throwable throwable) {
			IModuleFeedbackChannel channel = getFeedbackChannel();
			if (channel != null) {
				channel.error(TibcoBWUtils.getModule(), throwable.getMessage(), throwable);
			}
		}

		@Override
		public String getApplicationName() {
			String appName = null;

			IModuleFeedbackChannel channel = getFeedbackChannel();
			if (channel != null) {
				appName = channel.getApplicationName();
			}

			return appName;
		}

		@Override
		public SeverityLevel getEffectiveLevel(Module module) {
			SeverityLevel level = null;

			IModuleFeedbackChannel channel = getFeedbackChannel();
			if (channel != null) {
				level = channel.getEffectiveLevel(module);
			}

			return level;
		}

		/**
		 * @return an instance of the feedback channel, or null if it cannot be retrieved.
		 */
		private synchronized IModuleFeedbackChannel getFeedbackChannel() {
			// The channel is fetched on every call, not cached. Logging therefore starts working
			// once the agent becomes available and stops if it becomes unavailable. Being
			// synchronized, concurrent log calls queue on this lookup.
			IModuleFeedbackChannel channel = null;

			try {
				channel = TibcoBWUtils.getAgentLogger();
			} catch (AgentNotAvailableException e) {
				// no agent: the call is ignored (logging it here would ask this channel again)
			}

			return channel;
		}

		@Override
		public SeverityLevel getLevel(Module module) {
			SeverityLevel level = null;

			IModuleFeedbackChannel channel = getFeedbackChannel();
			if (channel != null) {
				level = channel.getLevel(module);
			}

			return level;
		}

		@Override
		public String getModuleName() {
			String name = null;

			IModuleFeedbackChannel channel = getFeedbackChannel();
			if (channel != null) {
				name = channel.getModuleName();
			}

			return name;
		}

		@Override
		public void info(Module module, String what) {
			if (isInfoEnabled(TibcoBWUtils.getModule())) {
				IModuleFeedbackChannel channel = getFeedbackChannel();
				if (channel != null) {
					channel.info(module, what);
				}
			}
		}

		@Override
		public void info(Module module, String what, Throwable throwable) {
			if (isInfoEnabled(TibcoBWUtils.getModule())) {
				IModuleFeedbackChannel channel = getFeedbackChannel();
				if (channel != null) {
					channel.info(module, what, throwable);
				}
			}
		}

		@Override
		public void info(String what) {
			if (isInfoEnabled(TibcoBWUtils.getModule())) {
				IModuleFeedbackChannel channel = getFeedbackChannel();
				if (channel != null) {
					channel.info(TibcoBWUtils.getModule(), what);
				}
			}
		}

		@Override
		public void info(String what, Throwable throwable) {
			if (isInfoEnabled(TibcoBWUtils.getModule())) {
				IModuleFeedbackChannel channel = getFeedbackChannel();
				if (channel != null) {
					channel.info(TibcoBWUtils.getModule(), what, throwable);
				}
			}
		}

		@Override
		public boolean isDebugEnabled() {
			// All query methods answer false or null when no agent channel is available.
			boolean debug = false;

			IModuleFeedbackChannel channel = getFeedbackChannel();
			if (channel != null) {
				debug = channel.isDebugEnabled(TibcoBWUtils.getModule());
			}

			return debug;
		}

		@Override
		public boolean isDebugEnabled(Module module) {
			boolean debug = false;

			IModuleFeedbackChannel channel = getFeedbackChannel();
			if (channel != null) {
				debug = channel.isDebugEnabled(module);
			}

			return debug;
		}

		@Override
		public boolean isErrorEnabled(Module module) {
			boolean error = false;

			IModuleFeedbackChannel channel = getFeedbackChannel();
			if (channel != null) {
				error = channel.isErrorEnabled(module);
			}

			return error;
		}

		@Override
		public boolean isInfoEnabled(Module module) {
			boolean info = false;

			IModuleFeedbackChannel channel = getFeedbackChannel();
			if (channel != null) {
				info = channel.isInfoEnabled(module);
			}

			return info;
		}

		@Override
		public boolean isLogEnabled(SeverityLevel severityLevel, Module module) {
			boolean log = false;

			IModuleFeedbackChannel channel = getFeedbackChannel();
			if (channel != null) {
				log = channel.isLogEnabled(severityLevel, module);
			}

			return log;
		}

		public boolean isTraceEnabled() {
			boolean trace = false;

			IModuleFeedbackChannel channel = getFeedbackChannel();
			if (channel != null) {
				trace = channel.isTraceEnabled(TibcoBWUtils.getModule());
			}

			return trace;
		}

		@Override
		public boolean isTraceEnabled(Module module) {
			boolean trace = false;

			IModuleFeedbackChannel channel = getFeedbackChannel();
			if (channel != null) {
				trace = channel.isTraceEnabled(module);
			}

			return trace;
		}

		@Override
		public boolean isVerboseEnabled() {
			boolean verbose = false;

			IModuleFeedbackChannel channel = getFeedbackChannel();
			if (channel != null) {
				verbose = channel.isVerboseEnabled(TibcoBWUtils.getModule());
			}

			return verbose;
		}

		@Override
		public boolean isVerboseEnabled(Module module) {
			boolean verbose = false;

			IModuleFeedbackChannel channel = getFeedbackChannel();
			if (channel != null) {
				verbose = channel.isVerboseEnabled(module);
			}

			return verbose;
		}

		@Override
		public boolean isWarningEnabled(Module module) {
			boolean warn = false;

			IModuleFeedbackChannel channel = getFeedbackChannel();
			if (channel != null) {
				warn = channel.isWarningEnabled(module);
			}

			return warn;
		}

		@Override
		public void log(SeverityLevel severityLevel, Module module, String what) {
			IModuleFeedbackChannel channel = getFeedbackChannel();
			if (channel != null) {
				channel.log(severityLevel, module, what);
			}
		}

		@Override
		public void log(SeverityLevel severityLevel, Module module, String what, Throwable throwable) {
			IModuleFeedbackChannel channel = getFeedbackChannel();
			if (channel != null) {
				channel.log(severityLevel, module, what, throwable);
			}
		}

		public void log(SeverityLevel severityLevel, String what) {
			IModuleFeedbackChannel channel = getFeedbackChannel();
			if (channel != null) {
				channel.log(severityLevel, TibcoBWUtils.getModule(), what);
			}
		}

		public void log(SeverityLevel severityLevel, String what, Throwable throwable) {
			IModuleFeedbackChannel channel = getFeedbackChannel();
			if (channel != null) {
				channel.log(severityLevel, TibcoBWUtils.getModule(), what, throwable);
			}
		}

		@Override
		public void logImmediate(SeverityLevel severityLevel, Module module, String what) {
			IModuleFeedbackChannel channel = getFeedbackChannel();
			if (channel != null) {
				channel.logImmediate(severityLevel, module, what);
			}
		}

		@Override
		public void logImmediate(SeverityLevel severityLevel, Module module, String what, Throwable throwable) {
			IModuleFeedbackChannel channel = getFeedbackChannel();
			if (channel != null) {
				channel.logImmediate(severityLevel, module, what, throwable);
			}
		}

		@Override
		public void setLevel(SeverityLevel level, Module module) {
			IModuleFeedbackChannel channel = getFeedbackChannel();
			if (channel != null) {
				channel.setLevel(level, module);
			}
		}

		@Override
		public void trace(Module module, String what) {
			IModuleFeedbackChannel channel = getFeedbackChannel();
			if (channel != null) {
				channel.trace(module, what);
			}
		}

		@Override
		public void trace(Module module, String what, Throwable throwable) {
			IModuleFeedbackChannel channel = getFeedbackChannel();
			if (channel != null) {
				channel.trace(module, what, throwable);
			}
		}

		public void trace(String what) {
			IModuleFeedbackChannel channel = getFeedbackChannel();
			if (channel != null) {
				channel.trace(TibcoBWUtils.getModule(), what);
			}
		}

		public void trace(String what, Throwable throwable) {
			IModuleFeedbackChannel channel = getFeedbackChannel();
			if (channel != null) {
				channel.trace(TibcoBWUtils.getModule(), what, throwable);
			}
		}

		@Override
		public void verbose(Module module, String what) {
			IModuleFeedbackChannel channel = getFeedbackChannel();
			if (channel != null) {
				channel.verbose(module, what);
			}
		}

		@Override
		public void verbose(Module module, String what, Throwable throwable) {
			IModuleFeedbackChannel channel = getFeedbackChannel();
			if (channel != null) {
				channel.verbose(module, what, throwable);
			}
		}

		@Override
		public void verbose(String what) {
			IModuleFeedbackChannel channel = getFeedbackChannel();
			if (channel != null) {
				channel.verbose(TibcoBWUtils.getModule(), what);
			}
		}

		@Override
		public void verbose(String what, Throwable throwable) {
			IModuleFeedbackChannel channel = getFeedbackChannel();
			if (channel != null) {
				channel.verbose(TibcoBWUtils.getModule(), what, throwable);
			}
		}

		public void verbose(Throwable throwable) {
			IModuleFeedbackChannel channel = getFeedbackChannel();
			if (channel != null) {
				channel.verbose(TibcoBWUtils.getModule(), throwable.getMessage(), throwable);
			}
		}

		@Override
		public void warn(Module module, String what) {
			if (isWarningEnabled(TibcoBWUtils.getModule())) {
				IModuleFeedbackChannel channel = getFeedbackChannel();
				if (channel != null) {
					channel.warn(module, what);
				}

			}
		}

		@Override
		public void warn(Module module, String what, Throwable throwable) {
			if (isWarningEnabled(TibcoBWUtils.getModule())) {
				IModuleFeedbackChannel channel = getFeedbackChannel();
				if (channel != null) {
					channel.warn(module, what, throwable);
				}
			}
		}

		@Override
		public void warn(String what) {
			if (isWarningEnabled(TibcoBWUtils.getModule())) {
				IModuleFeedbackChannel channel = getFeedbackChannel();
				if (channel != null) {
					channel.warn(TibcoBWUtils.getModule(), what);
				}
			}
		}

		@Override
		public void warn(String what, Throwable throwable) {
			if (isWarningEnabled(TibcoBWUtils.getModule())) {
				IModuleFeedbackChannel channel = getFeedbackChannel();
				if (channel != null) {
					channel.warn(TibcoBWUtils.getModule(), what, throwable);
				}
			}
		}
	}

	/**
	 * Collects printed text in a growing char array instead of the wrapped stream. Only
	 * print(char[]), print(Object), print(String) and the println variants are captured. Other
	 * PrintStream methods write to the dummy stream.
	 */
	private static class StackTracePrintStream extends PrintStream {
		private int fCharCount;
		private char[] fChars;
		private int fCursor;

		/**
		 * Read once per instance. Every println variant appends these chars after its text.
		 */
		private final char[] fLineSeparator = System.getProperty(KLINESEPARATORPROPERTYNAME).toCharArray();

		public StackTracePrintStream(OutputStream dummy, int initialSize) {
			super(dummy);
			this.fCursor = 0;
			this.fChars = new char[initialSize];
			// fCharCount always equals fChars.length and is the capacity; fCursor counts the chars
			// written so far. initialSize must be positive, since doubling 0 stays 0 and the grow
			// loops would never finish.
			this.fCharCount = initialSize;
		}

		public void flush() {
			// deliberately nothing
		}

		/**
		 * Returns only the written part, not the unused capacity.
		 */
		public String getString() {
			return new String(this.fChars, 0, this.fCursor);
		}

		private void growBuffer() {
			// Doubles the capacity. The callers loop until the pending text fits: with cursor 1000
			// and 3000 new chars, capacity goes 1024 → 2048 → 4096.
			int newSize = this.fCharCount * 2;
			char[] newBuffer = new char[newSize];
			System.arraycopy(this.fChars, 0, newBuffer, 0, this.fCharCount);
			this.fCharCount = newSize;
			this.fChars = newBuffer;
		}

		public synchronized void print(char[] data) {
			while ((this.fCursor + data.length) > this.fCharCount) {
				growBuffer();
			}

			System.arraycopy(data, 0, this.fChars, this.fCursor, data.length);
			this.fCursor += data.length;
		}

		public synchronized void print(Object obj) {
			// String.valueOf turns null into "null", the same as print(String) does.
			print(String.valueOf(obj));
		}

		public synchronized void print(String string) {
			if (string == null) {
				string = "null";
			}

			int length = string.length();

			while ((this.fCursor + length) > this.fCharCount) {
				growBuffer();
			}

			string.getChars(0, length, this.fChars, this.fCursor);
			this.fCursor += length;
		}

		public synchronized void println() {
			printSeparator();
		}

		public synchronized void println(char[] data) {
			print(data);
			printSeparator();
		}

		public synchronized void println(Object obj) {
			print(obj);
			printSeparator();
		}

		public synchronized void println(String string) {
			print(string);
			printSeparator();
		}

		private void printSeparator() {
			print(this.fLineSeparator);
		}

		public void reset() {
			// Only rewinds the cursor. The buffer keeps its grown size, and later prints overwrite
			// the old chars.
			this.fCursor = 0;
		}
	}

	/**
	 * Maps a parent class loader to the URLClassLoader created over the extension jar for that
	 * parent. HashMap is not thread-safe, so every read or write must hold this map's lock, as
	 * both setClassLoader methods do. Entries are never removed, so each key and value stays
	 * reachable while this class is loaded.
	 */
	protected static Map<ClassLoader, ClassLoader> tibcoClassLoaders = new HashMap<ClassLoader, ClassLoader>();
}
