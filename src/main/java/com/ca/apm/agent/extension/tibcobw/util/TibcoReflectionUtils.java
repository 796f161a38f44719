/*
 * Resolves and caches java.lang.reflect handles to fields and methods of TIBCO runtime classes, so
 * the agent extension can read their state and call their methods without linking against one
 * TIBCO version. Each public getter keeps its handle in a static field and resolves it from the
 * runtime class of the object passed in when that cache is empty. Many getters also re-resolve
 * when the cached handle's declaring class differs from that object's class. The resolved handle
 * is made accessible, then either returned or used at once to read a value or invoke a call.
 * Comma-separated candidate names let one lookup try several names in order through
 * getFieldReflection and getMethodReflection. Process names come from a procNameXPath override
 * evaluated through the process context and a runner's runString, and fall back to a static field.
 */
package com.ca.apm.agent.extension.tibcobw.util;

import com.wily.util.feedback.IModuleFeedbackChannel;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 *
 * To handle the reflection of Tibco classes with multiple Tibco version.
 */
public final class TibcoReflectionUtils {

    /**
     * Shared zero-length arrays. They serve as the parameter-type list for no-argument method
     * lookups and as the argument list when those methods are invoked, so no call site allocates
     * its own empty array.
     */
    public static final Class[] EMPTY_CLASS_ARRAY = {};
    public static final Object[] EMPTY_OBJECT_ARRAY = {};

    /**
     * Substrings matched against fully qualified class names in getEmsField. The climb up the
     * class hierarchy stops at the first class whose name contains either one.
     */
    private static String emsProbedClassName1 = "TibjmsxSessionImp";
    private static String emsProbedClassName2 = "TibjmsSession";

    //Fields
    private static Field fCallCustomProcessActivityProcessName = null;
    /**
     * Cached Field handles, one per target field, shared by all threads. Each starts null and is
     * replaced whenever its getter re-resolves it; the synchronized getters hold the class lock
     * while they check, replace and read their own handle.
     */
    private static Field fCallProcessActivityProcessName = null;
    private static Field fCallProcessActivityProcNameXPathField = null;
    private static Field fCallProcessActivityRunnerField = null;
    private static Field fDefaultSoapApplicationBodySoaplet = null;
    private static Field fDefaultSoapApplicationHeaderSoaplet = null;
    private static Field fDefaultXDataSoapletFinisherISoapServiceConfig = null;
    private static Field fDefaultXDataSoapletFinisherOperationContext = null;
    private static Field fDefaultXDataSoapletFinisherSoapMessage = null;
    private static Field fJobDataProcessInstanceVars = null;
    private static Field fJobM = null;
    private static Field fSoapCommonConfigWsdlNamespace = null;
    private static Field fSoapEndpointConfigurationKString = null;
    private static Field fSoapEngineConfigUrlToServiceConfigListMap = null;
    private static Field fSoapHttpRequestorSoapEndpointConfig = null;
    private static Field fSoapRequestorISoapServiceConfig = null;
    private static Field fSoapRequestorOperationName = null;
    private static Field fSoapRequestorSoapEngineConfig = null;
    private static Field fSoapSendReceiveActivityRequestor = null;
    private static Field fSoapServiceConfigAdapterEndpointName = null;
    private static Field fTibcoJMSSessionConnection = null;
    private static Field fXDataAdapterSoapletISoapServiceConfig = null;
    private static Field fXDataAdapterSoapletOperationName = null;

    //Methods
    private static Method mActivityGetConfigParms = null;
    /**
     * Cached Method handles, filled lazily by the matching getter. Some getters return the handle
     * for the caller to invoke; others invoke it themselves and return the result.
     */
    private static Method mAddRequestHeader = null;
    private static Method mAttributeGetStringValue = null;
    private static Method mCallProcessActivityGetCurrentAttributes = null;
    private static Method mCallProcessActivityRunString = null;
    private static Method mExpandedNameGetLocalName = null;
    private static Method mExpandedNameGetNamespaceURI = null;
    private static Method mGetCurrentTrack = null;
    private static Method mGetData = null;
    private static Method mGetFullTaskName = null;
    private static Method mGetHeader = null;
    private static Method mGetJMSMessageID = null;
    private static Method mGetObjectProperty = null;
    private static Method mJobGetWorkflow = null;
    private static Method mMessageContextGetSoapMessage = null;
    private static Method mOperationContextGetOperationName = null;
    private static Method mSetObjectProperty = null;
    private static Method mSoapMessageGetSoapHeaderBlocks = null;
    private static Method mSoapMessageGetTransportContext = null;
    private static Method mSoapServiceConfigGetConcreteWsdlNamespace = null;
    private static Method mTaskGetName = null;
    private static Method mTaskGetWorkflow = null;
    private static Method mTransportContextGetTransportUri = null;
    private static Method mTransportContextGetUrl = null;
    private static Method mWorkflowGetName = null;
    private static Method mXiChildGetString = null;
    private static Method mXiNodeGetAttribute = null;
    private static Method mXiNodeGetName = null;
    private static Method mXinXmlElementGetElement = null;
    private static Method mXinXmlElementGetXmlCursor = null;
    private static Method mXmlCursorCreateElement = null;
    private static Method mXmlCursorSetAttributeStringValue = null;

    /**
     * Feedback channel taken from TibcoBWUtils once, when this class is initialised; every debug
     * and info message in this class goes through it.
     */
    private static IModuleFeedbackChannel sLogger = TibcoBWUtils.getLogger();
    /**
     * Prefix for debug messages on the process-name path. It is joined with
     * Thread.currentThread(), whose string form includes the thread name, so messages from
     * concurrent lookups can be told apart.
     */
    private static final String THREAD_NAME = "ThreadName: ";

    /**
     * Returns the declared or public field of the given name, made accessible.
     *
     * @param isGetDeclaredField boolean
     * @param clazz the class
     * @param splitValue split value
     * @return field
     * @throws NoSuchFieldException
     */
    private static Field getAccessibleField(boolean isGetDeclaredField, Class clazz, String splitValue) throws NoSuchFieldException {
        Field field = null;
        // getDeclaredField sees fields of any access level, but only those declared by clazz
        // itself. getField sees only public fields, inherited ones included. Either throws
        // NoSuchFieldException when the name is absent, and forAllSplitValues treats that as a cue
        // to try the next candidate.
        if (isGetDeclaredField) {
            field = clazz.getDeclaredField(splitValue);
            if (field != null) {
                //if we are able to get field, set accessible true
                field.setAccessible(true);
            }
        } else {
            field = clazz.getField(splitValue);
            if (field != null) {
                //if we are able to get field, set accessible true
                field.setAccessible(true);
            }
        }
        return field;
    }

    /**
     * method to get field for ForAllSplitValues.
     *
     * @param splitValues array of string
     * @param clazz the class
     * @param isGetDeclaredField boolean
     * @return field
     */
    private static Field forAllSplitValues(String[] splitValues, Class clazz, boolean isGetDeclaredField) {
        Field field = null;
        // Candidates are tried in order and the first match wins: for "a, b", "a" is tried and
        // then "b". Each entry is trimmed in place, so the caller's array is modified. When every
        // candidate misses, field is still null and null is returned.
        for (int i = 0; i < splitValues.length; i++) {
            splitValues[i] = splitValues[i].trim();
            String splitValue = splitValues[i];
            try {
                field = getAccessibleField(isGetDeclaredField, clazz, splitValue);
                if (field != null) {
                    sLogger.debug("Field name found");
                    return field;
                }
            } catch (NoSuchFieldException e) {
                // Only a miss on the final candidate is logged at info level, together with that
                // last exception. Earlier misses are expected while the list is being scanned, so
                // they go to debug.
                if (i == splitValues.length - 1) {
                    sLogger.info("Field Name not found " + e);
                } else {
                    sLogger.debug("Fetching field name in progress");
                }
            }
        }
        return field;
    }

    /**
     * method to get method for ForEachSPlitValue.
     *
     * @param splitValue split value
     * @param i integer
     * @param isGetDeclaredMethod boolean
     * @param clazz the class
     * @param emptyClassArray class for array
     * @param splitValues string value
     * @return Method method
     */
    private static Method forEachSplitValue(String splitValue, int i, boolean isGetDeclaredMethod, Class clazz, Class[] emptyClassArray,
            String[] splitValues) {
        Method method = null;
        // Looks up one candidate name with the given parameter types. Unlike the field variant, a
        // miss is caught here and turned into a null return, so getMethodReflection simply moves
        // on to the next name. i and splitValues are used only to tell whether this is the last
        // candidate.
        try {
            if (isGetDeclaredMethod) {
                // getDeclaredMethod finds a method of any access level declared by clazz itself,
                // matching the parameter types exactly; getMethod in the other branch finds public
                // methods, including inherited ones.
                method = clazz.getDeclaredMethod(splitValue, emptyClassArray);
                method.setAccessible(true);
            } else {
                method = clazz.getMethod(splitValue, emptyClassArray);
                if (method != null) {
                    //if we are able to get method, set accessible true
                    method.setAccessible(true);
                }
            }
            if (method != null) {
                sLogger.debug("Method name found");
            }

        } catch (NoSuchMethodException e) {
            // Both outcomes are logged at debug, so a method name that is never found leaves no
            // info-level trace, unlike a missing field in forAllSplitValues.
            if (i == splitValues.length - 1) {
                sLogger.debug("Method Name not found");
            } else {
                sLogger.debug("Fetching method name in progress");
            }
        }
        return method;
    }

