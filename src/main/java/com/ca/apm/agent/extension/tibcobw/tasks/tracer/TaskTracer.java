package com.ca.apm.agent.extension.tibcobw.tasks.tracer;

import com.ca.apm.agent.extension.tibcobw.util.TibcoBWUtils;
import com.ca.apm.agent.extension.tibcobw.util.TibcoTracerUtil;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.feature.ErrorFeature;
import com.wily.introscope.agent.trace.IInvocationDataParameterCallback;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.cas.IRepository;
import com.wily.introscope.agent.trace.cas.ISharedMetricHolder;
import com.wily.introscope.agent.trace.hc2.ASingleMetricTracerFactory;
import com.wily.util.properties.AttributeListing;

import java.util.Map;

/**
 * Reports task errors.
 * 
 * When the traced method threw, or the traced method is "handleError", an
 * error snapshot is sent and the transactions are marked with the error.
 * With "showMetric" set, an error metric is also updated, created on demand
 * for the task when no transaction is available.
 */
public class TaskTracer extends ASingleMetricTracerFactory implements IInvocationDataParameterCallback {

    private static final String TRACER_NAME = "TaskTracer";

    /**
     * Instance state: once set from the "showMetric" parameter, the value is kept. If the
     * parameter is absent, the previous value, initially false, stays in effect.
     */
    private boolean showMetric = false;

    /**
     * @param agent {@link IAgent}
     * @param attributeListing {@link AttributeListing}
     * @param probeId {@link ProbeIdentification}
     * @param suggestedMetricKey {@link Object}
     */
    public TaskTracer(IAgent agent, AttributeListing attributeListing, ProbeIdentification probeId,
            Object suggestedMetricKey) {
        super(agent, attributeListing, probeId, suggestedMetricKey);
    }

    // getRepository always returns null in this class
    protected IRepository getRepository(InvocationData invocData, ISharedMetricHolder repositorySharedMetricHolder) {
        return null;
    }

    private void ifThrewAndHandleError(final boolean threw, final InvocationData invocationData) {

        // A thrown exception takes precedence. Otherwise this is a handleError call, and the error
        // is read from the invocation parameter at index 2.
        Throwable error = null;
        if (threw) {
            error = invocationData.getInvocationThrownException();
        } else {
            error = (Throwable) invocationData.getInvocationParameterAsObject(2);
        }
        final String component = formatParameterizedResource(invocationData);

        final String errorMessage = component + ": " + error.getMessage();

        // The snapshot and transaction decoration need a cursor, meaning a transaction on this
        // thread. Without one, only the metric below can record the error.
        if (invocationData.getCursor() != null) {
            ErrorFeature.constructAndSendErrorSnapshotToServer(invocationData, errorMessage, getAgent());

            // decorate all the transactions with the error
            ErrorFeature.decorateTransactionsWithError(invocationData, errorMessage);
        }

        final String param = getParameter("showMetric");
        if (param != null) {
            showMetric = Boolean.parseBoolean(param);
        }
        if (showMetric) {
            // Sends Error even if no transactions are available on current
            // thread..
            if (invocationData.getCursor() != null) {
                ErrorFeature.incrementErrorMetric(invocationData);
            } else {
                // With no transaction, the errors repository is obtained from the component name
                // on every call.
                final IRepository errorsRepository =
                    TibcoTracerUtil.createErrorsRepository(component, getDataAccumulatorFactory());
                TibcoTracerUtil.updateErrorMetric(errorsRepository, invocationData);
            }
        }
        TibcoBWUtils.getLogger().debug(TRACER_NAME + errorMessage);
    }

    /**
     * @param staggeredBCIProbeIndex int
     * @param invocationData {@link InvocationData}
     */
    public void ITracer_finishTrace(int staggeredBCIProbeIndex, InvocationData invocationData) {
        // Finish handles only exceptions thrown by the traced method. handleError calls that did
        // not throw are reported from start, so they are not reported again here.
        if (invocationData.hasInvocationThrownException()) {
            ifThrewAndHandleError(true, invocationData);
        }
    }

    /**
     * @param staggeredBCIProbeIndex int
     * @param invocationData {@link InvocationData}
     */
    public void ITracer_startTrace(int staggeredBCIProbeIndex, InvocationData invocationData) {
        // Registers this tracer so that "Actual Path" is added to the invocation's parameters; see
        // IInvocationDataParameterCallback_addParameters.
        invocationData.setParameterCallback(this);

        final ProbeIdentification probeIdentification = invocationData.getProbeInformation().getProbeIdentification();

        boolean threw = false;
        boolean handleerror = false;

        if (invocationData.hasInvocationThrownException()) {
            threw = true;
        }

        // Method name matched ignoring case, so "HandleError" also qualifies.
        if (probeIdentification.getProbeMethodName().equalsIgnoreCase("handleError")) {
            handleerror = true;
        }
        if (threw || handleerror) {
            ifThrewAndHandleError(threw, invocationData);
        }

    }

    @Override
    protected void doOnStartTrace(int staggeredTracerIndex, IStackElement dataFromStartTrace,
            ISingleMetricHolder sharedMetricHolderForThisTrace) {
        // No Need to do anything Here Actually

    }

    @Override
    protected void doOnEndTrace(int staggeredTracerIndex, IStackElement dataFromStartTrace,
            ISingleMetricHolder sharedMetricHolderForThisTrace) {
        // No Need to do anything Here Actually
    }

    /**
     * @param invocationData {@link InvocationData}
     * @param params {@link Map}
     */
    public void IInvocationDataParameterCallback_addParameters(InvocationData invocationData, Map params) {
        final String actualPath = (String) invocationData.get("Actual Path");
        // Copied only when present, so no null value is put into the parameter map.
        if (actualPath != null) {
            params.put("Actual Path", actualPath);
        }
    }

}
