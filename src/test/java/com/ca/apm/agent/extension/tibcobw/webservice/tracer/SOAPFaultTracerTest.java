/*
 * Checks SOAPFaultTracer on DefaultSoapApplication.fault. Each fault counts under
 * WebServices|Server|{namespace}|{operationname}, named from the soaplet's service and operation.
 * A fault with text also raises a Fault event carrying that text.
 */
package com.ca.apm.agent.extension.tibcobw.webservice.tracer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ca.apm.agent.extension.tibcobw.webservice.nameformatter.WebServicesServerFormatter;
import com.tibco.bw.soap.share.config.SoapServiceConfig;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.soap.server.DefaultSoapApplication;
import com.tibco.xml.soap.server.XDataAdapterSoaplet;
import com.wily.introscope.agent.Agent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.Probe;

import org.junit.jupiter.api.Test;

class SOAPFaultTracerTest {

    @Test
    void aSoapFaultIsCountedUnderTheServiceWithItsText() {
        XDataAdapterSoaplet soaplet = new XDataAdapterSoaplet(new SoapServiceConfig("urn:orders"), "submitOrder");

        Probe fault = new Probe("com.tibco.xml.soap.server.DefaultSoapApplication", "fault",
                "(Lcom/tibco/xml/datamodel/XiNode;)V").tracer(SOAPFaultTracer.class,
                "WebServices|Server|{namespace}|{operationname}", WebServicesServerFormatter.class);
        // The fault text is read from the XiNode argument.
        fault.call(new DefaultSoapApplication(soaplet, soaplet), null, new XiNode(null, "Credit limit exceeded"));

        // urn:orders becomes urn_orders in the path.
        String component = "WebServices|Server|urn_orders|submitOrder";
        Agent agent = Agent.instance();
        assertEquals(1L, agent.IAgent_getDataAccumulatorFactory().getValues().get(component + ":SOAP Faults Per Interval"));
        assertTrue(agent.getEvents().contains("Fault: SOAP Fault: " + component + ": Credit limit exceeded"));

        // a fault without text is counted, but does not inherit the previous fault's text
        XDataAdapterSoaplet cancel = new XDataAdapterSoaplet(new SoapServiceConfig("urn:orders"), "cancelOrder");
        // The same probe instance is used again, now for the cancelOrder operation and a node with
        // null text.
        InvocationData silent = fault.call(new DefaultSoapApplication(cancel, cancel), null, new XiNode(null, null));

        String cancelComponent = "WebServices|Server|urn_orders|cancelOrder";
        assertEquals(1L, agent.IAgent_getDataAccumulatorFactory().getValues()
                .get(cancelComponent + ":SOAP Faults Per Interval"));
        // This checks every event that mentions the cancelOrder component, so any event for this
        // fault would fail it.
        assertFalse(agent.getEvents().stream().anyMatch(event -> event.contains(cancelComponent)));
        assertNull(silent.getTraceParameters().get("Fault Message"));
    }
}
