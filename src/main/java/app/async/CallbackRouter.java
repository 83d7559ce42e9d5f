/*
 * Provides shared stateless callbacks whose apply result depends only on kind. Kind 0 reports
 * whether a database is read-only, and kind 1 runs an update or delete statement and returns its
 * row count. Any other kind wraps the given Throwable in a SynchronizationException and throws it,
 * with an open-db message for kind 5 and a lock message otherwise. The remaining methods ignore
 * kind, so any instance can serve them.
 */
package app.async;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.vpn.control.ConnectionController;
import app.vpn.control.TunnelSession;

import com.google.android.datatransport.runtime.synchronization.SynchronizationException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.components.ComponentRegistrar;

import java.util.List;

public final class CallbackRouter implements OnCompleteListener, TunnelSession.StatusListener {

    public final int kind;

    public CallbackRouter(int kind) {
        this.kind = kind;
    }

    @Override
    public void onComplete(Task task) {
        if (!task.isSuccessful()) {
            task.getException();
        } else {
            String token = (String) task.getResult();
        }
    }

    public Object apply(Object e) {
        switch (kind) {
            case 0:
                return ((SupportSQLiteDatabase) e).isReadOnly();
            case 1:
                // Returns the number of rows the statement changed.
                return ((SupportSQLiteStatement) e).executeUpdateDelete();
            case 5:
                {
                    Throwable th = (Throwable) e;
                    throw new SynchronizationException("Timed out while trying to open db.", th);
                }
            // Every kind except 0, 1 and 5 reaches this branch, including the predefined 2, 3, 7,
            // 8 and 9 instances, so apply always throws for them.
            default:
                {
                    Throwable th = (Throwable) e;
                    throw new SynchronizationException("Timed out while trying to acquire the lock.", th);
                }
        }
    }

    public List extractComponents(ComponentRegistrar componentRegistrar) {
        return componentRegistrar.getComponents();
    }

    @Override
    public void onStatus(String status, TunnelSession.Mode mode) {
        // Forwards each status to the controller singleton, whatever kind this instance has.
        ConnectionController.INSTANCE.handleStatus(status, mode);
    }

    /**
     * Shared instances are created once at class load. There is none for kinds 4, 5 and 6, so
     * those kinds need the constructor.
     */
    public static final CallbackRouter INSTANCE_0 = new CallbackRouter(0),
            INSTANCE_1 = new CallbackRouter(1),
            INSTANCE_2 = new CallbackRouter(2),
            INSTANCE_3 = new CallbackRouter(3),
            INSTANCE_7 = new CallbackRouter(7),
            INSTANCE_8 = new CallbackRouter(8),
            INSTANCE_9 = new CallbackRouter(9);
}
