// Stand-in for the CA APM (Introscope) agent's component tracer: reaches the current thread's cross-process
// correlation data and adds extra trace parameters to the current traced call.
package com.wily.introscope.agent.blame;

import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.transactiontrace.SharedCrossProcessData;

public class ComponentTracer {

    public static SharedCrossProcessData staticGetCrossProcessDataCache() {
        return SharedCrossProcessData.current();
    }

    public SharedCrossProcessData getCrossProcessDataCache() {
        return SharedCrossProcessData.current();
    }

    public void addExtraParameter(String key, String value) {
        IStackElement current = VirtualStack.peek();
        if (current instanceof InvocationData && value != null) {
            ((InvocationData) current).getTraceParameters().put(key, value);
        }
    }

    /** Marks the current traced call as one that traces a URL. */
    public void setInURLTracingContext() {
        IStackElement current = VirtualStack.peek();
        if (current instanceof InvocationData) {
            ((InvocationData) current).getTraceParameters().put("URL Tracing Context", "true");
        }
    }
}
