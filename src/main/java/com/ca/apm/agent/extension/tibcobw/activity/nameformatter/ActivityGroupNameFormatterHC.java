/*
 * Builds metric-name fragments and blame keys for TIBCO group activities (critical section, loop,
 * transaction and process groups) by reading their private state through reflection.
 * INameFormatter_format fills the {groupaction} and {processgroupaction} placeholders and caches
 * each computed name in the InvocationData, so later formatting of the same invocation reuses it.
 * getKey returns an array blame component built from the probed class name, the group's start flag
 * and its group-specific type. Loop and transaction types come from the group's configuration:
 * getLoopType and getTransactionType load the TIBCO classes once, then invoke a static XiChild
 * lookup keyed by a static ProcessModelSchema field. Most reflection handles are kept in static
 * fields, filled lazily on first use and shared by every instance.
 */
package com.ca.apm.agent.extension.tibcobw.activity.nameformatter;

import com.ca.apm.agent.extension.tibcobw.util.TibcoBWUtils;
import com.ca.apm.agent.extension.tibcobw.util.TibcoConstants;
import com.ca.apm.agent.extension.tibcobw.util.TibcoReflectionUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.ICacheableBlameKeyNameFormatter;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.cas.IBlameComponent;
import com.wily.introscope.agent.trace.hc2.ABlameComponent;
import com.wily.util.StringUtils;
import com.wily.util.feedback.IModuleFeedbackChannel;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Implementation of INameFormatter
 */
public class ActivityGroupNameFormatterHC implements ICacheableBlameKeyNameFormatter {

    /**
     * Loop-type value that getLoopType maps to code 2, which nameLoopGroup names
     * Repeat_onError_until_True.
     */
    private static final String ERROR_LOOP = "errorLoop";

    /**
     * Transaction-type values compared in getTransactionType: JDBC maps to 4, JMS to 3, JTA to 1
     * and XA to 2.
     */
    private static final String JDBC_TRANSACTION = "JDBCTransaction";

    private static final String JMS_TRANSACTION = "JMSTransaction";

    private static final String JTA_TRANSACTION = "JTATransaction";

    private static final String XA_TRANSACTION = "XATransaction";

    /**
     * Remaining loop-type values: inputLoop maps to 3, repeat to 4, while to 5, pickFirstGroup to
     * 6 and ifThenElse to 7.
     */
    private static final String INPUT_LOOP = "inputLoop";

    private static final String REPEAT = "repeat";

    private static final String KSTR_WHILE = "while";

    private static final String PICK_FIRST_GROUP = "pickFirstGroup";

    private static final String IF_THEN_ELSE = "ifThenElse";

    /**
     * Static XiChild getString(XiNode, ExpandedName) handle; readConfiguredTransactionType looks
     * it up again each time it reads a value and stores it here.
     */
    private static Method mthdGetString = null;

    private static Class clsXiNode = null;

    private static Class clsXiChild = null;

    private static Class clsExpName = null;

    /**
     * Static ProcessModelSchema fields whose values are the keys for the group type (fldGrpType)
     * and the transaction type (fldtGrpType); both are read with get(null).
     */
    private static Field fldGrpType = null;

    private static Field fldtGrpType = null;

    private static Class clsProcMdlSch = null;

    /**
     * Class names loaded through the calling thread's context class loader the first time
     * getLoopType or getTransactionType runs.
     */
    private static final String PROCMODE_LCLASSNAME = "com.tibco.pe.load.ProcessModelSchema";

    private static final String EXP_NAME_CLASSNAME = "com.tibco.xml.data.primitive.ExpandedName";

    private static final String XI_CHILD_CLASSNAME = "com.tibco.xml.datamodel.helpers.XiChild";

    private static final String XINODE_CLASSNAME = "com.tibco.xml.datamodel.XiNode";

    /**
     * Field handles resolved from the first group object seen and reused for later objects; a
     * later object whose class neither declares nor inherits that field makes Field.get throw
     * IllegalArgumentException.
     */
    private static Field fFldIsMultiple = null;

    private static Field fFldIsStart = null;

    /**
     * @param mthdGetString
     *            the mthdGetString to set
     */
    private static void setMthdGetString(Method mthdGetString) {
        ActivityGroupNameFormatterHC.mthdGetString = mthdGetString;
    }

