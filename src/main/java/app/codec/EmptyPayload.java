/*
 * A BytePayload subclass whose toBytes ignores the constructor's bytes and returns a fixed literal
 * encoded as ISO-8859-1.
 */
package app.codec;

import java.nio.charset.StandardCharsets;

final class EmptyPayload extends BytePayload {

    EmptyPayload(byte[] bytes) {
        super(bytes);
    }

    @Override
    protected final byte[] toBytes() {
        return "".getBytes(StandardCharsets.ISO_8859_1);
    }
}
