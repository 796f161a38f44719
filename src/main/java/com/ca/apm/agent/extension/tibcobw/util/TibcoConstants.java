/*
 * Holds the shared constants for the TibcoBW agent extension: metric path fragments and metric
 * names, agent property keys, brace-wrapped placeholder tokens with their Unknown fallbacks, and
 * method and field names. String literals and primitives are compile-time constants that the
 * compiler copies into each caller. MODULE, the two arrays and every name fetched from the
 * helper's map are set when the class initializes, in textual order. The first read of any of
 * those non-constant fields runs all of them at once.
 */
package com.ca.apm.agent.extension.tibcobw.util;

import com.wily.util.feedback.Module;

/**
 * Final, with a private constructor, so it can only serve as a holder of static members; nothing
 * can subclass it or create an instance.
 */
public final class TibcoConstants {
    /**
     * Built once during class initialization and shared by every reader. Because it is not a
     * compile-time constant, reading it triggers the whole static initializer, including every
     * helper lookup further down.
     */
    public static final Module MODULE = new Module("TibcoBW");

    /**
     * Regular-expression form of the delimiter below. String.split treats a bare pipe as an empty
     * alternation and would split between every character, so the backslash escapes it:
     * "a|b".split(METRIC_SPLITTER) yields [a, b].
     */
    public static final String METRIC_SPLITTER = "\\|";
    public static final String DEFAULT = "default";

    public static final String ACTUAL_PATH = "Actual Path";
    /**
     * Literal separator between metric path segments. The path constants below are joined from it
     * at compile time, so changing it changes every derived path.
     */
    public static final String METRIC_DELIMITER = "|";

    public static final String K_ACTIVE = "Active";
    public static final String K_INACTIVE = "Inactive";
    public static final String K_FLOWCONTROLLED = "Flow-Controlled";
    public static final String KEMPTYSTRING = "";
    public static final String KSEQUENCESEPARATOR = ",";
    /**
     * The job metric names start with a colon so they attach directly to a preceding segment:
     * "Pool1" + K_RUNNING gives "Pool1:Running Jobs".
     */
    public static final String K_RUNNING = ":Running Jobs";
    public static final String K_CREATED = ":Created Jobs";
    public static final String K_JOBRATE = ":Jobs Created Per Hour";
    public static final String K_FLOWLIMIT = ":Flow Limit";
    public static final String K_UNKNOWNJOBPOOL = "UnknownJobPool";
    /**
     * Property keys are compared as whole strings, so each must stay character for character
     * identical to the name used in agent configuration.
     */
    public static final String KJOBMONITOR_ISENABLED = "com.ca.apm.agent.extension.tibcobw.jobmonitor.enabled";
    public static final String KSERIALIZATIONENABLED = "com.ca.apm.agent.extension.tibcobw.correlationserialization.enabled";
    public static final String KJOBMONITORFREQ_PROP = "com.ca.apm.agent.extension.tibcobw.jobmointor.frequency";
    /**
     * Evaluates to 30000. The multiplication is done in int and widened to long, and 30000 fits
     * well inside the int range.
     */
    public static final long KJOBMONTRFREQ_DEFAULT = 30 * 1000;
    /**
     * Resolves to "Tibco|Jobs|". The trailing delimiter lets the next segment be appended without
     * adding a separator.
     */
    public static final String KJOBMETRICPATH = "Tibco" + METRIC_DELIMITER + "Jobs" + METRIC_DELIMITER;
    public static final String KIS_SPAWN = "is_Spawned";
    /**
     * Begins with a space rather than a colon, so it reads as a trailing word: "Pool1" + K_APPJOBS
     * gives "Pool1 Process Starters".
     */
    public static final String K_APPJOBS = " Process Starters";
    public static final String K_POOLACTIVE = ":Active Jobs in Jobpool";
    public static final String K_POOLRUN = ":Running Jobs in Jobpool";
    public static final String K_POOLERRCNT = ":Job Error Count in Jobpool";
    public static final String K_COMPLETED = ":Completed Jobs";
    public static final String K_THCNT = ":Thread Count";
    public static final String K_STATEMETRIC = ":Process Starter State";
    public static final String K_MONITORED = ":Monitored Process Starters";
    /**
     * KMETRICSEPARATOR and KMETRICDIVIDER hold the same colon, the same character that prefixes
     * the job metric names above.
     */
    public static final String KMETRICSEPARATOR = ":";
    public static final String KMETRICDIVIDER = ":";
    /**
     * Fully qualified class names kept as strings; referring to a string constant loads no class.
     */
    public static final String KQUEUEPACKAGECLASSNAME = "com.tibco.tibrv.TibrvQueue";
    public static final String KQUEUEGROUPPACKAGECLASSNAME = "com.tibco.tibrv.TibrvQueueGroup";
    public static final String KQUEUEGROUPTYPE = "Queue Groups";
    public static final String KQUEUETYPE = "Queues";
    public static final String KQUEUEGROUPNAME = "TibrvQueueGroup";
    public static final String KQUEUENAME = "tibrvQueue";
    public static final String KQCURRENTEVENTMETRICNAME = "Current Events";
    public static final String KQDISCARDEDEVENTMETRICNAME = "Discarded Events";
    public static final String KQMAXEVENTMETRICNAME = "Maximum Events";
    /**
     * Defined from KQUEUEGROUPNAME, so both names always hold "TibrvQueueGroup" and cannot drift
     * apart.
     */
    public static final String KQUEUEGROUPCLASSNAME = KQUEUEGROUPNAME;
    /**
     * Expands to "Tibco|Transports|RV|Queues|", and the group variant below to
     * "Tibco|Transports|RV|Queue Groups|". Both end in the delimiter, ready for a following
     * segment.
     */
    public static final String KROOTQUEUEMETRICPATH = "Tibco" + METRIC_DELIMITER + "Transports" + METRIC_DELIMITER + "RV"
            + METRIC_DELIMITER + KQUEUETYPE + METRIC_DELIMITER;
    public static final String KROOTQUEUEGROUPMETRICPATH = "Tibco" + METRIC_DELIMITER + "Transports" + METRIC_DELIMITER
            + "RV" + METRIC_DELIMITER + KQUEUEGROUPTYPE + METRIC_DELIMITER;
    /**
     * Brace-wrapped tokens; the matching fallback texts for queue type and queue name are
     * KUNKNOWNQUEUETYPE and KUNKNOWNQUEUENAME below.
     */
    public static final String KQUEUETYPEPLACEHOLDER = "{queuetype}";
    public static final String KQUEUENAMEPLACEHOLDER = "{queuename}";
    public static final String KMESSAGESERVERNAME = "messageserver";
    public static final String KQGROUPTOTALEVENTMETRICNAME = "Total Current Events";
    public static final String KQGROUPDISCARDEDEVENTMETRICNAME = "Total Discarded Events";
    /**
     * Held as a char, which suits String.replace(char, char); for example "a:b".replace(':',
     * KRESOURCEREPLACEMENTCHAR) gives "a_b".
     */
    public static final char KRESOURCEREPLACEMENTCHAR = '_';
    /**
     * Key and placeholder for the subprocess name; KUNKNOWNSUBPROCESSNAME below is the fallback
     * text with the same subject.
     */
    public static final String KSUBPROCESSNAMEKEY = "com.ca.apm.agent.extension.tibcobw.SubprocessNameKey";
    public static final String KSUBPROCESSNAMEPLACEHOLDER = "{subprocessname}";

