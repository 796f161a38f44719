/*
 * Checks how the RV name formatters turn Rendezvous queue and transport objects into metric path
 * segments. Each object gets a dispatch call traced by a blame point tracer, and the test reads
 * the resulting component name.
 */
package com.ca.apm.agent.extension.tibcobw.rv.nameformatter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ca.apm.agent.extension.tibcobw.bootstrap.BootstrapTracer;
import com.ca.apm.agent.extension.tibcobw.transport.tracer.TibcoBlamePointTracer;
import com.tibco.tibrv.TibrvCmQueueTransport;
import com.tibco.tibrv.TibrvImplQueueC;
import com.tibco.tibrv.TibrvQueue;
import com.tibco.tibrv.TibrvQueueGroup;
import com.wily.introscope.agent.trace.INameFormatter;
import com.wily.introscope.agent.trace.Probe;

import org.junit.jupiter.api.Test;

class RvNameFormatterTest {

    static {
        // The engine start probe fires once when the class loads, before any name is taken.
        new Probe("com.tibco.pe.core.Engine", "start", "()V").tracer(BootstrapTracer.class, null, null).call(null, null);
    }

    static String name(Class<? extends INameFormatter> formatter, String template, Object rvObject) {
        // The probe's class is taken from the object itself, so each case traces the real RV type
        // it passes in.
        return new Probe(rvObject.getClass().getName(), "dispatch", "()V").tracer(TibcoBlamePointTracer.class, template, formatter)
                .call(rvObject, null).getComponentNameAt(0);
    }

    @Test
    void rvQueuesAreNamedByTheirQueueOrGroup() {
        String template = "Tibco|Transports|RV|{queuetype}|{queuename}";
        TibrvQueue queue = new TibrvQueue("orders");

        assertEquals("Tibco|Transports|RV|Queues|orders", name(QueueNameFormatter.class, template, queue));
        // A TibrvImplQueueC wrapping a queue is named after the wrapped queue, exactly like the
        // queue itself.
        assertEquals("Tibco|Transports|RV|Queues|orders", name(QueueNameFormatter.class, template, new TibrvImplQueueC(queue)));
        // A queue group gets the Queue Groups type, and its name segment is its simple class name.
        assertEquals("Tibco|Transports|RV|Queue Groups|TibrvQueueGroup",
                name(QueueNameFormatter.class, template, new TibrvQueueGroup()));
    }

    @Test
    void aDistributedQueueTransportIsNamedDistributedQueue() {
        // The cm queue transport fills {transport} with Distributed Queue.
        assertEquals("Tibco|Transports|RV|Distributed Queue",
                name(TransportNameFormatter.class, "Tibco|Transports|RV|{transport}", new TibrvCmQueueTransport()));
    }
}
