/*
 * Delegates start and finish to the blame point tracer only while BootstrapTracer reports a Tibco
 * environment. Otherwise each call logs a verbose note and returns without tracing. The
 * constructor also records the inverse of that flag once, and ITracerFactory_isShutoff reports
 * this snapshot rather than the live value.
 */
package com.ca.apm.agent.extension.tibcobw.transport.tracer;

import com.ca.apm.agent.extension.tibcobw.bootstrap.BootstrapTracer;
import com.ca.apm.agent.extension.tibcobw.util.TibcoBWUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.hc2.BlamePointTracer;
import com.wily.util.properties.AttributeListing;

/**
 * 
 * BlamePointTracer that only traces when running in a Tibco environment.
 * 
 */
public class TibcoBlamePointTracer extends BlamePointTracer {
    
    private boolean shutOff = false;

    /**
     * 
     * @param agent
     * @param attributeListing
     * @param probeIdentification
     * @param object
     */
    public TibcoBlamePointTracer(IAgent agent, AttributeListing attributeListing, ProbeIdentification probeIdentification,
            Object object) {
        super(agent, attributeListing, probeIdentification, object);
        // Read only once, at construction, so a later change to the environment flag does not
        // reach ITracerFactory_isShutoff.
        shutOff = !BootstrapTracer.isTibcoEnv();
    }
    
    @Override
    public void ITracer_finishTrace(int tracerIndex, InvocationData invocData) {
        // The flag is checked live on every call instead of using shutOff. While the flag stays
        // false, both start and finish are skipped together.
        if (!BootstrapTracer.isTibcoEnv()) {
            if (TibcoBWUtils.getLogger().isVerboseEnabled()) {
                TibcoBWUtils.getLogger().verbose("TibcoBlamePointTracer: Tibco Environment false");
            }
            return;
        }

        super.ITracer_finishTrace(tracerIndex, invocData);
    }

    @Override
    public void ITracer_startTrace(int tracerIndex, InvocationData invocData) {
        if (!BootstrapTracer.isTibcoEnv()) {
            if (TibcoBWUtils.getLogger().isVerboseEnabled()) {
                TibcoBWUtils.getLogger().verbose("TibcoBlamePointTracer: Tibco Environment false");
            }
            return;
        }

        super.ITracer_startTrace(tracerIndex, invocData);
    }
    
    public boolean ITracerFactory_isShutoff() {
        return shutOff;
    }
}
