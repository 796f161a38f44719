/*
 * Backend tracer for EMS calls that, on each blame-point start, registers itself as the
 * invocation's parameter callback. When asked for parameters, it copies the message server name
 * stored in the invocation data into the backend parameters map under "messageserver".
 */
package com.ca.apm.agent.extension.tibcobw.backend.tracer;

import com.ca.apm.agent.extension.tibcobw.util.TibcoBWUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.IInvocationDataParameterCallback;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.hc2.BackendTracer;
import com.wily.util.properties.AttributeListing;

import java.util.Map;

/**
 * Backend tracer for EMS calls. Adds the message server name, when known,
 * to the backend parameters.
 */
public class EMSBackendTracer extends BackendTracer implements IInvocationDataParameterCallback{
	
	public EMSBackendTracer(IAgent agent, AttributeListing props, ProbeIdentification pid,
            Object sampleTracedObject) {
    	super(agent, props, pid, sampleTracedObject);
    }
    
    @Override
    protected void doStartBlamePointTrace(int blamePointIndex, InvocationData invocationData) {
    	// Registered before delegating to the base start, so the callback is already attached when
    	// the base tracer begins the blame point.
    	invocationData.setParameterCallback(this);
    	super.doStartBlamePointTrace(blamePointIndex, invocationData);
    }
    
    protected long getFilterEnablerBit() {
    	return 8L;
    }
    
    /**
     * Adds the key/value pair for MessageServer parameter into the backend params map
     */
    public void IInvocationDataParameterCallback_addParameters(InvocationData invocationData, Map parameters) {
    	String messageServerName = (String) invocationData.get("com.ca.apm.agent.extension.tibcobw.EMSServerKey");
    	TibcoBWUtils.getLogger().info("EMSBackendTracer addParameters: messageServerName for SOA TT Filter = "+messageServerName);
    	// A missing (null) or empty name adds no entry, leaving the map as the base tracer built
    	// it.
    	if(messageServerName != null && messageServerName.length() > 0) {
    		parameters.put("messageserver", messageServerName);
    	}
    }

}
