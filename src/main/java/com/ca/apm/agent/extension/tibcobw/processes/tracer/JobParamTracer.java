package com.ca.apm.agent.extension.tibcobw.processes.tracer;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.wily.util.properties.AttributeListing;

/**
 * Tracer implementation for New Tracing for Parent and Child Parameters
 */
public class JobParamTracer extends ASingleInstanceTracerFactoryHC {

	public JobParamTracer(IAgent agent, AttributeListing parameters,
			ProbeIdentification aPI, Object sampleTracedObject) {
		super(agent, parameters, aPI, sampleTracedObject);
	}

	@Override
	public void doOnEndTrace(int tracerIndex, IStackElement elementData,
			ITransactionElement element) {
		// not doing anything

	}

	@Override
	public void doOnStartTrace(int tracerIndex, IStackElement elementData,
			ITransactionElement element) {
		// not doing anything
	}

	@Override
	public boolean ITracerFactory_isShutoff() {
		return false;
	}

	/**
	 * no doing anything here.
	 */
	@Override
	protected void doOnAbortedTransactionEndTrace(int tracerIndex,
			IStackElement data) {
		// if you need/want to do something to the transaction structure, or run
		// worker tracer on it, do it here (remember to fixup the doOnEndTrace()
		// before you run it!!)
		// note that the data won't necessarily be ready for
		// transactiontracebuilder-esque tasks - you'll need to use
		// vadomain.gettransactioncache()
	}

	@Override
	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}

	/**
	 * Resets the thread level parameter and stores the Long value returned by
	 * the traced method, if any.
	 */
	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		JobParamThreadLocal.reset();

		Long paramKReturnValue = (Long) data.getInvocationReturnValueAsObject();
		if (paramKReturnValue != null) {
			JobParamThreadLocal.setParamKLocal(paramKReturnValue);
		}
	}

	/**
	 * no doing anything here.
	 */
	public void ITracer_startTrace(int tracerIndex, InvocationData data) {

	}

}
