package u0;

/** Stands in for the Flutter engine: a callback that takes a decoded reply. */
public interface c_2 {
    void a(Object reply);
}
