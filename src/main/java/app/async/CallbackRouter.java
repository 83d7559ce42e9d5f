package app.async;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import app.components.RegistrarProcessor;
import app.db.SupportDatabase;
import app.db.SupportSQLiteStatement;
import app.persistence.SqlEventStore;
import app.platform.LibraryVersionComponent;
import app.sync.SynchronizationException;
import app.tasks.OnCompleteListener;
import app.tasks.Task;
import app.vpn.client.VpnClient;
import app.vpn.control.ConnectionController;

import com.google.firebase.FirebaseCommonRegistrar;
import com.google.firebase.components.ComponentRegistrar;

import java.util.List;

/**
 * Stateless router shared through the INSTANCE_ fields. Behaviour is chosen by kind, and each
 * method casts its argument to the type that kind expects.
 */
public final class CallbackRouter implements OnCompleteListener, VpnClient.StatusListener, SqlEventStore.Function,
        LibraryVersionComponent.VersionExtractor, RegistrarProcessor {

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

    @Override
    public Object apply(Object e) {
        switch (kind) {
            case 0:
                return ((SupportDatabase) e).isReadOnly();
            case 1:
                // Returns the number of rows changed by the statement.
                return ((SupportSQLiteStatement) e).executeUpdateDelete();
            case 5:
                {
                    Throwable th = (Throwable) e;
                    throw new SynchronizationException("Timed out while trying to open db.", th);
                }
            // Every kind other than 0, 1 and 5 reports a lock-acquisition timeout, wrapping the
            // cause.
            default:
                {
                    Throwable th = (Throwable) e;
                    throw new SynchronizationException("Timed out while trying to acquire the lock.", th);
                }
        }
    }

    @Override
    public List extractComponents(ComponentRegistrar componentRegistrar) {
        return componentRegistrar.getComponents();
    }

    @Override
    public String extract(Object o) {
        switch (kind) {
            case 7:
                {
                    ApplicationInfo applicationInfo = ((Context) o).getApplicationInfo();
                    // Returns an empty string when the context has no ApplicationInfo.
                    return applicationInfo != null ? String.valueOf(applicationInfo.targetSdkVersion) : "";
                }
            default:
                {
                    Context mContext = (Context) o;
                    String installerPackageName = mContext.getPackageManager()
                            .getInstallerPackageName(mContext.getPackageName());
                    // Returns an empty string when no installer is recorded for the package.
                    return installerPackageName != null ? FirebaseCommonRegistrar.safeValue(installerPackageName) : "";
                }
        }
    }

    @Override
    public void onStatus(String str, VpnClient.Protocol eVar) {
        // Every status goes to the single shared ConnectionController.
        ConnectionController.handleStatus(ConnectionController.INSTANCE, str, eVar);
    }

    public static final CallbackRouter INSTANCE_0 = new CallbackRouter(0),
            INSTANCE_1 = new CallbackRouter(1),
            INSTANCE_2 = new CallbackRouter(2),
            INSTANCE_3 = new CallbackRouter(3),
            INSTANCE_7 = new CallbackRouter(7),
            INSTANCE_8 = new CallbackRouter(8),
            INSTANCE_9 = new CallbackRouter(9);
}
