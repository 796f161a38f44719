// Stand-in for the CA APM (Introscope) agent's metric store: one accumulator per full metric name
// ("Resource|Path:Metric"), readable by name.
package com.wily.introscope.agent.stat;

import com.wily.introscope.spec.metric.AgentMetric;
import com.wily.util.feedback.IModuleFeedbackChannel;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class DataAccumulatorFactory {

    private final IModuleFeedbackChannel feedback;
    private final Map<String, DataAccumulator> accumulators = new ConcurrentHashMap<String, DataAccumulator>();

    public DataAccumulatorFactory(IModuleFeedbackChannel feedback) {
        this.feedback = feedback;
    }

    /** The accumulator of that name, made with that kind when it does not exist yet. */
    public DataAccumulator getAccumulator(String name, DataAccumulator.Kind kind) {
        return accumulators.computeIfAbsent(name, n -> new DataAccumulator(kind));
    }

    /** Every metric's current value by name. */
    public Map<String, Object> getValues() {
        Map<String, Object> values = new TreeMap<String, Object>();
        for (Map.Entry<String, DataAccumulator> entry : accumulators.entrySet()) {
            values.put(entry.getKey(), entry.getValue().getValue());
        }
        return values;
    }

    public DataAccumulator safeGetLongFluctuatingCounterDataAccumulator(String name) {
        return getAccumulator(name, DataAccumulator.Kind.FLUCTUATING_COUNTER);
    }

    public DataAccumulator safeGetStringEveryEventDataAccumulator(String name) {
        return getAccumulator(name, DataAccumulator.Kind.STRING);
    }

    public DataAccumulator safeGetBackendLongIntervalCounterDataAccumulator(String name) {
        return getAccumulator(name, DataAccumulator.Kind.INTERVAL_COUNTER);
    }

    public DataAccumulator safeGetFrontendLongIntervalCounterDataAccumulator(String name) {
        return getAccumulator(name, DataAccumulator.Kind.INTERVAL_COUNTER);
    }

    /** The metric of that name and type; null, with the message logged, when the name has no ':' metric part. */
    public AgentMetric safeGetMetricOfType(String name, int type, String invalidNameMessage) {
        if (name == null || name.indexOf(':') <= 0 || name.endsWith(":")) {
            feedback.error(invalidNameMessage + ": " + name);
            return null;
        }
        return new AgentMetric(name, type);
    }
}
