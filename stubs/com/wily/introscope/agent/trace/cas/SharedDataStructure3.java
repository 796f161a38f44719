// Stand-in for the CA APM (Introscope) agent's repository for counters shared between threads.
package com.wily.introscope.agent.trace.cas;

import com.wily.introscope.agent.trace.hc2.CountMetricGathererWrapper;

public class SharedDataStructure3 extends SharedDataStructure2 {

    public SharedDataStructure3(CountMetricGathererWrapper wrapper) {
        super(wrapper);
    }
}
