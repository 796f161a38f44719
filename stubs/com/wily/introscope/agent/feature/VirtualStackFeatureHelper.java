// Stand-in for the CA APM (Introscope) agent's snapshot helper: a snapshot of the transaction the call runs in,
// or null when it runs in none.
package com.wily.introscope.agent.feature;

import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.hc2.WilyTransactionElement;
import com.wily.introscope.spec.server.transactiontrace.TransactionComponentData;

public final class VirtualStackFeatureHelper {

    private VirtualStackFeatureHelper() {
    }

    public static TransactionComponentData getTransactionSnapshotFromStack(InvocationData data, Runnable thread,
            Throwable error, String message) {
        if (!(data.getCursor() instanceof WilyTransactionElement)) {
            return null;
        }
        return new TransactionComponentData(((WilyTransactionElement) data.getCursor()).getComponentName(), message);
    }
}
