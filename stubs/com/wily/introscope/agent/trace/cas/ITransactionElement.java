// Stand-in for the CA APM (Introscope) agent's ITransactionElement type, written from what the extension names.
package com.wily.introscope.agent.trace.cas;

public interface ITransactionElement {
}
