// Stand-in for the CA APM (Introscope) agent's error feature: error snapshots are kept as agent events, error
// decorations as the "Error Message" trace parameter, and errors counted under
// "<component>:Errors Per Interval".
package com.wily.introscope.agent.feature;

import com.wily.introscope.agent.Agent;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.hc2.WilyTransactionElement;

public final class ErrorFeature {

    private ErrorFeature() {
    }

    /** An error qualifies when there is one. */
    public static boolean evalErrorQualificationForCurrTxn(IAgent agent, Throwable error, String message) {
        return error != null;
    }

    public static void constructAndSendErrorSnapshotToServer(InvocationData data, String message, IAgent agent) {
        Agent.instance().addEvent("Error: " + message);
    }

    public static void constructAndSendErrorSnapshotToServerWithOtherStackElementOnTop(InvocationData data,
            String message, IAgent agent, IStackElement top) {
        Agent.instance().addEvent("Error: " + message);
    }

    public static void decorateTransactionsWithError(InvocationData data, String message) {
        data.getTraceParameters().put("Error Message", message);
    }

    public static void decorateTransactionsWithErrorOnOtherStackElement(InvocationData data, String message,
            IStackElement top) {
        ((InvocationData) top).getTraceParameters().put("Error Message", message);
    }

    /** Counts an error of the call's current element. */
    public static void incrementErrorMetric(InvocationData data) {
        if (data.getCursor() instanceof WilyTransactionElement) {
            incrementErrorMetric((WilyTransactionElement) data.getCursor(), data);
        }
    }

    public static void incrementErrorMetric(WilyTransactionElement element, InvocationData data) {
        Agent.instance().IAgent_getDataAccumulatorFactory().safeGetBackendLongIntervalCounterDataAccumulator(
                element.getComponentName() + ":Errors Per Interval").ILongIntervalCounterDataAccumulator_addSingleIncident();
    }
}
