/*
 * Correlation tracer base whose trace hooks all do nothing. It only sets a logger and a reentrancy
 * level at construction and reports that it is never shut off, so subclasses override the hooks
 * they need.
 */
package com.ca.apm.agent.extension.tibcobw.correlation.tracer;

import com.ca.apm.agent.extension.tibcobw.util.TibcoBWUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.properties.AttributeListing;

/**
 * Generic correlation tracer to pass transaction correlation information
 */
public class CorrelationTracer extends ASingleInstanceTracerFactoryHC
{

	/**
	 * Protected so subclasses can log errors; set from the shared TibcoBW logger in the
	 * constructor.
	 */
	protected IModuleFeedbackChannel fLogger = null;
	private ReentrancyLevel fReentrancyLevel;
	
	public CorrelationTracer(IAgent agent, AttributeListing attributes, ProbeIdentification identification, Object sampleTracedObject) {
		super(agent, attributes, identification, sampleTracedObject);
		fLogger = TibcoBWUtils.getLogger();
		// Computed once from kNone and cached, so ITracerFactory_getReentrancyLevel returns this
		// same value on every call.
		fReentrancyLevel = calculateReentrancyLevel(ReentrancyLevel.kNone);	
	}

	/**
	 * Empty here; subclasses override start and finish to act on the invocation.
	 */
	public void ITracer_startTrace(int tracerIndex, InvocationData invocationData)
	{
	}

	protected void doOnAbortedTransactionEndTrace(int tracerIndex, IStackElement stackElement)
	{
		// Do nothing
		
	}

	public void doOnEndTrace(int tracerIndex, IStackElement stackElement, ITransactionElement transactionElement)
	{
		// Do nothing
	}

	public void doOnStartTrace(int tracerIndex, IStackElement stackElement,	ITransactionElement transactionElement) {
		// Do nothing
	}
	
	public void ITracer_finishTrace(int tracerIndex,InvocationData invocationData)
	{
	}

	  public ReentrancyLevel ITracerFactory_getReentrancyLevel()
	  {
	    return fReentrancyLevel;
	  }
	  
	  /**
	   * Hard-coded false, so this factory never reports itself as shut off.
	   */
	  public boolean ITracerFactory_isShutoff()
	  {
	    return false;
	  }	
	
}
