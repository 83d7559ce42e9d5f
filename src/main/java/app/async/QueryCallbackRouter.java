package app.async;

import android.database.Cursor;
import android.util.Base64;

import androidx.arch.core.util.Function;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.util.PriorityMapping;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

import app.vpn.control.TunnelSession;

import java.util.ArrayList;
import java.util.List;

/**
 * Stateless router shared through the INSTANCE_ fields. kind picks the branch, and unlisted kinds
 * give null.
 */
public final class QueryCallbackRouter implements TunnelSession.StatusListener, Function,
        Continuation {

    public final int kind;

    public QueryCallbackRouter(int kind) {
        this.kind = kind;
    }

    @Override
    public Object apply(Object e) {
        switch (kind) {
            case 0:
            default:
                return null;
            case 1:
                return ((SupportSQLiteDatabase) e).inTransaction();
            case 2:
                return ((SupportSQLiteDatabase) e).isWriteAheadLoggingEnabled();
            case 5:
                {
                    Cursor cursor = (Cursor) e;
                    // Returns 0 when the cursor has no row.
                    return cursor.moveToNext() ? Long.valueOf(cursor.getLong(0)) : Long.valueOf(0L);
                }
            case 6:
                {
                    Cursor cursor = (Cursor) e;
                    List arrayList = new ArrayList();
                    while (cursor.moveToNext()) {
                        TransportContext.Builder builder = TransportContext.builder();
                        builder.setBackendName(cursor.getString(1));
                        // Column indices follow the transport_contexts SELECT: 1 is the backend name, 2 the
                        // priority and 3 the extras.
                        builder.setPriority(PriorityMapping.valueOf(cursor.getInt(2)));
                        String string = cursor.getString(3);
                        // A null extras column stays null. Otherwise it is Base64-decoded with
                        // default flags.
                        byte[] extras = string == null ? null : Base64.decode(string, 0);
                        builder.setExtras(extras);
                        arrayList.add(builder.build());
                    }
                    return arrayList;
                }
            case 7:
                {
                    Cursor cursor = (Cursor) e;
                    return cursor.getCount() > 0;
                }
            case 8:
                {
                    Cursor cursor = (Cursor) e;
                    List arrayList = new ArrayList();
                    int size = 0;
                    // Blobs are joined in cursor order. For example, blobs of 3 and 5 bytes give
                    // one 8-byte array, with the second blob starting at offset 3.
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
                    // Unlike kind 5, an empty cursor gives null here instead of 0.
                    return cursor.moveToNext() ? Long.valueOf(cursor.getLong(0)) : null;
                }
        }
    }

    @Override
    public void onStatus(String status, TunnelSession.Mode protocol) {
        // Status updates are ignored.
    }

    @Override
    public Object then(Task task) {
        // Always gives 403, whatever the task's outcome.
        return 403;
    }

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
