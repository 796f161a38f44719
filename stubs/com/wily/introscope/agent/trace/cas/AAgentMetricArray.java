// Stand-in for the CA APM (Introscope) agent's metric group: equal when the metric names are equal.
package com.wily.introscope.agent.trace.cas;

import com.wily.introscope.spec.metric.AgentMetric;

import java.util.ArrayList;
import java.util.List;

public class AAgentMetricArray {

    private final List<String> names = new ArrayList<String>();

    public AAgentMetricArray(AgentMetric[] metrics) {
        for (AgentMetric metric : metrics) {
            names.add(metric.getName());
        }
    }

    public static AAgentMetricArray getInstance(AgentMetric metric) {
        return new AAgentMetricArray(new AgentMetric[] {metric});
    }

    public List<String> getNames() {
        return names;
    }

    public boolean equals(Object other) {
        return other instanceof AAgentMetricArray && ((AAgentMetricArray) other).names.equals(names);
    }

    public int hashCode() {
        return names.hashCode();
    }
}
