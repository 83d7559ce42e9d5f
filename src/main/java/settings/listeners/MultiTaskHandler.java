package settings.listeners;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.preference.Preference;

import com.selralor.EclipseVPN.R;
import com.selralor.eclipsevpn.coreui.settings.SettingsFragment;
import com.selralor.eclipsevpn.proxies.ui.ProxyAppExclusionActivity;
import com.selralor.eclipsevpn.proxies.ui.ProxySettingsActivity;

import app.ovpn.download.UpdateRetriever;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.util.concurrent.ScheduledFuture;

import app.base.DialogAction;

/**
 * Each interface method casts owner to its own type, so an instance can only serve the role its
 * owner fits.
 */
public final class MultiTaskHandler implements
        Preference.OnPreferenceClickListener,    // SettingsFragment
        DialogAction,                            // ProxyAppExclusionActivity
        ActivityResultCallback,                  // ProxySettingsActivity
        Continuation,
        OnCompleteListener
{
    public final int kind;
    public final Object owner;

    public MultiTaskHandler(Object owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    // === Preference.OnPreferenceClickListener (SettingsFragment)
    @Override
    public boolean onPreferenceClick(Preference preference) {
        SettingsFragment parent = (SettingsFragment) owner;

        // The result handler shows the outcome, and the task restores the preference.
        UpdateRetriever.instance.retrieveUpdate(
                parent.requireActivity(),
                null,
                // Have a callback to process the result of the update check request
                new UpdateResultHandler(parent),
                new UpdateCheckTask(parent, preference));
        preference.setEnabled(false);
        preference.setTitle(R.string.update_check_ongoing);
        // UpdateResultHandler clears this flag only when bindings are ready and the update
        // preference is found.
        parent.awaitingResult = true;

        return true;
    }

    // === DialogAction (ProxyAppExclusionActivity)
    @Override
    public void perform() {
        // While saveMenuItem is null, nothing is enabled.
        if (((ProxyAppExclusionActivity) owner).saveMenuItem != null) {
            ((ProxyAppExclusionActivity) owner).saveMenuItem.setEnabled(true);
        }
    }

    // === ActivityResultCallback (ProxySettingsActivity)
    @Override
    public void onActivityResult(Object value) {
        ActivityResult result = (ActivityResult) value;
        // Handle the Intent you want from the result
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent data = result.getData();
            if (null != data) {
                // Without the packageName extra, nothing changes.
                String packageName = data.getStringExtra("packageName");
                if (null != packageName) {
                    ProxySettingsActivity activity = (ProxySettingsActivity) owner;
                    activity.excludedProxyPackage = packageName;
                    // For an unknown package the label stays empty while excludedProxyPackage is
                    // still set.
                    String appName = "";
                    try {
                        appName = (String) activity.getPackageManager().getApplicationLabel(
                                activity.getPackageManager().getApplicationInfo(
                                        activity.excludedProxyPackage,
                                        PackageManager.GET_META_DATA));
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    activity.excludedProxyAppName = appName;
                }
            }
        }
    }

    // === OnCompleteListener
    @Override
    public void onComplete(Task task) {
        ((ScheduledFuture<?>) owner).cancel(false);
    }

    // === Continuation (registration response)
    @Override
    public Object then(Task task) {
      // Maps the registration bundle to a token. registration_id is tried first, then
      // unregistered; otherwise an IOException carries the error.
      try {
        Bundle result = (Bundle) task.getResult(IOException.class);

        if (result == null) {
          throw new IOException("SERVICE_NOT_AVAILABLE");
        }

        String token = result.getString("registration_id");
        if (token != null) {
            return token;
        }

        token = result.getString("unregistered");
        if (token != null) {
            return token;
        }

        String error = result.getString("error");
        // RST is reported as INSTANCE_ID_RESET. Any other error string becomes the message as it
        // is.
        if ("RST".equals(error)) {
          throw new IOException("INSTANCE_ID_RESET");
        } else if (error != null) {
          throw new IOException(error);
        }
        // Neither an error nor a registration id in the response
        result.toString();
        new Throwable();
        throw new IOException("SERVICE_NOT_AVAILABLE");
      } catch (Throwable thrown) {
        // The caught exception leaves undeclared through sneakyThrow, so callers see the
        // IOException itself rather than a wrapper.
        throw sneakyThrow(thrown);
      }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so any Throwable passes through. The return type only
        // lets callers write throw.
        throw (T) thrown;
    }
}
