// Stand-in for the CA APM (Introscope) agent's older single-metric tracer base, written from what the
// extension calls.
package com.wily.introscope.agent.trace;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.wily.util.properties.AttributeListing;

public abstract class ASingleMetricTracerFactory extends ASingleInstanceTracerFactoryHC {

    public ASingleMetricTracerFactory(IAgent agent, AttributeListing attributes, ProbeIdentification probe,
            Object sampleTracedObject) {
        super(agent, attributes, probe, sampleTracedObject);
    }
}
