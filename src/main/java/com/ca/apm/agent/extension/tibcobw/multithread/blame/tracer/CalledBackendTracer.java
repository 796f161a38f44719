/*
 * Backend tracer that, on TIBCO engine threads with MBBS enabled, ties backend calls to the
 * frontend recorded for the current correlation id. getBlameKey pairs the backend with that
 * frontend. getElementOnStartTrace creates called-backend metrics for the frontend that
 * getFrontend finds. updateCustomMetricsIfAny adds error counts on both the backend and the stored
 * frontend for failed postEval calls. Outside a TIBCO environment, the tracer reports itself shut
 * off.
 */
package com.ca.apm.agent.extension.tibcobw.multithread.blame.tracer;

import com.ca.apm.agent.extension.tibcobw.bootstrap.BootstrapTracer;
import com.ca.apm.agent.extension.tibcobw.util.TibcoBWUtils;
import com.ca.apm.agent.extension.tibcobw.util.TibcoMBBSUtil;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.feature.ErrorFeature;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.cas.IBlameTransactionElement;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.introscope.agent.trace.hc2.ABlameComponent;
import com.wily.introscope.agent.trace.hc2.BackendTracer;
import com.wily.introscope.agent.trace.hc2.WilyTransactionElement;
import com.wily.util.properties.AttributeListing;

public class CalledBackendTracer extends BackendTracer {

    /**
     * Evaluated once when the tracer is constructed; ITracerFactory_isShutoff returns this fixed
     * value.
     */
    private final boolean isShutOff = !BootstrapTracer.isTibcoEnv();

    public CalledBackendTracer(IAgent iagent, AttributeListing attributes, ProbeIdentification identification,
                               Object tracedObject){
        super(iagent, attributes, identification, tracedObject);
    }

    @Override
    protected Object getBlameKey(InvocationData data) {
        String correlationId =getComponentTracer().getCrossProcessDataCache().getCorrelationID();
        // With no usable correlation id or no stored frontend, the key is the plain component
        // name. Otherwise the key combines the backend and frontend names, so the same backend
        // under different frontends gets separate keys.
        if (correlationId == null || correlationId.trim().length() == 0 || TibcoMBBSUtil.getFrontend(correlationId) == null)
        {
            return data.getComponentName();
        }
        ITransactionElement frontend = TibcoMBBSUtil.getFrontend(correlationId);
        return ABlameComponent.getInstance(this.getComponentName(data) , ((WilyTransactionElement) frontend).getComponentName());
    }


    @Override
    public ITransactionElement getElementOnStartTrace(Object key, int tracerIndex,
                                                      IStackElement stackElement,
                                                      ITransactionElement parent) {
        InvocationData data = (InvocationData) stackElement;
        WilyTransactionElement result = (WilyTransactionElement) super.getElementOnStartTrace(key, tracerIndex, stackElement, parent);
        // Called-backend metrics are created only when a frontend is found; otherwise the element
        // is returned without them.
        IBlameTransactionElement previous = getFrontend(result);
        if(previous != null){
            this.createCalledMetrics(tracerIndex, data, result, previous);
        }
        return result;
    }

    public IBlameTransactionElement getFrontend(IBlameTransactionElement result){
        // On MBBS engine threads, the walk follows previous blame points and returns the
        // start-trace blame point of the first frontend found. When the chain runs out, it falls
        // back to the frontend stored for the correlation id, which may be null. Elsewhere the
        // agent's standard lookup is used.
        if(TibcoBWUtils.isMBBSEnabled() && TibcoBWUtils.isTibcoEngineThread()){

            IBlameTransactionElement cursor = result;
            while(true){
                if(cursor == null){
                    // No frontend on the blame chain: fall back to the one stored for this correlation
                    String correlationId =getComponentTracer().getCrossProcessDataCache().getCorrelationID();
                    return (IBlameTransactionElement) TibcoMBBSUtil.getFrontend(correlationId); 
                }
                if(cursor.isFrontend()){
                    return cursor.getStartTraceBlamePoint();
                }
                else{
                    cursor = cursor.getPreviousBlamePoint();
                    if(cursor == null){
                        // Returns to the top of the loop, where the null cursor triggers the
                        // correlation fallback.
                        continue;
                    }

                    if(cursor.isFrontend()){
                        return cursor.getStartTraceBlamePoint();
                    }
                }
            }
        }

        return BackendTracer.getFrontendElementForCalledBackendMetrics(result);
    }

    @Override
    protected void updateCustomMetricsIfAny(WilyTransactionElement start, InvocationData data){
        super.updateCustomMetricsIfAny(start, data);

        // Errors are counted here only for a probe on a method named postEval, compared ignoring
        // case.
        boolean isPosteval = data.getProbeInformation().getProbeIdentification().getProbeMethodName().equalsIgnoreCase("postEval");

        if(data.hasInvocationThrownException() && TibcoBWUtils.isMBBSEnabled() && TibcoBWUtils.isTibcoEngineThread() && isPosteval){
            ErrorFeature.incrementErrorMetric(start, data);
            //Increment the error metric on frontend
            String correlationId = getComponentTracer().getCrossProcessDataCache().getCorrelationID();
            ITransactionElement frontend = TibcoMBBSUtil.getFrontend(correlationId);
            if(frontend!=null){
                // The same failure is counted a second time on the frontend stored for the
                // correlation id, if there is one.
                ErrorFeature.incrementErrorMetric((WilyTransactionElement)frontend, data);
            }
        }
    }

    public boolean ITracerFactory_isShutoff() {
        return isShutOff;
    }

}
