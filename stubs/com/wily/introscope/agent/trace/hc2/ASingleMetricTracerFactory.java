// Stand-in for the CA APM (Introscope) agent's single-metric tracer base: the entry and exit hooks hand the
// subclass the metric holder of the call (none: the extension's subclasses make no accumulator).
package com.wily.introscope.agent.trace.hc2;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.stat.IDataAccumulator;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.cas.IRepository;
import com.wily.introscope.agent.trace.cas.ISharedMetricHolder;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.util.properties.AttributeListing;

public abstract class ASingleMetricTracerFactory extends ASingleInstanceTracerFactoryHC {

    /** The holder of a call's single metric. */
    public interface ISingleMetricHolder extends ISharedMetricHolder {
    }

    public ASingleMetricTracerFactory(IAgent agent, AttributeListing attributes, ProbeIdentification probe,
            Object sampleTracedObject) {
        super(agent, attributes, probe, sampleTracedObject);
    }

    protected IDataAccumulator createDataAccumulator() {
        return null;
    }

    protected IRepository getRepository(InvocationData data, ISharedMetricHolder holder) {
        return null;
    }

    protected abstract void doOnStartTrace(int tracerIndex, IStackElement stackElement, ISingleMetricHolder holder);

    protected abstract void doOnEndTrace(int tracerIndex, IStackElement stackElement, ISingleMetricHolder holder);

    public void doOnStartTrace(int tracerIndex, IStackElement stackElement, ITransactionElement element) {
        doOnStartTrace(tracerIndex, stackElement, (ISingleMetricHolder) null);
    }

    public void doOnEndTrace(int tracerIndex, IStackElement stackElement, ITransactionElement element) {
        doOnEndTrace(tracerIndex, stackElement, (ISingleMetricHolder) null);
    }
}
