// Stand-in for the CA APM (Introscope) agent's error tracer: a traced call that throws is reported as an error
// of the named component (error event and "<component>:Errors Per Interval").
package com.wily.introscope.agent.trace.hc2;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.feature.ErrorFeature;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.util.properties.AttributeListing;

public class MethodThrewErrorReportingTracer extends ASingleInstanceTracerFactoryHC {

    public MethodThrewErrorReportingTracer(IAgent agent, AttributeListing attributes, ProbeIdentification probe,
            Object sampleTracedObject) {
        super(agent, attributes, probe, sampleTracedObject);
    }

    public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
        if (data.hasInvocationThrownException()) {
            String component = formatParameterizedResource(data);
            ErrorFeature.constructAndSendErrorSnapshotToServer(data,
                    component + ": " + data.getInvocationThrownException().getMessage(), getAgent());
            getDataAccumulatorFactory().safeGetBackendLongIntervalCounterDataAccumulator(
                    component + ":Errors Per Interval").ILongIntervalCounterDataAccumulator_addSingleIncident();
        }
    }
}
