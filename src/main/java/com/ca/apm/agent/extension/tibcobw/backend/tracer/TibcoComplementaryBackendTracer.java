/*
 * Records backend calls as transaction elements while producing no called-component metrics. The
 * two metric-creation hooks are left empty. The element factory builds one fixed kind of element,
 * so only the transaction structure is recorded for these calls.
 */
package com.ca.apm.agent.extension.tibcobw.backend.tracer;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ProbeInformation;
import com.wily.introscope.agent.trace.cas.IBlameTransactionElement;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.introscope.agent.trace.hc2.BackendTracer;
import com.wily.introscope.agent.trace.hc2.WilyTransactionElement;
import com.wily.introscope.spec.agent.bizdef.IBizTrx;
import com.wily.util.properties.AttributeListing;

import java.util.Collections;

public class TibcoComplementaryBackendTracer extends BackendTracer {

    public TibcoComplementaryBackendTracer(IAgent agent, AttributeListing parameters,
            ProbeIdentification probe, Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }

    /**
     * Left empty so no business-transaction metrics are created for the called component.
     */
    protected void createCalledBusinessMetrics(int tracerIndex, InvocationData data,
            WilyTransactionElement result,
            IBizTrx businessTransaction) {
        // do nothing
    }

    /**
     * Left empty so no called metrics are created. With the hook above also empty, a traced call
     * contributes only its transaction element.
     */
    @Override
    protected void createCalledMetrics(int tracerIndex, InvocationData data,
            WilyTransactionElement result, IBlameTransactionElement previous) {
        // do nothing
    }

    /**
     * The blameStatus, isStartTrace and start arguments are not used. The status comes from
     * getBlameStatus(), the start flag is fixed at true, and only key, componentName, parent,
     * previous and info are passed through from the caller.
     */
    protected WilyTransactionElement constructTransactionElement(Object key, String componentName, int blameStatus,
            boolean isStartTrace, ITransactionElement parent, IBlameTransactionElement previous,
            IBlameTransactionElement start, ProbeInformation info) {

        // leaf element chained to the previous blame point, with no attribute callbacks
        return new WilyTransactionElement(
                key,
                componentName,
                getBlameStatus(),
                true,
                parent,
                previous,
                null,
                Collections.emptyMap(),
                null,
                null,
                null,
                null,
                null,
                info,
                false,
                false);
    }

}
