// Stand-in for the CA APM (Introscope) agent's blame-point tracer: at the start of a traced call it names the
// component, builds its transaction element and makes it the call's current element; at the end it records the
// element's standard metrics (response time, responses, concurrency) and lets the subclass add its own.
package com.wily.introscope.agent.trace.hc2;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ProbeInformation;
import com.wily.introscope.agent.trace.cas.AAgentMetricArray;
import com.wily.introscope.agent.trace.cas.IBlameTransactionElement;
import com.wily.introscope.agent.trace.cas.IRepository;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.introscope.agent.trace.cas.SharedDataStructure2;
import com.wily.introscope.agent.trace.cas.SharedDataStructure3;
import com.wily.introscope.agent.trace.cas.Updater;
import com.wily.introscope.spec.metric.AgentMetric;
import com.wily.util.properties.AttributeListing;

import java.util.HashMap;
import java.util.Map;

public class BlamePointTracer extends ASingleInstanceTracerFactoryHC {

    private static final int AVERAGE_TYPE = 1025;
    private static final int INTERVAL_COUNTER_TYPE = 8194;
    private static final int FLUCTUATING_COUNTER_TYPE = 257;

    public BlamePointTracer(IAgent agent, AttributeListing attributes, ProbeIdentification probe,
            Object sampleTracedObject) {
        super(agent, attributes, probe, sampleTracedObject);
    }

    public static Updater getIncreaser() {
        return Updater.INCREASE;
    }

    public static Updater getDecreaser() {
        return Updater.DECREASE;
    }

    public static Updater getUpdater() {
        return Updater.AVERAGE;
    }

    public static Updater getNonCombiningUpdater() {
        return Updater.SET;
    }

    public void ITracer_startTrace(int tracerIndex, InvocationData data) {
        data.setComponentNameAt(getComponentName(data), tracerIndex);
        doStartBlamePointTrace(tracerIndex, data);
    }

    protected void doStartBlamePointTrace(int tracerIndex, InvocationData data) {
        ITransactionElement element = getElementOnStartTrace(getBlameComponent(tracerIndex, data), tracerIndex, data,
                data.getCursor());
        data.setStartCursorAt(element, tracerIndex);
    }

    protected ABlameComponent getBlameComponent(int tracerIndex, InvocationData data) {
        Object key = getBlameKey(data);
        return key instanceof ABlameComponent ? (ABlameComponent) key : ABlameComponent.getInstance(key);
    }

    protected Object getBlameKey(InvocationData data) {
        return ABlameComponent.getInstance(getComponentName(data));
    }

    public ITransactionElement getElementOnStartTrace(Object key, int tracerIndex, IStackElement stackElement,
            ITransactionElement parent) {
        InvocationData data = (InvocationData) stackElement;
        IBlameTransactionElement previous = parent instanceof IBlameTransactionElement
                ? (IBlameTransactionElement) parent : null;
        return constructTransactionElement(key, data.getComponentNameAt(tracerIndex), getBlameStatus(), true, parent,
                previous, null, data.getProbeInformation());
    }

    protected WilyTransactionElement constructTransactionElement(Object key, String name, int blameStatus,
            boolean startTrace, ITransactionElement parent, IBlameTransactionElement previous,
            IBlameTransactionElement start, ProbeInformation info) {
        return standardElement(key, name, blameStatus, startTrace, parent, previous, start, info);
    }

    /** An element with the standard metrics of the component. */
    WilyTransactionElement standardElement(Object key, String name, int blameStatus, boolean startTrace,
            ITransactionElement parent, IBlameTransactionElement previous, IBlameTransactionElement start,
            ProbeInformation info) {
        Map metrics = new HashMap();
        IRepository timer = getAverageMetricRepository();
        metrics.put(timer, createTimerMetric(getTimerMetricName(name)));
        IRepository perInterval = getCountQueuedRepository(true);
        metrics.put(perInterval, createPerIntervalMetric(getPerIntervalMetricName(name)));
        IRepository concurrent = getSharedRepositoryNoSharedStructure(false);
        IRepository existing = WilyTransactionStructure.putIntoGlobalGathererIfAbsent(
                new AAgentMetricArray(createConcurrentInvocationMetric(getConcurrentInvocationMetricName(name))),
                concurrent);
        if (existing != null) {
            concurrent = existing;
        }
        return new WilyTransactionElement(key, name, blameStatus, startTrace, parent, previous, start, metrics, timer,
                perInterval, concurrent, null, null, info, false, false);
    }

