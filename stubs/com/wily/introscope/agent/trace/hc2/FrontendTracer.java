// Stand-in for the CA APM (Introscope) agent's frontend tracer: a blame point whose element is a frontend.
package com.wily.introscope.agent.trace.hc2;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.util.properties.AttributeListing;

public class FrontendTracer extends BlamePointTracer {

    public FrontendTracer(IAgent agent, AttributeListing attributes, ProbeIdentification probe,
            Object sampleTracedObject) {
        super(agent, attributes, probe, sampleTracedObject);
    }

    public ITransactionElement getElementOnStartTrace(Object key, int tracerIndex, IStackElement stackElement,
            ITransactionElement parent) {
        ITransactionElement element = super.getElementOnStartTrace(key, tracerIndex, stackElement, parent);
        ((WilyTransactionElement) element).frontend = true;
        return element;
    }
}
