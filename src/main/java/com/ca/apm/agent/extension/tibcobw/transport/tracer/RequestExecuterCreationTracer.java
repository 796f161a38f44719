/*
 * Before a traced call runs, finds the call's JakartaTransportContext argument by its class name,
 * calls its getFieldMap method through reflection, and writes the outgoing correlation id into
 * that map under WilyTraceID. Pending parameters from RequestParameterContainer are then merged
 * into the same map and the container is cleared. The argument index and the getFieldMap Method
 * are kept in static fields shared by every instance of this tracer. Once found, they are reused
 * for later calls without another search.
 */
package com.ca.apm.agent.extension.tibcobw.transport.tracer;

import com.ca.apm.agent.extension.tibcobw.util.TibcoBWUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.hc2.BlamePointTracer;
import com.wily.introscope.agent.transactiontrace.CorrelationId;
import com.wily.util.feedback.Module;
import com.wily.util.properties.AttributeListing;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * BlamePointTracer that injects the outgoing correlation id and any pending request parameters
 * into the field map of the traced call's JakartaTransportContext parameter.
 */
public class RequestExecuterCreationTracer extends BlamePointTracer {

    /**
     * Passed to getMethod so that the lookup matches only a getFieldMap that takes no arguments.
     */
    public static final Class[] EMPTY_CLASS_ARRAY = new Class[0];
    private static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];
    private static final String GET_FIELD_MAP = "getFieldMap";
    /**
     * Resolved from the first non-null context object seen and then reused for every later call by
     * any instance.
     */
    private static Method getFieldMapMethod;
    public static final String ID_QUALIFIER = "WilyTraceID";
    private static Module sModule = new Module("Tibco Request Executer Tracer");
    private static final String TRANSPORT_CONTEXT_CLASS = "com.tibco.xml.soap.impl.transport.JakartaTransportContext";
    /**
     * Once transportContextPositionFound is true, later calls read this index directly and assume
     * the context argument sits at the same position.
     */
    private static int transportContextPosition;
    private static boolean transportContextPositionFound = false;

    private static Method getGetFieldMapMethod() {
        return getFieldMapMethod;
    }
    
    private static void setGetFieldMapMethod(Method getFieldMapMethod) {
        RequestExecuterCreationTracer.getFieldMapMethod = getFieldMapMethod;
    }
    
    private static void setTransportContextPosition(int transportContextPosition) {
        RequestExecuterCreationTracer.transportContextPosition = transportContextPosition;
    }
    
    private static void setTransportContextPositionFound(boolean transportContextPositionFound) {
        RequestExecuterCreationTracer.transportContextPositionFound = transportContextPositionFound;
    }

    public RequestExecuterCreationTracer(IAgent agent, AttributeListing attributeListing,
            ProbeIdentification probeIdentification, Object object) {
        super(agent, attributeListing, probeIdentification, object);
    }

    /**
     * Scans the arguments in order and records the first whose runtime class name equals
     * TRANSPORT_CONTEXT_CLASS exactly, so a subclass does not match. If nothing matches, neither
     * static field changes, and the next call scans again.
     */
    private void findTransportContextParameter(InvocationData data) {
        for (int i = 0; i < data.getInvocationParameterCount(); i++) {
            if (data.getInvocationParameterAsObject(i) != null
                    && data.getInvocationParameterAsObject(i).getClass().getName().equals(TRANSPORT_CONTEXT_CLASS)) {
                setTransportContextPosition(i);
                setTransportContextPositionFound(true);
                break;
            }
        }
    }

    @Override
    public void ITracer_startTrace(int tracerIndex, InvocationData invocationData) {
        // The base tracer's start runs first, so it happens even when the context is absent or the
        // field map cannot be reached.
        super.ITracer_startTrace(tracerIndex, invocationData);

        Object jakartaTransportContextObject = null;

        if (!transportContextPositionFound) {
            findTransportContextParameter(invocationData);
        }

        jakartaTransportContextObject = invocationData.getInvocationParameterAsObject(transportContextPosition);

        if (jakartaTransportContextObject != null) {

            if (getGetFieldMapMethod() == null) {
                try {
                    // If the lookup throws, the cached method stays null, so the lookup is tried
                    // again on the next traced call rather than being given up.
                    setGetFieldMapMethod(jakartaTransportContextObject.getClass().getMethod(GET_FIELD_MAP, EMPTY_CLASS_ARRAY));
                    getFieldMapMethod.setAccessible(true);
                } catch (Exception e) {
                    TibcoBWUtils.getLogger().error(e);
                    TibcoBWUtils.getLogger().error(sModule, "Code Problem... extracting fieldmap failed");
                    return;
                }
            }

            // A new CorrelationId is built on each call, which yields the outgoing id of the
            // current trace in header form.
            String correlationId = new CorrelationId().getOutgoingCorrelationIdStrippedForHeader();
            try {

                Map fieldMap = (Map) getFieldMapMethod.invoke(jakartaTransportContextObject, EMPTY_OBJECT_ARRAY);
                // The id is written before the merge below, so a pending parameter keyed
                // WilyTraceID would replace it.
                fieldMap.put(ID_QUALIFIER, correlationId);

                Map parameters = RequestParameterContainer.get();
                if (parameters != null && !parameters.isEmpty()) {
                    if (getModuleFeedback().isDebugEnabled()) {
                        getModuleFeedback().debug(
                                new StringBuilder("Injecting in new Thread - CorrelationID: ").append(
                                        getComponentTracer().getCrossProcessDataCache().getCorrelationID()).append("; Parameters: ")
                                        .append(parameters).append("; Thread: ").append(Thread.currentThread().getId()).toString());
                    }
                    fieldMap.putAll(parameters);
                    // Clearing the container after the merge means each batch of pending
                    // parameters goes into one context only.
                    RequestParameterContainer.reset();
                }

            } catch (Exception e) {
                // Failures from invoke, the Map cast or the map writes are logged here. The traced
                // call then goes on with the map left as far as it got.
                TibcoBWUtils.getLogger().error(e);
                TibcoBWUtils.getLogger().error(sModule, "Error at injecting correlationId");
            }
        }
    }
}
