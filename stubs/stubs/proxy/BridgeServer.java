package stubs.proxy;

// Stand-in for the obfuscated bridge's server side, on loopback: answers the fake TLS ClientHello
// with a ServerHello-shaped record and a ChangeCipherSpec, runs the 2048-bit DH exchange (key =
// SHA-256 of the secret, split 0-15 / 16-31, AES/CTR with the two nonces), then relays the
// decrypted stream to an upstream address, padded or unpadded records as the client sends them.

import app.jalteno.JalteNoSession;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class BridgeServer extends LoopbackServer {
    private final InetSocketAddress upstream;
    private final boolean padded;
    private final SecureRandom random = new SecureRandom();
    /** upstream: where the decrypted stream goes; padded: the record form (pref enableJalteNoPadding). */
    public BridgeServer(InetSocketAddress upstream, boolean padded) {
        this.upstream = upstream;
        this.padded = padded;
    }

    @Override
    protected void serve(Socket client) {
        Socket target = null;
        try {
            DataInputStream in = new DataInputStream(client.getInputStream());
            DataOutputStream out = new DataOutputStream(client.getOutputStream());
            byte[] header = new byte[5];
            in.readFully(header);
            byte[] hello = new byte[length(header)];
            in.readFully(hello);
            if (header[0] != 0x16 || hello.length < 4 || hello[0] != 1) {
                client.close();
                return;
            }
            // ServerHello: version, random, the client's session id, one suite, no compression.
            byte[] serverHello = new byte[4 + 2 + 32 + 1 + 32 + 2 + 1];
            serverHello[0] = 2;
            serverHello[3] = (byte) (serverHello.length - 4);
            serverHello[4] = 3;
            serverHello[5] = 3;
            byte[] serverRandom = new byte[32];
            random.nextBytes(serverRandom);
            System.arraycopy(serverRandom, 0, serverHello, 6, 32);
            serverHello[38] = 32;
            System.arraycopy(hello, 39, serverHello, 39, 32);
            serverHello[71] = 0x13;
            serverHello[72] = 0x01;
            out.write(new byte[] {0x16, 3, 3, 0, (byte) serverHello.length});
            out.write(serverHello);
            out.write(new byte[] {0x14, 3, 3, 0, 1, 1});

            KeyPairGenerator generator = KeyPairGenerator.getInstance("DH");
            generator.initialize(JalteNoSession.dhParams);
            KeyPair keyPair = generator.generateKeyPair();
            byte[] y = ((DHPublicKey) keyPair.getPublic()).getY().toByteArray();
            byte[] serverNonce = new byte[16];
            random.nextBytes(serverNonce);
            out.write(new byte[] {0x17, 3, 3, (byte) ((y.length + 16) >> 8), (byte) (y.length + 16)});
            out.write(y);
            out.write(serverNonce);
            out.flush();

            in.readFully(new byte[6]); // ChangeCipherSpec
            in.readFully(header);
            byte[] clientNonce = new byte[16];
            in.readFully(clientNonce);
            byte[] clientY = new byte[length(header) - 16];
            in.readFully(clientY);
            KeyAgreement agreement = KeyAgreement.getInstance("DH");
            agreement.init(keyPair.getPrivate());
            agreement.doPhase(KeyFactory.getInstance("DH").generatePublic(new DHPublicKeySpec(new BigInteger(clientY),
                    JalteNoSession.dhParams.getP(), JalteNoSession.dhParams.getG())), true);
            byte[] key = MessageDigest.getInstance("SHA-256").digest(agreement.generateSecret());
            Cipher decrypt = Cipher.getInstance("AES/CTR/NoPadding");
            decrypt.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, 0, 16, "AES"), new IvParameterSpec(clientNonce));
            Cipher encrypt = Cipher.getInstance("AES/CTR/NoPadding");
            encrypt.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 16, 16, "AES"), new IvParameterSpec(serverNonce));

            target = new Socket();
            target.connect(upstream, 5000);
            Socket upstreamSocket = target;
            InputStream targetIn = target.getInputStream();
            Thread back = new Thread(() -> {
                try {
                    encodeLoop(targetIn, out, encrypt);
                } catch (IOException | GeneralSecurityException e) {
                    // one side closed
                }
                UpstreamProxyServer.closeBoth(client, upstreamSocket);
            });
            back.setDaemon(true);
            back.start();
            decodeLoop(in, target.getOutputStream(), decrypt);
        } catch (IOException | GeneralSecurityException e) {
            // the client left or the exchange failed
        }
        UpstreamProxyServer.closeBoth(client, target);
    }

    private static int length(byte[] header) {
        return ((header[3] & 0xFF) << 8) | (header[4] & 0xFF);
    }

    private void decodeLoop(DataInputStream in, OutputStream out, Cipher decrypt) throws IOException {
        byte[] header = new byte[5];
        for (; ; ) {
            in.readFully(header);
            byte[] record = new byte[length(header)];
            in.readFully(record);
            byte[] plain = decrypt.update(record);
            if (plain == null) {
                continue;
            }
            if (padded) {
                int payload = ((plain[0] & 0xFF) << 8) | (plain[1] & 0xFF);
                out.write(plain, 2, payload);
            } else {
                out.write(plain);
            }
            out.flush();
        }
    }

    private void encodeLoop(InputStream in, OutputStream out, Cipher encrypt) throws IOException, GeneralSecurityException {
        byte[] buffer = new byte[8000];
        for (int n; (n = in.read(buffer)) != -1; ) {
            byte[] plain;
            if (padded) {
                plain = new byte[Math.max(1000 + random.nextInt(400), n) + 2];
                random.nextBytes(plain);
                plain[0] = (byte) (n >> 8);
                plain[1] = (byte) n;
                System.arraycopy(buffer, 0, plain, 2, n);
            } else {
                plain = java.util.Arrays.copyOf(buffer, n);
            }
            out.write(new byte[] {0x17, 3, 3, (byte) (plain.length >> 8), (byte) plain.length});
            out.write(encrypt.update(plain));
            out.flush();
        }
    }
}
