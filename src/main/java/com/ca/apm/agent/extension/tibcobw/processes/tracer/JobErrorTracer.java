/*
 * Reports errors from business-process jobs as error snapshots, transaction decorations and error
 * metrics. ITracer_startTrace reports when the invocation already carries a thrown exception or
 * when the probed method is named handleError, ignoring case. ITracer_finishTrace reports only
 * thrown exceptions. The single-metric hooks do nothing, and the accumulator and repository are
 * null, so all the work goes through duringThrewOrHandleError.
 */
package com.ca.apm.agent.extension.tibcobw.processes.tracer;

import com.ca.apm.agent.extension.tibcobw.util.TibcoBWUtils;
import com.ca.apm.agent.extension.tibcobw.util.TibcoMBBSUtil;
import com.ca.apm.agent.extension.tibcobw.util.TibcoTracerUtil;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.blame.VirtualStack;
import com.wily.introscope.agent.feature.ErrorFeature;
import com.wily.introscope.agent.stat.IDataAccumulator;
import com.wily.introscope.agent.trace.IInvocationDataParameterCallback;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.cas.IRepository;
import com.wily.introscope.agent.trace.cas.ISharedMetricHolder;
import com.wily.introscope.agent.trace.hc2.ASingleMetricTracerFactory;
import com.wily.introscope.agent.trace.hc2.WilyTransactionElement;
import com.wily.util.properties.AttributeListing;

import java.util.Map;

public class JobErrorTracer extends ASingleMetricTracerFactory implements IInvocationDataParameterCallback 
{	
	private static final String TRACER_NAME = "JobErrorTracer";

	public JobErrorTracer(IAgent agent, AttributeListing attributes, 
			  ProbeIdentification id, Object sampleTracedObject)
	{
		super(agent, attributes, id, sampleTracedObject);
	}
	@Override
	protected final IDataAccumulator createDataAccumulator()
	{
		return null;
	}
  @Override
protected void doOnEndTrace(int tracerIndex, IStackElement elementData,
		ISingleMetricHolder holder)
  {  }
  @Override
protected void doOnStartTrace(int tracerIndex, IStackElement elementData,
		ISingleMetricHolder holder)
  {  }
	/**
	 * Uses the thrown exception when threw is true; otherwise parameter 2 of the handleError call
	 * is taken as the error. The message is the formatted resource, ": " and the error's message.
	 */
	private void duringThrewOrHandleError(boolean threw,InvocationData data)
	{

		  boolean isDebugEnabled = TibcoBWUtils.getLogger().isDebugEnabled();
		  Throwable error = null;
		if(threw)
		{
			error = data.getInvocationThrownException();
		}
		else
		{
			error = (Throwable)data.getInvocationParameterAsObject(2);
		}
		String component = formatParameterizedResource(data);

		String errorMessage = component + ": " + error.getMessage();
		
		// skip errors that are excluded by the error qualification rules
		if(!ErrorFeature.evalErrorQualificationForCurrTxn(getAgent(), error, errorMessage)){
			TibcoBWUtils.getLogger().debug("Error metric/snapshot qualification failed for   "+ errorMessage);
			return;
		}
		
		// The snapshot and decoration attach to the element on top of the virtual stack; if the
		// stack is empty they are skipped, but the error metric is still counted.
		IStackElement topElement = VirtualStack.peek();	
		if(topElement != null){
			ErrorFeature.constructAndSendErrorSnapshotToServerWithOtherStackElementOnTop(data,  errorMessage, getAgent(), topElement);
			ErrorFeature.decorateTransactionsWithErrorOnOtherStackElement(data, errorMessage, topElement);
		}
		
		// Without a cursor, the error is counted in a repository built for this component by
		// TibcoTracerUtil instead.
		if (data.getCursor() != null)
		{
			ErrorFeature.incrementErrorMetric(data);
		}
		else
		{
			IRepository errorsRepository = TibcoTracerUtil.createErrorsRepository(component, getDataAccumulatorFactory());
			TibcoTracerUtil.updateErrorMetric(errorsRepository, data);
		}
		// With MBBS enabled, the error is also counted on the frontend node found by the
		// correlation ID; when none is found, only a warning is logged.
		if (TibcoBWUtils.isMBBSEnabled())
		{
			String correlationId = getComponentTracer().getCrossProcessDataCache().getCorrelationID();
			WilyTransactionElement frontendNode = (WilyTransactionElement)TibcoMBBSUtil.getFrontend(correlationId);
			if (frontendNode != null)
				ErrorFeature.incrementErrorMetric(frontendNode, data);
			else
				TibcoBWUtils.getLogger().warn("No Frontend available for BP: " + component + " This is either a spawned process or subprocess of a spawned process.");
		}

		if(isDebugEnabled)
			TibcoBWUtils.getLogger().debug("JobErrorTracer" +errorMessage);

	}
	@Override
	protected IRepository getRepository(InvocationData invocationData,
			ISharedMetricHolder sharedMetricHolder) 
	{
		return null;
	}

	@Override
	public void ITracer_finishTrace(int tracerIndex, InvocationData data) 
	{
		if(data.hasInvocationThrownException())
			duringThrewOrHandleError(true, data);
	}
	@Override
	public void ITracer_startTrace(int tracerIndex, InvocationData data) 
	{
		data.setParameterCallback(this);
		ProbeIdentification probeIdentification = data.getProbeInformation().getProbeIdentification();
		boolean threw = false;
		boolean handleerror = false;
		if(data.hasInvocationThrownException())
		{
			threw = true;
		}
		// A handleError call reports even without a thrown exception; when both hold, threw stays
		// true, so the thrown exception is the one reported.
		if(probeIdentification.getProbeMethodName().equalsIgnoreCase("handleError"))
		{
			handleerror = true;
		}
		if(threw || handleerror)
			duringThrewOrHandleError(threw, data);
		
	}
	
	@Override
	public void IInvocationDataParameterCallback_addParameters(InvocationData data,Map params) 
	{
		String actualPath = (String)data.get("Actual Path");
		if(actualPath != null)
		{
			params.put("Actual Path",actualPath);
		}
	}

}
