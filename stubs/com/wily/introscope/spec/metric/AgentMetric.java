// Stand-in for the CA APM (Introscope) agent's metric identity: a full name and a type code.
package com.wily.introscope.spec.metric;

public class AgentMetric {

    private final String name;
    private final int type;

    public AgentMetric(String name, int type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }
}
