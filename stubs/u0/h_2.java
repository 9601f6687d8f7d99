package u0;

import app.csvimport.ImportQueue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Stands in for the Flutter engine: a method channel over an ImportQueue channel. A call travels as
 * the list [method, arguments]. Its reply is a map with the key "result", or with "error" when the
 * handler threw.
 */
public final class h_2 {
    public interface CallHandler {
        Object onMethodCall(String method, Object arguments) throws Exception;
    }

    private final ImportQueue channel;

    public h_2(f_2 messenger, String name) {
        channel = new ImportQueue(messenger, name, new l_2(), null);
    }

    /** Sends a call to the other end; result, when given, takes the reply. */
    public void a(String method, Object arguments, c_2 result) {
        channel.send(new ArrayList<>(Arrays.asList(method, arguments)), result);
    }

    /** Sets what answers the calls that the other end sends. */
    public void b(CallHandler handler) {
        channel.setMessageHandler((message, reply) -> {
            List<?> call = (List<?>) message;
            HashMap<String, Object> envelope = new HashMap<>();
            try {
                envelope.put("result", handler.onMethodCall((String) call.get(0), call.get(1)));
            } catch (Exception e) {
                envelope.put("error", e.toString());
            }
            reply.a(envelope);
        });
    }
}
