/*
 * Values travel as Java-serialized bytes rather than a Flutter wire format, so only Serializable
 * values encode, and decoding needs the same classes at both ends.
 */
package u0;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;

/** Stands in for the Flutter engine: a message codec, here Java serialization. */
public final class l_2 {
    /** Encodes a value; null stays null. */
    public ByteBuffer a(Serializable value) {
        if (value == null) return null;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream output = new ObjectOutputStream(bytes)) {
            output.writeObject(value);
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot encode message.", e);
        }
        return ByteBuffer.wrap(bytes.toByteArray());
    }

    /** Decodes a message; null stays null. */
    public Object b(ByteBuffer message) {
        if (message == null) return null;
        byte[] data = new byte[message.remaining()];
        message.get(data);
        try (ObjectInputStream input = new ObjectInputStream(new ByteArrayInputStream(data))) {
            return input.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException("Cannot decode message.", e);
        }
    }
}
