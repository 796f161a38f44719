// Stand-in for the CA APM (Introscope) agent's business-transaction type, written from what the extension names.
package com.wily.introscope.spec.agent.bizdef;

public interface IBizTrx {
}
