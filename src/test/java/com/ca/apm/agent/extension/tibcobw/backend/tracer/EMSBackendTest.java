/*
 * Checks how EMS sends are traced as backends. A session send is named after the server its
 * connection points to and counts one response. A producer send traced as a complementary backend
 * is named after a queue and yields no metrics of its own. The messages differ only in their JMS
 * message id, and the sends share one queue and one session fixture.
 */
package com.ca.apm.agent.extension.tibcobw.backend.tracer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.ca.apm.agent.extension.tibcobw.backend.nameformatter.EMSBackendFormatter;
import com.ca.apm.agent.extension.tibcobw.backend.nameformatter.EMSExtendedBackendFormatter;
import com.ca.apm.agent.extension.tibcobw.multithread.blame.tracer.TibcoFrontendTracer;
import com.tibco.tibjms.TibjmsConnection;
import com.tibco.tibjms.TibjmsMessageProducer;
import com.tibco.tibjms.TibjmsQueue;
import com.tibco.tibjms.TibjmsTextMessage;
import com.tibco.tibjms.TibjmsxSessionImp;
import com.wily.introscope.agent.Agent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.Probe;

import java.util.Map;

import org.junit.jupiter.api.Test;

class EMSBackendTest {

    static final TibjmsQueue QUEUE = new TibjmsQueue("orders.in");
    /**
     * The connection URL supplies the host ems1 and port 7222 that appear in every expected server
     * name.
     */
    static final TibjmsxSessionImp SESSION = new TibjmsxSessionImp(new TibjmsConnection("tcp://ems1:7222"));

    static TibjmsTextMessage message(String id) throws Exception {
        TibjmsTextMessage message = new TibjmsTextMessage();
        message.setJMSMessageID(id);
        return message;
    }

    /**
     * Sends through the EMS backend tracer on whatever object is given as the session, which lets
     * a test pass one that is not an EMS session.
     */
    static InvocationData send(Object session, String messageId) throws Exception {
        return new Probe("com.tibco.tibjms.TibjmsxSessionImp", "send", "(Ljavax/jms/Destination;Ljavax/jms/Message;)V")
                .tracer(EMSBackendTracer.class, "Backends|{emsserver}", EMSBackendFormatter.class)
                .call(session, null, QUEUE, message(messageId));
    }

    @Test
    void anEmsSendIsABackendNamedByTheServerItsSessionIsConnectedTo() throws Exception {
        InvocationData data = send(SESSION, "ID:EMS-SERVER.51");

        // The resolved server name is also kept as the messageserver trace parameter, and the
        // single send counts as one response under Backends.
        assertEquals("TIBCO EMS Server at ems1 on port 7222", data.getTraceParameters().get("messageserver"));
        assertEquals(1L, Agent.instance().IAgent_getDataAccumulatorFactory().getValues()
                .get("Backends|TIBCO EMS Server at ems1 on port 7222:Responses Per Interval"));
    }

    @Test
    void aServerThatIsNotEmsOrNotKnownIsNamedSo() throws Exception {
        // The same session with a message id lacking the EMS-SERVER prefix is named as a JMS
        // Server. A session object that is not an EMS session falls back to UnknownTibcoEMSServer.
        assertEquals("Backends|JMS Server at ems1 on port 7222", send(SESSION, "ID:4711").getComponentNameAt(0));
        assertEquals("Backends|UnknownTibcoEMSServer", send(new Object(), "ID:EMS-SERVER.52").getComponentNameAt(0));
    }

    @Test
    void aComplementaryBackendNamesTheQueueOrTheProducersQueueAndReportsNoMetrics() throws Exception {
        Probe frontend = new Probe("com.tibco.plugin.http.HttpEventSource", "onEvent", "()V")
                .tracer(TibcoFrontendTracer.class, "Frontends|Apps|Orders", null);
        Probe producerSend = new Probe("com.tibco.tibjms.TibjmsMessageProducer", "send",
                "(Ljavax/jms/Destination;Ljavax/jms/Message;)V")
                .tracer(TibcoComplementaryBackendTracer.class, "Backends|TIBCO EMS|{queue}", EMSExtendedBackendFormatter.class);
        TibjmsMessageProducer producer = new TibjmsMessageProducer(new TibjmsQueue("orders.out"));

        // Both producer sends happen between the frontend's enter and exit, so they run inside its
        // transaction, and that transaction itself reports one response.
        InvocationData request = frontend.enter(null);
        String toQueue = producerSend.call(producer, null, QUEUE, message("ID:EMS-SERVER.53")).getComponentNameAt(0);
        // With a null destination the name comes from the producer's own queue, orders.out,
        // instead of from the argument.
        String toProducersQueue = producerSend.call(producer, null, null, message("ID:EMS-SERVER.54")).getComponentNameAt(0);
        frontend.exit(request, null, null);

        assertEquals("Backends|TIBCO EMS|Queue|orders.in", toQueue);
        assertEquals("Backends|TIBCO EMS|Queue|orders.out", toProducersQueue);
        Map<String, Object> metrics = Agent.instance().IAgent_getDataAccumulatorFactory().getValues();
        assertEquals(1L, metrics.get("Frontends|Apps|Orders:Responses Per Interval"));
        // Neither complementary name reaches the metrics; only the frontend's response count is
        // recorded.
        assertFalse(metrics.keySet().stream().anyMatch(name -> name.contains("TIBCO EMS|")));
    }
}
