// Stand-in for the CA APM (Introscope) agent's transaction snapshot: the component and message it was made for.
package com.wily.introscope.spec.server.transactiontrace;

public class TransactionComponentData {

    private final String component;
    private final String message;

    public TransactionComponentData(String component, String message) {
        this.component = component;
        this.message = message;
    }

    public String toString() {
        return component + ": " + message;
    }
}
