// Stand-in for the CA APM (Introscope) agent's correlation administrator, written from what the extension calls.
package com.wily.introscope.agent.correlation;

import com.wily.introscope.agent.transactiontrace.SharedCrossProcessData;

public final class CrossProcessCorrelationAdmin {

    private CrossProcessCorrelationAdmin() {
    }

    public static SharedCrossProcessData getCrossProcessCorrelationCache() {
        return SharedCrossProcessData.current();
    }
}
