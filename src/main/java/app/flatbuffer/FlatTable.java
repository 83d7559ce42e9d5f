/*
 * Reads a table laid out in FlatBuffers style from a ByteBuffer. init records where the table
 * starts, follows the signed 32-bit back-offset stored there to the vtable, and reads the vtable's
 * 16-bit length. fieldOffset then looks up entries in that vtable, so init must run first. The
 * constructor also creates the shared FontCallbackHolder instance the first time any table is
 * built.
 */
package app.flatbuffer;

import java.nio.ByteBuffer;

import app.common.FontCallbackHolder;

public class FlatTable {
    public ByteBuffer bb;

    public int tableOffset;

    public int vtableLength;

    public int vtableOffset;

    public FlatTable() {
        if (FontCallbackHolder.instance == null) {
            FontCallbackHolder.instance = new FontCallbackHolder();
        }
    }

    /**
     * The index is a byte position inside the vtable. With vtableLength 8, index 4 reads the short
     * at vtableOffset + 4, while index 8 returns 0, which means the field is absent.
     */
    public int fieldOffset(int index) {
        if (index >= this.vtableLength)
            return 0;
        else {
            short offset = this.bb.getShort(index + this.vtableOffset);
            return offset;
        }
    }

    public void init(int index, ByteBuffer buffer) {
        this.bb = buffer;
        if (buffer != null) {
            this.tableOffset = index;
            // The int at the table start is subtracted from the table position. A stored value of
            // 12 at position 100 puts the vtable at 88.
            this.vtableOffset = (index - this.bb.getInt(index));
            this.vtableLength = this.bb.getShort(this.vtableOffset);
            return;
        }
        // With a null buffer every offset is zero, so fieldOffset returns 0 for any non-negative
        // index without touching the buffer.
        this.tableOffset = 0;
        this.vtableOffset = 0;
        this.vtableLength = 0;
    }
}