    //Fields
    private synchronized static Field getEmsField(Object obj) throws NoSuchFieldException {

        // Starts from the object's runtime class and climbs superclasses until a class name
        // contains either probed substring, then reads the connection field declared on that
        // class. getDeclaredField does not search ancestors, so the climb is what lets a session
        // subclass be passed in. The method is synchronized on this class, so concurrent lookups
        // run one at a time.
        Class clazz = obj.getClass();
        while (clazz != null) {
            if (clazz.getName().contains(emsProbedClassName1) || clazz.getName().contains(emsProbedClassName2)) {
                break;
            }
            // walk up the hierarchy until the EMS session class is reached
            clazz = clazz.getSuperclass();
        }
        Field connectionField = clazz.getDeclaredField(TibcoConstants.F_TIBEMSSESSION_CONNECTION);
        connectionField.setAccessible(true);
        return connectionField;
    }

    /**
     * Returns the accessible handle rather than the field's value. The handle is re-resolved
     * whenever its declaring class is not obj's exact class, and only a field declared directly on
     * obj's class is found; a missing one throws NoSuchFieldException.
     */
    public static Field getFCallCustomProcessActivityProcessName(Object obj) throws NoSuchFieldException {
        if (fCallCustomProcessActivityProcessName == null ||
                !fCallCustomProcessActivityProcessName.getDeclaringClass().equals(obj.getClass())) {
            fCallCustomProcessActivityProcessName = obj.getClass().getDeclaredField(TibcoConstants.KF_CALLCUSTOMPROCESSACTIVITY_PROCESSNAME);
            fCallCustomProcessActivityProcessName.setAccessible(true);
        }
        return fCallCustomProcessActivityProcessName;
    }

    /**
     * Returns the process name resolved from the dynamic override property (procNameXPath) if it is set,
     * else the value of the F_CallProcessActivity_processName field.
     *
     * @param obj call process activity
     * @param processContext process context
     * @return static process name if dynamic override property is not configured else return the resolved process name
     * @throws IllegalAccessException
     * @throws NoSuchFieldException
     * @throws InvocationTargetException
     * @throws NoSuchMethodException
     */
    public static String getFCallProcessActivityProcessName(Object obj, Object processContext) throws NoSuchFieldException, IllegalAccessException,
    NoSuchMethodException, InvocationTargetException {
        // The dynamic override takes priority. A null or empty resolved name falls back to the
        // static processName field; a non-empty one is returned as it is. Exceptions from the
        // override path propagate and skip the fallback, for example a class with no procNameXPath
        // field.
        String name = resolveProcessNameDynamicOverrideProperty(obj, processContext);
        String processName;
        if (name == null || name.length() <= 0) {
            processName = getFCallProcessActivityProcessNameFieldValue(obj);
        } else {
            processName = name;
        }
        return processName;
    }

    /**
     * Returns the static process name from the F_CallProcessActivity_processName field.
     *
     * @param obj
     * @return String
     * @throws NoSuchFieldException
     * @throws IllegalAccessException
     */
    public synchronized static String getFCallProcessActivityProcessNameFieldValue(Object obj) throws NoSuchFieldException, IllegalAccessException {
        // The debug flag is read once, so the logging branches below stay consistent for the whole
        // call.
        boolean isDbgEnabled = sLogger.isDebugEnabled();
        // The cached field is reused only when it was declared by obj's exact class. Any other
        // class triggers a fresh getDeclaredField, and the result replaces the shared cache for
        // every later caller.
        if (fCallProcessActivityProcessName != null && fCallProcessActivityProcessName.getDeclaringClass().equals(obj.getClass())) {
            if (isDbgEnabled) {
                sLogger.debug(THREAD_NAME + Thread.currentThread()
                + " F_CallProcessActivity_processName field is already present: " + fCallProcessActivityProcessName);
            }
        } else {
            if (isDbgEnabled) {
                sLogger.debug(THREAD_NAME + Thread.currentThread() + " Getting the F_CallProcessActivity_processName field... ");
            }
            fCallProcessActivityProcessName = obj.getClass().getDeclaredField(TibcoConstants.KF_CALLPROCESSACTIVITY_PROCESSNAME);
            fCallProcessActivityProcessName.setAccessible(true);
            if (isDbgEnabled) {
                sLogger.debug(THREAD_NAME + Thread.currentThread()
                + " Getting the F_CallProcessActivity_processName field...: " + fCallProcessActivityProcessName);
            }
        }

        // obtain the static process name
        String processName = (String) fCallProcessActivityProcessName.get(obj);
        // The value is read under the class lock, so another synchronized caller cannot swap the
        // handle between the check above and this read.
        if (isDbgEnabled) {
            sLogger.debug(THREAD_NAME + Thread.currentThread() + " static process name: " + processName);
        }
        return processName;
    }

    /**
     * Same caching pattern as the static process-name reader, applied to the procNameXPath field.
     * A null or blank value is how resolveProcessNameDynamicOverrideProperty learns that no
     * override is configured. A class without this field throws NoSuchFieldException to the
     * caller.
     */
    private synchronized static final String getFCallProcessActivityProcessNameXpathFieldValue(Object obj) throws NoSuchFieldException, IllegalAccessException {
        boolean isDebugEnabled = sLogger.isDebugEnabled();
        if (fCallProcessActivityProcNameXPathField != null && fCallProcessActivityProcNameXPathField.getDeclaringClass().equals(obj.getClass())) {
            if (isDebugEnabled) {
                sLogger.debug(THREAD_NAME + Thread.currentThread() + " procNameXPath field is already present: "
                        + fCallProcessActivityProcNameXPathField);
            }
        } else {
            if (isDebugEnabled) {
                sLogger.debug(THREAD_NAME + Thread.currentThread() + " Getting the procNameXPath field... ");
            }
            fCallProcessActivityProcNameXPathField = obj.getClass().getDeclaredField("procNameXPath");
            fCallProcessActivityProcNameXPathField.setAccessible(true);
            if (isDebugEnabled) {
                sLogger.debug(THREAD_NAME + Thread.currentThread() + " Got the procNameXPath field: "
                        + fCallProcessActivityProcNameXPathField);
            }
        }
        if (isDebugEnabled) {
            sLogger.debug(THREAD_NAME + Thread.currentThread() + " getting procNameXPath field value ...");
        }
        // The cast assumes the field holds a String or null; any other type raises
        // ClassCastException.
        String procNameXPathVal = (String) fCallProcessActivityProcNameXPathField.get(obj);
        if (isDebugEnabled) {
            sLogger.debug(THREAD_NAME + Thread.currentThread() + " got procNameXPath field value as: " + procNameXPathVal);
        }
        return procNameXPathVal;
    }

    /**
     * Reads the runner field, whose object supplies runString on the dynamic override path. Its
     * declared-field lookup and the replacement of the cache on a class change match the
     * procNameXPath reader. It returns whatever the field holds, which may be null.
     */
    private synchronized static final Object getFCallProcessActivityRunnerFieldValue(Object obj) throws NoSuchFieldException, IllegalAccessException {
        boolean isDebugEnabled = sLogger.isDebugEnabled();
        if (fCallProcessActivityRunnerField != null && fCallProcessActivityRunnerField.getDeclaringClass().equals(obj.getClass())) {
            if (isDebugEnabled) {
                sLogger.debug(THREAD_NAME + Thread.currentThread() + " runner field is already present: "
                        + fCallProcessActivityRunnerField);
            }
        } else {
            if (isDebugEnabled) {
                sLogger.debug(THREAD_NAME + Thread.currentThread() + " Getting the runner field... ");
            }
            fCallProcessActivityRunnerField = obj.getClass().getDeclaredField("runner");
            fCallProcessActivityRunnerField.setAccessible(true);
            if (isDebugEnabled) {
                sLogger.debug(THREAD_NAME + Thread.currentThread() + " Got the runner field: " + fCallProcessActivityRunnerField);
            }
        }
        if (isDebugEnabled) {
            sLogger.debug(THREAD_NAME + Thread.currentThread() + " getting runner field value ...");
        }
        // Read under the class lock, like the other synchronized readers, so the handle used is
        // the one just checked or resolved.
        Object runnerObject = fCallProcessActivityRunnerField.get(obj);
        if (isDebugEnabled) {
            sLogger.debug(THREAD_NAME + Thread.currentThread() + " got runner field value as: " + runnerObject);
        }
        return runnerObject;
    }

