// Stand-in for the CA APM (Introscope) agent's transaction element that also counts faults.
package com.wily.introscope.agent.trace.hc2;

import com.wily.introscope.agent.trace.ProbeInformation;
import com.wily.introscope.agent.trace.cas.IBlameTransactionElement;
import com.wily.introscope.agent.trace.cas.IRepository;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.introscope.spec.metric.AgentMetric;

import java.util.Map;

public class FaultedBlameTransactionElement extends WilyTransactionElement {

    private final AgentMetric[] faultMetrics;

    public FaultedBlameTransactionElement(Object key, String componentName, int blameStatus, boolean startTrace,
            ITransactionElement parent, IBlameTransactionElement previousBlamePoint,
            IBlameTransactionElement startTraceBlamePoint, Map metrics, IRepository timerRepository,
            IRepository perIntervalRepository, IRepository concurrentInvocations, IRepository errorsRepository,
            IRepository stallsRepository, ProbeInformation info, AgentMetric[] faultMetrics) {
        super(key, componentName, blameStatus, startTrace, parent, previousBlamePoint, startTraceBlamePoint, metrics,
                timerRepository, perIntervalRepository, concurrentInvocations, errorsRepository, stallsRepository, info,
                false, false);
        this.faultMetrics = faultMetrics;
    }

    public AgentMetric[] getFaultMetrics() {
        return faultMetrics;
    }
}
