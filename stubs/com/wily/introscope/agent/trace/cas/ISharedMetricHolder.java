// Stand-in for the CA APM (Introscope) agent's ISharedMetricHolder type, written from what the extension names.
package com.wily.introscope.agent.trace.cas;

public interface ISharedMetricHolder {
}