    /**
     * Candidates in the constant are tried first as declared fields through getFieldReflection. If
     * none match, the whole constant is used as a single public-field name, and a
     * NoSuchFieldException there reaches the caller. The handle is then made accessible and read
     * from obj.
     */
    public static Object getFDefaultSoapApplicationBodySoaplet(Object obj) throws NoSuchFieldException, IllegalAccessException {
        if (fDefaultSoapApplicationBodySoaplet == null ||
                !fDefaultSoapApplicationBodySoaplet.getDeclaringClass().equals(obj.getClass())) {
            Class clazz = obj.getClass();
            fDefaultSoapApplicationBodySoaplet = getFieldReflection(TibcoConstants.KF_DEFAULTSOAPAPPLICATION_BODYSOAPLET, clazz, true);
            if (fDefaultSoapApplicationBodySoaplet == null) {
                fDefaultSoapApplicationBodySoaplet = clazz.getField(TibcoConstants.KF_DEFAULTSOAPAPPLICATION_BODYSOAPLET);
            }
            fDefaultSoapApplicationBodySoaplet.setAccessible(true);
        }

        return fDefaultSoapApplicationBodySoaplet.get(obj);
    }

    /**
     * Uses the same two-step lookup as the body soaplet getter, applied to the header soaplet
     * constant; the handle is re-resolved when obj's class differs from its declaring class.
     */
    public static Object getFDefaultSoapApplicationHeaderSoaplet(Object obj) throws NoSuchFieldException, IllegalAccessException {
        if (fDefaultSoapApplicationHeaderSoaplet == null ||
                !fDefaultSoapApplicationHeaderSoaplet.getDeclaringClass().equals(obj.getClass())) {
            Class clazz = obj.getClass();
            fDefaultSoapApplicationHeaderSoaplet = getFieldReflection(TibcoConstants.KF_DEFAULTSOAPAPPLICATION_HEADERSOAPLET, clazz, true);
            if (fDefaultSoapApplicationHeaderSoaplet == null) {
                fDefaultSoapApplicationHeaderSoaplet = clazz.getField(TibcoConstants.KF_DEFAULTSOAPAPPLICATION_HEADERSOAPLET);
            }
            fDefaultSoapApplicationHeaderSoaplet.setAccessible(true);
        }

        return fDefaultSoapApplicationHeaderSoaplet.get(obj);
    }

    /**
     * Declared candidates are tried first, then public ones, both through getFieldReflection, so a
     * miss yields null instead of an exception. The cache is checked only for null: once found,
     * the handle resolved from the first object's class is reused for every later object. While
     * nothing is found, the lookup repeats on each call.
     */
    public static Object getFDefaultXDataSoapletFinisherISoapServiceConfig(Object obj) throws IllegalAccessException {
        if (fDefaultXDataSoapletFinisherISoapServiceConfig == null) {
            Class clazz = obj.getClass();
            fDefaultXDataSoapletFinisherISoapServiceConfig = getFieldReflection(TibcoConstants.KF_DEFAULTXDATASOAPLETFINISHER_ISOAPSERVICECONFIG,
                    clazz, true);
            if (fDefaultXDataSoapletFinisherISoapServiceConfig == null) {
                fDefaultXDataSoapletFinisherISoapServiceConfig = getFieldReflection(TibcoConstants.KF_DEFAULTXDATASOAPLETFINISHER_ISOAPSERVICECONFIG,
                        clazz, false);
            }
            if (fDefaultXDataSoapletFinisherISoapServiceConfig != null) {
                fDefaultXDataSoapletFinisherISoapServiceConfig.setAccessible(true);
            }
        }
        // Returns null when neither lookup matched; otherwise returns the field's current value on
        // obj.
        return fDefaultXDataSoapletFinisherISoapServiceConfig == null ? null :
            fDefaultXDataSoapletFinisherISoapServiceConfig.get(obj);
    }

    /**
     * Same declared-then-public candidate lookup and null-only cache as the service-config getter,
     * here for the operation context field; returns null when no candidate matches.
     */
    public static Object getFDefaultXDataSoapletFinisherOperationContext(Object obj) throws IllegalAccessException {
        if (fDefaultXDataSoapletFinisherOperationContext == null) {
            Class clazz = obj.getClass();
            fDefaultXDataSoapletFinisherOperationContext = getFieldReflection(TibcoConstants.KF_DEFAULTXDATASOAPLETFINISHER_OPERATIONCONTEXT,
                    clazz, true);
            if (fDefaultXDataSoapletFinisherOperationContext == null) {
                fDefaultXDataSoapletFinisherOperationContext = getFieldReflection(TibcoConstants.KF_DEFAULTXDATASOAPLETFINISHER_OPERATIONCONTEXT,
                        clazz, false);
            }
            if (fDefaultXDataSoapletFinisherOperationContext != null) {
                fDefaultXDataSoapletFinisherOperationContext.setAccessible(true);
            }
        }

        return fDefaultXDataSoapletFinisherOperationContext == null ? null : fDefaultXDataSoapletFinisherOperationContext.get(obj);
    }

    /**
     * Same pattern again for the SOAP message field. A handle found once is reused for any later
     * object, whatever its class.
     */
    public static Object getFDefaultXDataSoapletFinisherSoapMessage(Object obj) throws IllegalAccessException {
        if (fDefaultXDataSoapletFinisherSoapMessage == null) {
            Class clazz = obj.getClass();
            fDefaultXDataSoapletFinisherSoapMessage = getFieldReflection(TibcoConstants.KF_DEFAULTXDATASOAPLETFINISHER_SOAPMESSAGE, clazz,
                    true);
            if (fDefaultXDataSoapletFinisherSoapMessage == null) {
                fDefaultXDataSoapletFinisherSoapMessage = getFieldReflection(TibcoConstants.KF_DEFAULTXDATASOAPLETFINISHER_SOAPMESSAGE,
                        clazz, false);
            }
            if (fDefaultXDataSoapletFinisherSoapMessage != null) {
                fDefaultXDataSoapletFinisherSoapMessage.setAccessible(true);
            }
        }
        return fDefaultXDataSoapletFinisherSoapMessage == null ? null : fDefaultXDataSoapletFinisherSoapMessage.get(obj);
    }

    /**
     * Connection field thru reflection for EMS app
     *
     * @param obj
     * @return connection field of the EMS session
     * @throws NoSuchFieldException
     */

    public static Field getFemsConnection(Object obj) throws NoSuchFieldException {
        // The cached field's declaring class is the matched session class found by getEmsField,
        // which can be an ancestor of obj's class. The cache is reused only when that class and
        // obj's runtime class are the same.
        if (fTibcoJMSSessionConnection == null ||
                !fTibcoJMSSessionConnection.getDeclaringClass().equals(obj.getClass())) {
            fTibcoJMSSessionConnection = getEmsField(obj);
        }

        return fTibcoJMSSessionConnection;
    }

    /**
     * mapValues is a comma-separated list of candidate field names, tried in order; the first
     * match is returned already accessible. For "x, y", "x" is tried and then "y". Returns null
     * when no candidate exists as a declared field (isGetDeclaredField true) or as a public field
     * (false).
     */
    public static Field getFieldReflection(String mapValues, Class clazz, boolean isGetDeclaredField) {
        String[] splitValues = mapValues.split(",");
        Field field = null;
        if (splitValues != null && splitValues.length > 0) {
            field = forAllSplitValues(splitValues, clazz, isGetDeclaredField);
        }
        return field;
    }

    /**
     * Returns the handle for the process instance variables field, which must be declared directly
     * on obj's class. It re-resolves, and logs at debug, whenever obj's class differs from the
     * cached declaring class.
     */
    public static Field getfJobDataProcessInstanceVars(Object obj) throws NoSuchFieldException {

        if (fJobDataProcessInstanceVars == null ||
                !fJobDataProcessInstanceVars.getDeclaringClass().equals(obj.getClass())) {
            fJobDataProcessInstanceVars = obj.getClass().getDeclaredField(TibcoConstants.KF_JOBDATA_PROCESSINSTANCEVARS);
            fJobDataProcessInstanceVars.setAccessible(true);
            sLogger.debug("Accessed getF_JobData_processInstanceVars");
        }
        return fJobDataProcessInstanceVars;
    }

