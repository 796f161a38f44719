/*
 * A tracer factory that records traced job pools for monitoring. When a traced call finishes, it
 * hands the traced object to JobWatchCollector.registerJobPool. The collector names the pool by
 * calling the pool's own name method and keeps it in its weak pool set. Start and the lifecycle
 * callbacks do nothing, shutoff is always false, and reentrancy is fixed from kNone.
 */
package com.ca.apm.agent.extension.tibcobw.jobstatistics.tracer;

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
 * 
 * Registers the traced JobPool object with the JobWatchCollector when the traced call finishes.
 * 
 */

public class JobPoolCreatorTracer extends ASingleInstanceTracerFactoryHC{
	
	private static final String DEBUG_STR = "Registered JobPool";
	/**
	 * Reentrancy level computed once from kNone and returned by ITracerFactory_getReentrancyLevel.
	 */
	private ReentrancyLevel reentrancyLevel = calculateReentrancyLevel((ReentrancyLevel.kNone));

	public JobPoolCreatorTracer(IAgent agent, AttributeListing attributes, ProbeIdentification identification, Object sampleTracedObject){
				super(agent, attributes, identification, sampleTracedObject);
	}

    protected void doOnAbortedTransactionEndTrace(int tracerIndex, IStackElement stackElement) {

    }

    public void doOnEndTrace(int tracerIndex, IStackElement stackElement, ITransactionElement transactionElement) {

    }

    public void doOnStartTrace(int tracerIndex, IStackElement stackElement, ITransactionElement transactionElement) {

    }

	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		// Only the invocation object is passed, since the pool's name is read from the object
		// itself rather than from call arguments; the debug line is written whether or not the
		// collector could name and add it.
		JobWatchCollector.getInstance().registerJobPool(data.getInvocationObject());
		TibcoBWUtils.getLogger().debug(DEBUG_STR);
		}

	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
	}

    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        return reentrancyLevel;
    }

    public boolean ITracerFactory_isShutoff() {
        return false;
    }

}
