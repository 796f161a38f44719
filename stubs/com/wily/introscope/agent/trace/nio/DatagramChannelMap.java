// Stand-in for the CA APM (Introscope) agent's map of datagram channels: a channel connected to the address is
// a traced client connection.
package com.wily.introscope.agent.trace.nio;

import com.wily.introscope.agent.IAgent;

import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;

public final class DatagramChannelMap {

    private DatagramChannelMap() {
    }

    public static boolean isRequired(DatagramChannel channel, InetSocketAddress remote, IAgent agent) {
        return isClientConnection(channel, remote);
    }

    public static boolean isClientRequired(DatagramChannel channel, InetSocketAddress remote, IAgent agent) {
        return isClientConnection(channel, remote);
    }

    public static boolean isClientConnection(DatagramChannel channel, InetSocketAddress remote) {
        return channel.isConnected() && remote != null && remote.equals(channel.socket().getRemoteSocketAddress());
    }
}