    /**
     * Resolves only through the candidate list on declared fields, with no public-field fallback.
     * A miss returns null, and because a null cache fails the first test, the lookup is tried
     * again on the next call.
     */
    public static Field getFJobM(Object obj) {
        if (fJobM == null || !fJobM.getDeclaringClass().equals(obj.getClass())) {
            Class clazz = obj.getClass();
            fJobM = getFieldReflection(TibcoConstants.KF_JOB_M, clazz, true);
        }
        return fJobM;
    }

    /**
     * Walks up from obj's class until some class declares the WSDL namespace field, so an
     * inherited field is found. The cache is kept only while its declaring class equals obj's
     * class; for an inherited field, the walk runs again on each call. Returns null when the chain
     * has no such field and the cache is still empty.
     */
    public static Object getFSoapCommonConfigWsdlNamespace(Object obj) throws NoSuchFieldException, IllegalAccessException {
        if (fSoapCommonConfigWsdlNamespace == null ||
                !fSoapCommonConfigWsdlNamespace.getDeclaringClass().equals(obj.getClass())) {
            Class clazz = obj.getClass();
            while (clazz != null) {
                try {
                    fSoapCommonConfigWsdlNamespace = clazz.getDeclaredField(TibcoConstants.KF_SOAPCOMMONCONFIG_WSDLNAMESPACE);
                    fSoapCommonConfigWsdlNamespace.setAccessible(true);
                    break;
                } catch (NoSuchFieldException e) {
                    clazz = clazz.getSuperclass();
                }
            }
        }
        return fSoapCommonConfigWsdlNamespace == null ? null : fSoapCommonConfigWsdlNamespace.get(obj);
    }

    /**
     * Same declared-then-public candidate lookup and null-only cache as the finisher getters;
     * returns null when no candidate matches, and otherwise returns the field's value on obj.
     */
    public static Object getFSoapEndpointConfigurationkString(Object obj) throws IllegalAccessException {
        if (fSoapEndpointConfigurationKString == null) {
            Class clazz = obj.getClass();
            fSoapEndpointConfigurationKString = getFieldReflection(TibcoConstants.KF_SOAPENDPOINTCONFIGURATION_KSTRING, clazz, true);
            if (fSoapEndpointConfigurationKString == null) {
                fSoapEndpointConfigurationKString = getFieldReflection(TibcoConstants.KF_SOAPENDPOINTCONFIGURATION_KSTRING, clazz, false);
            }
            if (fSoapEndpointConfigurationKString != null) {
                fSoapEndpointConfigurationKString.setAccessible(true);
            }
        }
        return fSoapEndpointConfigurationKString == null ? null : fSoapEndpointConfigurationKString.get(obj);
    }

    /**
     * Looks up a declared field by the exact constant, without splitting it on commas; a missing
     * field throws NoSuchFieldException to the caller. The cache is checked only for null, so the
     * first object's class decides the handle for all later calls.
     */
    public static Object getFSoapEngineConfigUrlToServiceConfigListMap(Object obj) throws NoSuchFieldException, IllegalAccessException {
        if (fSoapEngineConfigUrlToServiceConfigListMap == null) {
            Class clazz = obj.getClass();
            fSoapEngineConfigUrlToServiceConfigListMap = clazz.getDeclaredField(TibcoConstants.KF_SOAPENGINECONFIG_URLTOSERVICECONFIGLISTMAP);
            if (fSoapEngineConfigUrlToServiceConfigListMap == null) {
                fSoapEngineConfigUrlToServiceConfigListMap = clazz.getField(TibcoConstants.KF_SOAPENGINECONFIG_URLTOSERVICECONFIGLISTMAP);
            }
            fSoapEngineConfigUrlToServiceConfigListMap.setAccessible(true);
        }

        return fSoapEngineConfigUrlToServiceConfigListMap.get(obj);
    }

    /**
     * Single-name declared lookup with a null-only cache, like the URL-to-service-config getter.
     * The value is read only when both obj and the handle are present; otherwise null is returned.
     */
    public static Object getFSoapHttpRequestorSoapEndpointConfig(Object obj) throws NoSuchFieldException, IllegalAccessException {
        Object endpointConfig = null;
        if (fSoapHttpRequestorSoapEndpointConfig == null) {
            Class clazz = obj.getClass();
            fSoapHttpRequestorSoapEndpointConfig = clazz.getDeclaredField(TibcoConstants.KF_SOAPHTTPREQUESTOR_SOAPENDPOINTCONFIG);
            if (fSoapHttpRequestorSoapEndpointConfig == null) {
                fSoapHttpRequestorSoapEndpointConfig = clazz.getField(TibcoConstants.KF_SOAPHTTPREQUESTOR_SOAPENDPOINTCONFIG);
            }
            if (fSoapHttpRequestorSoapEndpointConfig != null) {
                fSoapHttpRequestorSoapEndpointConfig.setAccessible(true);
            }
        }
        if (obj != null && fSoapHttpRequestorSoapEndpointConfig != null) {
            endpointConfig = fSoapHttpRequestorSoapEndpointConfig.get(obj);
        }
        return endpointConfig;
    }

    /**
     * Walks superclasses for the declared service-config field, like the WSDL namespace getter,
     * and re-resolves whenever the declaring class is not obj's class. Returns null when no class
     * in the chain declares it and nothing was cached.
     */
    public static Object getFSoapRequestorISoapServiceConfig(Object obj) throws NoSuchFieldException, IllegalAccessException {
        if (fSoapRequestorISoapServiceConfig == null ||
                !fSoapRequestorISoapServiceConfig.getDeclaringClass().equals(obj.getClass())) {
            Class clazz = obj.getClass();
            while (clazz != null) {
                try {
                    fSoapRequestorISoapServiceConfig = clazz.getDeclaredField(TibcoConstants.KF_SOAPREQUESTOR_ISOAPSERVICECONFIG);
                    fSoapRequestorISoapServiceConfig.setAccessible(true);
                    break;
                } catch (NoSuchFieldException e) {
                    clazz = clazz.getSuperclass();
                }
            }
        }
        return fSoapRequestorISoapServiceConfig == null ? null : fSoapRequestorISoapServiceConfig.get(obj);
    }

    /**
     * Same hierarchy walk, for the requestor's operation name field; the first class up the chain
     * that declares it supplies the handle.
     */
    public static Object getFSoapRequestorOperationName(Object obj) throws NoSuchFieldException, IllegalAccessException {
        if (fSoapRequestorOperationName == null ||
                !fSoapRequestorOperationName.getDeclaringClass().equals(obj.getClass())) {
            Class clazz = obj.getClass();
            while (clazz != null) {

                try {
                    fSoapRequestorOperationName = clazz.getDeclaredField(TibcoConstants.KF_SOAPREQUESTOR_OPERATIONNAME);
                    fSoapRequestorOperationName.setAccessible(true);
                    break;
                } catch (NoSuchFieldException e) {
                    clazz = clazz.getSuperclass();
                }
            }
        }

        return fSoapRequestorOperationName == null ? null : fSoapRequestorOperationName.get(obj);
    }

    /**
     * Same hierarchy walk, but the cache is checked only for null. The handle found for the first
     * object's class is reused for every later object, even one of an unrelated class.
     */
    public static Object getFSoapRequestorSoapEngineConfig(Object obj) throws NoSuchFieldException, IllegalAccessException {
        if (fSoapRequestorSoapEngineConfig == null) {
            Class clazz = obj.getClass();
            while (clazz != null) {
                try {
                    fSoapRequestorSoapEngineConfig = clazz.getDeclaredField(TibcoConstants.KF_SOAPREQUESTOR_SOAPENGINECONFIG);
                    fSoapRequestorSoapEngineConfig.setAccessible(true);
                    break;
                } catch (NoSuchFieldException e) {
                    clazz = clazz.getSuperclass();
                }
            }
        }

        return fSoapRequestorSoapEngineConfig == null ? null : fSoapRequestorSoapEngineConfig.get(obj);
    }

    /**
     * Resolves a declared field by the exact constant each time obj's class differs from the
     * cached declaring class. A missing field throws NoSuchFieldException; otherwise its value on
     * obj is returned.
     */
    public static Object getFSoapSendReceiveActivityRequestor(Object obj) throws NoSuchFieldException, IllegalAccessException {
        if (fSoapSendReceiveActivityRequestor == null ||
                !fSoapSendReceiveActivityRequestor.getDeclaringClass().equals(obj.getClass())) {
            Class clazz = obj.getClass();
            fSoapSendReceiveActivityRequestor = clazz.getDeclaredField(TibcoConstants.KF_SOAPSENDRECEIVEACTIVITY_REQUESTOR);
            if (fSoapSendReceiveActivityRequestor == null) {
                fSoapSendReceiveActivityRequestor = clazz.getField(TibcoConstants.KF_SOAPSENDRECEIVEACTIVITY_REQUESTOR);
            }
            fSoapSendReceiveActivityRequestor.setAccessible(true);
        }

        return fSoapSendReceiveActivityRequestor.get(obj);
    }

