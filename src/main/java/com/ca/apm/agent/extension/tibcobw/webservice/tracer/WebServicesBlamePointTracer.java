package com.ca.apm.agent.extension.tibcobw.webservice.tracer;

import com.ca.apm.agent.extension.tibcobw.util.TibcoBWUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.IInvocationDataParameterCallback;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.hc2.BlamePointTracer;
import com.wily.util.properties.AttributeListing;

import java.util.Map;

/**
 * Blame point tracer that adds the namespace, service name and operation name
 * of the web service, read from the invocation data, as transaction parameters.
 */
public class WebServicesBlamePointTracer extends BlamePointTracer implements IInvocationDataParameterCallback {

    public WebServicesBlamePointTracer(final IAgent agent, final AttributeListing parameters, final ProbeIdentification probe,
            final Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }

    protected long getFilterEnablerBit() {
        return 8L;
    }

    public void IInvocationDataParameterCallback_addParameters(final InvocationData data, final Map params) {

        final String namespace = (String) data.get("com.ca.apm.agent.extension.tibcobw.NamespaceKey");
        final String servicename = (String) data.get("com.ca.apm.agent.extension.tibcobw.ServiceNameKey");
        // try to get the operation name from the attribute
        String operationname = (String) data.get("com.ca.apm.agent.extension.tibcobw.OperationNameKey");

        // if it is undefined use the probe's method name
        if (operationname == null || operationname.length() == 0) {
            operationname = data.getProbeInformation().getProbeIdentification().getProbeMethodName();
        }

        TibcoBWUtils.getLogger().debug(
                                       "WebServicesBlamePointTracer namespace: " + namespace + " servicename:" + servicename
                                               + " operationname" + operationname);
        // add the properties from the transaction

        if (servicename != null && servicename.length() > 0) {
            params.put("servicename", servicename);
        }
        if (namespace != null && namespace.length() > 0) {
            params.put("namespace", namespace);
        }
        // Set Operation Name parameter
        if (operationname != null && operationname.length() > 0) {
            params.put("operationname", operationname);
        }

    }

    @Override
    public void ITracer_startTrace(final int tracerIndex, final InvocationData data) {
        data.setParameterCallback(this);
        final String component = this.getComponentName(data);
        data.setComponentNameAt(component, tracerIndex);
        this.doStartBlamePointTrace(tracerIndex, data);
    }
}
