// Stand-in for the CA APM (Introscope) agent's map of socket channels: a connected channel is traced.
package com.wily.introscope.agent.trace.nio;

import com.wily.introscope.agent.IAgent;

import java.nio.channels.SocketChannel;

public final class SocketChannelMap {

    private SocketChannelMap() {
    }

    public static boolean isRequired(SocketChannel channel, IAgent agent) {
        return channel.isConnected();
    }

    public static boolean isClientConnection(SocketChannel channel) {
        return channel.isConnected();
    }
}
