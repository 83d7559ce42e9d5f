/*
 * Relays bridge traffic as TLS application-data records. relayEncrypted reads plain bytes,
 * encrypts them with one cipher and writes each chunk behind a 5-byte header. relayDecrypted reads
 * a header, then the stated number of bytes, and decrypts them with the other cipher. Each cipher
 * keeps its state from record to record, so records must be handled in the order they were sent.
 */
package app.jalteno;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.ServerSocket;

import javax.crypto.Cipher;

import streams.StreamUtils;
import transport.ObfsProxyRelayBase;

/** Bridge relay without padding: each record is 17 03 03, the length, and the AES-CTR of the data. */
public class UnpaddedCipherSession extends ObfsProxyRelayBase {
    public final Cipher encryptCipher;
    public final Cipher decryptCipher;

    public UnpaddedCipherSession(ServerSocket ss, InputStream socketIn, OutputStream socketOut, Cipher enc, Cipher dec, boolean initFromClientSide) {
        super(ss, socketIn, socketOut, initFromClientSide);
        this.encryptCipher = enc;
        this.decryptCipher = dec;
    }

    @Override
    public void relayDecrypted(InputStream in, OutputStream out) {
        byte[] header = new byte[5];
        byte[] data = new byte[16384];
        try {
            for (; ; ) {
                int length = TlsRecords.readHeader(in, header);
                // A stated length above the 16384-byte buffer ends the relay with an error instead
                // of overrunning the buffer.
                if (length > data.length) {
                    throw new IOException("Length is not realistic");
                }
                StreamUtils.readFully(in, data, 0, length);
                // Cipher.update can return null when it produces no output, so nothing is written
                // in that case.
                byte[] plain = decryptCipher.update(data, 0, length);
                if (plain != null) {
                    out.write(plain);
                }
                out.flush();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void relayEncrypted(InputStream in, OutputStream out) {
        byte[] data = new byte[8192];
        try {
            // Each read of up to 8192 bytes becomes one record. For example, n = 300 gives length
            // bytes 0x01 0x2C and a 305-byte record.
            for (int n; (n = in.read(data)) != -1; ) {
                byte[] record = new byte[n + 5];
                record[0] = 0x17;
                record[1] = 0x03;
                record[2] = 0x03;
                record[3] = (byte) (n >> 8);
                record[4] = (byte) n;
                // Encrypts directly into the record after the header. This relies on the output
                // being as long as the input, as it is in a counter mode.
                encryptCipher.update(data, 0, n, record, 5);
                out.write(record);
                out.flush();
            }
        } catch (IOException | javax.crypto.ShortBufferException e) {
            // The loop ends when the input reaches end of stream; this method does not close
            // either stream.
            throw new RuntimeException(e);
        }
    }
}
