/*
 * Acts as a probe whose only effect is to record, in a static flag, that a TIBCO process was
 * detected. TibcoBWClampService reads that flag when it starts and decides whether to set up
 * process clamping. Every other tracer hook is a no-op, and the factory reports itself as never
 * shut off, so the flag is set on any hit of the probe.
 */
package com.ca.apm.agent.extension.tibcobw.bootstrap;

import com.ca.apm.agent.extension.tibcobw.util.TibcoBWUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.wily.util.properties.AttributeListing;

/**
 * Marks the process as a TIBCO environment once its probe is hit.
 */
public class BootstrapTracer extends ASingleInstanceTracerFactoryHC {

    /**
     * Process-wide and shared by every instance. It starts false and, in the shown code, is only
     * set by ITracer_startTrace, which sets it true.
     */
    private static boolean isTibcoEnv = false;

    public static boolean isTibcoEnv() {
        return isTibcoEnv;
    }

    public static void setTibcoEnv(boolean isTibcoEnv) {
        BootstrapTracer.isTibcoEnv = isTibcoEnv;
    }

    public BootstrapTracer(IAgent agent, AttributeListing attributes, ProbeIdentification identification, Object sampleTracedObject) {
        super(agent, attributes, identification, sampleTracedObject);
    }

    /**
     * Runs on every hit of the probe. Repeated hits leave the flag true, so only the first one
     * changes anything.
     */
    public void ITracer_startTrace(int tracerIndex, InvocationData invocationData) {
        TibcoBWUtils.getLogger().debug("BootstrapTracer ITracer_startTrace");
        setTibcoEnv(true);
    }

    protected void doOnAbortedTransactionEndTrace(int tracerIndex, IStackElement stackElement) {
        // Do nothing

    }

    public void doOnEndTrace(int tracerIndex, IStackElement stackElement, ITransactionElement transactionElement) {
        // Do nothing
    }

    public void doOnStartTrace(int tracerIndex, IStackElement stackElement, ITransactionElement transactionElement) {
        // Do nothing
    }

    public void ITracer_finishTrace(int tracerIndex, InvocationData invocationData) {
        // Do nothing
    }

    /**
     * Returns kNone as the reentrancy level for this factory.
     */
    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        return ReentrancyLevel.kNone;
    }

    public boolean ITracerFactory_isShutoff() {
        // Return false as tracer is always switched on
        return false;
    }
}
