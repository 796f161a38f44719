/*
 * Adds business-process level timing to a blame-point tracer on the job-creation call, on top of
 * the standard blame metrics. constructTransactionElement builds a CustomWilyTransactionElement
 * that carries three custom repositories: Average Response Time, Responses Per Interval and
 * Concurrent Invocations, named after the component. At start trace, the wall-clock start time is
 * stored once in a map kept on the job object, which is reached by reflection, and the custom
 * concurrency count goes up. At end trace, updateCustomMetricsIfAny reads that time back to
 * compute elapsed time when JobThreadlocal reports the end of the job; otherwise it may only
 * decrement concurrency. The map is also cached on the InvocationData under "Context_M", so later
 * lookups in the same invocation skip reflection.
 */
package com.ca.apm.agent.extension.tibcobw.processes.tracer;

import com.ca.apm.agent.extension.tibcobw.util.TibcoBWException;
import com.ca.apm.agent.extension.tibcobw.util.TibcoBWUtils;
import com.ca.apm.agent.extension.tibcobw.util.TibcoReflectionUtils;
import com.wily.EDU.oswego.cs.dl.util.concurrent.CopyOnWriteArraySet;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.feature.ErrorFeature;
import com.wily.introscope.agent.trace.IInvocationDataParameterCallback;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ProbeInformation;
import com.wily.introscope.agent.trace.cas.AAgentMetricArray;
import com.wily.introscope.agent.trace.cas.IBlameTransactionElement;
import com.wily.introscope.agent.trace.cas.IRepository;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.introscope.agent.trace.hc2.ABlameComponent;
import com.wily.introscope.agent.trace.hc2.BlamePointTracer;
import com.wily.introscope.agent.trace.hc2.WilyTransactionElement;
import com.wily.introscope.agent.trace.hc2.WilyTransactionStructure;
import com.wily.introscope.spec.metric.AgentMetric;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.properties.AttributeListing;

import java.util.HashMap;
import java.util.Map;

public class JobCourierTracerEnhanced extends BlamePointTracer implements IInvocationDataParameterCallback 
{

  /** 
   * This class should have all the state of the BlamePointTracer, with added
   * 3 custom Repositories to capture Count, Response Per Interval, Avg Response Time
   * metrics in the custom node 
   * @param agent
   * @param attributes
   * @param id
   * @param sampleTracedObject
   */
	public JobCourierTracerEnhanced(IAgent agent, AttributeListing attributes, ProbeIdentification id, Object sampleTracedObject)
	{
		super(agent, attributes, id, sampleTracedObject);
	}
	/*
	 * Enabled through the "showRunningMetric" tracer parameter
	 */
	private boolean showRunningMetric = false;	
     
	static final CopyOnWriteArraySet kStaticRepository = new CopyOnWriteArraySet(); 

	/**
	 * Passed as the first argument of every TibcoBWException this class wraps around a reflection
	 * failure.
	 */
	private static final String TRACER_NAME = "JobCourierTracerEnanced: ";