    public static final String KUNKNOWNQUEUETYPE = "UnknownQueueType";
    public static final String KUNKNOWNQUEUENAME = "UnknownQueue";
    public static final String KUNKNOWNSUBPROCESSNAME = "UnKnownSubprocessName";
    public static final String KUNKNOWNTASKACTIVITYNAME = "UnKnownActivityName";
    public static final String KUNKNOWNTASKNAME = "UnKnownTaskName";
    // ----------------------------------------------------------------------------------------------------------------
    // Tracer Strings

    public static final String KGROUP_START = "Start";
    public static final String KGROUP_END = "End";
    /**
     * KTRANSGROUPCLASS, KPROCESSGROUPCLASS, KCRITICLOOPCLASS and KLOOPGROUPCLASS hold unqualified
     * simple names, unlike the fully qualified queue class names above.
     */
    public static final String KTRANSGROUPCLASS = "TransactionGroup";

    /**
     * Unlike the other name keys, this one is a bare word with no package-style prefix.
     */
    public static final String KWORKFLOWNAMEKEY = "WorkFlowName";

    public static final String KTASKNAMEKEY = "com.ca.apm.agent.extension.tibcobw.TaskNameKey";
    public static final String KTASKNAMEPLACEHOLDER = "{taskname}";
    public static final String KTASKACTIVITYNAMEKEY = "com.ca.apm.agent.extension.tibcobw.ParentNameKey";
    public static final String KTASKACTIVITYNAMEPLACEHOLDER = "{parentprocessname}";

    public static final String KPROCESSGROUPCLASS = "ProcessGroup";

    /**
     * Each transaction group label ends with the delimiter, so "JMS Transaction|" can be followed
     * directly by another segment. KTRANS_GPUNKNOWN below has the same form.
     */
    public static final String KTRAN_GRPTYPE = "Transaction" + METRIC_DELIMITER;
    public static final String KTRANS_JMS_GRP = "JMS Transaction" + METRIC_DELIMITER;
    public static final String KTRANS_JDBC_GRP = "JDBC Transaction" + METRIC_DELIMITER;
    public static final String KTRANS_JTA_GRP = "JTA User Transaction" + METRIC_DELIMITER;
    public static final String KTRANS_XA_GRP = "XA Transaction" + METRIC_DELIMITER;