    /**
     * Same single-name declared lookup as the send-receive requestor getter, for the endpoint name
     * field of the service-config adapter.
     */
    public static Object getFSoapServiceConfigAdapterEndpointName(Object obj) throws NoSuchFieldException, IllegalAccessException {
        if (fSoapServiceConfigAdapterEndpointName == null ||
                !fSoapServiceConfigAdapterEndpointName.getDeclaringClass().equals(obj.getClass())) {
            Class clazz = obj.getClass();
            fSoapServiceConfigAdapterEndpointName = clazz.getDeclaredField(TibcoConstants.KF_SOAPSERVICECONFIGADAPTER_ENDPOINTNAME);
            if (fSoapServiceConfigAdapterEndpointName == null) {
                fSoapServiceConfigAdapterEndpointName = clazz.getField(TibcoConstants.KF_SOAPSERVICECONFIGADAPTER_ENDPOINTNAME);
            }
            fSoapServiceConfigAdapterEndpointName.setAccessible(true);
        }

        return fSoapServiceConfigAdapterEndpointName.get(obj);
    }

    /**
     * Same single-name declared lookup, for the soaplet's service-config field; the handle is
     * replaced whenever a different class is passed.
     */
    public static Object getFXDataAdapterSoapletISoapServiceConfig(Object obj) throws NoSuchFieldException, IllegalAccessException {
        if (fXDataAdapterSoapletISoapServiceConfig == null ||
                !fXDataAdapterSoapletISoapServiceConfig.getDeclaringClass().equals(obj.getClass())) {
            Class clazz = obj.getClass();
            fXDataAdapterSoapletISoapServiceConfig = clazz.getDeclaredField(TibcoConstants.KF_XDATAADAPTERSOAPLET_ISOAPSERVICECONFIG);
            if (fXDataAdapterSoapletISoapServiceConfig == null) {
                fXDataAdapterSoapletISoapServiceConfig = clazz.getField(TibcoConstants.KF_XDATAADAPTERSOAPLET_ISOAPSERVICECONFIG);
            }
            fXDataAdapterSoapletISoapServiceConfig.setAccessible(true);
        }

        return fXDataAdapterSoapletISoapServiceConfig.get(obj);
    }

    /**
     * Same single-name declared lookup, for the soaplet's operation name field.
     */
    public static Object getFXDataAdapterSoapletOperationName(Object obj) throws NoSuchFieldException, IllegalAccessException {
        if (fXDataAdapterSoapletOperationName == null ||
                !fXDataAdapterSoapletOperationName.getDeclaringClass().equals(obj.getClass())) {
            Class clazz = obj.getClass();
            fXDataAdapterSoapletOperationName = clazz.getDeclaredField(TibcoConstants.KF_XDATAADAPTERSOAPLET_OPERATIONNAME);
            if (fXDataAdapterSoapletOperationName == null) {
                fXDataAdapterSoapletOperationName = clazz.getField(TibcoConstants.KF_XDATAADAPTERSOAPLET_OPERATIONNAME);
            }
            fXDataAdapterSoapletOperationName.setAccessible(true);
        }

        return fXDataAdapterSoapletOperationName.get(obj);
    }

    /**
     * return this object getWorkflow method
     *
     * @param obj
     * @return Method method
     * @throws NoSuchMethodException
     */
    public static Method getKMJobGetWorkflow(Object obj) throws NoSuchMethodException {

        // Looks up the public no-argument method, which may be inherited, and returns the handle
        // for the caller to invoke. The handle is replaced whenever its declaring class differs
        // from obj's class, which is always the case for an inherited method.
        if (mJobGetWorkflow == null ||
                !mJobGetWorkflow.getDeclaringClass().equals(obj.getClass())) {
            mJobGetWorkflow = obj.getClass().getMethod(TibcoConstants.KM_JOB_GETWORKFLOW, EMPTY_CLASS_ARRAY);
            mJobGetWorkflow.setAccessible(true);
        }

        return mJobGetWorkflow;
    }

    /**
     * invokes the getConfigParms method on the object
     *
     * @param obj
     * @return config parm object
     * @throws NoSuchMethodException, InvocationTargetException, IllegalAccessException
     */
    public static Object getMActivityGetConfigParms(Object obj)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {

        // Null-only cache: the method resolved from the first object's class is reused for every
        // later call, then invoked with no arguments. An exception thrown inside the target
        // arrives wrapped in InvocationTargetException.
        if (mActivityGetConfigParms == null) {
            mActivityGetConfigParms = obj.getClass().getMethod(TibcoConstants.KM_ACTIVITY_GETCONFIGPARMS, EMPTY_CLASS_ARRAY);
            mActivityGetConfigParms.setAccessible(true);
        }
        return mActivityGetConfigParms.invoke(obj, EMPTY_OBJECT_ARRAY);
    }

    /**
     * @param obj
     * @param paramTypes
     * @param args
     * @return
     * @throws NoSuchMethodException
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     */
    public static Object getMAddRequestHeader(Object obj, Class[] paramTypes, Object args[])
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {

        // The cache is keyed only on class, so paramTypes matter only when a lookup happens. A
        // later call for the same class with different paramTypes reuses the earlier method, and
        // args must fit that method's parameters.
        if (mAddRequestHeader == null ||
                !mAddRequestHeader.getDeclaringClass().equals(obj.getClass())) {
            mAddRequestHeader = obj.getClass().getMethod("addRequestHeader", paramTypes);
            mAddRequestHeader.setAccessible(true);
        }
        return mAddRequestHeader.invoke(obj, args);
    }

    /**
     * get the attributegetStringvalue method for type
     *
     * @param obj
     * @return type method
     * @throws NoSuchMethodException
     */
    public static Method getMAttributeGetStringValue(Object obj)
            throws NoSuchMethodException {

        // Returns the public no-argument handle for callers to invoke; it is replaced whenever
        // obj's class is not its declaring class.
        if (mAttributeGetStringValue == null ||
                !mAttributeGetStringValue.getDeclaringClass().equals(obj.getClass())) {
            mAttributeGetStringValue = obj.getClass().getMethod(TibcoConstants.M_ATTRIBUTE_GETSTRINGVALUE, EMPTY_CLASS_ARRAY);
            mAttributeGetStringValue.setAccessible(true);
        }
        return mAttributeGetStringValue;
    }

    public static Method getMethodReflection(String mapValues, Class clazz, Class[] emptyClassArray,
            boolean isGetDeclaredMethod) {
        // Method counterpart of getFieldReflection. Each comma-separated candidate is trimmed in
        // place and passed to forEachSplitValue with the given parameter types, and the first
        // match is returned. Misses are caught there, so this returns null rather than throwing
        // when no name matches.
        Method method = null;
        String[] splitValues = mapValues.split(",");
        if (splitValues != null && splitValues.length > 0) {
            for (int i = 0; i < splitValues.length; i++) {
                splitValues[i] = splitValues[i].trim();
                String splitValue = splitValues[i];
                method = forEachSplitValue(splitValue, i, isGetDeclaredMethod, clazz, emptyClassArray, splitValues);
                if (method != null) {
                    return method;
                }
            }
        }
        return method;
    }

    /**
     * invokes the getLocalName method on an object
     *
     * @param obj
     * @return result of getLocalName.
     * @throws NoSuchMethodException
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     */
    public static Object getMExpandedNameGetLocalName(Object obj)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {

        // Null-only cache: the first object's class decides which getLocalName is invoked for all
        // later objects. The result is returned as an Object for the caller to cast.
        if (mExpandedNameGetLocalName == null) {
            mExpandedNameGetLocalName = obj.getClass().getMethod(
                    TibcoConstants.M_EXPANDEDNAME_GETLOCALNAME, EMPTY_CLASS_ARRAY);
            mExpandedNameGetLocalName.setAccessible(true);
        }
        return mExpandedNameGetLocalName.invoke(obj, EMPTY_OBJECT_ARRAY);
    }

    /**
     * invokes the getNamespaceURI method on an object
     *
     * @param obj
     * @return result of getNamespaceURI
     * @throws NoSuchMethodException, IllegalAccessException and InvocationTargetException
     */
    public static Object getMExpandedNameGetNamespaceURI(Object obj)
            throws NoSuchMethodException, IllegalAccessException,
            InvocationTargetException {

        // Re-resolved whenever obj's class is not the declaring class, then invoked with no
        // arguments.
        if (
                mExpandedNameGetNamespaceURI == null ||
                !mExpandedNameGetNamespaceURI.getDeclaringClass().equals(obj.getClass())) {
            mExpandedNameGetNamespaceURI = obj.getClass().getMethod(
                    TibcoConstants.KM_EXPANDEDNAME_GETNAMESPACEURI, EMPTY_CLASS_ARRAY);

            mExpandedNameGetNamespaceURI.setAccessible(true);
        }
        return mExpandedNameGetNamespaceURI.invoke(obj, EMPTY_OBJECT_ARRAY);
    }

