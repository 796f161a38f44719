/*
 * Checks that each transport carries a correlation id from the sending thread to the receiving
 * thread. The transports are HTTP requests, JMS messages sent by a session or a producer, SOAP
 * headers, and jobs passed from creator to engine thread and on to the jobs they spawn. Each hop
 * runs on its own new thread and returns the id that thread's cross-process cache then holds, so
 * two equal ids can only have travelled through the object the threads share. The bootstrap probe
 * fires once when the class loads.
 */
package com.ca.apm.agent.extension.tibcobw.correlation.tracer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ca.apm.agent.extension.tibcobw.bootstrap.BootstrapTracer;
import com.ca.apm.agent.extension.tibcobw.jms.nameformatter.JMSExtendedServerNameFormatter;
import com.ca.apm.agent.extension.tibcobw.jms.tracer.JMSReceiveCorrelationTracer;
import com.ca.apm.agent.extension.tibcobw.jms.tracer.JMSSendCorrelationTracer;
import com.tibco.bw.soap.share.reqrep.SoapRequestor;
import com.tibco.pe.core.Job;
import com.tibco.pe.core.Workflow;
import com.tibco.plugin.http.HttpRequest;
import com.tibco.plugin.jms.JMSEventContext;
import com.tibco.plugin.jms.JMSReceiver;
import com.tibco.tibjms.TibjmsMessageProducer;
import com.tibco.tibjms.TibjmsQueue;
import com.tibco.tibjms.TibjmsTextMessage;
import com.tibco.xml.soap.api.MessageContext;
import com.tibco.xml.soap.api.SoapMessage;
import com.wily.introscope.agent.blame.ComponentTracer;
import com.wily.introscope.agent.trace.Probe;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.junit.jupiter.api.Test;

public class CorrelationTracerTest {

    /**
     * The creator and courier probes are public so CorrelationSwitchesTest can pair them the same
     * way.
     */
    public static final Probe JOB_CREATOR = new Probe("com.tibco.pe.core.JobCreator", "createJob", "()Lcom/tibco/pe/core/Job;")
            .tracer(JobCreatorCorrelationTracer.class, null, null);
    public static final Probe JOB_COURIER = new Probe("com.tibco.pe.core.JobCourier", "run", "(Lcom/tibco/pe/core/Job;)V")
            .tracer(ProcessCorrelationTracer.class, null, null);

    static {
        // Marks the engine as started once, before any test in this class fires a probe.
        new Probe("com.tibco.pe.core.Engine", "start", "()V").tracer(BootstrapTracer.class, null, null).call(null, null);
    }

    /** Runs the hop on a thread of its own and answers the correlation id that thread then holds. */
    public static String onOtherThread(Runnable hop) throws Exception {
        // The id is read inside the task, so it is the hop thread's value. get() waits for that
        // thread and returns the id, or throws an ExecutionException wrapping whatever the hop
        // threw.
        FutureTask<String> task = new FutureTask<String>(() -> {
            hop.run();
            return ComponentTracer.staticGetCrossProcessDataCache().getCorrelationID();
        });
        new Thread(task, "JobCourier-test").start();
        return task.get();
    }

    /**
     * Reads the job's private map field M by reflection, to see what the tracers stored in the
     * job's context, such as CorID or is_Spawned.
     */
    static Object contextOf(Job job, String key) throws Exception {
        Field m = Job.class.getDeclaredField("M");
        m.setAccessible(true);
        return ((HashMap) m.get(job)).get(key);
    }

    @Test
    void anHttpRequestCarriesTheCallersIdToTheServerThread() throws Exception {
        HttpRequest request = new HttpRequest();
        Probe client = new Probe("com.tibco.plugin.http.HttpClient", "execute", "(Lcom/tibco/plugin/http/HttpRequest;)V")
                .tracer(HttpClientCorrelationTracer.class, null, null);
        Probe server = new Probe("com.tibco.plugin.http.HttpServlet", "service", "(Lcom/tibco/plugin/http/HttpRequest;)V")
                .tracer(HttpServerCorrelationTracer.class, null, null);

        // The same request object goes to the server on a second thread, so the request is the
        // only route the id can take.
        String sent = onOtherThread(() -> client.call(null, null, request));
        String received = onOtherThread(() -> server.call(null, null, request));

        assertNotNull(sent);
        assertEquals(sent, received);
    }

