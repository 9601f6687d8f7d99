package u0;

import app.csvimport.ImportQueue;

import java.nio.ByteBuffer;

/**
 * Stands in for the Flutter engine: the binary reply to a message sent on an ImportQueue channel.
 * It decodes the reply with the channel's codec and hands it to the callback. Kind 0 is the only
 * kind the app uses.
 */
public final class a_2 {
    private final ImportQueue channel;
    private final c_2 callback;

    public a_2(int kind, ImportQueue channel, c_2 callback) {
        this.channel = channel;
        this.callback = callback;
    }

    public void a(ByteBuffer reply) {
        callback.a(((l_2) channel.third).b(reply));
    }
}
