// Stand-in for the CA APM (Introscope) agent's correlation id: made with no argument it joins (or starts) the
// thread's correlation; made from an outgoing string it makes the thread adopt that correlation.
package com.wily.introscope.agent.transactiontrace;

public class CorrelationId {

    private final SharedCrossProcessData data = SharedCrossProcessData.current();

    public CorrelationId() {
        data.join();
        data.count(1);
    }

    public CorrelationId(String outgoing) {
        data.adopt(outgoing);
    }

    public CorrelationId(String outgoing, boolean flag) {
        data.adopt(outgoing);
    }

    public String getOutgoingCorrelationIdStrippedForHeader() {
        return data.outgoingString();
    }

    public int decrementCorrelationCount() {
        return data.count(-1);
    }

    public String toString() {
        return data.getCorrelationID();
    }
}
