// Stand-in for the CA APM (Introscope) agent's metric repository, written from what the extension calls.
package com.wily.introscope.agent.trace.cas;

public interface IRepository {

    void update(Updater updater, long value, long startTime, long endTime);
}
