// Stand-in for the CA APM (Introscope) agent's fault feature: fault snapshots are kept as agent events, fault
// decorations as the "Fault Message" trace parameter, and faults counted under the element's fault metrics.
package com.wily.introscope.agent.feature;

import com.wily.introscope.agent.Agent;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeInformation;
import com.wily.introscope.agent.trace.cas.IBlameTransactionElement;
import com.wily.introscope.agent.trace.cas.IRepository;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.introscope.agent.trace.hc2.FaultedBlameTransactionElement;
import com.wily.introscope.spec.metric.AgentMetric;

import java.util.Map;

public final class FaultFeature {

    private FaultFeature() {
    }

    public static FaultedBlameTransactionElement createFaultedBlameTransactionElement(Object key, String name,
            int blameStatus, boolean startTrace, ITransactionElement parent, IBlameTransactionElement previous,
            IBlameTransactionElement start, Map metrics, IRepository timer, IRepository perInterval,
            IRepository concurrent, IRepository errors, IRepository stalls, ProbeInformation info,
            AgentMetric[] faultMetrics) {
        return new FaultedBlameTransactionElement(key, name, blameStatus, startTrace, parent, previous, start, metrics,
                timer, perInterval, concurrent, errors, stalls, info, faultMetrics);
    }

    public static void constructAndSendFaultSnapshotToServer(InvocationData data, String message, IAgent agent) {
        Agent.instance().addEvent("Fault: " + message);
    }

    public static void decorateTransactionsWithFault(InvocationData data, String message) {
        data.getTraceParameters().put("Fault Message", message);
    }

    public static void incrementFaultMetric(FaultedBlameTransactionElement element, InvocationData data) {
        for (AgentMetric metric : element.getFaultMetrics()) {
            Agent.instance().IAgent_getDataAccumulatorFactory().safeGetBackendLongIntervalCounterDataAccumulator(
                    metric.getName()).ILongIntervalCounterDataAccumulator_addSingleIncident();
        }
    }
}
