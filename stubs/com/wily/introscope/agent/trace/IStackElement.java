// Stand-in for the CA APM (Introscope) agent's traced-call stack entry, written from what the extension calls.
package com.wily.introscope.agent.trace;

import com.wily.introscope.agent.trace.cas.ITransactionElement;

public interface IStackElement {

    ITransactionElement getLastFrontendCursor();

    /** The entry of the enclosing traced call, or null. */
    IStackElement getParent();
}