    /**
     * Prefix text that is joined to a following word, for example KTIBCOERROR + "Timeout" gives
     * "Tibco-Timeout".
     */
    public static final String KTIBCOERROR = "Tibco-";
    public static final String KTRANS_GPUNKNOWN = "Unknown Transaction Group" + METRIC_DELIMITER;
    /**
     * The loop type labels share the trailing delimiter, and their text uses underscores in place
     * of spaces, as in "Repeat_onError_until_True|".
     */
    public static final String KPICK_FIRST_TYPELOOP = "Pick_First" + METRIC_DELIMITER;
    public static final String KIFELSE_TYPELOOP = "IfElse" + METRIC_DELIMITER;
    public static final String KITERATE_TYPELOOP = "iterate" + METRIC_DELIMITER;
    public static final String KERROR_TYPELOOP = "Repeat_onError_until_True" + METRIC_DELIMITER;
    public static final String KWHILE_TYPELOOP = "While_true" + METRIC_DELIMITER;
    public static final String KREPEAT_TYPELOOP = "Repeat_until_True" + METRIC_DELIMITER;
    public static final String KNONE_TYPELOOP = "None" + METRIC_DELIMITER;

    /**
     * Group action token and key, with two fallbacks. KUNKNOWNPROCGROUPACTION reads
     * "UnknownFlowAction", so match on that value rather than on its name.
     */
    public static final String KGROUPACTIONNAMEPLACEHOLDER = "{groupaction}";
    public static final String KGROUPACTIONNAMEKEY = "com.ca.apm.agent.extension.tibcobw.GroupActionNameKey";
    public static final String KUNKNOWNGROUPACTION = "UnknownGroupAction";
    public static final String KUNKNOWNPROCGROUPACTION = "UnknownFlowAction";
    public static final String KPROCESSGROUPACTIONNAMEKEY = "com.ca.apm.agent.extension.tibcobw.ProcessGroupActionNameKey";
    public static final String KPROCESSGROUPACTIONNAMEPLACEHOLDER = "{processgroupaction}";

    public static final String KPROCESSNAMEKEY = "com.ca.apm.agent.extension.tibcobw.ProcessNameKey";
    public static final String KPROCESSNAMEPLACEHOLDER = "{processname}";
    public static final String KUNKNOWNPROCESSNAME = "UnknownProcessName";

    public static final String KOPERATIONNAMEKEY = "com.ca.apm.agent.extension.tibcobw.OperationNameKey";
    public static final String KOPERATIONNAMEPLACEHOLDER = "{operationname}";
    public static final String KUNKNOWNOPERATION = "UnknownOperationName";

    public static final String KNAMESPACEKEY = "com.ca.apm.agent.extension.tibcobw.NamespaceKey";
    public static final String KNAMESPACEPLACEHOLDER = "{namespace}";
    public static final String KUNKNOWNNAMESPACE = "UnknownNamespace";

    public static final String KFRONTENDURLPLACEHOLDER = "{frontendurl}";
    /**
     * This key uses the com.wily.soaextension prefix, not the extension's own com.ca.apm prefix.
     */
    public static final String KFRONTENDKEY = "com.wily.soaextension.frontend.name";
    public static final String KUNKNOWNFRONTEND = "UnknownURL";

    public static final String KSERVICENAMEPLACEHOLDER = "{servicename}";
    public static final String KSERVICENAMEKEY = "com.ca.apm.agent.extension.tibcobw.ServiceNameKey";
    public static final String KUNKNOWNWEBSERVICE = "UnknownServiceName";

    /**
     * Bare lower-case words equal to the service, namespace and operation placeholders without
     * their braces: "{" + KEPSERVICENAME + "}" equals KSERVICENAMEPLACEHOLDER, and the same holds
     * for the other two.
     */
    public static final String KEPSERVICENAME = "servicename";
    public static final String KEPNAMESPACE = "namespace";
    public static final String KEPOPERATIONNAME = "operationname";

    /**
     * The transport has a placeholder and a fallback but no key of its own here.
     */
    public static final String KTRANSPORTPLACEHOLDER = "{transport}";
    public static final String KUNKNOWNTRANSPORT = "UnknownTransport";

    public static final String KEMSSERVERNAMEKEY = "com.ca.apm.agent.extension.tibcobw.EMSServerKey";
    public static final String KEMSSERVERPLACEHOLDER = "{emsserver}";
    public static final String KUNKNOWNEMSSERVER = "UnknownTibcoEMSServer";

