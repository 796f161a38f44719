// Stand-in for the CA APM (Introscope) agent's instrumentation of one traced method: the tracers that its
// directives attach, made as the agent makes them, and called at each traced call's entry and exit.
package com.wily.introscope.agent.trace;

import com.wily.introscope.agent.Agent;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.blame.VirtualStack;
import com.wily.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.wily.util.properties.AttributeListing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Probe {

    private final ProbeIdentification identification;
    private final List<ASingleInstanceTracerFactoryHC> tracers = new ArrayList<ASingleInstanceTracerFactoryHC>();

    public Probe(String className, String methodName, String descriptor) {
        this.identification = new ProbeIdentification(className, methodName, descriptor);
    }

    /**
     * Attaches a tracer as a directive does: its metric-name template (or null), its name formatter (or null) and
     * its tracer parameters as "name=value".
     */
    public Probe tracer(Class<? extends ASingleInstanceTracerFactoryHC> tracerClass, String template,
            Class<? extends INameFormatter> formatterClass, String... parameters) {
        Map<String, String> tracerParameters = new HashMap<String, String>();
        for (String parameter : parameters) {
            int eq = parameter.indexOf('=');
            tracerParameters.put(parameter.substring(0, eq), parameter.substring(eq + 1));
        }
        AttributeListing attributes = new AttributeListing(template,
                formatterClass == null ? null : formatterClass.getName(), tracerParameters);
        try {
            tracers.add(tracerClass.getConstructor(IAgent.class, AttributeListing.class, ProbeIdentification.class,
                    Object.class).newInstance(Agent.instance(), attributes, identification, null));
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot make the tracer " + tracerClass.getName(), e);
        }
        return this;
    }

    /** The traced method is entered. */
    public InvocationData enter(Object invocationObject, Object... parameters) {
        InvocationData data = new InvocationData(new ProbeInformation(identification), invocationObject, parameters,
                (InvocationData) VirtualStack.peek());
        VirtualStack.push(data);
        for (int i = 0; i < tracers.size(); i++) {
            ASingleInstanceTracerFactoryHC tracer = tracers.get(i);
            if (!tracer.ITracerFactory_isShutoff()) {
                tracer.ITracer_startTrace(i, data);
                tracer.doOnStartTrace(i, data, data.keepTracerElement(i));
            }
        }
        return data;
    }

    /** The traced method returns the value, or throws the exception. */
    public InvocationData exit(InvocationData data, Object returnValue, Throwable thrown) {
        data.finish(returnValue, thrown);
        for (int i = tracers.size() - 1; i >= 0; i--) {
            ASingleInstanceTracerFactoryHC tracer = tracers.get(i);
            if (!tracer.ITracerFactory_isShutoff()) {
                tracer.ITracer_finishTrace(i, data);
                tracer.doOnEndTrace(i, data, data.keepTracerElement(i));
            }
        }
        data.collectTraceParameters();
        VirtualStack.pop();
        return data;
    }

    /** One whole call: entered and returning the value. */
    public InvocationData call(Object invocationObject, Object returnValue, Object... parameters) {
        return exit(enter(invocationObject, parameters), returnValue, null);
    }

    /** One whole call through which the exception is thrown, known to the tracers at its exit. */
    public InvocationData thrown(Throwable thrown, Object invocationObject, Object... parameters) {
        return exit(enter(invocationObject, parameters), null, thrown);
    }
}
