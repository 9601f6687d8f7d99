package G;

/**
 * Stands in for the Flutter engine: a handle to a background task queue for a channel's handler.
 * The stand-in messenger runs every handler on the sender's thread.
 */
public final class a_2 {
}
