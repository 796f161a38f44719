// Stand-in for the CA APM (Introscope) agent's backend tracer: a blame point that, under a frontend, also
// reports "<frontend>|Called Backends|<backend>" metrics (the backend named without its "Backends|" root).
package com.wily.introscope.agent.trace.hc2;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.cas.IBlameTransactionElement;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.util.properties.AttributeListing;

public class BackendTracer extends BlamePointTracer {

    public BackendTracer(IAgent agent, AttributeListing attributes, ProbeIdentification probe,
            Object sampleTracedObject) {
        super(agent, attributes, probe, sampleTracedObject);
    }

    /** The frontend that the element runs under, or null. */
    public static IBlameTransactionElement getFrontendElementForCalledBackendMetrics(IBlameTransactionElement element) {
        for (IBlameTransactionElement e = element.getPreviousBlamePoint(); e != null; e = e.getPreviousBlamePoint()) {
            if (e.isFrontend()) {
                return e.getStartTraceBlamePoint();
            }
        }
        return null;
    }

    public ITransactionElement getElementOnStartTrace(Object key, int tracerIndex, IStackElement stackElement,
            ITransactionElement parent) {
        WilyTransactionElement result = (WilyTransactionElement) super.getElementOnStartTrace(key, tracerIndex,
                stackElement, parent);
        IBlameTransactionElement frontend = getFrontendElementForCalledBackendMetrics(result);
        if (frontend != null) {
            createCalledMetrics(tracerIndex, (InvocationData) stackElement, result, frontend);
        }
        return result;
    }

    protected void createCalledMetrics(int tracerIndex, InvocationData data, WilyTransactionElement result,
            IBlameTransactionElement frontend) {
        String name = ((WilyTransactionElement) frontend).getComponentName() + "|Called Backends|"
                + result.getComponentName().replaceFirst("^Backends\\|", "");
        result.calledBackend = standardElement(name, name, getBlameStatus(), true, null, null, null,
                data.getProbeInformation());
    }
}
