package u0;

/** Stands in for the Flutter engine: a channel's message handler, which answers through reply. */
public interface b_2 {
    void a(Object message, c_2 reply);
}
