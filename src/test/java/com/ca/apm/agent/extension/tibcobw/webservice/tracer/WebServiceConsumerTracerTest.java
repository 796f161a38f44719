/*
 * Follows a SOAP client call across two threads. On the caller thread, the send-receive activity
 * is traced as a client blame point, the transport's reply context is tagged with namespace and
 * operation, and the request executor is linked to its transport context. On a second thread, the
 * executor's run is traced as a web service backend named from that context. The executor object
 * carries the call between threads, and the strings onOtherThread returns for each side must
 * match.
 */
package com.ca.apm.agent.extension.tibcobw.webservice.tracer;

import static com.ca.apm.agent.extension.tibcobw.correlation.tracer.CorrelationTracerTest.onOtherThread;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ca.apm.agent.extension.tibcobw.transport.tracer.RequestExecuterCreationTracer;
import com.ca.apm.agent.extension.tibcobw.webservice.nameformatter.WebServiceBackendNameFormatter;
import com.ca.apm.agent.extension.tibcobw.webservice.nameformatter.WebServicesClientOPFormatterHC;
import com.tibco.bw.soap.share.config.SoapEndpointConfiguration;
import com.tibco.bw.soap.share.config.SoapServiceConfig;
import com.tibco.bw.soap.share.reqrep.SoapHttpRequestor;
import com.tibco.plugin.soap.SoapSendReceiveActivity;
import com.tibco.xml.soap.impl.transport.JakartaTransportContext;
import com.tibco.xml.soap.impl.transport.RequestExecutor;
import com.wily.introscope.agent.Agent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.Probe;
import com.wily.introscope.agent.trace.hc2.BlamePointTracer;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class WebServiceConsumerTracerTest {

    static final String ADDRESS = "http://orders.example:8080/Orders/submit";
    /**
     * WebServiceBackendNameFormatter fills {URI}, {namespace} and {operation} from the executor's
     * transport context. The second test shows it falls back to unknown and undefined when the
     * context is missing.
     */
    static final Probe CONSUMER = new Probe("com.tibco.xml.soap.impl.transport.RequestExecutor", "run", "()V")
            .tracer(WebServiceConsumerTracer.class, "WebServices|Backends|{URI}|{namespace}|{operation}",
                    WebServiceBackendNameFormatter.class);

    @Test
    void aClientCallCarriesItsIdAndOperationToTheBackendOnTheExecutorThread() throws Exception {
        SoapSendReceiveActivity activity = new SoapSendReceiveActivity(new SoapHttpRequestor(
                new SoapServiceConfig("urn:orders"), "submitOrder", new SoapEndpointConfiguration(ADDRESS)));
        // Both contexts use the same address: context goes to the executor, and reply goes to the
        // newContext probe.
        JakartaTransportContext context = new JakartaTransportContext(ADDRESS, null);
        JakartaTransportContext reply = new JakartaTransportContext(ADDRESS, null);
        RequestExecutor executor = new RequestExecutor(context);
        Probe eval = new Probe("com.tibco.plugin.soap.SoapSendReceiveActivity", "eval", "()V")
                .tracer(WebServiceDetectionTracer.class, null, null).tracer(BlamePointTracer.class,
                        "WebServices|Client|{namespace}|{servicename}|{operationname}", WebServicesClientOPFormatterHC.class);
        // Array slots let the lambdas hand back their results: index 0 holds the client call and
        // index 1 the backend run.
        InvocationData[] calls = new InvocationData[2];

        String sent = onOtherThread(() -> {
            calls[0] = eval.enter(activity);
            // This tags the reply context with the namespace and operation of the active client
            // call, which getFieldMap checks below.
            new Probe("com.tibco.xml.soap.impl.transport.JakartaTransport", "newContext", "()V")
                    .tracer(WebServiceSettingTracer.class, null, null).call(null, reply);
            // the transport context follows an argument that is null on this call
            new Probe("com.tibco.xml.soap.impl.transport.RequestExecutor", "<init>",
                    "(Ljava/lang/Object;Ljava/lang/Object;)V")
                    .tracer(RequestExecuterCreationTracer.class, "WebServices|Request Executers", null)
                    .call(executor, null, null, context);
            // The client call exits only after the executor has been linked to its context.
            eval.exit(calls[0], null, null);
        });
        String received = onOtherThread(() -> calls[1] = CONSUMER.call(executor, null));

        // The backend path turns each colon into a hyphen, as in orders.example-8080 and
        // urn-orders, while the client path turns colons into underscores.
        String backend = "WebServices|Backends|orders.example-8080/Orders/submit|urn-orders|submitOrder";
        Map<String, Object> parameters = calls[1].getTraceParameters();
        // Index 1 is used because BlamePointTracer is the second tracer on the eval probe.
        assertEquals("WebServices|Client|urn_orders|http_//orders.example_8080/Orders/submit|submitOrder",
                calls[0].getComponentNameAt(1));
        assertEquals(Map.of("namespace", "urn:orders", "operation", "submitOrder"), reply.getFieldMap());
        assertNotNull(sent);
        assertEquals(sent, received);
        assertEquals(backend, calls[1].getComponentNameAt(0));
        assertEquals(1L, Agent.instance().IAgent_getDataAccumulatorFactory().getValues()
                .get(backend + ":Responses Per Interval"));
        assertEquals(List.of("urn:orders", "submitOrder", ADDRESS),
                List.of(parameters.get("namespace"), parameters.get("operation"), parameters.get("uri")));
        // The backend's WilyTraceID begins with the string the client side returned.
        assertTrue(((String) parameters.get("WilyTraceID")).startsWith(sent));
    }

    @Test
    void anExecutorWithoutTransportContextCallsAnUnknownBackend() {
        // With a null transport context, the URI becomes unknown and the namespace and operation
        // become undefined.
        assertEquals("WebServices|Backends|unknown|undefined|undefined",
                CONSUMER.call(new RequestExecutor(null), null).getComponentNameAt(0));
    }
}
