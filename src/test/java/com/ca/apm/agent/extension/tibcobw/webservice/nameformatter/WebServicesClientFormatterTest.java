/*
 * Checks that WebServicesClientFormatter names a SOAP send-receive activity with a JMS requestor
 * after a URL from its engine config: the URL whose service list holds the requestor's service.
 */
package com.ca.apm.agent.extension.tibcobw.webservice.nameformatter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.tibco.bw.soap.share.config.SoapEngineConfig;
import com.tibco.bw.soap.share.config.SoapServiceConfig;
import com.tibco.bw.soap.share.reqrep.SoapJmsRequestor;
import com.tibco.plugin.soap.SoapSendReceiveActivity;
import com.wily.introscope.agent.trace.Probe;
import com.wily.introscope.agent.trace.hc2.BlamePointTracer;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class WebServicesClientFormatterTest {

    @Test
    void aClientCallOverJmsIsNamedWithTheUrlOfItsEngineConfig() {
        SoapServiceConfig service = new SoapServiceConfig("urn:orders");
        SoapJmsRequestor requestor = new SoapJmsRequestor(service, "submitOrder",
                new SoapEngineConfig(Map.of("jms://orders.in", List.of(service))));

        String name = new Probe("com.tibco.plugin.soap.SoapSendReceiveActivity", "eval", "()V")
                .tracer(BlamePointTracer.class, "WebServices|Client|{servicename}", WebServicesClientFormatter.class)
                .call(new SoapSendReceiveActivity(requestor), null).getComponentNameAt(0);

        assertEquals("WebServices|Client|jms_//orders.in", name);
    }
}
