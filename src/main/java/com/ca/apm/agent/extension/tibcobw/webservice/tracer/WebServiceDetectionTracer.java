/*
 * Collects the namespace, operation name and endpoint URI of an outgoing SOAP send-receive
 * activity when its traced method starts. It stores them in RequestParameterContainer under the
 * keys "namespace", "operation" and "uri". Each value is read by reflection from the activity's
 * requestor. The URI lookup depends on the requestor: the JMS requestor class takes it from the
 * engine configuration's URL map, and any other requestor takes the endpoint configuration string.
 * Each getter catches its own errors and replaces a null, blank or already-unknown value with an
 * "Unknown..." constant, so the container receives a non-null string. The start hooks and every
 * end, finish and abort hook do nothing.
 */
package com.ca.apm.agent.extension.tibcobw.webservice.tracer;

import com.ca.apm.agent.extension.tibcobw.transport.tracer.RequestParameterContainer;
import com.ca.apm.agent.extension.tibcobw.util.TibcoBWUtils;
import com.ca.apm.agent.extension.tibcobw.util.TibcoReflectionUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.wily.util.properties.AttributeListing;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class WebServiceDetectionTracer extends ASingleInstanceTracerFactoryHC {
    /**
     * Fully qualified requestor class name that selects the JMS branch in duringRequestorNotNull,
     * compared ignoring case.
     */
    private static final String C_SOAP_JMS_REQUESTOR = "com.tibco.bw.soap.share.reqrep.SoapJmsRequestor";
    public static final String ERROR_IN_WEBSERVICE_NAME = "ERROR_IN_WEBSERVICE_NAME";
    public static final String K_UNKNOWN_NAMESPACE = "UnknownNamespace";
    public static final String K_UNKNOWN_OPERATION = "UnknownOperationName";
    public static final String K_UNKNOWN_QUEUE_NAME = "UnknownQueue";
    public static final String K_UNKNOWN_QUEUE_TYPE = "UnknownQueueType";
    public static final String K_UNKNOWN_WEBSERVICE = "UnknownServiceName";
    public static final String KUNKNOWNTRANSPORT = "UnknownTransport";
    public static final String NAMESPACE = "namespace";
    public static final String OPERATION = "operation";
    public static final String URI = "uri";

    public WebServiceDetectionTracer(final IAgent agent, final AttributeListing parameters, final ProbeIdentification probe,
                                     final Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }

    /**
     * Left empty: this tracer records nothing at the end of the call or on an aborted transaction.
     */
    protected void doOnAbortedTransactionEndTrace(final int tracerIndex, final IStackElement stackElement) {
    }

    public void doOnEndTrace(final int tracerIndex, final IStackElement stackElement,
                             final ITransactionElement element) {
    }

    public void doOnStartTrace(final int tracerIndex, final IStackElement stackElement,
                               final ITransactionElement element) {
    }

    /**
     * Expects a non-null requestor; returns null when the needed configuration object or map is
     * missing.
     */
    private String duringRequestorNotNull(final Object requestor) throws NoSuchFieldException, IllegalAccessException {
        String webServiceURI = null;
        if (requestor.getClass().getName().equalsIgnoreCase(WebServiceDetectionTracer.C_SOAP_JMS_REQUESTOR)) {
            final Object engineConfig = TibcoReflectionUtils.getFSoapRequestorSoapEngineConfig(requestor);
            if (engineConfig != null) {
                final Map urlToServiceConfigListMap = (Map) TibcoReflectionUtils.getFSoapEngineConfigUrlToServiceConfigListMap(engineConfig);
                if (urlToServiceConfigListMap != null) {
                    // With several URLs the loop overwrites on each pass, so the last key the
                    // iterator yields is returned; an empty map leaves the URI null.
                    final Collection col = urlToServiceConfigListMap.keySet();
                    final Iterator itr = col.iterator();
                    while (itr.hasNext()) {
                        webServiceURI = itr.next().toString();
                    }
                }
            }
        } else {
            // Any other requestor class takes the HTTP form and reads the endpoint configuration.
            final Object endpointConfig = TibcoReflectionUtils.getFSoapHttpRequestorSoapEndpointConfig(requestor);
            if (endpointConfig != null) {
                webServiceURI = (String) TibcoReflectionUtils.getFSoapEndpointConfigurationkString(endpointConfig);
            }
        }
        return webServiceURI;
    }

    /**
     * Resolves the requestor from the send-receive activity and delegates to
     * duringRequestorNotNull; returns null when there is no requestor.
     */
    private String duringSoapSendReceiveExist(final Object soapSendReceive) throws NoSuchFieldException, IllegalAccessException {
        String webServiceURI = null;
        final Object requestor = TibcoReflectionUtils.getFSoapSendReceiveActivityRequestor(soapSendReceive);
        if (requestor != null) {
            webServiceURI = this.duringRequestorNotNull(requestor);
        }
        return webServiceURI;
    }

    /**
     * Path: invocation object, then its requestor, then the requestor's service configuration,
     * then the WSDL namespace from that configuration.
     */
    public String getNamespace(final InvocationData data) {
        String namespace = null;
        final boolean isDebugEnabled = TibcoBWUtils.getLogger().isDebugEnabled();
        try {
            final Object soapSendReceive = data.getInvocationObject();
            if (soapSendReceive != null) {
                final Object requestor = TibcoReflectionUtils.getFSoapSendReceiveActivityRequestor(soapSendReceive);
                if (requestor != null) {
                    final Object service = TibcoReflectionUtils.getFSoapRequestorISoapServiceConfig(requestor);
                    if (service != null) {
                        namespace = (String) TibcoReflectionUtils.getFSoapCommonConfigWsdlNamespace(service);
                    }
                }
            }
            if (isDebugEnabled) {
                TibcoBWUtils.getLogger().debug("WebServicesClientFormatter.getNamespace: " + namespace);
            }
        } catch (final Exception e) {
            TibcoBWUtils.handleError(this.getAgent(), WebServiceDetectionTracer.ERROR_IN_WEBSERVICE_NAME, e);
        }
        // Null, whitespace-only or already-unknown values map to "UnknownNamespace"; for example "
        // " trims to length 0 and is replaced, while "urn:orders" is returned as it is.
        return namespace == null || namespace.trim().length() == 0 || namespace.equals(WebServiceDetectionTracer.K_UNKNOWN_NAMESPACE) ? WebServiceDetectionTracer.K_UNKNOWN_NAMESPACE
                : namespace;
    }

    /**
     * Reads the operation name straight from the requestor, without the service configuration step
     * that the namespace needs.
     */
    public String getOperationName(final InvocationData data) {
        String operationName = null;
        final boolean isDebugEnabled = TibcoBWUtils.getLogger().isDebugEnabled();
        try {
            final Object soapSendReceive = data.getInvocationObject();
            if (soapSendReceive != null) {
                final Object requestor = TibcoReflectionUtils.getFSoapSendReceiveActivityRequestor(soapSendReceive);
                if (requestor != null) {
                    operationName = (String) TibcoReflectionUtils.getFSoapRequestorOperationName(requestor);
                }
            }
            if (isDebugEnabled) {
                TibcoBWUtils.getLogger().debug("WebServicesClientFormatter.getOperationName: " + operationName);
            }
        } catch (final Exception e) {
            TibcoBWUtils.handleError(this.getAgent(), "ERROR_IN_WEBSERVICE_OPERATION_NAME", e);
        }
        // Same fallback rule as the namespace: null, blank or "UnknownOperationName" all yield
        // "UnknownOperationName".
        return operationName == null || operationName.trim().length() == 0
                || operationName.equals(WebServiceDetectionTracer.K_UNKNOWN_OPERATION) ? WebServiceDetectionTracer.K_UNKNOWN_OPERATION
                : operationName;
    }

    /**
     * Delegates to duringSoapSendReceiveExist for the requestor-specific URI lookup, then applies
     * the same unknown-value fallback.
     */
    public String getWebServiceURI(final InvocationData data) {
        String webServiceURI = null;
        final boolean isDebugEnabled = TibcoBWUtils.getLogger().isDebugEnabled();
        try {
            final Object soapSendReceive = data.getInvocationObject();
            if (soapSendReceive != null) {
                webServiceURI = this.duringSoapSendReceiveExist(soapSendReceive);
            }
            if (isDebugEnabled) {
                TibcoBWUtils.getLogger().debug("WebServicesClientFormatter.getWebServiceURI: " + webServiceURI);
            }
        } catch (final Exception e) {
            TibcoBWUtils.handleError(this.getAgent(), WebServiceDetectionTracer.ERROR_IN_WEBSERVICE_NAME, e);
        }
        return webServiceURI == null || webServiceURI.trim().length() == 0
                || webServiceURI.equals(WebServiceDetectionTracer.K_UNKNOWN_WEBSERVICE) ? WebServiceDetectionTracer.K_UNKNOWN_WEBSERVICE
                : webServiceURI;
    }

    public void ITracer_finishTrace(final int tracerIndex, final InvocationData data) {
    }

    /**
     * The three getters catch their own exceptions, so this catch covers only failures of the
     * container calls; WebServiceSettingTracer later reads the namespace and operation back from
     * the same container.
     */
    public void ITracer_startTrace(final int tracerIndex, final InvocationData data) {
        try {
            RequestParameterContainer.get().put(WebServiceDetectionTracer.NAMESPACE, this.getNamespace(data));
            RequestParameterContainer.get().put(WebServiceDetectionTracer.OPERATION, this.getOperationName(data));
            RequestParameterContainer.get().put(WebServiceDetectionTracer.URI, this.getWebServiceURI(data));
        } catch (final Exception e) {
            TibcoBWUtils.handleError(this.getAgent(), WebServiceDetectionTracer.ERROR_IN_WEBSERVICE_NAME, e);
        }
    }

    /**
     * No reentrancy level is requested for this factory.
     */
    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        return ReentrancyLevel.kNone;
    }

    /**
     * The factory never reports itself as shut off.
     */
    public boolean ITracerFactory_isShutoff() {
        return false;
    }

}
