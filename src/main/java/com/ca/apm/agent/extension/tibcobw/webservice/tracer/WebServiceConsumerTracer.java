/*
 * Traces an inbound web service request as a backend call and links it to the calling side. At
 * start it reads the transport context's field map by reflection, builds a correlation id from the
 * "WilyTraceID" entry and copies the service and operation names onto the invocation data. It then
 * removes the names, session id and sequence number from the map before the base start trace runs,
 * and attaches the session id and sequence number afterwards as extra parameters. A parameter
 * callback reads the field map again whenever the agent asks for parameters. The reflected
 * getFieldMap method is cached in a static field that all instances share.
 */
package com.ca.apm.agent.extension.tibcobw.webservice.tracer;

import com.ca.apm.agent.extension.tibcobw.webservice.nameformatter.WebServiceNameHelper;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.IInvocationDataParameterCallback;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.hc2.BackendTracer;
import com.wily.introscope.agent.transactiontrace.CorrelationId;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.Module;
import com.wily.util.properties.AttributeListing;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Backend tracer for inbound web service requests; reads the field map of the
 * transport context to pick up the correlation id and request parameters.
 */
public class WebServiceConsumerTracer extends BackendTracer {
    /**
     * Empty argument arrays let getMethod and invoke target the no-argument getFieldMap.
     */
    private static final Class[] EMPTYCLASSARRAY = new Class[0];
    private static final Object[] EMPTYOBJECTARRAY = new Object[0];
    private static final String GET_FIELD_MAP = "getFieldMap";

    /**
     * Set from the class of the first non-null transport context that lookupMap sees, then reused
     * for every later lookup across all tracer instances.
     */
    private static Method getFieldMapMethod;

    public static final String OPT_NAME = "OptName";
    public static final String SEQUENCE_NUMBER = "SequenceNumber";
    private static final String SEQUENCE_NUMBER_PARAMETER = "Sequence Number";
    public static final String SESSION_ID = "SessionID";
    /**
     * Spaced display names used for the extra parameters, as opposed to the raw keys read from the
     * field map.
     */
    private static final String SESSION_ID_PARAMETER = "Session ID";
    private static Module sModule = new Module("Tibco WebService Consumer Tracer");

    private static final WebServiceNameHelper webServiceNameHelper = new WebServiceNameHelper();
    public static final String WSAP_NAME = "WSAPName";
    /**
     * Feedback channel taken from the agent in the constructor; lookupMap and the correlation
     * warning write to it.
     */
    private IModuleFeedbackChannel feedback;

    private static Method getGetFieldMapMethod() {
        return WebServiceConsumerTracer.getFieldMapMethod;
    }

    private static void setGetFieldMapMethod(final Method getFieldMapMethod) {
        WebServiceConsumerTracer.getFieldMapMethod = getFieldMapMethod;
    }

    public WebServiceConsumerTracer(final IAgent agent, final AttributeListing attributeListing, final ProbeIdentification probeIdentification,
                                    final Object object) {
        super(agent, attributeListing, probeIdentification, object);
        this.feedback = agent.IAgent_getModuleFeedback();
    }

    @Override
    public void ITracer_startTrace(final int tracerIndex, final InvocationData data) {

        // The callback runs lookupMap again at parameter time instead of reusing the map read
        // below, so it copies whatever the field map holds at that moment.
        data.setParameterCallback(new IInvocationDataParameterCallback() {
            public void IInvocationDataParameterCallback_addParameters(final InvocationData data, final Map params) {
                final Map fieldMap = WebServiceConsumerTracer.this.lookupMap(data);

                params.putAll(fieldMap);
            }
        });

        final Map fieldMap = this.lookupMap(data);

        //Find the inbound corid to connect the inbound and outbound
        final String corId = (String) fieldMap.get("WilyTraceID");
        // When there is no correlation id, only a warning is logged and tracing continues.
        if (corId != null) {
            new CorrelationId(corId);
        } else {
            this.feedback.warn(WebServiceConsumerTracer.sModule, "No correlation id found in inbound webservice request");
        }

        // The "unset" defaults only appear in the debug message; the invocation data gets each key
        // only when the map contains it.
        String wsapName = "unset";
        String optName = "unset";
        if (fieldMap.containsKey("WSAPName")) {
            wsapName = (String) fieldMap.get("WSAPName");
            data.put("WSAPName", fieldMap.get("WSAPName"));
        }
        if (fieldMap.containsKey("OptName")) {
            optName = (String) fieldMap.get("OptName");
            data.put("OptName", fieldMap.get("OptName"));
        }

        if (this.getModuleFeedback().isDebugEnabled()) {
            this.getModuleFeedback().debug(
                                           "Reading in new Thread - CorrelationID: "
                                                   + this.getComponentTracer().getCrossProcessDataCache().getCorrelationID()
                                                   + "; wsapName: " + wsapName + "; optName: " + optName);
        }

        // Read before the removals below, since the same keys are deleted from the map.
        final String sessionID = (String) fieldMap.get("SessionID");
        final String sequenceNumber = (String) fieldMap.get("SequenceNumber");

        // If getFieldMap returns the context's own map, these removals also keep the four entries
        // out of what the parameter callback copies later.
        fieldMap.remove("WSAPName");

        fieldMap.remove("SequenceNumber");
        fieldMap.remove("SessionID");
        fieldMap.remove("OptName");

        // Session id and sequence number are attached after the base start trace, under the spaced
        // parameter names; a key that is absent passes null.
        super.ITracer_startTrace(tracerIndex, data);

        this.getComponentTracer().addExtraParameter(SESSION_ID_PARAMETER, sessionID);
        this.getComponentTracer().addExtraParameter(SEQUENCE_NUMBER_PARAMETER, sequenceNumber);

    }

    /**
     * Returns a new empty HashMap when no transport context is found or any reflective step
     * throws; otherwise it returns whatever getFieldMap yields.
     */
    private Map lookupMap(final InvocationData data) {
        try {
            final Object requestExecutor = data.getInvocationObject();
            final Object transportContext = WebServiceConsumerTracer.webServiceNameHelper.analyzeTransportContext(requestExecutor,
                                                                                                                  this.feedback);
            if (transportContext != null) {
                if (WebServiceConsumerTracer.getGetFieldMapMethod() == null) {
                    WebServiceConsumerTracer.setGetFieldMapMethod(transportContext.getClass().getMethod(
                                                                                                        WebServiceConsumerTracer.GET_FIELD_MAP,
                                                                                                        WebServiceConsumerTracer.EMPTYCLASSARRAY));
                    // setAccessible lets the cached method be invoked even when the context class
                    // itself is not public.
                    WebServiceConsumerTracer.getFieldMapMethod.setAccessible(true);
                }
                this.feedback.debug(WebServiceConsumerTracer.sModule, "LookupMap returned " + transportContext + " field is "
                        + getFieldMapMethod);
                return (Map) WebServiceConsumerTracer.getFieldMapMethod.invoke(transportContext,
                                                                               WebServiceConsumerTracer.EMPTYOBJECTARRAY);
            }
        } catch (final Exception e) {
            this.feedback.error(e);
            this.feedback.error(WebServiceConsumerTracer.sModule, "Error with code injection - Version change???");
        }
        return new HashMap();
    }
}