    @Test
    void jmsMessagesCarryTheSendersIdToTheReceivingThreads() throws Exception {
        TibjmsQueue queue = new TibjmsQueue("orders.in");
        TibjmsTextMessage published = new TibjmsTextMessage();
        TibjmsTextMessage sent = new TibjmsTextMessage();
        sent.setJMSDestination(queue);
        Probe client = new Probe("com.tibco.tibjms.TibjmsxSessionImp", "send", "(Ljavax/jms/Destination;Ljavax/jms/Message;)V")
                .tracer(JMSClientCorrelationTracer.class, null, null);
        Probe server = new Probe("com.tibco.plugin.jms.JMSListener", "onMessage", "(Ljava/lang/Object;Ljavax/jms/Message;)V")
                .tracer(JMSServerCorrelationTracer.class, null, null);
        Probe producer = new Probe("com.tibco.tibjms.TibjmsMessageProducer", "send", "(Ljavax/jms/Destination;Ljavax/jms/Message;)V")
                .tracer(JMSSendCorrelationTracer.class, null, null);
        Probe receive = new Probe("com.tibco.plugin.jms.JMSReceiver", "receive", "(Lcom/tibco/plugin/jms/JMSEventContext;)V")
                .tracer(JMSReceiveCorrelationTracer.class, "Tibco|JMS|{queue}", JMSExtendedServerNameFormatter.class);

        // Two routes are covered, each on threads of their own: a session send heard by the
        // listener, and a producer send taken up by the receiver.
        String publishedBy = onOtherThread(() -> client.call(null, null, queue, published));
        String heardBy = onOtherThread(() -> server.call(null, null, null, published));
        String sentBy = onOtherThread(() -> producer.call(new TibjmsMessageProducer(queue), null, queue, sent));
        // The array slots carry the component names out of the lambdas, because the helper returns
        // only the id.
        String[] received = new String[2];
        String receivedBy = onOtherThread(() -> received[0] = receive.call(null, null,
                new JMSEventContext(sent, new JMSReceiver("orders.in"))).getComponentNameAt(0));
        // A receiver with a null queue name, given a plain message, is named Default instead of by
        // a queue.
        onOtherThread(() -> received[1] = receive.call(null, null,
                new JMSEventContext(new TibjmsTextMessage(), new JMSReceiver(null))).getComponentNameAt(0));

        assertEquals(publishedBy, heardBy);
        assertNotNull(sentBy);
        assertEquals(sentBy, receivedBy);
        assertEquals("Tibco|JMS|Queue|orders.in", received[0]);
        assertEquals("Tibco|JMS|Default", received[1]);
    }

    @Test
    void aSoapHeaderCarriesTheClientsIdToTheServerThreadAndIsRemoved() throws Exception {
        SoapMessage message = new SoapMessage();
        Probe client = new Probe("com.tibco.bw.soap.share.reqrep.SoapRequestor", "sendReceive",
                "(Lcom/tibco/xml/soap/api/MessageContext;)V").tracer(SOAPClientCorrrelationTracer.class, null, null);
        Probe server = new Probe("com.tibco.xml.soap.SoapServer", "service",
                "(Ljava/lang/Object;Lcom/tibco/xml/soap/api/SoapMessage;)V").tracer(SOAPServerCorrelationTracer.class, null, null);

        String sent = onOtherThread(() -> client.call(new SoapRequestor(), null, new MessageContext(message)));
        // The header count is taken between the hops. The client added exactly one block, and the
        // final assert shows the server removed it.
        int headers = message.getSoapHeaderBlocks().size();
        String received = onOtherThread(() -> server.call(new Object(), null, null, message));

        assertEquals(1, headers);
        assertNotNull(sent);
        assertEquals(sent, received);
        assertTrue(message.getSoapHeaderBlocks().isEmpty());
    }

    @Test
    void aJobCarriesItsCreatorsIdToTheEngineThreadAndToTheJobsItSpawns() throws Exception {
        Job job = new Job(new Workflow("Orders"));
        Job spawned = new Job(new Workflow("Audit"));
        Probe spawn = new Probe("com.tibco.pe.core.Job", "spawn", "()Lcom/tibco/pe/core/Job;")
                .tracer(SpawnedProcessCorrelationTracer.class, null, null);

        String created = onOtherThread(() -> JOB_CREATOR.call(job, null));
        // Entering and exiting the courier brings the job's id onto this thread. The spawn that
        // follows on the same thread hands it on to the spawned job.
        String run = onOtherThread(() -> {
            JOB_COURIER.exit(JOB_COURIER.enter(null, job), null, null);
            spawn.call(job, spawned);
        });
        String spawnedRun = onOtherThread(() -> JOB_COURIER.exit(JOB_COURIER.enter(null, spawned), null, null));

        assertNotNull(created);
        assertEquals(created, run);
        assertEquals(created, spawnedRun);
        // A spawned job is also marked in its context with is_Spawned set to the string true.
        assertEquals("true", contextOf(spawned, "is_Spawned"));
    }
}
