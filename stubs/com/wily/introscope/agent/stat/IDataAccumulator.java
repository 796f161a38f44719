// Stand-in for the CA APM (Introscope) agent's metric accumulator type, written from what the extension names.
package com.wily.introscope.agent.stat;

public interface IDataAccumulator {
}
