/*
 * Client side of a proxy transport that frames its traffic as TLS records. It can send a
 * ClientHello built by PacketBuilder from a randomly chosen hello template, skip the server's
 * reply, read and send Diffie-Hellman values over a fixed 2048-bit group, compute the shared
 * secret, and set up AES-CTR ciphers keyed from two halves of a seed. open connects and then calls
 * initTransport, which hands the socket streams and both ciphers to a padded or unpadded relay
 * session depending on a preference. These steps share state only through the stream, socket and
 * cipher fields, so those must be set before initTransport runs.
 */
package app.jalteno;

import android.content.Context;

import androidx.preference.PreferenceManager;

import app.proxy.ProxyConnectTask;
import app.errors.ProxyException;
import app.tlshello.BaseHelloTemplate;
import app.tlshello.ClientHelloTemplateOne;
import app.tlshello.ClientHelloTemplateTwo;
import app.tlshello.HelloTemplate;
import app.core.ProxyBase;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class JalteNoSession extends ProxyBase {
    /**
     * One of these classes is picked at random for each handshake. Each needs a public no-argument
     * constructor, because performHandshake instantiates it by reflection and casts it to
     * BaseHelloTemplate.
     */
    public static final Class<?>[] handlerClasses = {
            ClientHelloTemplateTwo.class,
            ClientHelloTemplateOne.class
    };

    public static final DHParameterSpec dhParams;
    public InputStream inputStream;
    public OutputStream outputStream;
    public Cipher encryptCipher;
    public Cipher decryptCipher;
    public InetSocketAddress bridgeAddress;
    public InetSocketAddress proxyAddress;
    public Socket socket;

    public JalteNoSession(InetSocketAddress socketAddress) {
        super();
        // The address goes into the inherited proxyAddress field, not this class's own
        // proxyAddress field, which connect sets separately.
        super.proxyAddress = socketAddress;
    }

    @Override
    public void open(Context context) throws ProxyException {
        // Connects to the inherited connectAddress and targetAddress, then starts the relay as the
        // client side. A connect failure surfaces as ProxyException, and the relay is not started.
        connect(this.connectAddress, this.targetAddress, context);
        initTransport(context, true);
    }

    @Override
    public void initTransport(Context context, boolean initFromClientSide) {
        var preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Padding is off unless the "enableJalteNoPadding" preference is true. Either way, the
        // session is built from the current stream and cipher fields, which must already be set.
        var enablePadding = preferences.getBoolean("enableJalteNoPadding", false);
        if (enablePadding)
            relay = new PaddedCipherSession(serverSocket, inputStream, outputStream, encryptCipher, decryptCipher, initFromClientSide);
        else
            relay = new UnpaddedCipherSession(serverSocket, inputStream, outputStream, encryptCipher, decryptCipher, initFromClientSide);
        relay.startRelay(context);
    }

    @Override
    public void connect(InetSocketAddress socketAddr, InetSocketAddress pxySocketAddr, Context context) throws ProxyException {
        this.bridgeAddress = socketAddr;
        this.proxyAddress = pxySocketAddr;
        // The connection attempt runs on its own thread so that the wait can be bounded by the
        // inherited timeout, in milliseconds.
        var executor = Executors.newSingleThreadExecutor();
        Future future = executor.submit(new ProxyConnectTask(this, socketAddr, context, 2));
        try {
            future.get(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException | ExecutionException e) {
            // Every exit path shuts the executor down. Interruption or a failure inside the task
            // is wrapped in ProxyException.
            executor.shutdownNow();
            throw new ProxyException(e);
        } catch (java.util.concurrent.TimeoutException e) {
            // On timeout the task is cancelled with interruption before shutdown, so a blocked
            // attempt is asked to stop rather than left running.
            future.cancel(true);
            executor.shutdownNow();
            throw new ProxyException(e);
        }
        executor.shutdownNow();
    }


    public final byte[] computeSharedSecret(KeyPair keyPair, BigInteger y) throws InvalidKeyException,
            NoSuchAlgorithmException {
        // Wraps the peer's value y in a minimal DHPublicKey that reports the fixed group, which is
        // what KeyAgreement.doPhase needs from it.
        var otherPublicKey = new DHPublicKey() {
            @Override
            public DHParameterSpec getParams() {
                return dhParams;
            }

            @Override
            public BigInteger getY() {
                return y;
            }

            @Override
            public String getAlgorithm() {
                return "DH";
            }

            @Override
            public byte[] getEncoded() {
                return null;
            }

            @Override
            public String getFormat() {
                return "X.509";
            }
        };

        // The private key must be a DH key over the same group as dhParams, or init or doPhase
        // throws InvalidKeyException. Passing true to doPhase marks the last phase, so
        // generateSecret can return the shared secret bytes.
        KeyAgreement keyAgreement = KeyAgreement.getInstance("DH");
        keyAgreement.init(keyPair.getPrivate());
        keyAgreement.doPhase(otherPublicKey, true);

        return keyAgreement.generateSecret();
    }

    public final BigInteger readKeyLength() throws IOException {
        DataInputStream din = new DataInputStream(inputStream);
        var bytes = new byte[5];
        // The value from TlsRecords.readHeader, less 16, must lie from 0 to 10000, so header
        // values 16 to 10016 pass. That many bytes are then read fully and returned as a signed
        // big-endian BigInteger, so a first byte of 0x80 or more yields a negative number.
        int length = TlsRecords.readHeader(din, bytes) - 16;
        if (length < 0 || length > 10000)
            throw new IOException("Length is not realistic");
        bytes = new byte[length];
        din.readFully(bytes);
        return new BigInteger(bytes);
    }

    public final void performHandshake(Context context) throws IOException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {

        var random = new Random();
        // java.util.Random both picks the template and fills the hello's random and session ID
        // fields.
        Class<?> handlerClass = handlerClasses[random.nextInt(handlerClasses.length)];
        HelloTemplate handler = (BaseHelloTemplate) handlerClass.getConstructor().newInstance();

        // Get the output stream from the socket
        OutputStream out = socket.getOutputStream();

        // Construct the ClientHello packet
        PacketBuilder builder = new PacketBuilder();
        // writeByte emits two bytes for values of 0x100 and up, so 0x0301 becomes 03 01, and
        // 0x0100 becomes type byte 01 followed by 00. The layout is 0x16 at offset 0, version at
        // 1-2, record length at 3-4, type and zero at 5-6, and handshake length at 7-8.
        // toByteArray therefore stores position minus 5 and position minus 9 in the two length
        // fields.
        builder.writeByte(0x16)           // Content Type: Handshake
                .writeByte(0x0301)        // Version: TLS 1.0
                .reserveLength()          // Record length
                .writeByte(0x0100)              // Handshake Type: ClientHello + length
                .reserveLength()        // Length of the ClientHello message
                .writeByte(0x0303);       // Version: TLS 1.2

        var data = new byte[32];
        random.nextBytes(data); // 32 random bytes for the client's random data
        builder.writeBytes(data);

        builder.writeByte(0x20);         // Session ID Length: 32 bytes

        data = new byte[32];
        random.nextBytes(data); // 32 random bytes for the session ID
        // Cipher suites come from the template, then a single null compression method, then the
        // template's hello body, which is given the builder's current write position.
        builder.writeBytes(data).writeBytes(handler.createCipherSuites()).writeByte(0x01)
                .writeByte(0x00) // Compression methods: one method, null
                .writeBytes(handler.createHello(builder.position, context));

        // Send the ClientHello packet
        byte[] clientHelloPacket = ByteBuffer.wrap(builder.toByteArray()).array();
        out.write(clientHelloPacket);

        // Read the length of the server's reply and skip it
        DataInputStream din = new DataInputStream(inputStream);
        var bytes = new byte[5];
        // The server's first record is consumed and discarded. Its header value must lie from 0 to
        // 10000, then that many body bytes and 6 more bytes are read, leaving the stream just past
        // them.
        int bytesLeft = TlsRecords.readHeader(din, bytes);
        if (bytesLeft < 0 || bytesLeft > 10000)
            throw new IOException("Bytes left is not realistic");
        bytes = new byte[bytesLeft];
        din.readFully(bytes); // Read these bytes to continue
        bytes = new byte[6];
        din.readFully(bytes); //Read these bytes to continue
    }

    public final void sendPublicKey(Key k, byte[] mark) throws IOException {
        var y = ((DHPublicKey) k).getY();
        // toByteArray gives the signed big-endian form, adding a leading zero byte when the top
        // bit is set, so y from a 2048-bit group can take 257 bytes.
        var bytes = y.toByteArray();
        int length = mark.length + bytes.length;
        // The capacity is only a hint; the ByteArrayOutputStream grows as needed.
        var byteArrayOutputStream = new ByteArrayOutputStream(length + 5 + 6);
        var dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        var data = new byte[1600];
        int fullLength = 0;
        var placeHolderCharList = new ArrayList<Integer>(); // List that contains the positions of the placeholderChar
        // The output is the CHANGE_CIPHER_SPEC bytes, copied through a 1600-byte scratch array,
        // then a record header for the mark plus key length, then the mark, then y.
        byte[] onePacketResponse = TlsRecords.CHANGE_CIPHER_SPEC;
        System.arraycopy(onePacketResponse, 0, data, fullLength, onePacketResponse.length);
        fullLength += onePacketResponse.length;
        for (var pos : placeHolderCharList) {
            int lengthOfPacket = fullLength - pos - 2;
            data[pos] = (byte) (lengthOfPacket >> 8);
            data[pos + 1] = (byte) lengthOfPacket;
        }
        byte[] cor = new byte[fullLength];
        System.arraycopy(data, 0, cor, 0, fullLength);
        dataOutputStream.write(cor);
        // DataOutputStream does not buffer here, so writing the header straight to the
        // ByteArrayOutputStream between its writes keeps the bytes in call order.
        TlsRecords.writeHeader(byteArrayOutputStream, length);
        dataOutputStream.write(mark);
        dataOutputStream.write(bytes);
        // The whole message goes out in one write on the socket's output stream.
        socket.getOutputStream().write(byteArrayOutputStream.toByteArray());
    }

    public final void initDecryptor(byte[] seed, byte[] iv) throws InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        // The decrypt key is seed bytes 16 to 31 and the encrypt key is bytes 0 to 15, so the seed
        // needs at least 32 bytes or SecretKeySpec throws IllegalArgumentException. The peer must
        // use the halves the other way round for the streams to match.
        var decryptKey = new SecretKeySpec(seed, 0x10, 0x10, "AES");

        // CTR mode with no padding keeps ciphertext the same length as plaintext and keeps counter
        // state between updates, so records must be decrypted in the order they were encrypted.
        decryptCipher = Cipher.getInstance("AES/CTR/NoPadding");

        decryptCipher.init(Cipher.DECRYPT_MODE, decryptKey, new IvParameterSpec(iv));
    }

    public final void initEncryptor(byte[] seed, byte[] iv) throws InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        SecretKeySpec encryptKey = new SecretKeySpec(seed, 0, 0x10, "AES");

        encryptCipher = Cipher.getInstance("AES/CTR/NoPadding");

        // The IV serves as the initial counter block and must be 16 bytes for AES.
        encryptCipher.init(Cipher.ENCRYPT_MODE, encryptKey, new IvParameterSpec(iv));
    }

    static {

        BigInteger p = new BigInteger("CA3A12EB0824ABDE134CADA553A913417D75147FA8D09998ADCFBA4CBCDD3C92CDDA0159360252143F307A8AC34D7514A56832489BD60A6F8C03E63FCE43D9685C36A7B6222584E57E8A3810089BA7C0C1CE11AA89735687C184F5FC1E458931750218EB878893432B3A4E14009AB0CAAF982DF784A9C5972104F2B0B0E901625D04E3465F6A57D7E454F72FA754B6C25F5CC5857EE98303B67B7AB3A46A716AFD19A38E829D00A89E8C5AA25B2BB3337FABEC678568A4BED2CBF0487154EF35BB1390549817D65F832EFFF0816D8D2DB61153DF8FA977D42D8ADAA8C2B1B0DDF93A282AA40AAB870D5BF8F6145D2051E78391575E73D21EF97BBA34402770D3", 16);

        BigInteger g = new BigInteger("2");

        // The generator is 2, and 2048 is passed as the private value size in bits; only the
        // modulus comes from the hex constant.
        dhParams = new DHParameterSpec(p, g, 2048);
    }
}
