// Stand-in for the CA APM (Introscope) agent's transaction element: one blame point of a traced call, with the
// repositories of its standard metrics (response time, responses, concurrency), bound at construction to the
// metric names given with them.
package com.wily.introscope.agent.trace.hc2;

import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeInformation;
import com.wily.introscope.agent.trace.cas.AAgentMetricArray;
import com.wily.introscope.agent.trace.cas.IBlameTransactionElement;
import com.wily.introscope.agent.trace.cas.IRepository;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.introscope.agent.trace.cas.SharedDataStructure2;
import com.wily.introscope.agent.trace.cas.Updater;
import com.wily.introscope.spec.metric.AgentMetric;

import java.util.Map;

public class WilyTransactionElement implements IBlameTransactionElement {

    private final String componentName;
    private final boolean startTrace;
    private final IBlameTransactionElement previousBlamePoint;
    private final IBlameTransactionElement startTraceBlamePoint;
    private final IRepository timerRepository;
    private final IRepository perIntervalRepository;
    private final IRepository concurrentInvocations;
    boolean frontend;
    WilyTransactionElement calledBackend;

    public WilyTransactionElement(Object key, String componentName, int blameStatus, boolean startTrace,
            ITransactionElement parent, IBlameTransactionElement previousBlamePoint,
            IBlameTransactionElement startTraceBlamePoint, Map metrics, IRepository timerRepository,
            IRepository perIntervalRepository, IRepository concurrentInvocations, IRepository errorsRepository,
            IRepository stallsRepository, ProbeInformation info, boolean flag1, boolean flag2) {
        this.componentName = componentName;
        this.startTrace = startTrace;
        this.previousBlamePoint = previousBlamePoint;
        this.startTraceBlamePoint = startTraceBlamePoint;
        this.timerRepository = timerRepository;
        this.perIntervalRepository = perIntervalRepository;
        this.concurrentInvocations = concurrentInvocations;
        for (Object entry : metrics.entrySet()) {
            Map.Entry metric = (Map.Entry) entry;
            if (metric.getKey() instanceof SharedDataStructure2 && metric.getValue() != null) {
                ((SharedDataStructure2) metric.getKey()).bind(new AAgentMetricArray((AgentMetric[]) metric.getValue()));
            }
        }
    }

    public String getComponentName() {
        return componentName;
    }

    public boolean isStartTrace() {
        return startTrace;
    }

    public boolean isFrontend() {
        return frontend;
    }

    public IBlameTransactionElement getStartTraceBlamePoint() {
        return startTraceBlamePoint == null ? this : startTraceBlamePoint;
    }

    public IBlameTransactionElement getPreviousBlamePoint() {
        return previousBlamePoint;
    }

    public IRepository getTimerRepository() {
        return timerRepository;
    }

    public IRepository getPerIntervalRepository() {
        return perIntervalRepository;
    }

    public IRepository getConcurrentInvocations() {
        return concurrentInvocations;
    }

    /** Counts the call in (and in the called-backend metrics of a backend under a frontend). */
    void recordStart(InvocationData data) {
        if (concurrentInvocations != null) {
            concurrentInvocations.update(Updater.INCREASE, 0L, data.getWallClockStartTime(), 0L);
        }
        if (calledBackend != null) {
            calledBackend.recordStart(data);
        }
    }

    /** Records the call's response time and response, and counts it out. */
    void recordEnd(InvocationData data) {
        long start = data.getWallClockStartTime();
        long end = data.getWallClockFinishTime();
        if (timerRepository != null) {
            timerRepository.update(Updater.AVERAGE, end - start, start, end);
        }
        if (perIntervalRepository != null) {
            perIntervalRepository.update(Updater.INCREASE, 0L, start, end);
        }
        if (concurrentInvocations != null) {
            concurrentInvocations.update(Updater.DECREASE, 0L, start, end);
        }
        if (calledBackend != null) {
            calledBackend.recordEnd(data);
        }
    }
}
