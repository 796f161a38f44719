// Stand-in for the CA APM (Introscope) agent's heartbeat behaviour, written from what the extension calls.
package com.wily.util.heartbeat;

public interface ITimestampedRunnable {

    void ITimestampedRunnable_execute(long timestamp);
}
