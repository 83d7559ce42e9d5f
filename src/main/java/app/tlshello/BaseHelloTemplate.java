package app.tlshello;

import android.content.Context;

import androidx.preference.PreferenceManager;

import app.jalteno.PacketBuilder;

import java.nio.charset.StandardCharsets;
import java.util.Random;

/**
 * Builds the extensions of a ClientHello: server_name (a random entry of the pref sniNames),
 * supported_groups, ec_point_formats, signature_algorithms, then padding so the record is 517
 * bytes long, as common browsers send it.
 */
public abstract class BaseHelloTemplate implements HelloTemplate {
    public static final int RECORD_LENGTH = 517;

    /** Cipher suite codes, in the order they are offered. */
    public abstract int[] cipherSuites();

    /** Named group codes for supported_groups. */
    public abstract int[] groups();

    @Override
    public byte[] createCipherSuites() {
        int[] suites = cipherSuites();
        PacketBuilder builder = new PacketBuilder().reserveLength();
        for (int suite : suites) {
            u16(builder, suite);
        }
        return builder.toByteArray();
    }

    @Override
    public byte[] createHello(int pos, Context context) {
        PacketBuilder builder = new PacketBuilder().reserveLength();
        String names = PreferenceManager.getDefaultSharedPreferences(context).getString("sniNames", "");
        String[] list = names == null ? new String[0] : names.split(",");
        String name = list.length == 0 ? "" : list[new Random().nextInt(list.length)].trim();
        if (!name.isEmpty()) {
            byte[] host = name.getBytes(StandardCharsets.US_ASCII);
            u16(builder, 0x0000).reserveLength().reserveLength().writeByte(0);
            u16(builder, host.length).writeBytes(host);
            closeLengths(builder);
        }
        int[] groups = groups();
        u16(u16(u16(builder, 0x000a), groups.length * 2 + 2), groups.length * 2);
        for (int group : groups) {
            u16(builder, group);
        }
        u16(u16(builder, 0x000b), 2).writeByte(1).writeByte(0);
        int[] algorithms = {0x0403, 0x0804, 0x0401, 0x0503, 0x0805, 0x0501, 0x0806, 0x0601};
        u16(u16(u16(builder, 0x000d), algorithms.length * 2 + 2), algorithms.length * 2);
        for (int algorithm : algorithms) {
            u16(builder, algorithm);
        }
        // pos counts the record header; the padding extension itself takes 4 bytes.
        int padding = RECORD_LENGTH - (pos + builder.position + 4);
        if (padding >= 0) {
            u16(u16(builder, 0x0015), padding).writeBytes(new byte[padding]);
        }
        return builder.toByteArray();
    }

    private static PacketBuilder u16(PacketBuilder builder, int value) {
        return builder.writeByte((value >> 8) & 0xFF).writeByte(value & 0xFF);
    }

    // Fills the length fields reserved so far but the outermost one, which toByteArray fills.
    private static void closeLengths(PacketBuilder builder) {
        while (builder.lengthOffsets.size() > 1) {
            int at = builder.lengthOffsets.remove(builder.lengthOffsets.size() - 1);
            int length = builder.position - at - 2;
            builder.buffer[at] = (byte) (length >> 8);
            builder.buffer[at + 1] = (byte) length;
        }
    }
}
