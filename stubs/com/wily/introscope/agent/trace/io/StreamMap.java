// Stand-in for the CA APM (Introscope) agent's map of instrumented socket streams. This stand-in instruments
// no sockets, so it knows no stream.
package com.wily.introscope.agent.trace.io;

import com.wily.introscope.agent.IAgent;

public final class StreamMap {

    private StreamMap() {
    }

    public static boolean isRequired(Object stream, IAgent agent) {
        return false;
    }

    public static boolean isClientConnection(Object stream) {
        return false;
    }
}
