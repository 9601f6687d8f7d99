package u0;

import N.P_2;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the Flutter engine: its binary messenger. Two instances are the two ends of one
 * engine, the app's and the Dart side's. What one end sends on a channel name reaches the handler
 * that the other end set for that name, on the sender's thread, and the handler's reply comes back
 * to the sender.
 */
public final class f_2 {
    public f_2 peer;
    private final Map<String, P_2> handlers = new HashMap<>();

    public f_2(f_2 peer) {
        this.peer = peer;
        if (peer != null) peer.peer = this;
    }

    /** Sends a message. With no handler at the other end the reply is null. */
    public void o(String channel, ByteBuffer message, a_2 reply) {
        P_2 handler = peer.handlers.get(channel);
        if (handler != null) {
            handler.a(message, reply);
        } else if (reply != null) {
            reply.a(null);
        }
    }

    /**
     * Sets the handler for a channel on a task queue. Every handler runs on the sender's thread
     * here, so the queue changes nothing.
     */
    public void q(String channel, P_2 handler, G.a_2 taskQueue) {
        s(channel, handler);
    }

    /** Sets the handler for a channel; null clears it. */
    public void s(String channel, P_2 handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }
}
