package com.ca.apm.agent.extension.tibcobw.activity.tracer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.tibco.xml.datamodel.XiNode;
import com.wily.introscope.agent.Agent;

import java.util.Map;

import org.junit.jupiter.api.Test;

class XiNodeInformationExtractorTest {

    @Test
    void aWebServiceDocumentYieldsItsSessionSequenceServiceAndOperation() {
        XiNode document = new XiNode("document", null,
                "<SessionId>ABCDEFGHIJ|42</SessionId> http://orders.example:8080/OrderService/submitOrder");

        // The pattern's first group takes exactly ten characters after SessionId> as the session
        // id. The second takes the digits before the closing tag, here ABCDEFGHIJ and 42.
        Map<String, String> parameters = XiNodeInformationExtractor.getParameters(document,
                Agent.instance().IAgent_getModuleFeedback(), "SessionId", "SessionId>(.{10})\\|(\\d*)<");

        assertEquals(Map.of("SessionID", "ABCDEFGHIJ", "SequenceNumber", "42", "WSAPName", "OrderService",
                "OptName", "submitOrder"), parameters);

        // a web-service document without an http:// address still yields its session and sequence
        XiNode secure = new XiNode("document", null,
                "<SessionId>ABCDEFGHIJ|43</SessionId> https://orders.example/OrderService/submitOrder");
        assertEquals(Map.of("SessionID", "ABCDEFGHIJ", "SequenceNumber", "43", "WSAPName", "undefinied",
                "OptName", "undefinied"), XiNodeInformationExtractor.getParameters(secure,
                Agent.instance().IAgent_getModuleFeedback(), "SessionId", "SessionId>(.{10})\\|(\\d*)<"));
    }
}
