// Stand-in for the CA APM (Introscope) agent's record of one traced call: the invocation object, parameters,
// probe, wall-clock times, return value or thrown exception, the values tracers and formatters keep on it, the
// component names and transaction elements of its tracers, and the trace parameters it collects.
package com.wily.introscope.agent.trace;

import com.wily.introscope.agent.trace.cas.ITransactionElement;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class InvocationData implements IStackElement {

    private static final CacheHelper CACHE_HELPER = new CacheHelper();

    private final ProbeInformation probeInformation;
    private final Object invocationObject;
    private final Object[] parameters;
    private final InvocationData parent;
    private final long wallClockStartTime = System.currentTimeMillis();
    private long wallClockFinishTime;
    private Object returnValue;
    private Throwable thrownException;
    private final Map<String, Object> values = new HashMap<String, Object>();
    private final Map<Integer, String> componentNames = new HashMap<Integer, String>();
    private String componentName;
    private final Map<Integer, ITransactionElement> tracerElements = new HashMap<Integer, ITransactionElement>();
    private ITransactionElement cursor;
    private ITransactionElement lastFrontendCursor;
    private IInvocationDataParameterCallback parameterCallback;
    private final Map<String, Object> traceParameters = new LinkedHashMap<String, Object>();

    InvocationData(ProbeInformation probeInformation, Object invocationObject, Object[] parameters,
            InvocationData parent) {
        this.probeInformation = probeInformation;
        this.invocationObject = invocationObject;
        this.parameters = parameters == null ? new Object[0] : parameters;
        this.parent = parent;
        this.cursor = parent == null ? null : parent.getCursor();
    }

    public static CacheHelper getCacheHelper() {
        return CACHE_HELPER;
    }

    public Object get(String key) {
        return values.get(key);
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    public ProbeInformation getProbeInformation() {
        return probeInformation;
    }

    public Object getInvocationObject() {
        return invocationObject;
    }

    public Object getInvocationParameterAsObject(int index) {
        return index < parameters.length ? parameters[index] : null;
    }

    public int getInvocationParameterCount() {
        return parameters.length;
    }

    public boolean hasInvocationParametersAvailable() {
        return parameters.length > 0;
    }

    public Object getInvocationReturnValueAsObject() {
        return returnValue;
    }

    /** Replaces the value the traced call returns. */
    public void IParameterizedMethodTracer_setReturnValue(Object value) {
        returnValue = value;
    }

    public Throwable getInvocationThrownException() {
        return thrownException;
    }

    public boolean hasInvocationThrownException() {
        return thrownException != null;
    }

    public long getWallClockStartTime() {
        return wallClockStartTime;
    }

    /** The time the call finished; now while it has not. */
    public long getWallClockFinishTime() {
        return wallClockFinishTime != 0 ? wallClockFinishTime : System.currentTimeMillis();
    }

    /** The component name that the last naming tracer set. */
    public String getComponentName() {
        return componentName;
    }

    public String getComponentNameAt(int tracerIndex) {
        return componentNames.get(Integer.valueOf(tracerIndex));
    }

    public void setComponentNameAt(String name, int tracerIndex) {
        componentNames.put(Integer.valueOf(tracerIndex), name);
        componentName = name;
    }

    /** The transaction element current for this call: the last one started on it, else the caller's. */
    public ITransactionElement getCursor() {
        return cursor;
    }

    public void setStartCursorAt(ITransactionElement element, int tracerIndex) {
        tracerElements.put(Integer.valueOf(tracerIndex), element);
        cursor = element;
    }

    public ITransactionElement getLastFrontendCursor() {
        return lastFrontendCursor;
    }

    public void setLastFrontendCursor(ITransactionElement element) {
        lastFrontendCursor = element;
    }

    public IStackElement getParent() {
        return parent;
    }

    public void setParameterCallback(IInvocationDataParameterCallback callback) {
        parameterCallback = callback;
    }

    /** The trace parameters collected for this call. */
    public Map<String, Object> getTraceParameters() {
        return traceParameters;
    }

    /** The element the tracer started on this call: its own blame point, else the current one. */
    ITransactionElement keepTracerElement(int tracerIndex) {
        tracerElements.putIfAbsent(Integer.valueOf(tracerIndex), cursor);
        return tracerElements.get(Integer.valueOf(tracerIndex));
    }

    void finish(Object value, Throwable thrown) {
        wallClockFinishTime = System.currentTimeMillis();
        returnValue = value;
        thrownException = thrown;
    }

    void collectTraceParameters() {
        if (parameterCallback != null) {
            parameterCallback.IInvocationDataParameterCallback_addParameters(this, traceParameters);
        }
    }

    /** Stand-in for the agent's thread-id settings: this stand-in keeps no external thread ids. */
    public static final class CacheHelper {
        public boolean isUseExternalThreadId() {
            return false;
        }
    }
}