    /**
     * @param clsXiNode
     *            the clsXiNode to set
     */
    private static void setClsXiNode(Class clsXiNode) {
        ActivityGroupNameFormatterHC.clsXiNode = clsXiNode;
    }

    /**
     * @param clsXiChild
     *            the clsXiChild to set
     */
    private static void setClsXiChild(Class clsXiChild) {
        ActivityGroupNameFormatterHC.clsXiChild = clsXiChild;
    }

    /**
     * @param clsExpName
     *            the clsExpName to set
     */
    private static void setClsExpName(Class clsExpName) {
        ActivityGroupNameFormatterHC.clsExpName = clsExpName;
    }

    /**
     * @param fldGrpType
     *            the fldGrpType to set
     */
    private static void setFldGrpType(Field fldGrpType) {
        ActivityGroupNameFormatterHC.fldGrpType = fldGrpType;
    }

    /**
     * @param fldtGrpType
     *            the fldtGrpType to set
     */
    private static void setFldtGrpType(Field fldtGrpType) {
        ActivityGroupNameFormatterHC.fldtGrpType = fldtGrpType;
    }

    /**
     * @param clsProcMdlSch
     *            the clsProcMdlSch to set
     */
    private static void setClsProcMdlSch(Class clsProcMdlSch) {
        ActivityGroupNameFormatterHC.clsProcMdlSch = clsProcMdlSch;
    }

    public ActivityGroupNameFormatterHC(IAgent agent) {
    }

    /**
     * @return the mthdGetString
     */
    private static Method getMthdGetString() {
        return mthdGetString;
    }

    /**
     * @return the clsXiNode
     */
    private static Class getClsXiNode() {
        return clsXiNode;
    }

    /**
     * @return the clsXiChild
     */
    private static Class getClsXiChild() {
        return clsXiChild;
    }

    /**
     * @return the clsExpName
     */
    private static Class getClsExpName() {
        return clsExpName;
    }

    /**
     * @return the fldGrpType
     */
    private static Field getFldGrpType() {
        return fldGrpType;
    }

    /**
     * @return the fldtGrpType
     */
    private static Field getFldtGrpType() {
        return fldtGrpType;
    }

    /**
     * @return the clsProcMdlSch
     */
    private static Class getClsProcMdlSch() {
        return clsProcMdlSch;
    }

    /**
     * @return the fFldIsMultiple
     */
    private static Field getfFldIsMultiple() {
        return fFldIsMultiple;
    }

    /**
     * @return the fFldIsStart
     */
    private static Field getfFldIsStart() {
        return fFldIsStart;
    }

    /**
     * @param fFldIsMultiple
     *            the fFldIsMultiple to set
     */
    private static void setfFldIsMultiple(Field fFldIsMultiple) {
        ActivityGroupNameFormatterHC.fFldIsMultiple = fFldIsMultiple;
    }

    /**
     * @param fFldIsStart
     *            the fFldIsStart to set
     */
    private static void setfFldIsStart(Field fFldIsStart) {
        ActivityGroupNameFormatterHC.fFldIsStart = fFldIsStart;
    }

    /**
     * Returns the transaction type string configured on the group, or null when the config
     * parameters or the schema key are null; the value comes from invoking the static getString
     * with (configParms, key).
     */
    private String readConfiguredTransactionType(Object objTransacGroup) throws NoSuchMethodException, IllegalAccessException,
            InvocationTargetException, NoSuchFieldException {
        String tranType = null;
        Object objconfigPara =  TibcoReflectionUtils.getMActivityGetConfigParms(objTransacGroup);
        if (getFldtGrpType() == null) {
            // Needs clsProcMdlSch to be loaded already, which getTransactionType does before
            // calling here.
            setFldtGrpType(clsProcMdlSch.getDeclaredField(TibcoConstants.KF_PROCESSMODELSCHEMA_TRANSACTION_TYPE));
            fldtGrpType.setAccessible(true);
        }
        // Static field, so the instance argument is ignored; the value is the key passed to
        // getString.
        Object objtGrpTyp = fldtGrpType.get(null);
        Object objtrantype = null;
        if (objtGrpTyp != null && objconfigPara != null) {
            setMthdGetString(clsXiChild.getDeclaredMethod(TibcoConstants.KM_XICHILD_GETSTRING, clsXiNode, clsExpName));
            getMthdGetString().setAccessible(true);
            objtrantype = mthdGetString.invoke(null, objconfigPara, objtGrpTyp);
            if (objtrantype != null) {
                // A non-String result would throw ClassCastException here, and the caller's catch
                // handles it.
                tranType = (String) objtrantype;
            }
        }

        return tranType;
    }

