/*
 * Provides shared stateless functions chosen by kind, mostly for reading SQLite results. Most
 * kinds read a Cursor passed in, but kind 4 runs its own query and hands the cursor to the shared
 * kind-6 instance through tryWithCursor, which builds the transport contexts. Kinds 1 and 2 query
 * a SupportDatabase, and the default kinds encode a client event extension to bytes. extract,
 * onStatus and then ignore kind.
 */
package app.async;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.util.Base64;

import app.db.SupportDatabase;
import app.encoders.ProtoEncoder;
import app.messaging.MessagingEncoders;
import app.messaging.reporting.ClientEventExtension;
import app.persistence.SqlEventStore;
import app.platform.LibraryVersionComponent;
import app.priority.PriorityMapping;
import app.tasks.Continuation;
import app.tasks.Task;
import app.transport.runtime.DefaultTransportContext;
import app.transport.runtime.TransportContext;
import app.vpn.client.VpnClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class QueryCallbackRouter implements VpnClient.StatusListener, SqlEventStore.Function,
        LibraryVersionComponent.VersionExtractor, Continuation {

    public final int kind;

    public QueryCallbackRouter(int kind) {
        this.kind = kind;
    }

    @Override
    public Object apply(Object e) {
        switch (kind) {
            case 0:
                // Kind 0 returns null for any input.
                return null;
            case 1:
                return ((SupportDatabase) e).inTransaction();
            case 2:
                return ((SupportDatabase) e).isWriteAheadLoggingEnabled();
            case 4:
                {
                    SQLiteDatabase database = (SQLiteDatabase) e;
                    // The join keeps only contexts that have at least one event, and distinct
                    // collapses the join to one row per context. Its column order is the order
                    // that kind 6 reads.
                    return (List) SqlEventStore.tryWithCursor(database.rawQuery("SELECT distinct t._id, t.backend_name, t.priority, t.extras FROM transport_contexts AS t, events AS e WHERE e.context_id = t._id",
                            new String[0]), INSTANCE_6);
                }
            case 5:
                {
                    Cursor cursor = (Cursor) e;
                    // Kind 5 returns the first column of the first row, or 0 when the cursor has
                    // no rows. Kind 9 returns null in the same case.
                    return cursor.moveToNext() ? Long.valueOf(cursor.getLong(0)) : Long.valueOf(0L);
                }
            case 6:
                {
                    Cursor cursor = (Cursor) e;
                    List arrayList = new ArrayList();
                    while (cursor.moveToNext()) {
                        TransportContext.Builder builder = TransportContext.builder();
                        builder.setBackendName(cursor.getString(1));
                        // Column 2 holds the stored integer priority, which PriorityMapping turns
                        // back into a priority value.
                        builder.setPriority(PriorityMapping.fromValue(cursor.getInt(2)));
                        String string = cursor.getString(3);
                        // A null extras column leaves extras null. Otherwise the text is
                        // Base64-decoded with flag 0, the default alphabet.
                        byte[] extras = string == null ? null : Base64.decode(string, 0);
                        // The cast requires TransportContext.builder to return the default builder
                        // type; any other builder type throws ClassCastException.
                        DefaultTransportContext.Builder contextBuilder = (DefaultTransportContext.Builder) builder;
                        contextBuilder.extras = extras;
                        arrayList.add(contextBuilder.build());
                    }
                    return arrayList;
                }
            case 7:
                {
                    Cursor cursor = (Cursor) e;
                    // True when the result has at least one row. The cursor position is not moved.
                    return cursor.getCount() > 0;
                }
            case 8:
                {
                    Cursor cursor = (Cursor) e;
                    List arrayList = new ArrayList();
                    // Concatenates the column-0 blobs in row order. Blobs of 3 and 5 bytes give an
                    // 8-byte array with the second blob at offset 3, and an empty cursor gives an
                    // empty array.
                    int size = 0;
                    while (cursor.moveToNext()) {
                        byte[] blob = cursor.getBlob(0);
                        arrayList.add(blob);
                        size += blob.length;
                    }
                    byte[] bytes = new byte[size];
                    int offset = 0;
                    for (int i = 0; i < arrayList.size(); i++) {
                        byte[] chunk = (byte[]) arrayList.get(i);
                        System.arraycopy(chunk, 0, bytes, offset, chunk.length);
                        offset += chunk.length;
                    }
                    return bytes;
                }
            case 9:
                {
                    Cursor cursor = (Cursor) e;
                    // Kind 9 returns null when there is no row, so callers can tell a missing row
                    // from a stored 0.
                    return cursor.moveToNext() ? Long.valueOf(cursor.getLong(0)) : null;
                }
            default:
                {
                    // Kinds 3 and 10 through 13 land here and encode the extension with the shared
                    // messaging encoder. On IOException, the bytes written up to that point are
                    // returned.
                    ClientEventExtension extension = (ClientEventExtension) e;
                    Objects.requireNonNull(extension);
                    ProtoEncoder encoder = MessagingEncoders.ENCODER;
                    Objects.requireNonNull(encoder);
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    try {
                        encoder.encode(extension, byteArrayOutputStream);
                    } catch (IOException e2) {
                    }
                    return byteArrayOutputStream.toByteArray();
                }
        }
    }

    @Override
    public String extract(Object o) {
        ApplicationInfo applicationInfo = ((Context) o).getApplicationInfo();
        // ApplicationInfo.minSdkVersion exists from API 24, so older devices, or a null
        // ApplicationInfo, yield the empty string.
        return (applicationInfo == null || Build.VERSION.SDK_INT < 24) ? "" : String.valueOf(applicationInfo.minSdkVersion);
    }

    @Override
    public void onStatus(String status, VpnClient.Protocol protocol) {
        // Status updates are ignored.
    }

    @Override
    public Object then(Task task) {
        // Returns the constant 403 for any task without reading it.
        return 403;
    }

    /**
     * INSTANCE_6 must stay defined because kind 4 passes it to tryWithCursor to turn the context
     * rows into a list.
     */
    public static final QueryCallbackRouter
            INSTANCE_0 = new QueryCallbackRouter(0),
            INSTANCE_1 = new QueryCallbackRouter(1),
            INSTANCE_2 = new QueryCallbackRouter(2),
            INSTANCE_3 = new QueryCallbackRouter(3),
            INSTANCE_4 = new QueryCallbackRouter(4),
            INSTANCE_5 = new QueryCallbackRouter(5),
            INSTANCE_6 = new QueryCallbackRouter(6),
            INSTANCE_7 = new QueryCallbackRouter(7),
            INSTANCE_8 = new QueryCallbackRouter(8),
            INSTANCE_9 = new QueryCallbackRouter(9),
            INSTANCE_10 = new QueryCallbackRouter(10),
            INSTANCE_11 = new QueryCallbackRouter(11),
            INSTANCE_12 = new QueryCallbackRouter(12),
            INSTANCE_13 = new QueryCallbackRouter(13);
}