    /**
     * invokes the declared getCurrentTrack method on the object.
     *
     * @param obj
     * @return result of getCurrentTrack.
     * @throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
     */
    public static Object getMGetCurrentTrack(Object obj)
            throws NoSuchMethodException, IllegalAccessException,
            InvocationTargetException {

        // Uses getDeclaredMethod, so getCurrentTrack must be declared by the first object's own
        // class, at any access level; an inherited one is not found. The null-only cache then
        // reuses that handle.
        if (mGetCurrentTrack == null) {
            mGetCurrentTrack = obj.getClass().getDeclaredMethod(
                    "getCurrentTrack", EMPTY_CLASS_ARRAY);
            mGetCurrentTrack.setAccessible(true);
        }
        return mGetCurrentTrack.invoke(obj, EMPTY_OBJECT_ARRAY);
    }

    /**
     * invokes the getData method on the object.
     *
     * @param obj
     * @return result of getData.
     */
    public static Object getMgetData(Object obj) throws NoSuchMethodException,
    IllegalAccessException, InvocationTargetException {

        // Looks up public getData once, from the first object's class, and reuses it for later
        // calls.
        if (mGetData == null) {
            mGetData = obj.getClass().getMethod("getData", EMPTY_CLASS_ARRAY);
            mGetData.setAccessible(true);
        }
        return mGetData.invoke(obj, EMPTY_OBJECT_ARRAY);
    }

    /**
     * invokes the getFullTaskName method on the object.
     *
     * @param obj
     * @return result of getFullTaskName.
     */
    public static Object getMGetFullTaskName(Object obj)
            throws NoSuchMethodException, IllegalAccessException,
            InvocationTargetException {

        // Same once-only public lookup, for getFullTaskName; the result is returned uninterpreted.
        if (mGetFullTaskName == null) {
            mGetFullTaskName = obj.getClass().getMethod("getFullTaskName",
                    EMPTY_CLASS_ARRAY);
            mGetFullTaskName.setAccessible(true);
        }
        return mGetFullTaskName.invoke(obj, EMPTY_OBJECT_ARRAY);
    }

    /**
     * Like getMAddRequestHeader: keyed on class only, so paramTypes apply only when a lookup
     * happens, and args must fit the cached method.
     */
    public static Object getMGetHeader(Object obj, Class[] paramTypes,
            Object[] args) throws NoSuchMethodException, IllegalAccessException,
            InvocationTargetException {

        if (mGetHeader == null ||
                !mGetHeader.getDeclaringClass().equals(obj.getClass())) {
            mGetHeader = obj.getClass().getMethod("getHeader", paramTypes);
            mGetHeader.setAccessible(true);
        }
        return mGetHeader.invoke(obj, args);
    }

    /**
     * return the getJMSMessageID method for type
     *
     * @param obj
     * @return type method
     */
    public static Method getmGetJMSMessageID(Object obj) throws NoSuchMethodException {

        // Returns the public getJMSMessageID handle for the caller to invoke; it is re-resolved
        // when obj's class differs from the declaring class.
        if (mGetJMSMessageID == null ||
                !mGetJMSMessageID.getDeclaringClass().equals(obj.getClass())) {
            mGetJMSMessageID = obj.getClass().getMethod("getJMSMessageID", EMPTY_CLASS_ARRAY);
            mGetJMSMessageID.setAccessible(true);
        }
        return mGetJMSMessageID;
    }

    /**
     * invokes the getStringProperty method on the object
     *
     * @param obj
     * @param paramTypes
     * @param args
     * @return result of getStringProperty
     * @throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
     */
    public static Object getMGetObjectProperty(Object obj, Class[] paramTypes,
            Object[] args) throws NoSuchMethodException, IllegalAccessException,
            InvocationTargetException {

        // The method looked up is getStringProperty, with the given paramTypes. It is resolved
        // once and reused whatever the later object's class or paramTypes.
        if (mGetObjectProperty == null) {
            mGetObjectProperty = obj.getClass().getMethod("getStringProperty", paramTypes);
            mGetObjectProperty.setAccessible(true);
        }
        return mGetObjectProperty.invoke(obj, args);
    }

    /**
     * invokes the getSoapMessage method.
     *
     * @param obj
     * @return result of getSoapMessage
     * @throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
     */
    public static Object getMMessageContextGetSoapMessage(Object obj)
            throws NoSuchMethodException, IllegalAccessException,
            InvocationTargetException {

        // Re-resolves the public no-argument method on a class change, then invokes it and returns
        // its result.
        if (mMessageContextGetSoapMessage == null ||
                !mMessageContextGetSoapMessage.getDeclaringClass().equals(obj.getClass())) {
            mMessageContextGetSoapMessage = obj.getClass().getMethod(
                    TibcoConstants.M_MESSAGECONTEXT_GETSOAPMESSAGE,
                    EMPTY_CLASS_ARRAY);
            mMessageContextGetSoapMessage.setAccessible(true);
        }
        return mMessageContextGetSoapMessage.invoke(obj, EMPTY_OBJECT_ARRAY);
    }

    /**
     * invokes the object getOperationName method
     *
     * @param obj
     * @return result of getOperationName
     * @throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
     */
    public static Object getMOperationContextGetOperationName(Object obj)
            throws NoSuchMethodException, IllegalAccessException,
            InvocationTargetException {

        // Null-only cache, so the first object's class decides the handle used for every later
        // call.
        if (mOperationContextGetOperationName == null) {
            mOperationContextGetOperationName = obj
                    .getClass()
                    .getMethod(TibcoConstants.KM_OPERATIONCONTEXT_GETOPERATIONNAME,
                            EMPTY_CLASS_ARRAY);
            mOperationContextGetOperationName.setAccessible(true);
        }
        return mOperationContextGetOperationName.invoke(obj, EMPTY_OBJECT_ARRAY);
    }

    /**
     * invokes the object setStringProperty method
     *
     * @param obj
     * @param paramTypes
     * @param args
     * @return result of setStringProperty
     * @throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
     */
    public static Object getMSetObjectProperty(Object obj, Class[] paramTypes,
            Object[] args) throws NoSuchMethodException, IllegalAccessException,
            InvocationTargetException {

        // Looks up setStringProperty with the given paramTypes once, then reuses it; the value
        // returned is whatever that call yields.
        if (mSetObjectProperty == null) {
            mSetObjectProperty = obj.getClass().getMethod("setStringProperty", paramTypes);
            mSetObjectProperty.setAccessible(true);
        }
        return mSetObjectProperty.invoke(obj, args);
    }

    /**
     * return SoapMessagegetSoapHeaderBlocks method for type
     *
     * @param obj
     * @return type method
     * @throws NoSuchMethodException
     */
    public static Method getMSoapMessageGetSoapHeaderBlocks(Object obj)
            throws NoSuchMethodException {

        // Returns the public no-argument handle for callers to invoke, replacing it when obj's
        // class is not its declaring class.
        if (mSoapMessageGetSoapHeaderBlocks == null ||
                !mSoapMessageGetSoapHeaderBlocks.getDeclaringClass().equals(obj.getClass())) {
            mSoapMessageGetSoapHeaderBlocks = obj
                    .getClass()
                    .getMethod(TibcoConstants.KM_SOAPMESSAGE_GETSOAPHEADERBLOCKS, EMPTY_CLASS_ARRAY);
            mSoapMessageGetSoapHeaderBlocks.setAccessible(true);
        }
        return mSoapMessageGetSoapHeaderBlocks;
    }

    /**
     * invokes the object getTransportContext method
     *
     * @param obj
     * @return result of getTransportContext
     * @throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
     */
    public static Object getMSoapMessageGetTransportContext(Object obj)
            throws NoSuchMethodException, IllegalAccessException,
            InvocationTargetException {

        // Null-only cache; the transport context is returned uninterpreted for the getters below.
        if (mSoapMessageGetTransportContext == null) {
            mSoapMessageGetTransportContext = obj.getClass().getMethod(
                    TibcoConstants.KM_SOAPMESSAGE_GETTRANSPORTCONTEXT,
                    EMPTY_CLASS_ARRAY);
            mSoapMessageGetTransportContext.setAccessible(true);
        }
        return mSoapMessageGetTransportContext.invoke(obj, EMPTY_OBJECT_ARRAY);
    }