    /**
     * Same lookup as readConfiguredTransactionType, but keyed by the group-type schema field; here
     * the method handle is kept in a local and not cached.
     */
    private String readConfiguredLoopType(Object objLoopGroup) throws NoSuchMethodException, IllegalAccessException,
            InvocationTargetException, NoSuchFieldException {
        String loopType = null;
        Object objconfigPara = TibcoReflectionUtils.getMActivityGetConfigParms(objLoopGroup);
        if (getFldGrpType() == null) {
            // Needs clsProcMdlSch to be loaded already, which getLoopType does before calling
            // here.
            setFldGrpType(clsProcMdlSch.getDeclaredField(TibcoConstants.KF_PROCESSMODELSCHEMA_GROUP_TYPE));
            fldGrpType.setAccessible(true);
        }

        Object objgrpTyp = fldGrpType.get(null);
        Object objlooptype = null;
        if (objgrpTyp != null && objconfigPara != null) {
            Method mthdGetStr = clsXiChild.getDeclaredMethod(TibcoConstants.KM_XICHILD_GETSTRING, clsXiNode, clsExpName);
            mthdGetStr.setAccessible(true);
            objlooptype = mthdGetStr.invoke(null, objconfigPara, objgrpTyp);
        }

        if (objlooptype != null) {
            loopType = (String) objlooptype;
        }
        return loopType;
    }

    /**
     * Example: a multiple (shared lock) group at its end yields "Critical Section|Multiple
     * Group|unlock".
     */
    private String nameCriticalSectionGroup(Object objGroup, boolean isStart) throws NoSuchFieldException, IllegalAccessException {
        String name;
        if (isMultiple(objGroup)) {
            name = "Critical Section|Multiple Group|";
        } else {
            name = "Critical Section|Single Group|";
        }

        if (isStart) {
            name += "lock";
        } else {
            name += "unlock";
        }
        return name;
    }

    /**
     * getLoopType only returns 0 or 2 to 7, so one case always replaces the incoming name.
     * Example: a group configured as "while" at its start gets code 5 and returns
     * "While_true|Start".
     */
    private String nameLoopGroup(Object objGroup, boolean isStart, String name) throws NoSuchFieldException,
            IllegalAccessException, ClassNotFoundException, NoSuchMethodException, InvocationTargetException {
        int loopType = getLoopType(objGroup);

        switch (loopType) {

        case 2:
            name = "Repeat_onError_until_True|";
            break;

        case 4:
            name = "Repeat_until_True|";
            break;

        case 5:
            name = "While_true|";
            break;

        case 3:
            name = "iterate|";
            break;

        case 6:
            name = "Pick_First|";
            break;

        case 7:
            name = "IfElse|";
            break;

        case 0:
            name = "None|";
            break;
        }

        if (isStart) {
            name += "Start";
        } else {
            name += "End";
        }
        return name;
    }

    /**
     * Example: "XATransaction" maps to code 2, so the group's end yields "XA Transaction|End"; a
     * missing or unrecognised type gives code 0 and "Unknown Transaction Group|".
     */
    private String nameTransactionGroup(Object objGroup, boolean isStart) throws ClassNotFoundException, NoSuchMethodException,
            IllegalAccessException, InvocationTargetException, NoSuchFieldException {
        String name = null;
        int transactionType = getTransactionType(objGroup);

        switch (transactionType) {

        case 1:
            name = "JTA User Transaction|";
            break;

        case 2:
            name = "XA Transaction|";
            break;

        case 3:
            name = "JMS Transaction|";
            break;

        case 4:
            name = "JDBC Transaction|";
            break;
        case 0:
            name = "Unknown Transaction Group|";
            break;
        default:
            name = "Transaction|";
            break;
        }

        if (isStart) {
            name += "Start";
        } else {
            name += "End";
        }
        return name;
    }