	/**
	 * Very simple Transaction element factory to create customized WilyTransaction element
	 * @param key
	 * @param name
	 * @param blameStatus
	 * @param isStarted
	 * @param parent
	 * @param lastChild
	 * @param matchingChild
	 * @param info
	 * @return the customized transaction element
	 */
	@Override
	 protected WilyTransactionElement constructTransactionElement(Object key, String name, int blameStatus, boolean isStarted,
		      ITransactionElement parent, IBlameTransactionElement lastChild, IBlameTransactionElement matchingChild, ProbeInformation info)
	    {
			// The parameter is read on every element construction and written into a field shared
			// by all calls; when the parameter is absent, the previous value stays, starting from
			// false.
			String pRunningMetric = this.getParameter("showRunningMetric");
		if (pRunningMetric != null) 
		{
			showRunningMetric = Boolean.parseBoolean(pRunningMetric);
		}
    	    // Maps each repository to its metric array and is handed to the element; the running
    	    // concurrent repository is not added here but passed to the element directly.
    	    Map metrics = new HashMap(8); 
    	    IRepository runningConcurrentSds 	= null;   
    	    IRepository runningExistingSds 		= null;  
    	    IRepository runningTimerSds 		= null;  
    	    IRepository runningPerIntervalSds   = null;  
    	    
    	    IRepository 	stallSds				= null; 
    	    IRepository 	errorsSds				= null; 
    	   // custom node repositories 
    	    IRepository 	timerSds				= null; 
    	    IRepository 	perIntervalSds			= null; 
    	    IRepository 	concurrentSds			= null;
    	    IRepository 	existingConcurrentSds	= null;
    	    
    	   TibcoBWUtils.getLogger().debug("jobCourierTracerEnhanced showRunningMetric is "+showRunningMetric);
    	   
    	   // The repository is registered in the global gatherer keyed by its metric array; if one
    	   // already exists for the same metric, that one is reused, so every element for the same
    	   // name shares one concurrency counter.
    	   if (showRunningMetric) // special parm for Tibco. 
    	   {	   
    		    AgentMetric[] runningConcurrentMetric = createConcurrentInvocationMetric(getConcurrentInvocationMetricName(name));
    		    runningConcurrentSds = getSharedRepositoryNoSharedStructure(false);
    		    runningExistingSds = WilyTransactionStructure.putIntoGlobalGathererIfAbsent(new AAgentMetricArray(runningConcurrentMetric), runningConcurrentSds);
    		    if 	(runningExistingSds != null)
    		      runningConcurrentSds = runningExistingSds;
    	   }

    	   
 	   if (showRunningMetric) // special parm for Tibco. 
 	   {	   
	 	    AgentMetric[] runningTimerMetric = createTimerMetric(getTimerMetricName(name));
	 	    runningTimerSds = getAverageMetricRepository();
	 	    metrics.put(runningTimerSds, runningTimerMetric); 
 	   }
 	   
 	   if (showRunningMetric) // special parm for Tibco. 
 	   {	   
 		    AgentMetric[] runningPerIntervalMetric = createPerIntervalMetric(getPerIntervalMetricName(name));
 		    runningPerIntervalSds 	= getCountQueuedRepository(true);
 		    metrics.put(runningPerIntervalSds, runningPerIntervalMetric); 
 	   }
 	   
	   // Stall and error repositories stay null unless the base tracer forces the standard blame
	   // metrics.
	   if(shouldForceStandardBlameMetrics())
	   {
		    AgentMetric[] stallMetric 		= createStallsMetric(getStallsMetricName(name));
		    stallSds				= getSharedRepositoryNoSharedStructure(false); 
		    metrics.put(stallSds, stallMetric); 
		    
		    AgentMetric[] errorMetric       = createErrorsMetric(getErrorsMetricName(name));
		    errorsSds               = getCountQueuedRepository(true); 
		    metrics.put(errorsSds, errorMetric);
		    
	   }
	   
	    // The three custom metrics are built whatever showRunningMetric is; for example, the name
	    // "Proc" gives "Proc:Average Response Time (ms)", "Proc:Responses Per Interval" and
	    // "Proc:Concurrent Invocations".
	    AgentMetric[] timerMetric 		=   createAdditionalTimerMetric(getCustomARTMetricName(name));
	    timerSds						= getAverageMetricRepository(); 
	    metrics.put(timerSds, timerMetric); 
	    
	    AgentMetric[] perIntervalMetric =  createAdditionalPerIntervalMetric(getCustomRPIMetricName(name));
	    perIntervalSds                  = getCountQueuedRepository(true); 
	    metrics.put(perIntervalSds, perIntervalMetric);
		    
	    AgentMetric[] concurrentMetric  = createAdditionalConcurrentInvocationMetric(getCustomConcurrentMetricName(name));
	    concurrentSds                   = getSharedRepositoryNoSharedStructure(false);
	    // Same de-duplication as the running concurrent metric: an existing repository for these
	    // metrics replaces the new one.
	    existingConcurrentSds           = WilyTransactionStructure.putIntoGlobalGathererIfAbsent(new AAgentMetricArray(concurrentMetric), concurrentSds);
	    if 	(existingConcurrentSds != null)
	    	 concurrentSds            = existingConcurrentSds;
	    
	    // Both branches ignore the blameStatus, isStarted and matchingChild arguments and pass
	    // getBlameStatus(), true and null instead; without showRunningMetric the five standard
	    // repository slots are null, so only the metrics map and the three custom repositories
	    // reach the element.
	    CustomWilyTransactionElement result = null;  
		if (showRunningMetric)
			result = new CustomWilyTransactionElement(key, name, getBlameStatus(), true, parent, lastChild, 
		  	      null, metrics, runningTimerSds, runningPerIntervalSds, runningConcurrentSds,errorsSds, stallSds,info, timerSds, perIntervalSds, concurrentSds);
		  else 
			  result = new CustomWilyTransactionElement(key, name, getBlameStatus(), true, parent, lastChild, 
				  	      null, metrics, null, null, null,null, null,info, timerSds, perIntervalSds, concurrentSds);
		  return result;
	  }
  
	  
    /**
     * Adds three custom repositories to the standard element; the two trailing booleans given to
     * the base constructor are both false.
     */
    private static class CustomWilyTransactionElement extends WilyTransactionElement
    {
    	private IRepository customConcurrentSds= null; 
    	private IRepository customPerIntervalSds= null; 
    	private IRepository customTimerSds = null; 
    	
