// Stand-in for the CA APM (Introscope) agent's averaging gatherer.
package com.wily.introscope.agent.trace.hc2;

import com.wily.introscope.agent.stat.DataAccumulator;

public class AverageMetricGathererWrapper {

    private AverageMetricGathererWrapper() {
    }

    public static AverageMetricGathererWrapper getFactory(boolean perInterval) {
        return new AverageMetricGathererWrapper();
    }

    public DataAccumulator.Kind getKind() {
        return DataAccumulator.Kind.AVERAGE;
    }
}