    /**
     * Gets the action to be applied on the group activities.
     * 
     * @param idata
     *            the invocation data.
     * @param debugFlag
     *            whether debug logging is enabled.
     * @return the action.
     */
    public String getGroupAction(InvocationData idata, boolean debugFlag) {
        // Returned as it stands when the probed class matches no group kind, or when a failure
        // occurs before a name is built.
        String name = "Unknown";
        String probedClass = getProbedClass(idata);
        Object objGroup = idata.getInvocationObject();
        try {
            boolean isStart = isStartOfGroup(objGroup);

            // These are independent ifs, so if a class name contains more than one marker, the
            // last match decides the name.
            if (probedClass.contains("CriticalSectionGroup")) {
                name = nameCriticalSectionGroup(objGroup, isStart);
            }

            if (probedClass.contains("LoopGroup")) {
                name = nameLoopGroup(objGroup, isStart, name);
            }

            if (probedClass.contains("TransactionGroup")) {
                name = nameTransactionGroup(objGroup, isStart);
            }
            if (debugFlag) {
                TibcoBWUtils.getLogger().debug("ActionGroup: " + name);
            }

        } catch (Exception e) {
            // Any reflective or runtime failure is logged at debug level, and the name reached so
            // far is returned.
            TibcoBWUtils.getLogger().debug(e);
        }

        return name;
    }

    /**
     * Reuses a name already stored under the group-action key, recomputing only when none is
     * stored or the stored value is the UnknownGroupAction marker. The result is made resource
     * safe and written back, so the next format call for this invocation skips reflection.
     */
    private String getGroupActionNaming(InvocationData idata, boolean debugFlag) {
        String groupActionName = null;
        groupActionName = (String) idata.get("com.ca.apm.agent.extension.tibcobw.GroupActionNameKey");
        if (groupActionName == null || groupActionName.equals("UnknownGroupAction")) {
            groupActionName = getGroupAction(idata, debugFlag);
            if (groupActionName == null) {
                return "UnknownGroupAction";
            }
        }
        groupActionName = TibcoBWUtils.formatToBeResourceSafe(groupActionName);
        if (debugFlag) {
            TibcoBWUtils.getLogger().debug("Found ActionGroup Name: " + groupActionName);
        }
        idata.put("com.ca.apm.agent.extension.tibcobw.GroupActionNameKey", groupActionName);
        return groupActionName;
    }

    /**
     * Key layouts: [name, class, isStart] for process groups, [name, class, isStart, isMulti] for
     * critical sections, [name, class, loopType, isStart] for loops and [name, class,
     * transactionType, isStart] for transactions; any other class, or any caught reflective
     * exception, gives null.
     */
    public IBlameComponent getKey(IModuleFeedbackChannel feedback, String name, InvocationData idata) {

        String classname = getProbedClass(idata);
        Object objGroup = idata.getInvocationObject();

        try {
            // This is read before the class check, so even an unmatched class needs the
            // start-of-group field; runtime exceptions not listed below, such as a
            // NullPointerException for a null invocation object, propagate out of this method.
            boolean isStart = isStartOfGroup(objGroup);

            // Unlike getGroupAction, this is an else-if chain, so the first matching marker wins
            // and ProcessGroup is tested first.
            if (classname.contains("ProcessGroup")) {

                return ABlameComponent.getArrayInstance(new Object[] { name, classname, isStart });

            } else if (classname.contains("CriticalSectionGroup")) {

                boolean isMulti = isMultiple(objGroup);
                return ABlameComponent.getArrayInstance(new Object[] { name, classname, isStart, isMulti });

            } else if (classname.contains("LoopGroup")) {

                int loopType = getLoopType(objGroup);
                return ABlameComponent.getArrayInstance(new Object[] { name, classname, loopType, isStart });

            } else if (classname.contains("TransactionGroup")) {
                int transactionType = getTransactionType(objGroup);
                return ABlameComponent.getArrayInstance(new Object[] { name, classname, transactionType, isStart });
            }

        } catch (IllegalArgumentException ex) {
            TibcoBWUtils.getLogger().debug("IllegalArgumentException  " + ex.getMessage(), ex);
        } catch (SecurityException ex) {
            TibcoBWUtils.getLogger().debug("SecurityException " + ex.getMessage(), ex);
        } catch (IllegalAccessException ex) {
            TibcoBWUtils.getLogger().debug("IllegalAccessException " + ex.getMessage(), ex);
        } catch (NoSuchFieldException ex) {
            TibcoBWUtils.getLogger().debug("NoSuchFieldException " + ex.getMessage(), ex);
        } catch (ClassNotFoundException ex) {
            TibcoBWUtils.getLogger().debug("ClassNotFoundException " + ex.getMessage(), ex);
        } catch (NoSuchMethodException ex) {
            TibcoBWUtils.getLogger().debug("NoSuchMethodException " + ex.getMessage(), ex);
        } catch (InvocationTargetException ex) {
            TibcoBWUtils.getLogger().debug("InvocationTargetException " + ex.getMessage(), ex);
        }

        return null;

    }

