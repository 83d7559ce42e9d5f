/*
 * Gathers several unrelated callbacks in one class, and each callback casts owner to the type it
 * expects. A given instance therefore works only through the interface that matches its owner. A
 * preference click starts an update check, with UpdateResultHandler and UpdateCheckTask as its
 * callbacks. Activity results record an app to exclude from the proxy. Task continuations queue a
 * topic request, cancel a scheduled future, or turn a registration Bundle into a token or an
 * IOException. postRequest sends a gzip-compressed JSON batch over HTTP and turns the outcome into
 * an HttpResponse.
 */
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

import messaging.TopicRequest;
import messaging.TopicSubscriptions;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.concurrent.ScheduledFuture;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import base.Action;
import cct.BatchedRequest;
import cct.LogResponse;
import cct.ResponseParser;
import encoders.EncodeException;
import encoders.Encoder;
import json.JsonEncoder;
import json.JsonWriterContext;
import logging.Logger;
import tasks.PendingTask;
import tasks.SuccessTaskContinuation;
import tasks.TaskCompleteListener;
import tasks.TaskContinuation;
import transport.CctBackend;

public final class MultiTaskHandler implements
        Preference.OnPreferenceClickListener,    // SettingsFragment
        Action,                                  // ProxyAppExclusionActivity
        ActivityResultCallback,                  // ProxySettingsActivity
        SuccessTaskContinuation,
        TaskContinuation,
        TaskCompleteListener
{
    public final int kind;
    /**
     * Holds the context object for the callback this instance serves. Across the methods it is
     * cast to SettingsFragment, ProxyAppExclusionActivity, ProxySettingsActivity, String,
     * ScheduledFuture or CctBackend, and a mismatch fails with ClassCastException.
     */
    public final Object owner;

    public MultiTaskHandler(Object owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    // === Preference.OnPreferenceClickListener (SettingsFragment)
    @Override
    public boolean onPreferenceClick(Preference preference) {
        SettingsFragment parent = (SettingsFragment) owner;

        // Starts the check with two callbacks. UpdateResultHandler handles the response code and
        // clears awaitingResult once bindings are ready. UpdateCheckTask re-enables the preference
        // and restores its title.
        UpdateRetriever.Companion.retrieveUpdate(
                parent.W(),
                null,
                // Have a callback to process the result of the update check request
                new UpdateResultHandler(parent),
                new UpdateCheckTask(parent, preference));
        preference.I(false);
        preference.M(R.string.update_check_ongoing);
        // Marks a check as pending. UpdateResultHandler clears this flag only when the fragment's
        // bindingsReady is true and "update_preference" is found.
        parent.awaitingResult = true;

        // Returning true reports the click as handled.
        return true;
    }

    // === Action (ProxyAppExclusionActivity)
    @Override
    public void perform() {
        // If the save menu item has not been set, this does nothing.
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
                String packageName = data.getStringExtra("packageName");
                if (null != packageName) {
                    ProxySettingsActivity activity = (ProxySettingsActivity) owner;
                    // The package is stored before the label lookup, so a lookup failure still
                    // keeps the package.
                    activity.excludedProxyPackage = packageName;
                    String appName = "";
                    try {
                        appName = (String) activity.getPackageManager().getApplicationLabel(
                                activity.getPackageManager().getApplicationInfo(
                                        activity.excludedProxyPackage,
                                        PackageManager.GET_META_DATA));
                    } catch (PackageManager.NameNotFoundException e) {
                        // If the package is not installed, appName stays "", and the excluded app
                        // name becomes empty while the package is still set.
                        e.printStackTrace();
                    }
                    activity.excludedProxyAppName = appName;
                }
            }
        }
    }

    // === SuccessTaskContinuation (topic subscriptions)
    @Override
    public PendingTask thenOnSuccess(Object value) {
        // Here owner is the topic string, and value is the subscriptions object produced by the
        // previous task.
        String topic = (String) owner;
        TopicSubscriptions subscriptions = (TopicSubscriptions) value;

        TopicRequest params =
                new TopicRequest("U", topic);
        // The request is queued before startSyncIfNeeded runs. The returned task is the queued
        // request's own task, so the next step in the chain waits on that request.
        PendingTask<Void> updateTopic = subscriptions.schedule(params);
        subscriptions.startSyncIfNeeded();

        return updateTopic;
    }

    // === TaskCompleteListener
    @Override
    public void onComplete(PendingTask task) {
        ((ScheduledFuture<?>) owner).cancel(false);
    }

    // === TaskContinuation (registration response)
    @Override
    public Object then(PendingTask task) {
      try {
        Bundle result = (Bundle) task.getResult(IOException.class);

        // A null result is treated the same as a response with no usable field, and fails with
        // SERVICE_NOT_AVAILABLE.
        if (result == null) {
          throw new IOException("SERVICE_NOT_AVAILABLE");
        }

        // registration_id takes priority. If it is present, any "unregistered" or "error" entries
        // are ignored.
        String token = result.getString("registration_id");
        if (token != null) {
            return token;
        }

        // With no registration id, the "unregistered" value is returned as the result in its
        // place.
        token = result.getString("unregistered");
        if (token != null) {
            return token;
        }

        String error = result.getString("error");
        // For example, a Bundle with only error "RST" produces IOException("INSTANCE_ID_RESET"). A
        // Bundle with error "TIMEOUT" produces IOException("TIMEOUT").
        if ("RST".equals(error)) {
          throw new IOException("INSTANCE_ID_RESET");
        } else if (error != null) {
          throw new IOException(error);
        }
        // Neither an error nor a registration id in the response
        result.toString();
        new Throwable();
        // Reached when the Bundle has no registration id, no unregistered entry and no error.
        throw new IOException("SERVICE_NOT_AVAILABLE");
      } catch (Throwable thrown) {
        // The IOExceptions above are caught here and rethrown unchanged without being wrapped. The
        // "throw" keyword only tells the compiler that this path ends.
        throw sneakyThrow(thrown);
      }
    }

    /**
     * Here owner is the backend that supplies the read timeout and the encoder, and value is the
     * request to send. Failures while writing the body become 500 or 400 responses. Failures after
     * the body is sent, such as in getResponseCode or while parsing, propagate as IOException.
     */
    public Object postRequest(Object value)
            throws IOException {

        CctBackend backend = (CctBackend) owner;
        CctBackend.HttpRequest request = (CctBackend.HttpRequest) value;
        Logger.debug(
                "CctTransportBackend", "Making request to: %s", request.url);

        HttpURLConnection connection = (HttpURLConnection) request.url.openConnection();
        // The connect timeout is fixed at 30 seconds, while the read timeout comes from the
        // backend.
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(backend.readTimeout);
        connection.setDoOutput(true);
        // Redirects are not followed automatically, so 301, 302 and 307 reach the check below and
        // are returned to the caller along with their target.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("User-Agent", String.format("datatransport/%s android/", "3.1.2"));
        connection.setRequestProperty("Content-Encoding", "gzip");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Accept-Encoding", "gzip");
        String apiKey = request.apiKey;
        // The API key header is only sent when the request carries a key.
        if (apiKey != null) {
            connection.setRequestProperty("X-Goog-Api-Key", apiKey);
        }
        // Closing the gzip stream at the end of this block completes the compressed body before
        // the response is read.
        try (OutputStream outputStream = connection.getOutputStream();
             GZIPOutputStream gzipOutputStream = new GZIPOutputStream(outputStream)) {
            Encoder encoder = backend.encoder;
            BatchedRequest body = request.body;
            // This writer is not a resource of the try block, so the flush below is what moves the
            // buffered JSON into the gzip stream before it closes.
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(gzipOutputStream));
            // The backend's encoder must be a JsonEncoder. Its config supplies the encoders and
            // the null-handling setting for the writer context.
            JsonEncoder realEnc = (JsonEncoder) encoder;
            JsonWriterContext i = new JsonWriterContext(writer, realEnc.config.objectEncoders,
                    realEnc.config.valueEncoders, realEnc.config.fallbackEncoder, realEnc.config.ignoreNullValues);
            i.add(body, false);
            i.finish();
            i.jsonWriter.flush();
        } catch (ConnectException | UnknownHostException e) {
            Logger.log("CctTransportBackend");
            return new CctBackend.HttpResponse(500, null, 0L);
        } catch (EncodeException | IOException e) {
            Logger.log("CctTransportBackend");
            return new CctBackend.HttpResponse(400, null, 0L);
        }
        int statusCode = connection.getResponseCode();
        Logger.log("CctTransportBackend");
        connection.getHeaderField("Content-Type");
        Logger.log("CctTransportBackend");
        connection.getHeaderField("Content-Encoding");
        Logger.log("CctTransportBackend");

        // For example, a 307 with Location set to another address yields HttpResponse(307, that
        // URL, 0).
        if (statusCode == 302 || statusCode == 301 || statusCode == 307) {
            String redirect = connection.getHeaderField("Location");
            return new CctBackend.HttpResponse(statusCode, new URL(redirect), 0);
        }
        // Any other status besides 200, such as 404 or 503, is returned with no redirect and a
        // wait of zero, and the body is not read.
        if (statusCode != 200) {
            return new CctBackend.HttpResponse(statusCode, null, 0L);
        }

        // The response is decompressed only when the server labels it as gzip. Otherwise the raw
        // stream is parsed.
        try (InputStream inputStream = connection.getInputStream();
             InputStream finalInputStream =
                    "gzip".equals(connection.getHeaderField("Content-Encoding"))
                            ? new GZIPInputStream(inputStream)
                            : inputStream) {
            // The body is parsed as a LogResponse, and only its nextRequestWaitMillis is passed
            // back to the caller.
            return new CctBackend.HttpResponse(
                    statusCode,
                    null,
                    ((LogResponse) ResponseParser.parse(
                            new BufferedReader(new InputStreamReader(finalInputStream)))).nextRequestWaitMillis);
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At the call site T is inferred as RuntimeException, so the compiler accepts the throw.
        // The cast is erased, so the original checked Throwable is thrown as is.
        throw (T) thrown;
    }
}
