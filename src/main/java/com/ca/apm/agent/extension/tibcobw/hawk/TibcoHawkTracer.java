/*
 * Captures Hawk method objects when a traced call finishes and hands each one to the monitor that
 * will poll it. The start, end and abort hooks are empty, so all work happens in
 * ITracer_finishTrace. When Hawk monitoring is enabled, that method passes the invoked object to
 * registerHawkMethod. registerHawkMethod matches the object's simple class name against fixed
 * substrings, each gated by a property flag, and registers the object with the matching monitor
 * singleton.
 */
package com.ca.apm.agent.extension.tibcobw.hawk;

import com.ca.apm.agent.extension.tibcobw.util.TibcoBWUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.wily.util.properties.AttributeListing;

public class TibcoHawkTracer extends ASingleInstanceTracerFactoryHC {
    /**
     * Computed once in the constructor from kNone and returned unchanged by
     * ITracerFactory_getReentrancyLevel.
     */
    private ReentrancyLevel fReentrancyLevel;

    public TibcoHawkTracer(IAgent iAgent, AttributeListing attributeListing, ProbeIdentification probeIdentification, Object sampleTracedObject)
    {
        super(iAgent, attributeListing, probeIdentification, sampleTracedObject);
        fReentrancyLevel = calculateReentrancyLevel(ReentrancyLevel.kNone);
    }

    protected void doOnAbortedTransactionEndTrace(int tracerIndex, IStackElement iStackElement)
    {
    }

    public void doOnEndTrace(int tracerIndex, IStackElement iStackElement, ITransactionElement iTransactionElement)
    {
    }

    public void doOnStartTrace(int tracerIndex, IStackElement iStackElement, ITransactionElement iTransactionElement)
    {
    }

    /**
     * The checks are independent ifs rather than else-ifs, so a class name containing several
     * substrings registers with every matching monitor. Each finished trace registers the object
     * again.
     */
    private void registerHawkMethod(Object hawkMethod) {
        String className = hawkMethod.getClass().getSimpleName();
        if (TibcoBWUtils.getHawkPropertyValue("com.ca.apm.agent.extension.tibcobw.hawkmonitor.execinfo")
                && className.contains("GetExecInfoMethod")) {
            ExecInfoMonitor.getInstance(getAgent()).registerMethodObject(hawkMethod);
        }

        if (TibcoBWUtils.getHawkPropertyValue("com.ca.apm.agent.extension.tibcobw.hawkmonitor.memoryusage")
                && className.contains("GetMemoryUsageMethod")) {
            MemoryUsageMonitor.getInstance(getAgent()).registerMethodObject(hawkMethod);
        }

        if (TibcoBWUtils.getHawkPropertyValue("com.ca.apm.agent.extension.tibcobw.hawkmonitor.processdefs")
                && className.contains("GetProcessDefsMethod")) {
            ProcessDefsMonitor.getInstance(getAgent()).registerMethodObject(hawkMethod);
        }

        if (TibcoBWUtils.getHawkPropertyValue("com.ca.apm.agent.extension.tibcobw.hawkmonitor.status")
                && className.contains("GetStatusMethod")) {
            StatusMonitor.getInstance(getAgent()).registerMethodObject(hawkMethod);
        }

        // Activities objects go to ProcessDefsMonitor through its separate activities
        // registration, not to a monitor of their own.
        if (TibcoBWUtils.getHawkPropertyValue("com.ca.apm.agent.extension.tibcobw.hawkmonitor.activities")
                && className.contains("GetActivitiesMethod")) {
            ProcessDefsMonitor.getInstance(getAgent()).registerActivitiesMethodObject(hawkMethod);
        }

        if (TibcoBWUtils.getHawkPropertyValue("com.ca.apm.agent.extension.tibcobw.hawkmonitor.serviceinfos")
                && className.contains("GetServiceInfosHAWKMethod")) {
            ServiceInfosMonitor.getInstance(getAgent()).registerMethodObject(hawkMethod);
        }

        if (TibcoBWUtils.getHawkPropertyValue("com.ca.apm.agent.extension.tibcobw.hawkmonitor.processes")
                && className.contains("GetProcessesMethod")) {
            ProcessesMonitor.getInstance(getAgent()).registerMethodObject(hawkMethod);
        }

        // This branch has no property gate, and the object is registered together with its simple
        // class name.
        if (className.contains("GetProcessStartersMethod")) {
            HawkMonitor.getInstance(getAgent()).registerMethodObject(className, hawkMethod);
        }
    }

    /**
     * Runs after the traced call completes, taking the call's invocation object as the Hawk
     * method. Any exception is handled under the ERROR_IN_HAWKTRACER key instead of propagating
     * into the traced call.
     */
    @Override
    public void ITracer_finishTrace(int traceId, InvocationData data) {
        try {
            if (TibcoBWUtils.isHawkMonitorEnabled()) {
                Object hawkMethod = data.getInvocationObject();
                // A missing invocation object is logged at info level and nothing is registered.
                if (hawkMethod != null) {
                    registerHawkMethod(hawkMethod);
                }
                else
                    TibcoBWUtils.getLogger().info(
                            "TibcoHawkTracer.ITracer_finishTrace: Invocation Object is NULL.");
            }
        } catch (Exception e) {
            TibcoBWUtils.handleError(getAgent(), "ERROR_IN_HAWKTRACER", e);
        }
    }

    public void ITracer_startTrace(int tracerIndex, InvocationData invocationdata)
    {
    }

    public ReentrancyLevel ITracerFactory_getReentrancyLevel()
    {
        return fReentrancyLevel;
    }

    /**
     * Always false, so the agent never treats this tracer factory as shut off.
     */
    public boolean ITracerFactory_isShutoff()
    {
        return false;
    }

}