        /**
         * Default constructor
         * @param key Tracer Key Object
         * @param name Name of the node in transaction
         * @param blameStatus Status of the EPA 
         * @param isStarted Self Explainable
         * @param parent parent element
         * @param lastChild previous element in the tree
         * @param metrics   Matrics Map
         */
       @SuppressWarnings("unchecked")
	   public CustomWilyTransactionElement(
    	      Object key, String name, int blameStatus, boolean isStarted, ITransactionElement parent,IBlameTransactionElement lastChild, IBlameTransactionElement matchingChild,
    		  Map metrics, IRepository fTimerDataStructure, IRepository fPerIntervalDataStructure, 
    		  IRepository fConcurrentInvocationDataStructure, IRepository fErrorsDataStructure, IRepository fStallsDataStructure, ProbeInformation info, 
    		  IRepository customTimerSds, IRepository customPerIntervalSds, IRepository customConcurrentSds)
    	    { super(key, name, blameStatus, isStarted, parent, lastChild, 
    	    	  matchingChild, metrics, fTimerDataStructure, fPerIntervalDataStructure, fConcurrentInvocationDataStructure, fErrorsDataStructure, fStallsDataStructure,
    	    	  info, false, false);
    	       this.customTimerSds = customTimerSds; 
    	       this.customPerIntervalSds = customPerIntervalSds;
    	       this.customConcurrentSds = customConcurrentSds;
    	    }
   
    	    public IRepository getCustomConcurrentSds()
    	    {
    	    	return customConcurrentSds;
    	    }
    		public IRepository getCustomPerIntervalSds()
    		{
    			return customPerIntervalSds;
    		}
    		public IRepository getCustomTimerSds()
    		{
    			return customTimerSds;
    		}
    	 
    }
    
    
	@Override
	public void doOnEndTrace(int tracerIndex, IStackElement elementData,ITransactionElement element)
	{
		InvocationData data = (InvocationData)elementData;
		// The base end-trace handling runs before error reporting and custom metric updates.
		super.doOnEndTrace(tracerIndex, elementData, element);
		
    if (data.hasInvocationThrownException()) 
    {
    	
      String componentname = data.getComponentNameAt(tracerIndex);
      Throwable error = null;
      String errorMessage = null;
      error = data.getInvocationThrownException();
      // If the exception has no message, string concatenation yields "component: null".
      errorMessage = componentname + ": " + error.getMessage();
      
    	ErrorFeature.constructAndSendErrorSnapshotToServer(data,  errorMessage, getAgent());
    	ErrorFeature.decorateTransactionsWithError(data, errorMessage);
    	ErrorFeature.incrementErrorMetric(data);
      
    } 
    
    
    WilyTransactionElement we = (WilyTransactionElement)element;
    
    // The custom repositories are read from the element that started this trace, the one built by
    // constructTransactionElement, rather than from the element passed in.
    WilyTransactionElement start = (WilyTransactionElement)we.getStartTraceBlamePoint();
    
    this.updateCustomMetricsIfAny(start,data, tracerIndex);
    
    this.consumeComponentId(data);
  
    
  }
  
