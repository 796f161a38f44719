/*
 * Fills the {groupaction} and {processgroupaction} placeholders of a metric name spec with labels
 * for the Tibco group activity being traced. Substrings of the probe class name pick the group
 * kind. A boolean field on the invoked object's superclass decides start versus end. Loop and
 * transaction kinds come from reflectively calling a static getString on the activity's config
 * node. Reflection handles are cached in static fields shared by all instances, and each resolved
 * label is stored in the InvocationData so later formats reuse it.
 */
package com.ca.apm.agent.extension.tibcobw.activity.nameformatter;

import com.ca.apm.agent.extension.tibcobw.util.TibcoBWUtils;
import com.ca.apm.agent.extension.tibcobw.util.TibcoConstants;
import com.ca.apm.agent.extension.tibcobw.util.TibcoReflectionUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.INameFormatter;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.util.StringUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ActivityGroupNameFormatterField implements INameFormatter {
   private static final String START = "Start";

   private IAgent agent;
   /**
    * Reflection handles cached statically and shared by every instance, filled lazily on first
    * use. The classes come from the context class loader of the first thread that needs them.
    */
   private static Class clsXiChild = null;
   private static Class clsExpName = null;
   private static Class clsProcMdlSch = null;
   private static Class clsXiNode = null;
   private static Field fFldIsStart = null;
   private static Field fFldIsMultiple = null;
   private static Field fldGrpType = null;
   private static Field fldtGrpType = null;
   private static Method mthdGetString = null;

   /**
    * Loads each of the four Tibco classes only while its cache is still null. loadClass throws
    * when a class is missing, so a failure leaves the later caches empty and they are retried on
    * the next call.
    */
   private void assignClassVariables(ClassLoader cl) throws ClassNotFoundException {

      if (getClsXiChild() == null) {
         setClsXiChild(cl.loadClass("com.tibco.xml.datamodel.helpers.XiChild"));
      }
      if (getClsExpName() == null) {
         setClsExpName(cl.loadClass("com.tibco.xml.data.primitive.ExpandedName"));
      }
      if (getClsProcMdlSch() == null) {
         setClsProcMdlSch(cl.loadClass("com.tibco.pe.load.ProcessModelSchema"));
      }
      if (getClsXiNode() == null) {
         setClsXiNode(cl.loadClass("com.tibco.xml.datamodel.XiNode"));
      }
   }


   /**
    * The lock field decides single versus multiple, and blnStart picks lock or unlock; e.g. a
    * shared lock at group start gives "Critical Section|Multiple Group|lock".
    */
   private String checkCriticalSection(Object object, boolean blnStart) throws NoSuchFieldException, IllegalAccessException {
      String activityName = null;

      if (isMultiple(object)) {
         activityName = "Critical Section|Multiple Group|";
      } else {
         activityName = "Critical Section|Single Group|";
      }

      if (blnStart) {
         //start
         activityName += "lock";
      } else {

         //end
         activityName += "unlock";
      }
      return activityName;
   }

   /**
    * Maps the code from getValueOnString to a loop label and appends Start or End; e.g.
    * "inputLoop" gives 3, so a group start yields "iterate|Start". Codes outside the switch fall
    * to "undefined|".
    */
   private String checkLoopGroup(int value, boolean blnStart) {
      String activityName = null;

      switch (value) {
         case 0:
            activityName = "None|";
            break;
         case 2:
            activityName = "Repeat_onError_until_True|";
            break;
         case 3:
            activityName = "iterate|";
            break;
         case 4:
            activityName = "Repeat_until_True|";
            break;
         case 5:
            activityName = "While_true|";
            break;
         case 6:
            activityName = "Pick_First|";
            break;
         case 7:
            activityName = "IfElse|";
            break;
         default:
            activityName = "undefined|";
            break;
      }

      if (blnStart) {
         //start
         activityName += "Start";
      } else {

         //end
         activityName += "End";
      }
      return activityName;
   }


   /**
    * Builds "<kind>|Start" or "<kind>|End" from the code returned by getTransactionType; e.g.
    * "JDBCTransaction" gives 4 and, at group end, "JDBC Transaction|End". A missing or
    * unrecognised type gives 0, the Unknown label.
    */
   private String checkTransGroup(Object object, ClassLoader cl, boolean blnStart) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, NoSuchFieldException {
      String activityName = null;

      int tranType = getTransactionType(object, cl);

      switch (tranType) {
         case 0:
            //case = Unknown
            activityName = "Unknown Transaction Group|";
            break;
         case 1:
            //case = JTA User Transaction
            activityName = "JTA User Transaction|";
            break;
         case 2:
            activityName = "XA Transaction|";
            break;
         case 3:
            activityName = "JMS Transaction|";
            break;
         case 4:
            activityName = "JDBC Transaction|";
            break;
         default:
            activityName = "Transaction|";
            break;
      }

      if (blnStart) {
         //start
         activityName += START;
      } else {

         //end
         activityName += "End";
      }
      return activityName;
   }

   /**
    * Exact, case-sensitive match on the configured transaction type string; anything else maps to
    * 0.
    */
   private int checkTranType(String type) {
      if ("JTATransaction".equals(type)) {
         return 1;
      } else if ("XATransaction".equals(type)) {
         return 2;
      } else if ("JMSTransaction".equals(type)) {
         return 3;
      } else if ("JDBCTransaction".equals(type)) {
         return 4;
      }
      return 0;
   }

   public ActivityGroupNameFormatterField(IAgent agent) {
      this.agent = agent;
   }

   private static Class getClsExpName() {
      return clsExpName;
   }

   private static Class getClsProcMdlSch() {
      return clsProcMdlSch;
   }

   /**
    * Starts from "Unknown" so that a thrown lookup still returns a label; reflection failures are
    * caught and logged at debug level only.
    */
   public String getGroupAction(InvocationData idInfo, boolean debugMode) {
      String actionGroup = "Unknown";

      String probeClassName = idInfo.getProbeInformation().getProbeIdentification().getProbeClassName();
      Object object = idInfo.getInvocationObject();

      ClassLoader cl = Thread.currentThread().getContextClassLoader();
      try {
         // Start/end is read before the probe name is checked, so a failed read of the start field
         // aborts every group kind.
         boolean blnStart = isStartOfGroup(object);
         // These are independent ifs, so if a probe name matched several substrings the last
         // matching check wins: TransactionGroup over LoopGroup over CriticalSectionGroup.
         if (probeClassName.contains("CriticalSectionGroup")) {
            actionGroup = checkCriticalSection(object, blnStart);
         }
         if (probeClassName.contains("LoopGroup")) {
            int value = getLoopType(object, cl);
            actionGroup = checkLoopGroup(value, blnStart);
         }
         if (probeClassName.contains("TransactionGroup")) {
            //Need to check the group for Start and end
            actionGroup = checkTransGroup(object, cl, blnStart);
         }
         if (debugMode) {
            TibcoBWUtils.getLogger().debug("ActionGroup: " + actionGroup);
         }
      } catch (Exception e) {
         TibcoBWUtils.getLogger().debug(e);
      }
      return actionGroup;
   }


   private String getGroupActionNaming(InvocationData idInfo, boolean debugMode) {
      String sActionName = null;

      // A label cached by an earlier format of this invocation is reused unless it is absent or
      // the UnknownGroupAction marker.
      sActionName = (String) idInfo.get("com.ca.apm.agent.extension.tibcobw.GroupActionNameKey");

      if (sActionName == null || sActionName.equals("UnknownGroupAction")) {
         //Try and search for the group action name
         sActionName = getGroupAction(idInfo, debugMode);

      }

      if (sActionName == null) {
         return "UnknownGroupAction";
      }


      sActionName = TibcoBWUtils.formatToBeResourceSafe(sActionName);

      if (debugMode) {
         TibcoBWUtils.getLogger().debug("Found ActionGroup Name: " + sActionName);
      }

      // Caching here lets later formats of the same InvocationData skip the reflection.
      idInfo.put("com.ca.apm.agent.extension.tibcobw.GroupActionNameKey", sActionName);

      return sActionName;
   }

   /**
    * Reads the loop kind string from the activity's config node and maps it with getValueOnString.
    * When the node, the schema constant or the result is null, the string stays null and the code
    * is 0.
    */
   private int getLoopType(Object object, ClassLoader cl) throws NoSuchFieldException, IllegalAccessException, ClassNotFoundException, NoSuchMethodException, InvocationTargetException {
      String grpTy = null;

      if (clsXiChild == null) {
         setClsXiChild(cl.loadClass("com.tibco.xml.datamodel.helpers.XiChild"));
      }
      if (clsExpName == null) {
         setClsExpName(cl.loadClass("com.tibco.xml.data.primitive.ExpandedName"));
      }
      if (clsProcMdlSch == null) {
         setClsProcMdlSch(cl.loadClass("com.tibco.pe.load.ProcessModelSchema"));
      }
      if (clsXiNode == null) {
         setClsXiNode(cl.loadClass("com.tibco.xml.datamodel.XiNode"));
      }

      if (clsXiChild != null && clsExpName != null && clsProcMdlSch != null) {
         Object grpTyxiNode = TibcoReflectionUtils.getMActivityGetConfigParms(object);


         if (fldGrpType == null) {
            setFldGrpType(clsProcMdlSch.getDeclaredField(TibcoConstants.KF_PROCESSMODELSCHEMA_GROUP_TYPE));
            fldGrpType.setAccessible(true);
         }
         // The schema field is static, hence the null receiver; its value is the name passed as
         // the key to getString.
         Object grpTyxiExpName = fldGrpType.get(null);
         Object grpResult = null;

         if (grpTyxiExpName != null && grpTyxiNode != null) {
            // getString is static on XiChild, looked up by its XiNode and ExpandedName parameter
            // types and invoked with a null receiver.
            Method getString = clsXiChild.getDeclaredMethod(TibcoConstants.KM_XICHILD_GETSTRING, new Class[]{clsXiNode, clsExpName});
            getString.setAccessible(true);
            grpResult = getString.invoke(null, new Object[]{grpTyxiNode, grpTyxiExpName});
         }

         if (grpResult != null) {
            grpTy = (String) grpResult;
         }
      }

      return getValueOnString(grpTy);
   }


   /**
    * Returns Start or End only for probes whose class name contains ProcessGroup; any other probe,
    * or a failed start-field read, gives null.
    */
   public String getProcessGroupAction(InvocationData idInfo) {
      String actionProcessGroup = null;

      String probeClassName = idInfo.getProbeInformation().getProbeIdentification().getProbeClassName();
      Object object = idInfo.getInvocationObject();

      try {
         boolean blnStart = isStartOfGroup(object);
         if (probeClassName.contains("ProcessGroup")) {

            if (blnStart) {
               actionProcessGroup = START;
            } else {
               actionProcessGroup = "End";
            }
         }
      } catch (Exception e) {
         TibcoBWUtils.getLogger().debug(e.getMessage(), e);
      }


      return actionProcessGroup;
   }

   private String getProcessGroupActionNaming(InvocationData idInfo, boolean debugMode) {
      String sProcessAction = null;

      sProcessAction = (String) idInfo.get("com.ca.apm.agent.extension.tibcobw.ProcessGroupActionNameKey");

      // UnknownFlowAction works as a marker that forces a fresh lookup, as UnknownGroupAction does
      // for group labels.
      if (sProcessAction == null || sProcessAction.equals("UnknownFlowAction")) {
         sProcessAction = getProcessGroupAction(idInfo);
      }

      // The fallback is returned without being stored, so the next format of this invocation tries
      // the lookup again.
      if (sProcessAction == null) {
         return "UnknownFlowAction";
      }

      sProcessAction = TibcoBWUtils.formatToBeResourceSafe(sProcessAction);

      if (debugMode) {
         TibcoBWUtils.getLogger().debug("Found ProcessActionGroup Name: " + sProcessAction);
      }

      idInfo.put("com.ca.apm.agent.extension.tibcobw.ProcessGroupActionNameKey", sProcessAction);

      return sProcessAction;
   }

   /**
    * Loads the classes, reads the transaction type string from the config node using the static
    * schema field as key, and maps it with checkTranType. A null node, constant or result yields
    * 0.
    */
   private int getTransactionType(Object object, ClassLoader cl) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, NoSuchFieldException {
      String transType = null;


      assignClassVariables(cl);

      if (clsXiChild != null && clsExpName != null && clsProcMdlSch != null) {
         Object transxiNode = TibcoReflectionUtils.getMActivityGetConfigParms(object);

         if (fldtGrpType == null) {
            setFldtGrpType(clsProcMdlSch.getDeclaredField(TibcoConstants.KF_PROCESSMODELSCHEMA_TRANSACTION_TYPE));
            fldtGrpType.setAccessible(true);
         }

         Object transTypexiExpName;


         transTypexiExpName = fldtGrpType.get(null);

         if (transTypexiExpName != null && transxiNode != null) {
            transType = getTransType(transxiNode, transTypexiExpName);
         }
      }

      if (transType != null) {
         return checkTranType(transType);
      }
      return 0;
   }

   private String getTransType(Object transxiNode, Object transTypexiExpName) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
      String transType = null;
      Object transResult = null;

      // The method handle is looked up again on each call and replaces the cached one.
      setMthdGetString(clsXiChild.getDeclaredMethod(TibcoConstants.KM_XICHILD_GETSTRING, new Class[]{clsXiNode, clsExpName}));
      mthdGetString.setAccessible(true);

      transResult = mthdGetString.invoke(null, new Object[]{transxiNode, transTypexiExpName});


      if (transResult != null) {
         transType = (String) transResult;
      }
      return transType;
   }


   /**
    * Turns the configured loop kind into the code used by checkLoopGroup. Null and unrecognised
    * strings both give 0, which labels the loop "None|".
    */
   private int getValueOnString(String type) {

      if (type == null) {
         //None
         return 0;
      }
      if ("errorLoop".equals(type)) {
         //Repeat on error
         return 2;
      } else if ("repeat".equals(type)) {
         //Repeat
         return 4;
      } else if ("while".equals(type)) {
         //While
         return 5;
      } else if ("inputLoop".equals(type)) {
         //Iterate
         return 3;
      } else if ("pickFirstGroup".equals(type)) {
         //Pick First
         return 6;
      } else if ("ifThenElse".equals(type)) {
         //If Else
         return 7;
      }

      return 0;
   }


   private static void setClsExpName(Class clsExpName) {
      ActivityGroupNameFormatterField.clsExpName = clsExpName;
   }

   private static void setClsProcMdlSch(Class clsProcMdlSchema) {
      ActivityGroupNameFormatterField.clsProcMdlSch = clsProcMdlSchema;
   }

   private static void setClsXiChild(Class clsXiChild) {
      ActivityGroupNameFormatterField.clsXiChild = clsXiChild;
   }

   private static void setClsXiNode(Class clsXiNode) {
      ActivityGroupNameFormatterField.clsXiNode = clsXiNode;
   }

   private static Field getfFldIsMultiple() {
      return fFldIsMultiple;
   }

   private static void setfFldIsMultiple(Field fFldIsMultiple) {
      ActivityGroupNameFormatterField.fFldIsMultiple = fFldIsMultiple;
   }

   private static void setfFldIsStart(Field fFldIsStart) {
      ActivityGroupNameFormatterField.fFldIsStart = fFldIsStart;
   }

   private static Class getClsXiChild() {
      return clsXiChild;
   }

   private static Class getClsXiNode() {
      return clsXiNode;
   }

   private static void setFldGrpType(Field fldGrpType) {
      ActivityGroupNameFormatterField.fldGrpType = fldGrpType;
   }


   private static void setFldtGrpType(Field fldtGrpType) {
      ActivityGroupNameFormatterField.fldtGrpType = fldtGrpType;
   }

   private static void setMthdGetString(Method mthdGetString) {
      ActivityGroupNameFormatterField.mthdGetString = mthdGetString;
   }

   /**
    * debugMode is read once per call. Each placeholder is resolved only when it appears in sSpec,
    * and a spec with neither placeholder is returned unchanged.
    */
   public String INameFormatter_format(String sSpec, InvocationData invocationData) {
      String sActionName = null;
      String sProcessAction = null;
      final boolean debugMode = TibcoBWUtils.getLogger().isDebugEnabled();

      if (sSpec.indexOf("{groupaction}", 0) >= 0) {
         sActionName = getGroupActionNaming(invocationData, debugMode);
         sSpec = StringUtils.replace(sSpec, "{groupaction}", sActionName);
      }

      if (sSpec.indexOf("{processgroupaction}", 0) >= 0) {
         sProcessAction = getProcessGroupActionNaming(invocationData, debugMode);
         sSpec = StringUtils.replace(sSpec, "{processgroupaction}", sProcessAction);
      }
      return sSpec;
   }


   /**
    * The lock field is cached from the first object's own class, so later objects must be
    * instances of that class. Otherwise Field.get throws IllegalArgumentException, which
    * getGroupAction catches.
    */
   private boolean isMultiple(Object object) throws NoSuchFieldException, IllegalAccessException {


      if (getfFldIsMultiple() == null) {
         setfFldIsMultiple(object.getClass().getDeclaredField(TibcoConstants.KF_CRITICALSECTIONGROUP_CRITICALSECTIONLOCK));
         fFldIsMultiple.setAccessible(true);
      }

      // A lock whose string form contains "sharedLock" counts as a multiple group; a null lock
      // counts as single.
      Object result = fFldIsMultiple.get(object);
      if (result != null) {
         if (result.toString().indexOf("sharedLock") != -1) {
            return true;
         }
      }

      return false;
   }

   /**
    * The start flag is declared on the direct superclass of the first object seen and cached from
    * there. A null value reads as false, that is, the end of the group.
    */
   private boolean isStartOfGroup(Object object) throws NoSuchFieldException, IllegalAccessException {

      boolean blnIsStart = false;

      if (fFldIsStart == null) {
         setfFldIsStart(object.getClass().getSuperclass().getDeclaredField(TibcoConstants.KF_ACTIVITYGROUP_STARTOFGROUP));
         fFldIsStart.setAccessible(true);
      }
      Object result = fFldIsStart.get(object);


      if (result != null) {
         blnIsStart = (Boolean) result;
      }
      return blnIsStart;
   }

}
