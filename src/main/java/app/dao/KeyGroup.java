/*
 * Plain record pairing a fixed clientId with four mutable, nullable key and certificate strings.
 */
package app.dao;

public class KeyGroup {

    public final String clientId;

    public KeyGroup(String clientId) {
        this.clientId = clientId;
    }

    public String privateKey;
    public String publicCert;

    public String caCert;
    public String tlsKey;

}
