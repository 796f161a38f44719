/*
 * Counts backend errors seen on TIBCO engine threads against the frontend linked to the current
 * correlation id, when MBBS is enabled. On a call that threw, finishTrace looks up that frontend.
 * If one is found, it bumps three interval counters: the backend under the frontend's Called
 * Backends, the backend itself under Backends, and the frontend's own error count. Starting a
 * trace does nothing, and no per-metric accumulator is created.
 */
package com.ca.apm.agent.extension.tibcobw.multithread.blame.tracer;

import com.ca.apm.agent.extension.tibcobw.util.TibcoBWUtils;
import com.ca.apm.agent.extension.tibcobw.util.TibcoMBBSUtil;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.stat.IDataAccumulator;
import com.wily.introscope.agent.trace.ASingleMetricTracerFactory;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.introscope.agent.trace.hc2.WilyTransactionElement;
import com.wily.util.properties.AttributeListing;

public class CalledBackendErrorTracer extends ASingleMetricTracerFactory {

    @Override
    public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
        if(TibcoBWUtils.isMBBSEnabled() &&
           TibcoBWUtils.isTibcoEngineThread() &&
           data.hasInvocationThrownException()){
            String component = null;
            String correlationId =getComponentTracer().getCrossProcessDataCache().getCorrelationID();
            ITransactionElement frontendElement = TibcoMBBSUtil.getFrontend(correlationId);
            // The stored element is cast to WilyTransactionElement to read its component name; a
            // null lookup leaves frontend null and takes the debug branch.
            String frontend = frontendElement == null ? null : ((WilyTransactionElement) frontendElement).getComponentName();
            if(frontend != null){
                component = this.formatParameterizedResource(data);
                try {
                    // For component "C" and frontend "F", the names become "Backends|C:Errors Per
                    // Interval", "F|Called Backends|C:Errors Per Interval" and "F:Errors Per
                    // Interval". Each gets one incident per failed call.
                    String backendErrors = new StringBuilder().append(component).append(":").append("Errors Per Interval").toString();
                    String backendMetric = new StringBuilder().append("Backends|").append(backendErrors).toString();
                    String calledBackendMetric = new StringBuilder().append(frontend).append("|Called Backends|").append(backendErrors).toString();
                    String frontendMetric = new StringBuilder().append(frontend).append(":").append("Errors Per Interval").toString();
                    
                    getDataAccumulatorFactory().safeGetBackendLongIntervalCounterDataAccumulator(calledBackendMetric).ILongIntervalCounterDataAccumulator_addSingleIncident();
                    getDataAccumulatorFactory().safeGetBackendLongIntervalCounterDataAccumulator(backendMetric).ILongIntervalCounterDataAccumulator_addSingleIncident();
                    getDataAccumulatorFactory().safeGetFrontendLongIntervalCounterDataAccumulator(frontendMetric).ILongIntervalCounterDataAccumulator_addSingleIncident();
                }catch(Exception e) {
                    TibcoBWUtils.getLogger().error("Could not propagate the errors metric from backends to frontend" + e.toString());
                }
            }else{
                TibcoBWUtils.getLogger().debug("CalledBackendErrorTracer:: Could not find the frontend for error propagation for backend" + this.formatParameterizedResource(data));
            }
        }
    }

    public CalledBackendErrorTracer(IAgent agent, AttributeListing attributes, ProbeIdentification probe, Object tracedClass){
        super(agent, attributes, probe, tracedClass);    
    }

    /**
     * Returns null; this tracer records through the data accumulator factory in finishTrace
     * instead.
     */
    protected IDataAccumulator createDataAccumulator(String metricName) {
        return null;
    }

    @Override
    public void ITracer_startTrace(int tracerIndex, InvocationData invocationData) {
    }
}