    /*
     * 0 - None 2 - Repeat_onError_until_True 3 - Iterate 4 - Repeat_until_True 5 - While_true
     * 6 - Pick_First 7 - IfElse
     */
    private int getLoopType(Object objLoopGroup) throws NoSuchFieldException, IllegalAccessException,
            ClassNotFoundException, NoSuchMethodException, InvocationTargetException {

        // Each class is loaded once with the calling thread's context class loader; a missing
        // class throws ClassNotFoundException out to the caller.
        ClassLoader classloader = Thread.currentThread().getContextClassLoader();
        String loopType = null;

        if (clsXiChild == null) {
            setClsXiChild(classloader.loadClass(XI_CHILD_CLASSNAME));
        }

        if (clsExpName == null) {
            setClsExpName(classloader.loadClass(EXP_NAME_CLASSNAME));
        }

        if (clsProcMdlSch == null) {
            setClsProcMdlSch(classloader.loadClass(PROCMODE_LCLASSNAME));
        }

        if (clsXiNode == null) {
            setClsXiNode(classloader.loadClass(XINODE_CLASSNAME));
        }

        if (clsXiChild != null && clsExpName != null && clsProcMdlSch != null) {
            loopType = readConfiguredLoopType(objLoopGroup);
        }

        // A null loop type maps to 0 (None), as does any unrecognised string further down.
        if (loopType == null) {
            return 0;

        } else if (ERROR_LOOP.equals(loopType)) {
            return 2;
        } else if (REPEAT.equals(loopType)) {
            return 4;
        } else if (KSTR_WHILE.equals(loopType)) {
            return 5;
        } else if (INPUT_LOOP.equals(loopType)) {
            return 3;
        } else if (PICK_FIRST_GROUP.equals(loopType)) {
            return 6;
        } else if (IF_THEN_ELSE.equals(loopType)) {
            return 7;
        } else {
            return 0;
        }
    }

    public Object getObjectKey(IModuleFeedbackChannel feedback, int tracerIndex, InvocationData idata) {
        // No object key is produced; blame keys come from getKey.
        return null;
    }

    private String getProbedClass(InvocationData idata) {
        // The probe class name of the instrumented method is what the group-kind markers such as
        // "LoopGroup" are matched against.
        return idata.getProbeInformation().getProbeIdentification().getProbeClassName();
    }

    public String getProcessGroupAction(InvocationData idata) {
        // Gives "Start" or "End" only for process groups; other classes and any failure return
        // null.
        String name = null;

        String classname = idata.getProbeInformation().getProbeIdentification().getProbeClassName();

        Object objGroup = idata.getInvocationObject();
        try {
            boolean isStart = isStartOfGroup(objGroup);

            if (classname.contains("ProcessGroup")) {
                if (isStart) {
                    name = "Start";
                } else {
                    name = "End";
                }
            }

        } catch (Exception e) {
            TibcoBWUtils.getLogger().debug(e.getMessage(), e);
        }

        return name;
    }

    /**
     * Same caching as getGroupActionNaming under its own key; a null action returns the
     * UnknownFlowAction marker without storing it, so a later call recomputes.
     */
    private String getProcessGroupActionNaming(InvocationData idata, boolean debugFlag) {

        String groupProcessActionName = null;

        groupProcessActionName = (String) idata.get("com.ca.apm.agent.extension.tibcobw.ProcessGroupActionNameKey");

        if (groupProcessActionName == null || groupProcessActionName.equals("UnknownFlowAction")) {
            groupProcessActionName = getProcessGroupAction(idata);
            if (groupProcessActionName == null) {
                return "UnknownFlowAction";
            }
        }

        groupProcessActionName = TibcoBWUtils.formatToBeResourceSafe(groupProcessActionName);

        if (debugFlag) {
            TibcoBWUtils.getLogger().debug("Found ProcessActionGroup Name: " + groupProcessActionName);
        }

        idata.put("com.ca.apm.agent.extension.tibcobw.ProcessGroupActionNameKey", groupProcessActionName);

        return groupProcessActionName;
    }

