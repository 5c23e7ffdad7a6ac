/*
 * Base for byte-array payloads whose subclasses decide what toBytes returns.
 */
package app.codec;

abstract class BytePayload {

    protected final byte[] bytes;

    BytePayload(byte[] bytes) {
        this.bytes = bytes;
    }

    protected abstract byte[] toBytes();
}