	@Override
	public void doOnStartTrace(int tracerIndex, IStackElement elementData, ITransactionElement element)
	{
		// Cleared before the base start trace runs, so values from an earlier job on this thread
		// do not affect decrementConcurrentInvocations.
		JobParamThreadLocal.reset();
		IRepository cin = null;
	    int co = 0;
	    WilyTransactionElement wte = (WilyTransactionElement)element;
	    InvocationData data = (InvocationData)elementData;
	    int hashcode = data.hashCode();
	    // Parameter 0 of the probed call is the job object whose map holds the start time.
	    Object createdJobObject =data.getInvocationParameterAsObject(0);
		boolean bpStartTimeKeyNotExists = false;
	    Map map = getJobsMap(data,createdJobObject, wte.isStartTrace());
	    if(map != null)
	    {
	    	// When the map is null, the flag stays false and start time, concurrency and
	    	// write-back are all skipped.
	    	bpStartTimeKeyNotExists = map.containsKey("com.ca.apm.agent.extension.tibcobw.BPstarttimeKey") ? false : true;
	    }
	    long startTime = data.getWallClockStartTime();
	    
	    // Only the first start trace that finds no start time in the job's map records it and
	    // increments concurrency, so later start traces for the same job add neither a second
	    // timestamp nor a second increment.
	    if(bpStartTimeKeyNotExists)
	    {
	    	// Stored as a decimal string; updateCustomMetricsIfAny parses it back with
	    	// Long.parseLong.
	    	map.put("com.ca.apm.agent.extension.tibcobw.BPstarttimeKey", String.valueOf(startTime));
	    	if(wte instanceof CustomWilyTransactionElement)
	    	{
	    		cin = ((CustomWilyTransactionElement)wte).getCustomConcurrentSds();
	    		if(cin != null)
	    			cin.update(BlamePointTracer.getIncreaser(), co, startTime,hashcode);
	    	}
	    	try {
	    		// The write-back is needed when the job field was null and getJobsMap created a
	    		// new map; a failure is only logged, and the start time is then kept on the
	    		// InvocationData only.
	    		setJobHashMap(createdJobObject,(HashMap) map);
	    	}catch(TibcoBWException e)
	    	{
	    		TibcoBWUtils.getLogger().debug(e.getMessage(),e);
	    	}
	    }
	    super.doOnStartTrace(tracerIndex, elementData, element);
	}
	protected Object getBlameKey(InvocationData data)
	  {
	    // Elements are keyed by one blame component instance per component name.
	    return ABlameComponent.getInstance(getComponentName(data));
	  }
	/**
	 * Prefers the map cached on the InvocationData under "Context_M" by getJobsMap and falls back
	 * to reading the job object; any exception, including a failed cast, is logged at debug and
	 * null is returned.
	 */
	@SuppressWarnings("unchecked")
	public Map getCtx(InvocationData data, Object createdJobObject) 
	{
		HashMap variablesMap = null;
		Object variablesMapobj = data.get("Context_M");
		try 
		{
			if(variablesMapobj == null )
			{
				variablesMap = getJobHashMap(createdJobObject);
			}
			else
			{
				variablesMap = (HashMap)variablesMapobj;
			}
		}
		catch(Exception e)
		{
			TibcoBWUtils.getLogger().debug(e.getMessage(),e);
		}
		return variablesMap;
	}
	 private String getCustomARTMetricName(String componentName)
	  {
	    return componentName + ":Average Response Time (ms)";
	  }
	  private String getCustomConcurrentMetricName(String componentName)
	  {
	    return componentName + ":Concurrent Invocations";
	  }
	  private String getCustomRPIMetricName(String componentName)
	  {
	    return componentName + ":Responses Per Interval";
	  }
	protected long getFilterEnablerBit()
	{
		return 8L;
	}
	@SuppressWarnings({ "unchecked", "static-access" })
	private HashMap getJobHashMap(Object createdJobObject) throws TibcoBWException
	{
		HashMap variablesMap = null;
		 
		try
		{
			// getFJobM returns a reflective field read from the job object; any failure, such as a
			// null job or a value that is not a HashMap, is wrapped in a TibcoBWException.
			variablesMap = (HashMap)TibcoReflectionUtils.getFJobM(createdJobObject).get(createdJobObject);
		}catch(Exception e)
		{
			throw new TibcoBWException(JobCourierTracerEnhanced.TRACER_NAME,e.getMessage(),e);
		}
		return variablesMap;
	}
	/**
	 * On a start trace, reads the job's map, or creates an empty one when the field is null, and
	 * caches it on the InvocationData; on other traces it defers to getCtx. Reflection failures
	 * are logged and give null.
	 */
	@SuppressWarnings("unchecked")
	private Map getJobsMap(InvocationData data, Object jobObject, boolean startTrace)
	{
		Map  variablesMap = null;
		try {
			if(startTrace)
			{
				variablesMap = getJobHashMap(jobObject);
				if(variablesMap == null)
				{
					variablesMap = new HashMap<Object,Object>();
				}
				data.put("Context_M",variablesMap);
			}
			else
			{
					variablesMap = getCtx(data,jobObject);
			}
		}catch(TibcoBWException e)
		{
			TibcoBWUtils.getLogger().debug(e.getMessage(),e);
		}
		return variablesMap;

	}
	/**
	 * Adds "Actual Path" and "business process" parameters for the invocation; a null or empty
	 * process name is left out.
	 */
	@Override
	public void IInvocationDataParameterCallback_addParameters(InvocationData data, @SuppressWarnings("rawtypes") Map params) 
	{
		boolean isDebugEnabled = TibcoBWUtils.getLogger().isDebugEnabled();
		String businessProcessName = (String) data.get("com.ca.apm.agent.extension.tibcobw.ProcessNameKey");
		if(isDebugEnabled)
			TibcoBWUtils.getLogger().debug("JobCourierTracer: ProcessName for SOA TT Filter = " + businessProcessName);
		String actualPath = (String)data.get("Actual Path");
		if(actualPath != null)
		{
			params.put("Actual Path",actualPath);
		}
		
		if((businessProcessName != null) && (businessProcessName.length() > 0))
			params.put("business process", businessProcessName);
	}
	
