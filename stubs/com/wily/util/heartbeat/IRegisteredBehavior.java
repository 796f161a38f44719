// Stand-in for the CA APM (Introscope) agent's handle on a scheduled heartbeat behaviour.
package com.wily.util.heartbeat;

public interface IRegisteredBehavior {
}