    /**
     * invokes the object getConcreteWsdlNamespace method
     *
     * @param obj
     * @return result of getConcreteWsdlNamespace
     * @throws NoSuchMethodException, InvocationTargetException, IllegalAccessException
     */
    public static Object getMSoapServiceConfigGetConcreteWsdlNamespace(Object obj) throws NoSuchMethodException,
    IllegalAccessException, InvocationTargetException {
        // Re-resolves on a class change, then invokes with no arguments.
        if (mSoapServiceConfigGetConcreteWsdlNamespace == null ||
                !mSoapServiceConfigGetConcreteWsdlNamespace.getDeclaringClass().equals(obj.getClass())) {
            mSoapServiceConfigGetConcreteWsdlNamespace = obj.getClass().getMethod(
                    TibcoConstants.KM_SOAPSERVICECONFIG_GETCONCRETEWSDLNAMESPACE,
                    EMPTY_CLASS_ARRAY);
            mSoapServiceConfigGetConcreteWsdlNamespace.setAccessible(true);
        }
        return mSoapServiceConfigGetConcreteWsdlNamespace.invoke(obj, EMPTY_OBJECT_ARRAY);
    }

    /**
     * return Task getName method
     *
     * @param obj
     * @return task getName method
     * @throws NoSuchMethodException
     */
    public static Method getMTaskGetName(Object obj) throws NoSuchMethodException {

        // Returns the handle for the caller, re-resolving on a class change.
        if (mTaskGetName == null ||
                !mTaskGetName.getDeclaringClass().equals(obj.getClass())) {
            mTaskGetName = obj.getClass().getMethod(TibcoConstants.KM_TASK_GETNAME, EMPTY_CLASS_ARRAY);
            mTaskGetName.setAccessible(true);
        }
        return mTaskGetName;
    }

    /**
     * return the task getWorkFlow method
     *
     * @param obj
     * @return task getWorkFlow method
     * @throws NoSuchMethodException
     */
    public static Method getMTaskGetWorkflow(Object obj) throws NoSuchMethodException {

        // Same as getMTaskGetName, for the workflow accessor named by its constant.
        if (mTaskGetWorkflow == null ||
                !mTaskGetWorkflow.getDeclaringClass().equals(obj.getClass())) {
            mTaskGetWorkflow = obj.getClass().getMethod(TibcoConstants.KM_TASK_GETWORKFLOW, EMPTY_CLASS_ARRAY);
            mTaskGetWorkflow.setAccessible(true);
        }
        return mTaskGetWorkflow;
    }

    /**
     * invokes the transport context getTransportUri method
     *
     * @param obj
     * @return result of getTransportUri
     * @throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
     */
    public static Object getMTransportContextGetTransportUri(Object obj)
            throws NoSuchMethodException, IllegalAccessException,
            InvocationTargetException {

        // Null-only cache; the first object's class decides the handle reused for all later calls.
        if (mTransportContextGetTransportUri == null) {
            mTransportContextGetTransportUri = obj
                    .getClass()
                    .getMethod(TibcoConstants.KM_TRANSPORTCONTEXT_GETTRANSPORTURI,
                            EMPTY_CLASS_ARRAY);
            mTransportContextGetTransportUri.setAccessible(true);
        }
        return mTransportContextGetTransportUri.invoke(obj, EMPTY_OBJECT_ARRAY);
    }

    /**
     * invokes the transport context getUrl method
     *
     * @param obj
     * @return result of getUrl
     * @throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
     */
    public static Object getMTransportContextGetUrl(Object obj)
            throws NoSuchMethodException, IllegalAccessException,
            InvocationTargetException {

        // Same once-only public lookup, for the URL accessor named by its constant.
        if (mTransportContextGetUrl == null) {
            mTransportContextGetUrl = obj.getClass().getMethod(TibcoConstants.KM_TRANSPORTCONTEXT_GETURL, EMPTY_CLASS_ARRAY);
            mTransportContextGetUrl.setAccessible(true);
        }
        return mTransportContextGetUrl.invoke(obj, EMPTY_OBJECT_ARRAY);
    }

    /**
     * return the workflow getName method
     *
     * @param obj
     * @return workflow getName method
     * @throws NoSuchMethodException
     */
    public static Method getMworkflowGetName(Object obj) throws NoSuchMethodException {

        // Returns the public no-argument handle, replaced whenever obj's class is not its
        // declaring class.
        if (mWorkflowGetName == null ||
                !mWorkflowGetName.getDeclaringClass().equals(obj.getClass())) {
            mWorkflowGetName = obj.getClass().getMethod(TibcoConstants.KM_WORKFLOW_GETNAME, EMPTY_CLASS_ARRAY);
            mWorkflowGetName.setAccessible(true);
        }
        return mWorkflowGetName;
    }

    /**
     * invokes the declared getString method on the object
     *
     * @param obj
     * @param paramTypes
     * @param args
     * @return result of getString
     * @throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
     */
    public static Object getMXiChildGetString(Object obj, Class[] paramTypes,
            Object[] args) throws NoSuchMethodException, IllegalAccessException,
            InvocationTargetException {

        // Uses getDeclaredMethod with the given paramTypes, so the method must be declared by the
        // first object's own class with exactly those parameter types. The null-only cache then
        // reuses it for every later object and paramTypes.
        if (mXiChildGetString == null) {
            mXiChildGetString = obj.getClass().getDeclaredMethod(
                    TibcoConstants.KM_XICHILD_GETSTRING, paramTypes);

            mXiChildGetString.setAccessible(true);
        }
        return mXiChildGetString.invoke(obj, args);
    }

    /**
     * invokes the object getAttribute method
     *
     * @param obj
     * @param paramTypes
     * @param args
     * @return result of getAttribute
     * @throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
     */
    public static Object getMXiNodeGetAttribute(Object obj, Class[] paramTypes,
            Object[] args) throws NoSuchMethodException, IllegalAccessException,
            InvocationTargetException {

        // Keyed on class only; paramTypes are used only when a lookup happens, and args must fit
        // the cached method.
        if (mXiNodeGetAttribute == null ||
                !mXiNodeGetAttribute.getDeclaringClass().equals(obj.getClass())) {
            mXiNodeGetAttribute = obj.getClass().getMethod(TibcoConstants.KM_XINODE_GETATTRIBUTE, paramTypes);
            mXiNodeGetAttribute.setAccessible(true);
        }
        return mXiNodeGetAttribute.invoke(obj, args);
    }

    /**
     * invokes the XINode getName method
     *
     * @param obj
     * @return result of XINode getName
     * @throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
     */
    public static Object getMXiNodeGetName(Object obj)
            throws NoSuchMethodException, IllegalAccessException,
            InvocationTargetException {

        // Null-only cache, then invoked with no arguments.
        if (mXiNodeGetName == null) {
            mXiNodeGetName = obj.getClass().getMethod(
                    TibcoConstants.KM_XINODE_GETNAME, EMPTY_CLASS_ARRAY);
            mXiNodeGetName.setAccessible(true);
        }
        return mXiNodeGetName.invoke(obj, EMPTY_OBJECT_ARRAY);
    }

    /**
     * invokes the XINXmlElement getElement method
     *
     * @param obj
     * @return result of XINXmlElement getElement
     * @throws NoSuchMethodException, IllegalAccessException and InvocationTargetException
     */
    public static Object getMXinXmlElementGetElement(Object obj)
            throws NoSuchMethodException, IllegalAccessException,
            InvocationTargetException {

        // Re-resolves the public no-argument method on a class change, then invokes it.
        if (mXinXmlElementGetElement == null ||
                !mXinXmlElementGetElement.getDeclaringClass().equals(obj.getClass())) {
            mXinXmlElementGetElement = obj
                    .getClass()
                    .getMethod(TibcoConstants.KM_XINXMLELEMENT_GETELEMENT, EMPTY_CLASS_ARRAY);
            mXinXmlElementGetElement.setAccessible(true);
        }
        return mXinXmlElementGetElement.invoke(obj, EMPTY_OBJECT_ARRAY);
    }

    /**
     * invokes the xinXmlElement getXmlCursor method
     *
     * @param obj
     * @return result of xinXmlElement getXmlCursor
     * @throws NoSuchMethodException, IllegalAccessException and InvocationTargetException
     */
    public static Object getMXinXmlElementGetXmlCursor(Object obj)
            throws NoSuchMethodException, IllegalAccessException,
            InvocationTargetException {

        // Same pattern; the cursor returned here is the kind of object passed to the two xmlCursor
        // helpers below.
        if (mXinXmlElementGetXmlCursor == null ||
                !mXinXmlElementGetXmlCursor.getDeclaringClass().equals(obj.getClass())) {
            mXinXmlElementGetXmlCursor = obj
                    .getClass()
                    .getMethod(TibcoConstants.M_XINXMLELEMENT_GETXMLCURSOR, EMPTY_CLASS_ARRAY);
            mXinXmlElementGetXmlCursor.setAccessible(true);
        }
        return mXinXmlElementGetXmlCursor.invoke(obj, EMPTY_OBJECT_ARRAY);
    }

