/*
 * Assembles a packet of at most 1600 bytes in a fixed buffer. Chained writes advance a single
 * position, and two-byte big-endian length fields are reserved while writing and filled in by
 * toByteArray. Writing past 1600 bytes throws ArrayIndexOutOfBoundsException.
 */
package app.jalteno;

import java.util.ArrayList;
import java.util.List;

public class PacketBuilder {
    public final byte[] buffer = new byte[1600];
    public int position = 0;
    public final List<Integer> lengthOffsets = new ArrayList<>();

    public PacketBuilder writeByte(int value) {
        // Values of 0x10000 or more print a message and end the whole process through System.exit
        // rather than throwing.
        if (value >= 0x10000) {
            System.out.println("Hex value to big to add");
            System.exit(1);
        }

        // Values from 0x100 to 0xFFFF are written as two big-endian bytes and smaller values as
        // one, so 0x0301 gives 03 01 but 0x01 gives only 01.
        if (value >= 0x100) {
            buffer[position] = (byte) (value >> 8);
            position++;
        }
        buffer[position] = (byte) value;
        position++;
        return this;
    }

    public PacketBuilder writeVariable(int value) {
        // Nonzero values below 0x100 get one skipped byte in front, so they take two bytes like
        // larger values, while zero takes one. The skipped byte keeps its current content, which
        // is zero in a fresh builder.
        if ((value >> 8) == 0 && (value != 0))
            skipByte();
        return writeByte(value);
    }

    public PacketBuilder writeBytes(byte[] data) {
        System.arraycopy(data, 0, buffer, position, data.length);
        position += data.length;
        return this;
    }


    // Reserves a two-byte length field that toByteArray fills in
    public PacketBuilder reserveLength() {
        lengthOffsets.add(position);
        position += 2;
        return this;
    }

    public PacketBuilder skipByte() {
        position++;
        return this;
    }

    public byte[] toByteArray() {
        for (var pos : lengthOffsets) {
            // Each field receives the count of bytes after it up to the current end, so nested
            // fields each cover their own tail. Calling toByteArray again after more writes
            // recomputes them.
            int length = position - pos - 2;
            buffer[pos] = (byte) (length >> 8);
            buffer[pos + 1] = (byte) length;
        }
        var data = new byte[position];
        System.arraycopy(buffer, 0, data, 0, position);
        return data;
    }
}
