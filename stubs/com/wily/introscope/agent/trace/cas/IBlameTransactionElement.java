// Stand-in for the CA APM (Introscope) agent's blame-point element, written from what the extension calls.
package com.wily.introscope.agent.trace.cas;

public interface IBlameTransactionElement extends ITransactionElement {

    boolean isFrontend();

    /** The element this blame point started with. */
    IBlameTransactionElement getStartTraceBlamePoint();

    /** The enclosing blame point, or null. */
    IBlameTransactionElement getPreviousBlamePoint();
}
