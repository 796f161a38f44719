/*
 * When a traced method that returns a transport context finishes, copies the namespace and
 * operation held in RequestParameterContainer into that context's field map. It uses the same keys
 * as WebServiceDetectionTracer, so the values travel with the request's transport fields. The
 * other tracer hooks do nothing.
 */
package com.ca.apm.agent.extension.tibcobw.webservice.tracer;

import com.ca.apm.agent.extension.tibcobw.transport.tracer.RequestParameterContainer;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.wily.util.properties.AttributeListing;

import java.lang.reflect.Method;
import java.util.Map;

public class WebServiceSettingTracer extends ASingleInstanceTracerFactoryHC {

    public WebServiceSettingTracer(final IAgent agent, final AttributeListing parameters, final ProbeIdentification probe,
                                   final Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }

    protected void doOnAbortedTransactionEndTrace(final int tracerIndex, final IStackElement stackElement) {
    }

    public void doOnEndTrace(final int tracerIndex, final IStackElement stackElement,
                             final ITransactionElement element) {
        // The traced method's return value is taken as the transport context; the reflective call
        // below relies on it having a public no-argument getFieldMap.
        final Object transportContext = ((InvocationData) stackElement).getInvocationReturnValueAsObject();
        try {
            // A null return value, a missing getFieldMap or a read-only map all end in the catch,
            // which logs the exception and lets the method return normally.
            final Method getFieldMapMethod = transportContext.getClass().getMethod("getFieldMap");
            final Map fieldMap = (Map) getFieldMapMethod.invoke(transportContext);
            // Both values come from what WebServiceDetectionTracer.ITracer_startTrace put into the
            // container earlier, and they are written into the field map as read.
            final String namespace = (String) RequestParameterContainer.get().get(WebServiceDetectionTracer.NAMESPACE);
            final String operation = (String) RequestParameterContainer.get().get(WebServiceDetectionTracer.OPERATION);
            fieldMap.put(WebServiceDetectionTracer.NAMESPACE, namespace);
            fieldMap.put(WebServiceDetectionTracer.OPERATION, operation);

        } catch (final Exception e) {
            this.getModuleFeedback().error(e);
        }
    }

    public void doOnStartTrace(final int tracerIndex, final IStackElement stackElement,
                               final ITransactionElement element) {
    }

    public void ITracer_finishTrace(final int tracerIndex, final InvocationData data) {
    }

    /**
     * The start and finish hooks are empty because the work happens in doOnEndTrace, once the
     * return value exists.
     */
    public void ITracer_startTrace(final int tracerIndex, final InvocationData data) {
    }

    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        return ReentrancyLevel.kNone;
    }

    public boolean ITracerFactory_isShutoff() {
        return false;
    }

}
