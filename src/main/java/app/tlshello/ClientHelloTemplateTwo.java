/*
 * Supplies the second fingerprint's code lists to BaseHelloTemplate, which writes each code as two
 * bytes in array order.
 */
package app.tlshello;

/** A ClientHello fingerprint with ChaCha20 suites first. */
public class ClientHelloTemplateTwo extends BaseHelloTemplate {
    @Override
    public int[] cipherSuites() {
        return new int[] {0x1301, 0x1303, 0x1302, 0xcca9, 0xcca8, 0xc02b, 0xc02f, 0xc02c, 0xc030, 0xc00a, 0xc009, 0xc013, 0xc014, 0x009c, 0x009d, 0x002f, 0x0035};
    }

    @Override
    public int[] groups() {
        // Five groups give the supported_groups list a length of 10 and the extension a length of
        // 12.
        return new int[] {0x001d, 0x0017, 0x0018, 0x0019, 0x0100};
    }
}
