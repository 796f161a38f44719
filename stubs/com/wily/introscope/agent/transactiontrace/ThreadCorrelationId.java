// Stand-in for the CA APM (Introscope) agent's thread correlation in string form, written from what the
// extension calls.
package com.wily.introscope.agent.transactiontrace;

public class ThreadCorrelationId {

    private final SharedCrossProcessData data = SharedCrossProcessData.current();

    public ThreadCorrelationId() {
        data.join();
    }

    public ThreadCorrelationId(String outgoing) {
        data.adopt(outgoing);
    }

    public String getOutgoingStringFromInstance() {
        return data.outgoingString();
    }
}
