// Stand-in for the CA APM (Introscope) agent's counting gatherer: an interval counter, or a fluctuating one.
package com.wily.introscope.agent.trace.hc2;

import com.wily.introscope.agent.stat.DataAccumulator;

public class CountMetricGathererWrapper {

    private final DataAccumulator.Kind kind;

    private CountMetricGathererWrapper(DataAccumulator.Kind kind) {
        this.kind = kind;
    }

    public static CountMetricGathererWrapper getFactory(boolean perInterval) {
        return new CountMetricGathererWrapper(perInterval ? DataAccumulator.Kind.INTERVAL_COUNTER
                : DataAccumulator.Kind.FLUCTUATING_COUNTER);
    }

    public DataAccumulator.Kind getKind() {
        return kind;
    }
}
