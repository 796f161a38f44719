// Stand-in for the CA APM (Introscope) agent's metric identity: its full name. The type code it is made with is
// not kept: the stand-in's repositories know how they accumulate.
package com.wily.introscope.spec.metric;

public class AgentMetric {

    private final String name;

    public AgentMetric(String name, int type) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