    // ----------------------------------------------------------------------------------------------------------------
    // Constant Values for Correlation
    public static final String KCORRELATIONJMSREADENABLED = "com.wily.introscope.agent.jmsheaderread.enabled";
    /**
     * With the key just above, these agent property keys form read and insertion pairs for JMS,
     * HTTP and SOAP headers.
     */
    public static final String KCORRELATIONJMSINSERTIONENABLED = "com.wily.introscope.agent.jmsheaderinsertion.enabled";
    public static final String KCORRELATIONHTTPREADENABLED = "com.wily.introscope.agent.httpheaderread.enabled";
    public static final String KCORRELATIONHTTPINSERTIONENABLED = "com.wily.introscope.agent.httpheaderinsertion.enabled";
    public static final String KCORRELATIONSOAPREADENABLED = "com.wily.introscope.agent.soapheaderread.enabled";
    public static final String KCORRELATIONSOAPINSERTIONENABLED = "com.wily.introscope.agent.soapheaderinsertion.enabled";
    public static final String A_PROCESSDEFNAME = "ProcessDefName";
    /**
     * Holds a namespace URI; the two constants after it are further local names and
     * CORRELATION_ID_KEY is a separate lookup string.
     */
    public static final String CORRELATION_NAMESPACE = "http://www.wilytech.com/";
    public static final String CORRELATION_ATTR_NAME = "CorID";
    public static final String CORRELATION_ID_NAME = "WSCorIDSOAPHeader";
    public static final String CORRELATION_ID_KEY = "CorIDForSOAPInvocation";

    /**
     * Ends with a colon and a space so text can follow: KSOAPFAULTSTRING + "Server" gives "SOAP
     * Fault: Server".
     */
    public static final String KSOAPFAULTSTRING = "SOAP Fault: ";
    // Transport

    public static final String KRELIABLETRANSPORTNAME = "Reliable";
    /**
     * The two transport class names are simple names, each followed by a display string:
     * TibrvCmQueueTransport by "Distributed Queue", TibrvCmTransport by "Certified".
     */
    public static final String KDISTRIBUTEDQUEUETRANSPORTCLASS = "TibrvCmQueueTransport";
    public static final String KDISTRIBUTEDQTRANSPORTNAME = "Distributed Queue";
    public static final String KCERTIFIEDTRANSPORTCLASS = "TibrvCmTransport";
    public static final String KCERTIFIEDTRANSPORTNAME = "Certified";

    public static final String KURLTOKENREPLACEMENTSTRING = "_";
    /**
     * Thirteen characters: twelve literal ones plus the comma taken from KSEQUENCESEPARATOR.
     * KURLTOKENREPLACEMENTSTRING above is a one-character string, not a char.
     */
    public static final String KURLTOKENS = ":@=&$-+!*'()" + KSEQUENCESEPARATOR;
    /**
     * Delimiters sit on both sides, so it fits between two segments: "A" + KCALLEDBACKENDS + "B"
     * gives "A|Called Backends|B".
     */
    public static final String KCALLEDBACKENDS = "|Called Backends|";

    /**
     * A single space, not an empty string.
     */
    public static final String KDEFAULTURL = " ";

    /**
     * Resolves to "Critical Section|Single Group|". The multiple variant differs only in its
     * second segment.
     */
    public static final String KCRITICGROUPSIMPLETYPE = "Critical Section" + METRIC_DELIMITER + "Single Group"
            + METRIC_DELIMITER;
    public static final String KCRITICGROUPMULTIPLETYPE = "Critical Section" + METRIC_DELIMITER + "Multiple Group"
            + METRIC_DELIMITER;

    // Critical Section Types: lock/unlock
    public static final String KCRITICALGRPLOCK = "lock";
    public static final String KCRITICALGRPUNLOCK = "unlock";

    public static final String KCRITICLOOPCLASS = "CriticalSectionGroup";
    public static final String KLOOPGROUPCLASS = "LoopGroup";

