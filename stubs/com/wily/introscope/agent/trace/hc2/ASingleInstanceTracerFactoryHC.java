// Stand-in for the CA APM (Introscope) agent's tracer base: what every tracer of the extension is made from.
// The agent makes a tracer from a directive (the agent, the directive's attributes, the probe), calls
// ITracer_startTrace and doOnStartTrace at the traced call's entry and ITracer_finishTrace and doOnEndTrace at
// its exit, and names components by applying the directive's name formatter to its metric-name template.
package com.wily.introscope.agent.trace.hc2;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.blame.ComponentTracer;
import com.wily.introscope.agent.stat.DataAccumulatorFactory;
import com.wily.introscope.agent.trace.INameFormatter;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.properties.AttributeListing;

public abstract class ASingleInstanceTracerFactoryHC {

    private final IAgent agent;
    private final AttributeListing attributes;
    private final INameFormatter nameFormatter;

    public ASingleInstanceTracerFactoryHC(IAgent agent, AttributeListing attributes, ProbeIdentification probe,
            Object sampleTracedObject) {
        this.agent = agent;
        this.attributes = attributes;
        this.nameFormatter = createNameFormatter(agent, attributes.getNameFormatterClassName());
    }

    private static INameFormatter createNameFormatter(IAgent agent, String className) {
        if (className == null) {
            return null;
        }
        try {
            return (INameFormatter) Class.forName(className).getConstructor(IAgent.class).newInstance(agent);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot make the name formatter " + className, e);
        }
    }

    public void ITracer_startTrace(int tracerIndex, InvocationData data) {
    }

    public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
    }

    public void doOnStartTrace(int tracerIndex, IStackElement stackElement, ITransactionElement element) {
    }

    public void doOnEndTrace(int tracerIndex, IStackElement stackElement, ITransactionElement element) {
    }

    protected void doOnAbortedTransactionEndTrace(int tracerIndex, IStackElement stackElement) {
    }

    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        return ReentrancyLevel.kNone;
    }

    public boolean ITracerFactory_isShutoff() {
        return false;
    }

    protected ReentrancyLevel calculateReentrancyLevel(ReentrancyLevel level) {
        return level;
    }

    public IAgent getAgent() {
        return agent;
    }

    /** The directive's tracer parameter of that name, or null. */
    public String getParameter(String name) {
        return attributes.getParameter(name);
    }

    public IModuleFeedbackChannel getModuleFeedback() {
        return agent.IAgent_getModuleFeedback();
    }

    public ComponentTracer getComponentTracer() {
        return agent.IAgent_getComponentTracer();
    }

    public DataAccumulatorFactory getDataAccumulatorFactory() {
        return agent.IAgent_getDataAccumulatorFactory();
    }

    /** The metric-name template filled by the name formatter for this call. */
    public String formatParameterizedName(InvocationData data) {
        String template = attributes.getMetricNameTemplate();
        return nameFormatter == null ? template : nameFormatter.INameFormatter_format(template, data);
    }

    public String formatParameterizedResource(InvocationData data) {
        return formatParameterizedName(data);
    }

    public String getComponentName(InvocationData data) {
        return formatParameterizedName(data);
    }
}
