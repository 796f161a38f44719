// Stand-in for the CA APM (Introscope) agent's cross-process correlation data: one per thread. The outgoing
// form (a string, or a serializable instance) carries the correlation id, the calling component and the
// outgoing parameters; another thread that takes it in answers the same correlation id.
package com.wily.introscope.agent.transactiontrace;

import com.wily.introscope.agent.blame.VirtualStack;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.spec.server.transactiontrace.GUIDGenerator;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class SharedCrossProcessData {

    private static final ThreadLocal<SharedCrossProcessData> CURRENT = ThreadLocal.withInitial(SharedCrossProcessData::new);

    private String correlationId;
    private int correlationCount;
    private String incomingCalledByNodeId = "";
    private Map<String, String> paramsIn = new HashMap<String, String>();
    private final Map<String, String> paramsOut = new HashMap<String, String>();

    /** The current thread's correlation data. */
    public static SharedCrossProcessData current() {
        return CURRENT.get();
    }

    public String getCorrelationID() {
        return correlationId;
    }

    public String getStringParamIn(String key) {
        return paramsIn.get(key);
    }

    public String getStringParamOut(String key) {
        return paramsOut.get(key);
    }

    public void addParamOut(String key, String value) {
        paramsOut.put(key, value);
    }

    public void markNextCrossProcessCallAsNonBlocking() {
        paramsOut.put("NBThreadTxn", "true");
    }

    public String getIncomingCalledByNodeId() {
        return incomingCalledByNodeId;
    }

    public void setIncomingCalledByNodeId(String nodeId) {
        incomingCalledByNodeId = nodeId;
    }

    public SerializableSharedCrossProcessData getOutgoingSerializableInstance() {
        return new SerializableSharedCrossProcessData(join(), callingNode(), new HashMap<String, String>(paramsOut));
    }

    public void syncCache(SerializableSharedCrossProcessData incoming) {
        correlationId = incoming.correlationId;
        incomingCalledByNodeId = incoming.calledByNodeId;
        paramsIn = new HashMap<String, String>(incoming.params);
    }

    /** The thread's correlation id, started when the thread has none. */
    String join() {
        if (correlationId == null) {
            correlationId = GUIDGenerator.getInstance().generateKey();
        }
        return correlationId;
    }

    int count(int delta) {
        correlationCount += delta;
        return correlationCount;
    }

    /** The outgoing string: id;calling component;key=value;... */
    String outgoingString() {
        StringBuilder out = new StringBuilder(join()).append(';').append(callingNode());
        for (Map.Entry<String, String> param : paramsOut.entrySet()) {
            out.append(';').append(param.getKey()).append('=').append(param.getValue());
        }
        return out.toString();
    }

    /** Takes in an outgoing string made on another thread. */
    void adopt(String outgoing) {
        String[] parts = outgoing.split(";");
        Map<String, String> params = new HashMap<String, String>();
        for (int i = 2; i < parts.length; i++) {
            int eq = parts[i].indexOf('=');
            if (eq > 0) {
                params.put(parts[i].substring(0, eq), parts[i].substring(eq + 1));
            }
        }
        syncCache(new SerializableSharedCrossProcessData(parts[0], parts.length > 1 ? parts[1] : "", params));
    }

    private static String callingNode() {
        for (IStackElement e = VirtualStack.peek(); e != null; e = e.getParent()) {
            String name = ((InvocationData) e).getComponentName();
            if (name != null) {
                return name;
            }
        }
        return "";
    }

    /** The outgoing correlation data in a form that can be stored and sent. */
    public static class SerializableSharedCrossProcessData implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String correlationId;
        private final String calledByNodeId;
        private final Map<String, String> params;

        SerializableSharedCrossProcessData(String correlationId, String calledByNodeId, Map<String, String> params) {
            this.correlationId = correlationId;
            this.calledByNodeId = calledByNodeId;
            this.params = params;
        }

        public String toString() {
            return correlationId;
        }
    }
}
