// Stand-in for the CA APM (Introscope) agent's metric accumulators: an interval counter adds, a fluctuating
// counter takes the last value (or moves up and down), an average averages its samples, a string metric keeps
// the last string.
package com.wily.introscope.agent.stat;

public class DataAccumulator implements IDataAccumulator {

    public enum Kind { INTERVAL_COUNTER, FLUCTUATING_COUNTER, AVERAGE, STRING }

    private final Kind kind;
    private long value;
    private long samples;
    private String text;

    public DataAccumulator(Kind kind) {
        this.kind = kind;
    }

    public synchronized void ILongCounterDataAccumulator_setValue(long newValue) {
        value = newValue;
    }

    public synchronized void IStringEveryEventDataAccumulator_addString(String newText) {
        text = newText;
    }

    public synchronized void ILongIntervalCounterDataAccumulator_addSingleIncident() {
        value++;
    }

    /** Moves a counter by delta. */
    public synchronized void add(long delta) {
        value += delta;
    }

    /** Adds one sample to an average. */
    public synchronized void addSample(long sample) {
        value += sample;
        samples++;
    }

    public synchronized Object getValue() {
        if (kind == Kind.STRING) {
            return text;
        }
        if (kind == Kind.AVERAGE) {
            return Long.valueOf(samples == 0 ? 0 : value / samples);
        }
        return Long.valueOf(value);
    }
}
