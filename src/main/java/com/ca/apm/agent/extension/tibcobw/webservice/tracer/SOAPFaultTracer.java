/*
 * Turns a traced SOAP fault into APM fault data. When the agent builds the transaction element, it
 * creates a faulted blame element that carries an errors-per-interval metric named after the
 * component. Blame components are keyed by the component name plus the same metric label.
 * updateCustomMetricsIfAny reads the fault text from the first invocation argument by reflection;
 * when text is found, it sends a fault snapshot and decorates the transaction with the message.
 * The fault metric is incremented whenever the element is a faulted one, with or without text.
 */
package com.ca.apm.agent.extension.tibcobw.webservice.tracer;

import com.ca.apm.agent.extension.tibcobw.util.TibcoBWUtils;
import com.ca.apm.agent.extension.tibcobw.util.TibcoConstants;
import com.ca.apm.agent.extension.tibcobw.util.TibcoReflectionUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.feature.FaultFeature;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ProbeInformation;
import com.wily.introscope.agent.trace.cas.IBlameTransactionElement;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.introscope.agent.trace.hc2.ABlameComponent;
import com.wily.introscope.agent.trace.hc2.BlamePointTracer;
import com.wily.introscope.agent.trace.hc2.FaultedBlameTransactionElement;
import com.wily.introscope.agent.trace.hc2.WilyTransactionElement;
import com.wily.introscope.spec.metric.AgentMetric;
import com.wily.util.properties.AttributeListing;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Reports SOAP faults as fault metrics, fault snapshots and transaction
 * decorations.
 */
public class SOAPFaultTracer extends BlamePointTracer {

    /**
     * Metric label shared by the errors metric name and the blame key, so both end in the same
     * suffix.
     */
    public static final String SOAP_FAULT_PER_INTERVAL = "SOAP Faults Per Interval";

    public SOAPFaultTracer(final IAgent agent, final AttributeListing parameters, final ProbeIdentification probe,
            final Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }

    @Override
    protected WilyTransactionElement constructTransactionElement(final Object sourceForId, final String componentName,
            final int componentIndex, final boolean isUnderSeparateParent, final ITransactionElement parent,
            final IBlameTransactionElement prevSibling, final IBlameTransactionElement cascadePrevSibling,
            final ProbeInformation pi) {

        // Passed to the fault element as its repeated-metric mapping; it starts empty and nothing
        // here adds to it.
        @SuppressWarnings("rawtypes")
        final Map repeatedMetricMappings = new HashMap();

        // For component "Orders" the metric name becomes "Orders:SOAP Faults Per Interval"; the
        // array is handed to the faulted element, and FaultFeature.incrementFaultMetric later
        // updates that element.
        final AgentMetric[] errorsPerIntervalMetric = this.createErrorsMetric(componentName + ":" +
                SOAPFaultTracer.SOAP_FAULT_PER_INTERVAL);

        return FaultFeature.createFaultedBlameTransactionElement(sourceForId, componentName, componentIndex,
                isUnderSeparateParent, parent, prevSibling, cascadePrevSibling, repeatedMetricMappings, null, null,
                null, null, null, pi, errorsPerIntervalMetric);
    }

    @Override
    protected ABlameComponent getBlameComponent(final int tracerIndex, final InvocationData data) {
        // Blame components are looked up by a string key, so invocations that resolve to the same
        // component name get the component for the same key.
        final Object key = this.getBlameKey(data);
        return ABlameComponent.getInstance(key);
    }

    protected Object getBlameKey(final InvocationData data) {
        final String componentName = this.getComponentName(data);
        // Uses "|" as separator, unlike the ":" of the metric name; component "Orders" yields
        // "Orders|SOAP Faults Per Interval".
        return componentName + "|" + SOAPFaultTracer.SOAP_FAULT_PER_INTERVAL;
    }

    protected void updateCustomMetricsIfAny(final WilyTransactionElement start, final InvocationData data) {
        try {
            final boolean isDebugEnabled = TibcoBWUtils.getLogger().isDebugEnabled();
            String faultText = null;
            this.formatParameterizedResource(data);
            final Object invObj = data.getInvocationObject();
            if (invObj != null) {
                // Argument 0 is the node that carries the fault text; its string value is fetched
                // through a getter resolved by TibcoReflectionUtils and invoked with no arguments.
                final Object xiNodeObject = data.getInvocationParameterAsObject(0);
                if (xiNodeObject != null) {
                    final Method mAttribute = TibcoReflectionUtils.getMAttributeGetStringValue(xiNodeObject);
                    final Object stringValue = mAttribute.invoke(xiNodeObject, TibcoConstants.EMPTY_OBJECT_ARRAY);
                    if (stringValue != null) {
                        // A non-String value throws ClassCastException here, which the outer catch
                        // reports through TibcoBWUtils.handleError.
                        faultText = (String) stringValue;
                    }
                }
            }
            // The snapshot and the transaction decoration happen only when fault text was read;
            // the message has the form "SOAP Fault: <component>: <text>".
            if (faultText != null) {
                final String errorMessage = "SOAP Fault: " + start.getComponentName() + ": " + faultText;

                if (isDebugEnabled) {
                    TibcoBWUtils.getLogger().debug(errorMessage);
                }
                FaultFeature.constructAndSendFaultSnapshotToServer(data, errorMessage, this.getAgent());
                FaultFeature.decorateTransactionsWithFault(data, errorMessage);

            }
            // Runs even when no fault text was read, so the count covers every call whose element
            // is faulted, not just those with readable text.
            if (start instanceof FaultedBlameTransactionElement) {
                final FaultedBlameTransactionElement faultelem = (FaultedBlameTransactionElement) start;
                FaultFeature.incrementFaultMetric(faultelem, data);

            }
        } catch (final Exception e) {
            TibcoBWUtils.handleError(this.getAgent(), "ERROR_IN_SOAPFAULTTRACER Thrown in Thread "
                    + Thread.currentThread() + "DATA IS " + data, e);
        }
    }
}
