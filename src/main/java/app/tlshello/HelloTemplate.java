package app.tlshello;

import android.content.Context;

/** The parts of the bridge's fake TLS ClientHello that differ between client fingerprints. */
public interface HelloTemplate {
    /** Cipher suites, with their two-byte length in front. */
    byte[] createCipherSuites();

    /** Extensions, with their two-byte length in front; pos is the ClientHello's length so far. */
    byte[] createHello(int pos, Context context);
}
