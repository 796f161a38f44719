// Stand-in for the CA APM (Introscope) agent's global gatherer: one repository per metric group, shared by all
// threads.
package com.wily.introscope.agent.trace.hc2;

import com.wily.introscope.agent.trace.cas.AAgentMetricArray;
import com.wily.introscope.agent.trace.cas.IRepository;
import com.wily.introscope.agent.trace.cas.SharedDataStructure2;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public final class WilyTransactionStructure {

    private static final ConcurrentMap<AAgentMetricArray, IRepository> GLOBAL = new ConcurrentHashMap<AAgentMetricArray, IRepository>();

    private WilyTransactionStructure() {
    }

    /** Keeps the repository for the metrics unless one is kept already; returns the one kept before, or null. */
    public static IRepository putIntoGlobalGathererIfAbsent(AAgentMetricArray metrics, IRepository repository) {
        IRepository previous = GLOBAL.putIfAbsent(metrics, repository);
        if (previous == null && repository instanceof SharedDataStructure2) {
            ((SharedDataStructure2) repository).bind(metrics);
        }
        return previous;
    }

    public static IRepository getGlobalGatherer(AAgentMetricArray metrics) {
        return GLOBAL.get(metrics);
    }
}
