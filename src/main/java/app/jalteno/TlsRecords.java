package app.jalteno;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import streams.StreamUtils;

/** The TLS record framing the bridge's traffic wears. */
public final class TlsRecords {
    /** A ChangeCipherSpec record. */
    public static final byte[] CHANGE_CIPHER_SPEC = {0x14, 0x03, 0x03, 0x00, 0x01, 0x01};

    private TlsRecords() {
    }

    /** Reads a 5-byte record header into header and returns the record's length. */
    public static int readHeader(InputStream in, byte[] header) throws IOException {
        StreamUtils.readFully(in, header, 0, 5);
        return ((header[3] & 0xFF) << 8) | (header[4] & 0xFF);
    }

    /** Writes an application-data record header (17 03 03 and the length). */
    public static void writeHeader(OutputStream out, int length) throws IOException {
        out.write(new byte[] {0x17, 0x03, 0x03, (byte) (length >> 8), (byte) length});
    }
}