    /**
     * invokes the xmlCursor createElement method
     *
     * @param obj
     * @param paramTypes
     * @param args
     * @return result of xmlCursor createElement
     * @throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
     */
    public static Object getMXmlCursorCreateElement(Object obj, Class[] paramTypes,
            Object[] args) throws NoSuchMethodException, IllegalAccessException,
            InvocationTargetException {

        // Keyed on class only; the paramTypes given at the first lookup for a class decide which
        // overload later calls reuse.
        if (mXmlCursorCreateElement == null ||
                !mXmlCursorCreateElement.getDeclaringClass().equals(obj.getClass())) {
            mXmlCursorCreateElement = obj.getClass().getMethod(
                    TibcoConstants.M_XMLCURSOR_CREATEELEMENT, paramTypes);
            mXmlCursorCreateElement.setAccessible(true);
        }
        return mXmlCursorCreateElement.invoke(obj, args);
    }

    /**
     * invokes the xmlCursor setAttributeStringValue method.
     *
     * @param obj
     * @param paramTypes
     * @param args
     * @return result of xmlCursor setAttributeStringValue
     * @throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
     */
    public static Object getMXmlCursorSetAttributeStringValue(Object obj, Class[] paramTypes,
            Object[] args) throws NoSuchMethodException, IllegalAccessException,
            InvocationTargetException {

        // Same class-keyed caching as createElement: args must fit the parameters of whichever
        // overload was cached.
        if (mXmlCursorSetAttributeStringValue == null ||
                !mXmlCursorSetAttributeStringValue.getDeclaringClass().equals(obj.getClass())) {
            mXmlCursorSetAttributeStringValue = obj.getClass().getMethod(
                    TibcoConstants.M_XMLCURSOR_SETATTRIBUTESTRINGVALUE, paramTypes);
            mXmlCursorSetAttributeStringValue.setAccessible(true);
        }
        return mXmlCursorSetAttributeStringValue.invoke(obj, args);
    }

    /**
     * Uses getDeclaredMethod, so getCurrentAttributes must be declared by processContext's own
     * class. The method is synchronized, so another synchronized caller cannot swap the shared
     * handle between lookup and invoke.
     */
    public synchronized static final Object invokeCallProcessActivityGetCurrentAttributesMethod(Object processContext) throws IllegalAccessException,
    NoSuchMethodException, InvocationTargetException {
        boolean isDebugEnabled = sLogger.isDebugEnabled();
        if (mCallProcessActivityGetCurrentAttributes != null && mCallProcessActivityGetCurrentAttributes.getDeclaringClass().equals(processContext.getClass())) {
            if (isDebugEnabled) {
                sLogger.debug(THREAD_NAME + Thread.currentThread() + " getCurrentAttributes method is already present");
            }
        } else {
            if (isDebugEnabled) {
                sLogger.debug(THREAD_NAME + Thread.currentThread() + " Getting the getCurrentAttributes method ... ");
            }
            mCallProcessActivityGetCurrentAttributes = processContext.getClass().getDeclaredMethod("getCurrentAttributes", EMPTY_CLASS_ARRAY);
            mCallProcessActivityGetCurrentAttributes.setAccessible(true);
            if (isDebugEnabled) {
                sLogger.debug(THREAD_NAME + Thread.currentThread()
                + " Got the getCurrentAttributes method: " + mCallProcessActivityGetCurrentAttributes);
            }
        }
        if (isDebugEnabled) {
            sLogger.debug(THREAD_NAME + Thread.currentThread() + " invoking the getCurrentAttributes method ... ");
        }
        // The attributes object returned here is also what selects the runString parameter type in
        // the next step.
        Object currAttsObj = mCallProcessActivityGetCurrentAttributes.invoke(processContext, EMPTY_OBJECT_ARRAY);
        if (isDebugEnabled) {
            sLogger.debug(THREAD_NAME + Thread.currentThread()
            + " result of invoking the getCurrentAttributes method: currAttsObj: " + currAttsObj);
        }
        return currAttsObj;
    }

    /**
     * runString is looked up as declared by the runner's class, with one parameter whose type is
     * exactly currAttsObj's runtime class. getDeclaredMethod matches parameter types exactly, so a
     * runString declared with a supertype of that class is not found. The cache is keyed on the
     * runner's class alone.
     */
    public static final Object invokeCallProcessActivityRunStringMethod(Object runnerObject, Object currAttsObj) throws IllegalAccessException,
    NoSuchMethodException, InvocationTargetException {
        boolean isDebugEnabled = sLogger.isDebugEnabled();
        if (mCallProcessActivityRunString != null && mCallProcessActivityRunString.getDeclaringClass().equals(runnerObject.getClass())) {
            if (isDebugEnabled) {
                sLogger.debug(THREAD_NAME + Thread.currentThread()
                + " runner.runString method is already there: " + mCallProcessActivityRunString);
            }
        } else {
            if (isDebugEnabled) {
                sLogger.debug(THREAD_NAME + Thread.currentThread() + " Getting the runner.runString method ... ");
            }
            mCallProcessActivityRunString = runnerObject.getClass().getDeclaredMethod("runString", currAttsObj.getClass());
            mCallProcessActivityRunString.setAccessible(true);
            if (isDebugEnabled) {
                sLogger.debug(THREAD_NAME + Thread.currentThread()
                + " Got the runner.runString method: " + mCallProcessActivityRunString);
            }
        }
        if (isDebugEnabled) {
            sLogger.debug(THREAD_NAME + Thread.currentThread()
            + " invoking the runner.runString(job.getCurrentAttributes()) ... ");
        }
        // Returns whatever runString yields; resolveProcessNameDynamicOverrideProperty casts it to
        // String.
        Object strObj = mCallProcessActivityRunString.invoke(runnerObject, currAttsObj);
        if (isDebugEnabled) {
            sLogger.debug(THREAD_NAME + Thread.currentThread()
            + " result of invoking the runner.runString(job.getCurrentAttributes()): " + strObj);
        }
        return strObj;
    }

    /**
     * Drops the first character when s starts with charsToRemove. With "/", "/Sub/Proc" becomes
     * "Sub/Proc"; null, empty or non-matching strings come back unchanged. Only one character is
     * removed, so "//a" becomes "/a".
     */
    private static final String removeCharsFromStart(String s, String charsToRemove) {
        if (s != null && s.length() >= 1 && s.startsWith(charsToRemove)) {
            s = s.substring(1);
        }
        return s;
    }

    /**
     * Returns null when procNameXPath is null or blank, which tells
     * getFCallProcessActivityProcessName to use the static name. Otherwise it gets the current
     * attributes from processContext, reads the runner object from obj, calls runner.runString
     * with those attributes and strips one leading "/".
     */
    public static final String resolveProcessNameDynamicOverrideProperty(Object obj, Object processContext) throws NoSuchFieldException,
    IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        boolean isDebugEnabled = sLogger.isDebugEnabled();
        String procNameXPathVal = getFCallProcessActivityProcessNameXpathFieldValue(obj);
        String processName;
        if (procNameXPathVal != null && procNameXPathVal.trim().length() > 0) {
            sLogger.debug(THREAD_NAME + Thread.currentThread() + " Dynamic Override Property is specified");
            // The attributes must be obtained before runString is looked up, because their runtime
            // class is the parameter type used to find it.
            Object currAttsObj = invokeCallProcessActivityGetCurrentAttributesMethod(processContext);
            Object runnerObject = getFCallProcessActivityRunnerFieldValue(obj);
            Object strObj = invokeCallProcessActivityRunStringMethod(runnerObject, currAttsObj);
            if (isDebugEnabled) {
                sLogger.debug(THREAD_NAME + Thread.currentThread()
                + " Dynamic Process Name resolved: before removeCharsFromStart ->: " + strObj);
            }
            // The cast assumes runString returns a String or null. For example, "/Orders/Sub"
            // resolves to "Orders/Sub".
            processName = removeCharsFromStart((String) strObj, "/");
            if (sLogger.isDebugEnabled()) {
                sLogger.debug(THREAD_NAME + Thread.currentThread()
                + " Dynamic Process Name resolved: after removeCharsFromStart ->: " + processName);
            }
        } else {
            if (isDebugEnabled) {
                sLogger.debug(THREAD_NAME + Thread.currentThread() + " Dynamic Override Property is not specified");
            }
            processName = null;
        }
        return processName;

    }

    /**
     * All members are static, so the private constructor keeps the class from being instantiated.
     */
    private TibcoReflectionUtils() {
    }
}
