/*
 * Relays data through AES-CTR ciphers framed as TLS application-data records and pads short sends.
 * Outgoing data is read in chunks, given a two-byte length prefix, padded when short, encrypted,
 * and written after a five-byte record header. Incoming records are decrypted, and only the
 * prefixed number of payload bytes is forwarded. startRelay launches a new thread running a
 * ContextRunnable, and both relay loops continue until a read or write fails, rethrowing the
 * failure unchecked.
 */
package app.jalteno;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.util.Random;

import javax.crypto.Cipher;

import streams.StreamUtils;
import tasks.ContextRunnable;
import transport.ObfsProxyRelayBase;

public class PaddedCipherSession extends ObfsProxyRelayBase {
    public final Cipher encryptCipher;
    public final Cipher decryptCipher;
    public static final int FLAGS;

    @Override
    public void startRelay(Context context) {
        new Thread(new ContextRunnable(this, context, 3)).start();
    }

    static {
        FLAGS = 0;
    }

    public PaddedCipherSession(ServerSocket ss, InputStream socketIn, OutputStream socketOut, Cipher enc, Cipher dec, boolean toShallDo) {
        super(ss, socketIn, socketOut, toShallDo);
        this.encryptCipher = enc;
        this.decryptCipher = dec;
    }

    public final void relayDecrypted(InputStream in, OutputStream out) {
        try {
            for (var rawData = new byte[8224];
                 ; ) {
                var byteArr = new byte[5];
                int length = TlsRecords.readHeader(in, byteArr);
                // Bodies may be up to 8224 bytes, which matches the largest record the padded
                // sender produces: 8222 data bytes plus the 2-byte prefix.
                if (length < 0 || length > rawData.length)
                    throw new IOException("Length is not realistic");
                StreamUtils.readFully(in, rawData, 0, length);
                // The whole body must be decrypted before its prefix can be read, and cipher state
                // carries over, so records are processed strictly in arrival order.
                var decryData = decryptCipher.update(rawData, 0, length);
                if (decryData == null)
                    throw new IOException("Null response received");
                if (decryData.length < 2)
                    throw new IOException("Record too short");
                // The prefix is big-endian, but decryData[0] is sign-extended, so a first byte of
                // 0x80 or more makes the value negative and the record is rejected. For example,
                // 0x01 0x2C gives 300, so the 300 bytes after the prefix are written and the rest
                // of the body is dropped.
                int payloadLength = (decryData[0] << 8) + (decryData[1] & 0xFF);
                if (payloadLength < 0 || payloadLength > decryData.length - 2)
                    throw new IOException("Payload length is not realistic");
                //Write the data to the Output
                out.write(decryData, 2, payloadLength);
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    @Override
    public void relayEncrypted(InputStream in, OutputStream out) {
        relayEncryptedWithPadding(in, out);
    }

    public final void relayEncryptedWithPadding(InputStream in, OutputStream out) {
        try {
                var data = new byte[8224];
                var encryptedData = new byte[8229];
            Random random = new Random();

            for (; ; ) {
                // Reads at most 8222 bytes at offset 2, leaving room for the two-byte prefix. End
                // of stream ends the loop with an IOException.
                int readDataLength = in.read(data, 2, 8222);
                if (readDataLength == -1)
                    throw new IOException("End of stream reached");
                // paddingSize is 1000 to 1399, and the body is the larger of that and the data
                // length, plus 2. For example, 50 bytes with paddingSize 1200 give fullLength
                // 1202: bytes 52 to 1201 become random, and 1207 bytes are written including the
                // header.
                int paddingSize = random.nextInt(400) + 0x3e8;
                int fullLength = Math.max(paddingSize, readDataLength) + 2;

                // Fill with random padding bytes only when the payload is shorter than 120 bytes
                if (paddingSize > readDataLength + 2 && readDataLength < 120) {
                    int index = readDataLength + 2;
                    int paddingLimit = fullLength;

                    while (index < paddingLimit) {
                        int a = random.nextInt();
                        int b = 4; // One random int yields 4 bytes

                        // Each random int supplies four padding bytes, lowest byte first, and the
                        // inner condition stops partway through an int at the limit.
                        while (b-- > 0 && index < paddingLimit) {
                            data[index++] = (byte) a;
                            a >>= 8;
                        }
                    }
                }


                // Build the 5-byte record header in front of the encrypted data

                data[0] = (byte) (readDataLength >> 8); //add the length of the raw data as a prefix
                // The prefix holds the real data length so the receiver can drop the padding,
                // while the header carries the full padded body length, at most 8224.
                data[1] = (byte) readDataLength;
                encryptedData[0] = (byte) 0x17;     //Content type: application data
                encryptedData[1] = (byte) 0x3;      //This specifies the TLSv1.2
                encryptedData[2] = (byte) 0x3;
                encryptedData[3] = (byte) (fullLength >> 8); //add final length of the encrypted data to the block as a prefix
                encryptedData[4] = (byte) fullLength;
                // Encrypts into encryptedData after the 5-byte header. The 8229-byte array fits
                // the largest body of 8224 plus the header.
                encryptCipher.update(data, 0, fullLength, encryptedData, 5);
                out.write(encryptedData, 0, fullLength + 5);
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Casting to the unchecked type parameter lets any checked exception escape without a
        // throws clause. The RuntimeException return type only lets callers write throw
        // rethrow(...); the method never returns normally.
        throw (T) thrown;
    }
}