	@Override
	public void ITracer_startTrace(int tracerIndex, InvocationData data)
	{
		// Registers this tracer as the parameter callback for the invocation before the base start
		// trace runs.
		data.setParameterCallback(this);
		super.ITracer_startTrace(tracerIndex, data);
	}
	
	@SuppressWarnings("static-access")
	private void setJobHashMap(Object createdJobObject,HashMap variablesMap) throws TibcoBWException
	{
		try {
			TibcoReflectionUtils.getFJobM(createdJobObject).set(createdJobObject, variablesMap);
		}catch(Exception e)
		{
			throw new TibcoBWException(JobCourierTracerEnhanced.TRACER_NAME,e.getMessage(),e);
		}
		
	}

	/**
	 * Requires wte to be a CustomWilyTransactionElement when JobThreadlocal reports the end of a
	 * job, since it is cast without a check. For example, a stored start of 1000 and a finish of
	 * 1450 feed 450 ms to the custom timer, one response to the per-interval count and one
	 * decrement to concurrency.
	 */
	@SuppressWarnings("unchecked")
	protected void updateCustomMetricsIfAny(WilyTransactionElement wte, InvocationData data, int index)
	{
		int hashcode = data.hashCode();
		String componentname = data.getComponentNameAt(index);
		TibcoBWUtils.getLogger().debug("ENd of thread "+componentname);
		if(JobThreadlocal.isEnd())
		{
			Object createdJobObject =data.getInvocationParameterAsObject(0);
			HashMap variablesMap = null;
			CustomWilyTransactionElement customWilyTransactionElement  = (CustomWilyTransactionElement)wte;
			variablesMap = (HashMap)getCtx(data,createdJobObject);
			// metrics are only updated once the business process start time has been recorded
			if(variablesMap != null && variablesMap.containsKey("com.ca.apm.agent.extension.tibcobw.BPstarttimeKey"))
			{

				String startTime = (String) variablesMap.get("com.ca.apm.agent.extension.tibcobw.BPstarttimeKey");
				long startTimeLong = Long.parseLong(startTime);
				long endTime = data.getWallClockFinishTime();
				long elapsedTime = endTime - startTimeLong;
				IRepository customTimerSds = customWilyTransactionElement.getCustomTimerSds();
				if(customTimerSds != null)
					customTimerSds.update(this.getUpdater(),elapsedTime,startTimeLong,endTime);
				IRepository customPerIntervalSds = customWilyTransactionElement.getCustomPerIntervalSds();
				if(customPerIntervalSds != null)
					customPerIntervalSds.update(this.getIncreaser(), 0L, startTimeLong, endTime);
				IRepository cin = customWilyTransactionElement.getCustomConcurrentSds();
				if(cin != null)
					cin.update(BlamePointTracer.getDecreaser(),0L,endTime,hashcode);
				// The end marker is cleared only after the metrics for this job are recorded.
				JobThreadlocal.removeEndTh();
			}
		}
		else
		{
			decrementConcurrentInvocations(hashcode, data,wte);
		}
		// Both thread locals are reset on every path, ended or not.
		JobRemovedThreadLocal.reset();
		JobParamThreadLocal.reset();
	}
 private void decrementConcurrentInvocations(int hashcode ,InvocationData data,WilyTransactionElement wte)
 {
	 // Decrements only when JobParamThreadLocal holds a non-zero value and JobRemovedThreadLocal
	 // reports no removal was entered; otherwise the concurrency count is left unchanged.
	 if(JobParamThreadLocal.getParamK() != 0 && !JobRemovedThreadLocal.getRemoveEntered())
	 {
		 IModuleFeedbackChannel logger = TibcoBWUtils.getLogger();
		 if(logger.isVerboseEnabled())
		 {
			 logger.verbose("ConccurrentInvocations Case JobParamK value"+JobParamThreadLocal.getParamK());
		 }
		 CustomWilyTransactionElement customWilyTransactionElement  = (CustomWilyTransactionElement)wte;
		 IRepository cin = customWilyTransactionElement.getCustomConcurrentSds();
		 long endTime = data.getWallClockFinishTime();
		 if(cin != null)
			cin.update(BlamePointTracer.getDecreaser(),0L,endTime,hashcode);
	 }
 }
	    

}