    public void doOnStartTrace(int tracerIndex, IStackElement stackElement, ITransactionElement element) {
        InvocationData data = (InvocationData) stackElement;
        data.setStartCursorAt(element, tracerIndex);
        ((WilyTransactionElement) element).recordStart(data);
    }

    public void doOnEndTrace(int tracerIndex, IStackElement stackElement, ITransactionElement element) {
        InvocationData data = (InvocationData) stackElement;
        WilyTransactionElement wte = (WilyTransactionElement) element;
        wte.recordEnd(data);
        updateCustomMetricsIfAny((WilyTransactionElement) wte.getStartTraceBlamePoint(), data);
    }

    protected void updateCustomMetricsIfAny(WilyTransactionElement start, InvocationData data) {
    }

    /** The stand-in gives trace components no ids, so there is nothing to give back. */
    protected void consumeComponentId(InvocationData data) {
    }

    protected int getBlameStatus() {
        return 0;
    }

    /** Whether the tracer parameter "forceStandardBlameMetrics" asks for the stall and error metrics too. */
    protected boolean shouldForceStandardBlameMetrics() {
        return Boolean.parseBoolean(getParameter("forceStandardBlameMetrics"));
    }

    protected IRepository getAverageMetricRepository() {
        return new SharedDataStructure2(AverageMetricGathererWrapper.getFactory(true));
    }

    protected IRepository getCountQueuedRepository(boolean perInterval) {
        return new SharedDataStructure2(CountMetricGathererWrapper.getFactory(true));
    }

    protected IRepository getSharedRepositoryNoSharedStructure(boolean shared) {
        return new SharedDataStructure3(CountMetricGathererWrapper.getFactory(false));
    }

    protected String getTimerMetricName(String componentName) {
        return componentName + ":Average Response Time (ms)";
    }

    protected String getPerIntervalMetricName(String componentName) {
        return componentName + ":Responses Per Interval";
    }

    protected String getConcurrentInvocationMetricName(String componentName) {
        return componentName + ":Concurrent Invocations";
    }

    protected String getErrorsMetricName(String componentName) {
        return componentName + ":Errors Per Interval";
    }

    protected String getStallsMetricName(String componentName) {
        return componentName + ":Stall Count";
    }

    protected AgentMetric[] createTimerMetric(String name) {
        return metric(name, AVERAGE_TYPE);
    }

    protected AgentMetric[] createPerIntervalMetric(String name) {
        return metric(name, INTERVAL_COUNTER_TYPE);
    }

    protected AgentMetric[] createConcurrentInvocationMetric(String name) {
        return metric(name, FLUCTUATING_COUNTER_TYPE);
    }

    protected AgentMetric[] createErrorsMetric(String name) {
        return metric(name, INTERVAL_COUNTER_TYPE);
    }

    protected AgentMetric[] createStallsMetric(String name) {
        return metric(name, FLUCTUATING_COUNTER_TYPE);
    }

    protected AgentMetric[] createAdditionalTimerMetric(String name) {
        return createTimerMetric(name);
    }

    protected AgentMetric[] createAdditionalPerIntervalMetric(String name) {
        return createPerIntervalMetric(name);
    }

    protected AgentMetric[] createAdditionalConcurrentInvocationMetric(String name) {
        return createConcurrentInvocationMetric(name);
    }

    private static AgentMetric[] metric(String name, int type) {
        return new AgentMetric[] {new AgentMetric(name, type)};
    }
}