    // 1 - JTA User Transaction
    // 2 - XA Transaction
    // 3 - JMS Transaction
    // 4 - JDBC Transaction
    private int getTransactionType(Object objTransacGroup) throws ClassNotFoundException, NoSuchMethodException,
            IllegalAccessException, InvocationTargetException, NoSuchFieldException {

        String tranType = null;

        // Loads the same four classes as getLoopType and shares the same static handles, so
        // whichever method runs first loads them.
        ClassLoader classloader = Thread.currentThread().getContextClassLoader();

        if (getClsXiChild() == null) {
            setClsXiChild(classloader.loadClass(XI_CHILD_CLASSNAME));
        }

        if (getClsExpName() == null) {
            setClsExpName(classloader.loadClass(EXP_NAME_CLASSNAME));
        }

        if (getClsProcMdlSch() == null) {
            setClsProcMdlSch(classloader.loadClass(PROCMODE_LCLASSNAME));
        }

        if (getClsXiNode() == null) {
            setClsXiNode(classloader.loadClass(XINODE_CLASSNAME));
        }

        if (clsXiChild != null && clsExpName != null && clsProcMdlSch != null) {
            tranType = readConfiguredTransactionType(objTransacGroup);
        }

        // Null, or any string outside the four known types, falls through to 0.
        if (tranType != null) {
            if (JTA_TRANSACTION.equals(tranType)) {
                return 1;
            } else if (XA_TRANSACTION.equals(tranType)) {
                return 2;
            } else if (JMS_TRANSACTION.equals(tranType)) {
                return 3;
            } else if (JDBC_TRANSACTION.equals(tranType)) {
                return 4;
            }
        }
        return 0;
    }

    /**
     * Formats the metric name.
     * 
     * @param metricName
     *            the metricname.
     * @param idata
     *            the invocationdata.
     * @return the metricname.
     */
    public String INameFormatter_format(String metricName, InvocationData idata) {

        String groupActionName = null;
        String groupProcessActionName = null;

        // metricName must be non-null, and a name with neither placeholder is returned unchanged.
        // Example: "Group|{groupaction}" for a "repeat" loop group at its end becomes "Group|"
        // followed by the resource-safe form of "Repeat_until_True|End".
        boolean debugFlag = TibcoBWUtils.getLogger().isDebugEnabled();
        if (metricName.indexOf("{groupaction}", 0) >= 0) {
            groupActionName = getGroupActionNaming(idata, debugFlag);
            metricName = StringUtils.replace(metricName, "{groupaction}", groupActionName);
        }

        // Both placeholders may appear in one name, and each is resolved through its own cached
        // key.
        if (metricName.indexOf("{processgroupaction}", 0) >= 0) {
            groupProcessActionName = getProcessGroupActionNaming(idata, debugFlag);
            metricName = StringUtils.replace(metricName, "{processgroupaction}", groupProcessActionName);
        }

        return metricName;

    }

    /**
     * True only when the lock field's string form contains "sharedLock"; a null lock counts as
     * single.
     */
    private boolean isMultiple(Object objCriticalSectionGroup) throws NoSuchFieldException, IllegalAccessException {

        if (getfFldIsMultiple() == null) {

            // The field name comes from TibcoConstants and is looked up on the runtime class of
            // the first critical section group seen.
            setfFldIsMultiple(objCriticalSectionGroup.getClass().getDeclaredField(
                    TibcoConstants.KF_CRITICALSECTIONGROUP_CRITICALSECTIONLOCK));
            fFldIsMultiple.setAccessible(true);
        }

        Object objisMultiple = fFldIsMultiple.get(objCriticalSectionGroup);

        if (objisMultiple != null && objisMultiple.toString().indexOf("sharedLock") != -1) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Reads the start flag declared on the direct superclass of the group's runtime class; null
     * reads as false, and a non-Boolean value throws ClassCastException.
     */
    private boolean isStartOfGroup(Object objectGroup) throws IllegalAccessException, NoSuchFieldException {
        boolean isstart = false;

        if (getfFldIsStart() == null) {
            setfFldIsStart(objectGroup.getClass().getSuperclass()
                    .getDeclaredField(TibcoConstants.KF_ACTIVITYGROUP_STARTOFGROUP));
            fFldIsStart.setAccessible(true);

        }

        Object objisstart = fFldIsStart.get(objectGroup);
        if (objisstart != null) {
            isstart = ((Boolean) objisstart).booleanValue();
        }

        return isstart;
    }
}
