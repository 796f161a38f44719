/*
 * Runs one SOAP request through three probes (the provider application, the soaplet finisher and
 * the servlet) and checks the component names their tracers build. Each probe pairs a tracer class
 * with a placeholder pattern and a formatter class. Its call returns the invocation data that
 * holds the name. All three probes share one service config and one request, so the names differ
 * only by what each formatter reads.
 */
package com.ca.apm.agent.extension.tibcobw.webservice.tracer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ca.apm.agent.extension.tibcobw.webservice.nameformatter.HTTPWebServiceFrontendNameFormatter;
import com.ca.apm.agent.extension.tibcobw.webservice.nameformatter.WebServicesFormatter;
import com.ca.apm.agent.extension.tibcobw.webservice.nameformatter.WebServicesServerFormatterHC;
import com.tibco.bw.soap.share.config.SoapServiceConfig;
import com.tibco.xml.soap.api.SoapMessage;
import com.tibco.xml.soap.impl.transport.JakartaTransportContext;
import com.tibco.xml.soap.server.DefaultSoapApplication;
import com.tibco.xml.soap.server.DefaultXDataSoapletFinisher;
import com.tibco.xml.soap.server.XDataAdapterSoaplet;
import com.wily.introscope.agent.Agent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.Probe;
import com.wily.introscope.agent.trace.hc2.BlamePointTracer;

import java.util.Map;

import org.junit.jupiter.api.Test;

class WebServicesBlamePointTracerTest {

    @Test
    void aProviderCallIsNamedFromItsNamespaceAddressAndOperation() {
        // Supplies the namespace; the soaplet adds the operation, and the request adds the address
        // and the SOAP action.
        SoapServiceConfig config = new SoapServiceConfig("urn:orders");
        XDataAdapterSoaplet soaplet = new XDataAdapterSoaplet(config, "submitOrder");
        SoapMessage request = new SoapMessage(
                new JakartaTransportContext("http://orders.example:8080/Orders/submit", "\"urn:submitOrder\""));

        InvocationData served = new Probe("com.tibco.xml.soap.server.DefaultSoapApplication", "service",
                "(Ljava/lang/Object;Lcom/tibco/xml/soap/api/SoapMessage;)V").tracer(WebServicesBlamePointTracer.class,
                "WebServices|Server|{namespace}|{servicename}|{operationname}", WebServicesServerFormatterHC.class)
                .call(new DefaultSoapApplication(soaplet, soaplet), null, null, request);
        InvocationData finished = new Probe("com.tibco.xml.soap.server.DefaultXDataSoapletFinisher", "finish", "()V")
                .tracer(BlamePointTracer.class, "WebServices|{namespace}|{servicename}|{operationname}",
                        WebServicesFormatter.class).call(new DefaultXDataSoapletFinisher(config, null, request), null);
        // Kept in a variable because it is called twice: for this request and for the no-action
        // request below.
        Probe servlet = new Probe("com.tibco.xml.soap.server.SoapServlet", "service",
                "(Lcom/tibco/xml/soap/api/SoapMessage;)V").tracer(BlamePointTracer.class,
                "Frontends|WebServices|{URI}|{SoapAction}", HTTPWebServiceFrontendNameFormatter.class);
        InvocationData frontend = servlet.call(null, null, request);

        // Colons in the namespace and the address become underscores while slashes stay, so
        // "urn:orders" gives urn_orders.
        String server = "WebServices|Server|urn_orders|http_//orders.example_8080/Orders/submit|submitOrder";
        assertEquals(server, served.getComponentNameAt(0));
        // The trace parameters carry the same sanitized values that filled the pattern.
        assertEquals(Map.of("namespace", "urn_orders", "servicename", "http_//orders.example_8080/Orders/submit",
                "operationname", "submitOrder"), served.getTraceParameters());
        // The accumulator belongs to the agent singleton and is keyed by component name plus
        // metric, so one served call reads 1 only if nothing else has reported under this name.
        assertEquals(1L, Agent.instance().IAgent_getDataAccumulatorFactory().getValues()
                .get(server + ":Responses Per Interval"));
        // The finisher is built without the soaplet, so its operation is expected to fall back to
        // UnknownOperationName.
        assertEquals("WebServices|urn_orders|http_//orders.example_8080/Orders/submit|UnknownOperationName",
                finished.getComponentNameAt(0));
        // The frontend keeps only the path of the address and strips the quotes from the action,
        // whose colon stays.
        assertEquals("Frontends|WebServices|Orders/submit|urn:submitOrder", frontend.getComponentNameAt(0));

        // the SOAP 1.1 "no action" value, two quote characters, names the frontend as a missing action does
        InvocationData noAction = servlet.call(null, null,
                new SoapMessage(new JakartaTransportContext("http://pay.example/Payments/Gateway", "\"\"")));
        assertEquals("Frontends|WebServices|Payments/Gateway|Default", noAction.getComponentNameAt(0));
    }
}
