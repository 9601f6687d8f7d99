package N;

import app.csvimport.ImportQueue;

import java.io.Serializable;
import java.nio.ByteBuffer;

import u0.b_2;
import u0.l_2;

/**
 * Stands in for the Flutter engine: the binary handler that an ImportQueue channel registers. It
 * decodes each message with the channel's codec, passes it to the handler and encodes the reply.
 * Kind 25 is the only kind the app uses; the flag changes nothing here.
 */
public final class P_2 {
    private final ImportQueue channel;
    private final b_2 handler;

    public P_2(ImportQueue channel, b_2 handler, int kind, boolean flag) {
        this.channel = channel;
        this.handler = handler;
    }

    public void a(ByteBuffer message, u0.a_2 reply) {
        l_2 codec = (l_2) channel.third;
        handler.a(codec.b(message), result -> {
            if (reply != null) reply.a(codec.a((Serializable) result));
        });
    }
}
