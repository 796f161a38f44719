package com.ca.apm.agent.extension.tibcobw.processes.tracer;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.wily.util.properties.AttributeListing;

public abstract class ATibcoSingleInstanceTracer extends ASingleInstanceTracerFactoryHC
{

	
	 private ReentrancyLevel reentrancyLevel; 

	 public ATibcoSingleInstanceTracer (IAgent argAgent, AttributeListing argConfig, ProbeIdentification argProbeId, Object argSampleTracedObject)
	 {
	     super (argAgent, argConfig, argProbeId, argSampleTracedObject);
	 // Create a reentrancy level for this instance in the factory. 
	 // kNone means this will not call itself on the inside.
	 this.reentrancyLevel = this.calculateReentrancyLevel (ReentrancyLevel.kNone);
	}

	 // this should be a pass-through.
   @Override
   public ReentrancyLevel ITracerFactory_getReentrancyLevel ()
   {
       return this.reentrancyLevel;
   }
   
   // the tracer is never shut off. 
   @Override
   public boolean ITracerFactory_isShutoff() 
   {
		return false;
   }

}