    /**
     * A key, distinct from the metric names after it. Those names carry a leading colon except
     * KERRORSMETRIC, and KBPERRORMETRICNAME is that same string under a second name.
     */
    public static final String KBPSTARTTIMEKEY = "com.ca.apm.agent.extension.tibcobw.BPstarttimeKey";
    public static final String KBPNAME = "business process";
    public static final String KBPCOMPLETEDMETRICNAME = ":Responses Per Interval";
    public static final String KERRORSMETRIC = "Errors Per Interval";
    public static final String KBPERRORMETRICNAME = KERRORSMETRIC;
    public static final String KBPLIVECOUNTMETRICNAME = ":Concurrent Invocations";
    public static final String KBPRESPONSETIMEMETRICNAME = ":Average Response Time (ms)";
    // ----------------------------------------------------------------------------------------------------------------
    public static final Class[] EMPTY_CLASS_ARRAY = new Class[0];
    public static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];

    public static final String KCONTEXT_M = "Context_M";

    // ----------------------------------------------------------------------------------------------------------------
    // Method Strings
    public static final String M_ONINVOKE = "onInvoke";
    public static final String M_GETNAME = "getName";
    public static final String M_ADD = "add";
    public static final String M_SIZE = "size";

    /**
     * The values are getStringProperty and setStringProperty, whatever the constant names suggest.
     */
    public static final String KM_GETOBJECTPROPERTY = "getStringProperty";
    public static final String KM_SETOBJECTPROPERTY = "setStringProperty";
    /**
     * From here on, many names are values fetched by key from the helper's map during class
     * initialization, in textual order. Keys start with M_ or F_, followed by a type and a member
     * name. If getInstance or getMap throws, this class fails to initialize, and every later use
     * of it fails as well.
     */
    public static final String KF_SOAPSENDRECEIVEACTIVITY_REQUESTOR = BWObfuscationHelper.getInstance()
            .getMap().get("F_SoapSendReceiveActivity_requestor");
    public static final String KM_ADDREQUESTHEADER = "addRequestHeader";
    public static final String M_XINXMLELEMENT_GETXMLCURSOR = BWObfuscationHelper.getInstance().getMap()
            .get("M_XinXmlElement_getXmlCursor");
    public static final String M_XMLCURSOR_SETATTRIBUTESTRINGVALUE = BWObfuscationHelper.getInstance()
            .getMap().get("M_XmlCursor_setAttributeStringValue");
    public static final String M_XMLCURSOR_CREATEELEMENT = BWObfuscationHelper.getInstance().getMap()
            .get("M_XmlCursor_createElement");
    public static final String M_XMLELEMENTHELPER_CREATEXMLELEMENT = BWObfuscationHelper.getInstance()
            .getMap().get("M_XmlElementHelper_createXmlElement");
    public static final String KM_EXPANDEDNAME_GETNAMESPACEURI = BWObfuscationHelper.getInstance().getMap()
            .get("M_ExpandedName_getNamespaceURI");
    public static final String KM_XINODE_GETNAME = BWObfuscationHelper.getInstance().getMap()
            .get("M_XiNode_getName");
    public static final String KM_XINODE_GETATTRIBUTE = BWObfuscationHelper.getInstance().getMap()
            .get("M_XiNode_getAttribute");
    public static final String KM_XICHILD_GETSTRING = BWObfuscationHelper.getInstance().getMap()
            .get("M_XiChild_getString");
    public static final String KM_XINXMLELEMENT_GETELEMENT = BWObfuscationHelper.getInstance().getMap()
            .get("M_XinXmlElement_getElement");
    /**
     * getHeader, getData, getValue and, below, getParameter are literals and skip the map.
     */
    public static final String KM_GETHEADER = "getHeader";
    public static final String KM_GETDATA = "getData";
    public static final String M_GETVALUE = "getValue";
    public static final String KM_TASK_GETWORKFLOW = BWObfuscationHelper.getInstance().getMap()
            .get("M_Task_getWorkflow");
    public static final String M_GETPARAMETER = "getParameter";
    public static final String KM_TASK_GETNAME = BWObfuscationHelper.getInstance().getMap()
            .get("M_Task_getName");
    public static final String KM_JOB_GETWORKFLOW = BWObfuscationHelper.getInstance().getMap()
            .get("M_Job_getWorkflow");
    public static final String KM_WORKFLOW_GETNAME = BWObfuscationHelper.getInstance().getMap()
            .get("M_Workflow_getName");
    public static final String KM_SOAPSERVICECONFIG_GETCONCRETEWSDLNAMESPACE = BWObfuscationHelper
            .getInstance().getMap().get("M_SoapServiceConfig_getConcreteWsdlNamespace");

    public static final String KM_OPERATIONCONTEXT_GETOPERATIONNAME = BWObfuscationHelper.getInstance()
            .getMap().get("M_OperationContext_getOperationName");
    /**
     * Two more literal names among the map-derived ones.
     */
    public static final String KM_GETFULLTASKNAME = "getFullTaskName";
    public static final String KM_GETCURRENTTRACK = "getCurrentTrack";

    public static final String KM_SOAPMESSAGE_GETSOAPHEADERBLOCKS = BWObfuscationHelper.getInstance().getMap()
            .get("M_SoapMessage_getSoapHeaderBlocks");
    public static final String KM_SOAPMESSAGE_GETTRANSPORTCONTEXT = BWObfuscationHelper.getInstance().getMap()
            .get("M_SoapMessage_getTransportContext");

    public static final String KM_CONTEXTUTILS_GETSOAPMESSAGEASSTRING = BWObfuscationHelper.getInstance()
            .getMap().get("M_ContextUtils_getSoapMessageAsString");

    public static final String KM_TRANSPORTCONTEXT_GETTRANSPORTURI = BWObfuscationHelper.getInstance()
            .getMap().get("M_TransportContext_getTransportUri");
    public static final String KM_TRANSPORTCONTEXT_GETURL = BWObfuscationHelper.getInstance().getMap()
            .get("M_TransportContext_getUrl");

    public static final String KM_ACTIVITY_GETCONFIGPARMS = BWObfuscationHelper.getInstance().getMap()
            .get("M_Activity_getConfigParms");
    public static final String M_ATTRIBUTE_GETSTRINGVALUE = BWObfuscationHelper.getInstance().getMap()
            .get("M_Attribute_getStringValue");

    public static final String M_EXPANDEDNAME_GETLOCALNAME = BWObfuscationHelper.getInstance().getMap()
            .get("M_ExpandedName_getLocalName");
    public static final String M_EXPANDEDNAME_MAKENAME = BWObfuscationHelper.getInstance().getMap()
            .get("M_ExpandedName_makeName");
    public static final String M_MESSAGECONTEXT_GETSOAPMESSAGE = BWObfuscationHelper.getInstance().getMap()
            .get("M_MessageContext_getSoapMessage");

    /**
     * The JobCreator keys name, in turn, created, completed, jobs running, creation rate, state
     * and flow limit, the same subjects as the colon-prefixed job metric suffixes near the top.
     */
    public static final String KM_JOBCREATOR_GETCREATED = BWObfuscationHelper.getInstance().getMap()
            .get("M_JobCreator_getCreated");
    public static final String KM_JOBCREATOR_GETCOMPLETED = BWObfuscationHelper.getInstance().getMap()
            .get("M_JobCreator_getCompleted");
    public static final String KM_JOBCREATOR_GETJOBSRUNNING = BWObfuscationHelper.getInstance().getMap()
            .get("M_JobCreator_getJobsRunning");
    public static final String KM_JOBCREATOR_GETJOBCREATIONRATE = BWObfuscationHelper.getInstance().getMap()
            .get("M_JobCreator_getJobCreationRate");
    public static final String KM_JOBCREATOR_GETSTATE = BWObfuscationHelper.getInstance().getMap()
            .get("M_JobCreator_getState");
    public static final String KM_JOBCREATOR_GETFLOWLIMIT = BWObfuscationHelper.getInstance().getMap()
            .get("M_JobCreator_getFlowLimit");

    /**
     * The JobPool keys cover active, running, error and thread counts, matching the jobpool
     * suffixes near the top, plus the pool name.
     */
    public static final String KM_JOBPOOL_GETACTIVEJOBCOUNT = BWObfuscationHelper.getInstance().getMap()
            .get("M_JobPool_getActiveJobCount");
    public static final String KM_JOBPOOL_GETRUNNINGJOBCOUNT = BWObfuscationHelper.getInstance().getMap()
            .get("M_JobPool_getRunningJobCount");
    public static final String KM_JOBPOOL_GETERRORCOUNT = BWObfuscationHelper.getInstance().getMap()
            .get("M_JobPool_getErrorCount");
    public static final String KM_JOBPOOL_GETTHREADCOUNT = BWObfuscationHelper.getInstance().getMap()
            .get("M_JobPool_getThreadCount");
    public static final String KM_JOBPOOL_GETNAME = BWObfuscationHelper.getInstance().getMap()
            .get("M_JobPool_getName");

    /**
     * The TibrvQueue keys cover count, discard amount and max events, the same subjects as the
     * Current, Discarded and Maximum Events names above, plus the queue name.
     */
    public static final String KM_TIBRVQUEUE_GETCOUNT = BWObfuscationHelper.getInstance().getMap()
            .get("M_TibrvQueue_getCount");
    public static final String KM_TIBRVQUEUE_GETDISCARDAMOUNT = BWObfuscationHelper.getInstance().getMap()
            .get("M_TibrvQueue_getDiscardAmount");
    public static final String KM_TIBRVQUEUE_GETMAXEVENTS = BWObfuscationHelper.getInstance().getMap()
            .get("M_TibrvQueue_getMaxEvents");
    public static final String KM_TIBRVQUEUE_GETNAME = BWObfuscationHelper.getInstance().getMap()
            .get("M_TibrvQueue_getName");

    /**
     * Literal identifiers ending in Method, not map lookups. There are eight of them, one of them
     * for process starters.
     */
    public static final String C_GETMEMORYUSAGEMETHOD = "GetMemoryUsageMethod";
    public static final String C_GETSTATUSMETHOD = "GetStatusMethod";
    public static final String C_GETEXECINFOMETHOD = "GetExecInfoMethod";
    public static final String C_GETSERVICEINFOSHAWKMETHOD = "GetServiceInfosHAWKMethod";
    public static final String C_GETPROCESSDEFSMETHOD = "GetProcessDefsMethod";
    public static final String C_GETPROCESSSTARTERSMETHOD = "GetProcessStartersMethod";
    public static final String C_GETPROCESSESMETHOD = "GetProcessesMethod";
    public static final String C_GETACTIVITIESMETHOD = "GetActivitiesMethod";

    /**
     * Field keys: each value comes from the map under an F_ key whose second part names the
     * declaring type.
     */
    public static final String F_REQUESTEXECUTOR_JAKARTATRANSPORT_CONTEXT = BWObfuscationHelper.getInstance()
            .getMap().get("F_RequestExecutor_JakartaTransportContext");
    public static final String F_TIBEMSSESSION_CONNECTION = BWObfuscationHelper.getInstance().getMap()
            .get("F_TibEMSSession_connection");

    public static final String KF_SOAPREQUESTOR_OPERATIONNAME = BWObfuscationHelper.getInstance().getMap()
            .get("F_SoapRequestor_operationName");
    public static final String KF_SOAPREQUESTOR_ISOAPSERVICECONFIG = BWObfuscationHelper.getInstance().getMap()
            .get("F_SoapRequestor_ISoapServiceConfig");
    public static final String KF_SOAPREQUESTOR_SOAPENGINECONFIG = BWObfuscationHelper.getInstance().getMap()
            .get("F_SoapRequestor_SoapEngineConfig");

    public static final String KF_XDATAADAPTERSOAPLET_ISOAPSERVICECONFIG = BWObfuscationHelper.getInstance()
            .getMap().get("F_XDataAdapterSoaplet_ISoapServiceConfig");
    public static final String KF_XDATAADAPTERSOAPLET_OPERATIONNAME = BWObfuscationHelper.getInstance()
            .getMap().get("F_XDataAdapterSoaplet_operationName");

    public static final String KF_DEFAULTSOAPAPPLICATION_HEADERSOAPLET = BWObfuscationHelper.getInstance()
            .getMap().get("F_DefaultSoapApplication_headerSoaplet");

    public static final String KF_DEFAULTSOAPAPPLICATION_BODYSOAPLET = BWObfuscationHelper.getInstance()
            .getMap().get("F_DefaultSoapApplication_bodySoaplet");

    public static final String KF_DEFAULTXDATASOAPLETFINISHER_SOAPMESSAGE = BWObfuscationHelper.getInstance()
            .getMap().get("F_DefaultXDataSoapletFinisher_SoapMessage");
    public static final String KF_DEFAULTXDATASOAPLETFINISHER_OPERATIONCONTEXT = BWObfuscationHelper
            .getInstance().getMap().get("F_DefaultXDataSoapletFinisher_OperationContext");
    public static final String KF_DEFAULTXDATASOAPLETFINISHER_ISOAPSERVICECONFIG = BWObfuscationHelper
            .getInstance().getMap().get("F_DefaultXDataSoapletFinisher_ISoapServiceConfig");

    public static final String KF_SOAPENDPOINTCONFIGURATION_KSTRING = BWObfuscationHelper.getInstance()
            .getMap().get("F_SoapEndpointConfiguration_kString");
    public static final String KF_SOAPSERVICECONFIGADAPTER_ENDPOINTNAME = BWObfuscationHelper.getInstance()
            .getMap().get("F_SoapServiceConfigAdapter_endpointName");

    public static final String KF_SOAPHTTPREQUESTOR_SOAPENDPOINTCONFIG = BWObfuscationHelper.getInstance()
            .getMap().get("F_SoapHttpRequestor_SoapEndpointConfig");

    /**
     * Two field keys with no type segment in the key, unlike the other F_ keys.
     */
    public static final String KF_HAWKMICROAGENTMETHODFIELD = BWObfuscationHelper.getInstance().getMap()
            .get("F_hawkMicroAgentMethodField");
    public static final String KF_HAWKMICROAGENTFIELD = BWObfuscationHelper.getInstance().getMap()
            .get("F_hawkMicroAgentField");

    public static final String KF_SOAPCOMMONCONFIG_WSDLNAMESPACE = BWObfuscationHelper.getInstance().getMap()
            .get("F_SoapCommonConfig_wsdlNamespace");
    /**
     * Fetched under the key F_Job_M; KCONTEXT_M above is an unrelated literal.
     */
    public static final String KF_JOB_M = BWObfuscationHelper.getInstance().getMap().get("F_Job_M");
    public static final String KF_ACTIVITYGROUP_STARTOFGROUP = BWObfuscationHelper.getInstance().getMap()
            .get("F_ActivityGroup_startOfGroup");
    public static final String KF_PROCESSMODELSCHEMA_GROUP_TYPE = BWObfuscationHelper.getInstance().getMap()
            .get("F_ProcessModelSchema_GROUP_TYPE");
    public static final String KF_PROCESSMODELSCHEMA_TRANSACTION_TYPE = BWObfuscationHelper.getInstance()
            .getMap().get("F_ProcessModelSchema_TRANSACTION_TYPE");
    public static final String KF_JOBDATA_PROCESSINSTANCEVARS = BWObfuscationHelper.getInstance().getMap()
            .get("F_JobData_processInstanceVars");
    public static final String KF_CALLCUSTOMPROCESSACTIVITY_PROCESSNAME = BWObfuscationHelper.getInstance()
            .getMap().get("F_CallCustomProcessActivity_processName");
    public static final String KF_CALLPROCESSACTIVITY_PROCESSNAME = BWObfuscationHelper.getInstance().getMap()
            .get("F_CallProcessActivity_processName");
    public static final String KF_CRITICALSECTIONGROUP_CRITICALSECTIONLOCK = BWObfuscationHelper.getInstance()
            .getMap().get("F_CriticalSectionGroup_criticalSectionLock");

    public static final String KF_SOAPENGINECONFIG_URLTOSERVICECONFIGLISTMAP = BWObfuscationHelper
            .getInstance().getMap().get("F_SoapEngineConfig_urlToServiceConfigListMap");
    public static final String KF_PROCESSSTARTER_LONG = BWObfuscationHelper.getInstance().getMap()
            .get("F_ProcessStarter_Long");

    public static final String KF_TIBRVQUEUEGROUP_QUEUES = BWObfuscationHelper.getInstance().getMap()
            .get("F_TibrvQueueGroup_queues");

    /**
     * Protected rather than public, and holding a single colon, the same character as
     * KMETRICSEPARATOR.
     */
    protected static final char[] KILLEGALRESOURCECHARS = {':'};

    /**
     * Resolves to "Tibco|Hawk Metrics" with no trailing delimiter, unlike KJOBMETRICPATH, so a
     * separator must be added before the next segment.
     */
    public static final String TIBCO_HAWK_PATH = "Tibco" + METRIC_DELIMITER + "Hawk Metrics";

    // Hawk Constants
    public static final String TIBCOBW_ACTIVITIES_CLAMP_HOTPROPERTY_KEY = "introscope.agent.tibcobw.activities.clamp";
    /**
     * Clamp keys for activities and processes; only the process clamp has a default declared here.
     */
    public static final String TIBCOBW_PROCESS_CLAMP_HOTPROPERTY_KEY = "introscope.agent.tibcobw.processes.clamp";

    public static final int TIBCOBW_PROCESS_CLAMP_HOTPROPERTY_KEY_DEFAULT_VAL = 200;
    /**
     * Hawk monitor keys: one enable key, one frequency key and seven item keys. Their last
     * segments match seven of the eight C_ identifiers above; process starters has no key.
     */
    public static final String KHAWKMONITORPROPERTY = "com.ca.apm.agent.extension.tibcobw.hawkmonitor.enabled";
    public static final String KHAWKMONITORFREQUENCYPROPERTY = "com.ca.apm.agent.extension.tibcobw.hawkmonitor.frequency";
    public static final String KHAWKMONITORPROCESSESPROPERTY = "com.ca.apm.agent.extension.tibcobw.hawkmonitor.processes";
    public static final String KHAWKMONITORPROCESSDEFSPROPERTY = "com.ca.apm.agent.extension.tibcobw.hawkmonitor.processdefs";
    public static final String KHAWKMONITOREXECINFOPROPERTY = "com.ca.apm.agent.extension.tibcobw.hawkmonitor.execinfo";
    public static final String KHAWKMONITORSERVICEINFOSPROPERTY = "com.ca.apm.agent.extension.tibcobw.hawkmonitor.serviceinfos";
    public static final String KHAWKMONITORSTATUSPROPERTY = "com.ca.apm.agent.extension.tibcobw.hawkmonitor.status";
    public static final String KHAWKMONITORMEMORYUSAGEPROPERTY = "com.ca.apm.agent.extension.tibcobw.hawkmonitor.memoryusage";
    public static final String KHAWKMONITORACTIVITIESPROPERTY = "com.ca.apm.agent.extension.tibcobw.hawkmonitor.activities";

    public static final String KMBBSENABLED = "com.ca.apm.agent.extension.tibcobw.mbbs.enabled";
    /**
     * Fully qualified class names held as strings, like the queue class names above, so referring
     * to them loads nothing.
     */
    public static final String C_AMIPARAMETERLIST = "COM.TIBCO.hawk.ami.AmiParameterList";
    public static final String C_AMIPARAMETER = "COM.TIBCO.hawk.ami.AmiParameter";

    /**
     * Private and empty, so no instance can be created from outside.
     */
    private TibcoConstants() {

    }

}
