/*
 * Holds a packet's id, a slice of the given byte array marked by offset and length, and read and
 * write positions and flags, which all start at zero.
 */
package unnamed;

final class PacketBuffer {
    public int id;
    public byte[] data;
    public int offset;
    public int length;
    public int readPos;
    public int writePos;
    public int flags;

    public PacketBuffer(final int id, final byte[] data, final int offset, final int length) {
        this.id = id;
        this.data = data;
        this.offset = offset;
        this.length = length;
        readPos = 0;
        writePos = 0;
        flags = 0;
    }
}
