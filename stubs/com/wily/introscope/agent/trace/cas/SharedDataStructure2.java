// Stand-in for the CA APM (Introscope) agent's metric repository: once bound to metric names it applies every
// update to the agent's accumulators of those names.
package com.wily.introscope.agent.trace.cas;

import com.wily.introscope.agent.Agent;
import com.wily.introscope.agent.stat.DataAccumulator;
import com.wily.introscope.agent.trace.hc2.AverageMetricGathererWrapper;
import com.wily.introscope.agent.trace.hc2.CountMetricGathererWrapper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SharedDataStructure2 implements IRepository {

    private final DataAccumulator.Kind kind;
    private final List<String> names = new CopyOnWriteArrayList<String>();

    public SharedDataStructure2(CountMetricGathererWrapper wrapper) {
        this.kind = wrapper.getKind();
    }

    public SharedDataStructure2(AverageMetricGathererWrapper wrapper) {
        this.kind = wrapper.getKind();
    }

    /** Binds the repository to the metric names of the array. */
    public void bind(AAgentMetricArray metrics) {
        names.addAll(metrics.getNames());
    }

    public void update(Updater updater, long value, long startTime, long endTime) {
        for (String name : names) {
            DataAccumulator accumulator = Agent.instance().IAgent_getDataAccumulatorFactory().getAccumulator(name, kind);
            if (updater == Updater.INCREASE) {
                accumulator.add(1);
            } else if (updater == Updater.DECREASE) {
                accumulator.add(-1);
            } else if (updater == Updater.AVERAGE) {
                accumulator.addSample(value);
            } else {
                accumulator.ILongCounterDataAccumulator_setValue(value);
            }
        }
    }
}
