/*
 * Coordinates one shared background refresh of server configuration and app-update data, along
 * with the callbacks that wait for it. retrieveUpdate queues a result listener, replaces onUpdated
 * and onFinished, and starts a job from UpdateJobs.retrieve unless one is still active. If one is
 * active, it only relaunches a notification that is still running. applyServerState writes a
 * fetched ServerState into the region database and into shared preferences, collecting the
 * preference edits in one editor that is applied at the end. All state sits in static fields that
 * every caller and the coroutine bodies share.
 */
package app.ovpn.download;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.selralor.eclipsevpn.downloads.ServerState;
import com.google.firebase.messaging.FirebaseMessaging;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import app.dao.ConfigServer;
import app.dao.RegionDatabaseManager;
import app.dao.RegionDisplayName;
import app.dao.RegionDetails;

import app.logging.Log2;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;

import kotlin.Unit;

import app.logging.LogCategory;
import java.util.Collections;
import kotlinx.coroutines.Job;

import kotlinx.coroutines.GlobalScope;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import kotlin.random.Random;

import prefs.DefaultPrefKey;
import prefs.IntPrefKey;
import prefs.LongPrefKey;
import prefs.PrefKey;
import prefs.PrefKeys;



public final class UpdateRetriever {
    public static final UpdateRetriever instance;

    /**
     * Result listeners for the current run. Each is called once by the update coroutine and then
     * cleared, and the list is copy-on-write so adds during that loop do not disturb it.
     */
    public static final List<Function1<Integer, Unit>> listeners;

    /**
     * While this job is active, retrieveUpdate does not start another fetch.
     */
    public static Job updateJob;
    /**
     * Status code of the latest fetch. It is 404 at startup and at the start of each run until the
     * fetch returns a code.
     */
    public static int lastResultCode;

    /**
     * Replaced on each retrieveUpdate call, so only the latest caller's callback gets the result.
     */
    public static Function1<? super Integer, Unit> onUpdated;

    public static Function0<Unit> onFinished;
    /**
     * Job that delivers lastResultCode to onUpdated; a call that arrives during a run cancels and
     * relaunches it if it is still active.
     */
    public static Job notifyJob;

    /**
     * Checks read preferences while most writes go to editor, which is applied only at the end, so
     * every comparison sees the values from before this call. Database rows change immediately.
     */
    public static final void applyServerState(final UpdateRetriever updateRetriever, final SharedPreferences preferences, final Context context, final ServerState state) {
        final RegionDatabaseManager database = RegionDatabaseManager.getInstance(context);
        final SharedPreferences.Editor editor = preferences.edit();
        final PrefKey lastIpChangedKey = PrefKeys.lastConfigServerIpChanged;
        // A changed IP stamp triggers configServerDao.deleteAll; any region that is then left
        // without addresses gets them inserted again by the check further down.
        if (!Objects.equals((String) PrefKeys.get(preferences, lastIpChangedKey), state.getLastConfigServerIPChanged())) {
            PrefKeys.put(editor, lastIpChangedKey, state.getLastConfigServerIPChanged());
            database.configServerDao.deleteAll();
        }
        final StringBuilder countryCodeList = new StringBuilder();
        final StringBuilder uidList = new StringBuilder();
        final ArrayList<Integer> keptUids = new ArrayList<>();
        for (ServerState.ConfigServer server : state.getConfigServers()) {
            final RegionDetails stored = database.getRegionDetails(server.getUid());
            if (stored != null) {
                // A newer template stamp or a newer certificate stamp drops the region's endpoint
                // details, but only a newer certificate stamp also removes the saved certificate's
                // key group and resets that preference. Example: stored cert 5 and template 7
                // against server cert 5 and template 8 clears the endpoints only.
                if (server.getLastOVPNTemplateChanged() > stored.lastOvpnTemplateChanged || server.getLastCertificateChanged() > stored.lastCertificateChanged) {
                    int uid = server.getUid();
                    database.endpointDetailsDao.deleteByRegionId(uid);
                }
                if (server.getLastCertificateChanged() > stored.lastCertificateChanged) {
                    final DefaultPrefKey certificateKey = PrefKeys.savedCertificate;
                    final String certificate = (String) PrefKeys.get(preferences, certificateKey);
                    database.keyGroupDao.deleteByClientId(certificate);
                    PrefKeys.set(preferences, certificateKey, certificateKey.defaultValue);
                }
                stored.flagKey = server.getCountryCode();
                stored.lastCertificateChanged = server.getLastCertificateChanged();
                stored.lastOvpnTemplateChanged = server.getLastOVPNTemplateChanged();
                stored.userAgent = server.getUserAgent();
                stored.active = server.getActive();
                database.regionDetailsDao.update(stored);
            } else {
                final RegionDetails created = new RegionDetails(server.getUid(), server.getCountryCode(), server.getLastCertificateChanged(),
                        server.getLastOVPNTemplateChanged(), server.getUserAgent(), server.getActive(), null);
                database.regionDetailsDao.insert(created);
            }
            int uid = server.getUid();
            for (Map.Entry<String, String> entry : server.getDisplayNames().entrySet()) {
                database.regionDisplayNameDao.insert(new RegionDisplayName(uid, entry.getKey(), entry.getValue()));
            }
            int addressUid = server.getUid();
            // Addresses are written only for a region that has none stored, and existing address
            // rows are left as they are.
            if (database.configServerDao.getByRegionId(addressUid).isEmpty()) {
                for (String address : server.getAddressList()) {
                    final ConfigServer serverAddress = new ConfigServer(server.getUid(), address);
                    database.configServerDao.insert(serverAddress);
                }
            }
            // Entries are joined with commas, with no prefix, suffix or limit (-1), and each is
            // formatted by EntryFormatter.
            final String displayNames = CollectionsKt.joinToString(server.getDisplayNames().entrySet(), ",", "", "", -1, "...", EntryFormatter.INSTANCE);
            // Only active servers enter the country-code and uid lists and get a display-name
            // preference keyed as serverDisplayNames.name plus "-" plus uid, so uid 7 gives name
            // "-7".
            if (server.getActive()) {
                countryCodeList.append(server.getCountryCode());
                countryCodeList.append(",");
                uidList.append(server.getUid());
                uidList.append(",");
                editor.putString(PrefKeys.serverDisplayNames.name + "-" + server.getUid(), displayNames);
            }
            // When this server is the selected one, its country code and display names are copied
            // to the selection preferences even if it is inactive.
            if (server.getUid() == ((Number) PrefKeys.get(preferences, PrefKeys.selectedServerUid)).intValue()) {
                PrefKeys.put(editor, PrefKeys.selectedCountryCode, server.getCountryCode());
                PrefKeys.put(editor, PrefKeys.selectedDisplayNames, displayNames);
            }
            keptUids.add(Integer.valueOf(server.getUid()));
        }
        // uid -1 is always kept
        keptUids.add(Integer.valueOf(-1));
        // These are uids stored in the database but absent from the fetched list. Each one loses
        // its endpoint, address, dynamic IP and display-name rows, then its region row, then its
        // display-name preference.
        final List<Integer> removedUids = database.regionDetailsDao.getUidsNotIn(keptUids);
        for (Integer removedUid : removedUids) {
            database.endpointDetailsDao.deleteByRegionId(removedUid);
            database.configServerDao.deleteByRegionId(removedUid);
            database.dynamicIpDao.deleteByRegionId(removedUid);
            database.regionDisplayNameDao.deleteByRegionId(removedUid);
        }
        database.regionDetailsDao.deleteByUids(removedUids);
        for (Integer removedUid : removedUids) {
            editor.remove(PrefKeys.serverDisplayNames.name + "-" + removedUid);
        }
        final PrefKey countryCodeListKey = PrefKeys.countryCodeList;
        // Drops the trailing comma, so "US,DE," becomes "US,DE"; an empty builder is stored as an
        // empty string.
        if (countryCodeList.length() > 0) {
            countryCodeList.deleteCharAt(countryCodeList.length() - 1);
        }
        final String countryCodes = countryCodeList.toString();
        PrefKeys.put(editor, countryCodeListKey, countryCodes);
        final PrefKey uidListKey = PrefKeys.uidList;
        if (uidList.length() > 0) {
            uidList.deleteCharAt(uidList.length() - 1);
        }
        final String uids = uidList.toString();
        PrefKeys.put(editor, uidListKey, uids);
        PrefKeys.put(editor, PrefKeys.updateUrl, state.getAndroidUpdateDetails().getUrl());
        PrefKeys.put(editor, PrefKeys.latestVersion, state.getAndroidUpdateDetails().getLatestVersion());
        final IntPrefKey latestVersionCodeKey = PrefKeys.latestVersionCode;
        PrefKeys.put(editor, latestVersionCodeKey, state.getAndroidUpdateDetails().getLatestVersionCode());
        // This reads preferences, not editor, so it compares against the previously stored code.
        // With stored 40 and fetched 41, updateAvailable is set; with fetched 40, the flag is left
        // unchanged, and nothing here clears it.
        if (state.getAndroidUpdateDetails().getLatestVersionCode() > ((Number) PrefKeys.get(preferences, latestVersionCodeKey)).intValue()) {
            PrefKeys.put(editor, PrefKeys.updateAvailable, Boolean.TRUE);
        }
        PrefKeys.put(editor, PrefKeys.rollingMinVersionCode, state.getAndroidUpdateDetails().getRollingMinVersionCode());
        PrefKeys.put(editor, PrefKeys.lastUnexpiredVersionCode, state.getAndroidUpdateDetails().getLastUnexpiredVersionCode());
        for (Map.Entry<String, String> entry : state.getAndroidUpdateDetails().getReleaseNotes().entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        PrefKeys.put(editor, PrefKeys.adoptionDeadline, state.getAndroidUpdateDetails().getAdoptionDeadline());
        PrefKeys.put(editor, PrefKeys.minutesScatterOnPushNotification, state.getMinutesScatterOnPushNotification());
        PrefKeys.put(editor, PrefKeys.minutesScatterBeforeExpiration, state.getMinutesScatterBeforeExpiration());
        final String savedTopic = preferences.getString("SavedDynamicIpTopicName", null);
        // Topics are reworked when there is no topic list, when the saved topic is not in it, or
        // when the refresh stamp differs from the stored one.
        if (state.getTopicConfig().getTopics() == null || !state.getTopicConfig().getTopics().contains(savedTopic)
                || state.getTopicConfig().getLastTopicRefresh() != ((Number) PrefKeys.get(preferences, PrefKeys.lastTopicRefresh)).longValue()) {
            PrefKeys.put(editor, PrefKeys.lastTopicRefresh, state.getTopicConfig().getLastTopicRefresh());
            final List<String> topics = state.getTopicConfig().getTopics() == null ? Collections.<String>emptyList() : state.getTopicConfig().getTopics();
            final SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            final String previousTopic = defaultPreferences.getString("SavedDynamicIpTopicName", null);
            // With a saved topic, only that one is unsubscribed; otherwise each offered topic is
            // unsubscribed.
            if (previousTopic != null) {
                changeTopic(previousTopic, false);
            } else {
                for (String topic : topics) {
                    changeTopic(topic, false);
                }
            }
            // subscribe to one randomly chosen topic
            final String newTopic = topics.isEmpty() ? null : CollectionsKt.random(topics, Random.Default);
            // With an empty list, nothing is subscribed and the saved topic name becomes null.
            if (newTopic != null) changeTopic(newTopic, true);
            final SharedPreferences.Editor topicEditor = defaultPreferences.edit();
            topicEditor.putString("SavedDynamicIpTopicName", newTopic);
            topicEditor.remove("SavedDynamicIpTopic");
            topicEditor.apply();
        }
        final Date time = Calendar.getInstance().getTime();
        final SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        // The 'Z' says UTC, so the time is written in UTC, not in the device's zone.
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        final String dateTime = utcFormat.format(time);
        final PrefKey lastUpdateTimeKey = PrefKeys.lastUpdateTime;
        PrefKeys.put(editor, lastUpdateTimeKey, dateTime);
        final DefaultPrefKey connectionOrderKey = PrefKeys.connectionOrder;
        final String connectionOrder = state.getConnectionOrder();
        // An empty connection order from the server falls back to the key's default value.
        PrefKeys.put(editor, connectionOrderKey, connectionOrder.length() == 0 ? (String) connectionOrderKey.defaultValue : connectionOrder);
        PrefKeys.put(editor, PrefKeys.sniNames, ArraysKt.joinToString(state.getSniNames(), ",", "", "", -1, "...", null));
        PrefKeys.put(editor, PrefKeys.enableJalteNoPadding, state.getEnableJalteNoPadding());
        final long lastSendDebugLogs = state.getLastSendDebugLogs();
        final LongPrefKey lastSendDebugLogsKey = PrefKeys.lastSendDebugLogs;
        // sendDebugLogs becomes true only when the server stamp is newer than the stored one, for
        // example stored 100 and fetched 150; an equal or older stamp sets it false.
        if (lastSendDebugLogs > ((Number) PrefKeys.get(preferences, lastSendDebugLogsKey)).longValue()) {
            PrefKeys.put(editor, lastSendDebugLogsKey, state.getLastSendDebugLogs());
            PrefKeys.put(editor, PrefKeys.sendDebugLogs, Boolean.TRUE);
        } else {
            PrefKeys.put(editor, PrefKeys.sendDebugLogs, Boolean.FALSE);
        }
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        editor.apply();
    }

    /**
     * Asks Firebase to (un)subscribe the topic; the request completes in the background. When
     * Firebase is not set up, this is logged and the update goes on.
     */
    private static void changeTopic(final String topic, final boolean subscribe) {
        try {
            if (subscribe) {
                FirebaseMessaging.getInstance().subscribeToTopic(topic);
            } else {
                FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
            }
        } catch (RuntimeException e) {
            Log2.log(LogCategory.BOOTSTRAP_REQUEST, 12, e.getMessage(), null);
        }
    }

    // Only the first callback takes the caller's value; the others are always left to the defaults of retrieveUpdate.
    public static void retrieveUpdateWithDefaults(final UpdateRetriever updateRetriever, final Context context, Function1 resultListener, Function1 updatedListener, Function0 finishedAction, int defaults) {
        // Bits 2, 4 and 8 of defaults select NO_RESULT, NO_RESULT and NO_ACTION for the three
        // callbacks, and clear bits pass resultListener, null and null. Example: defaults 6 gives
        // NO_RESULT, NO_RESULT and null, and retrieveUpdate then turns that null into NO_ACTION.
        updateRetriever.retrieveUpdate(context, (defaults & 2) != 0 ? UpdateJobs.NO_RESULT : resultListener, (defaults & 4) != 0 ? UpdateJobs.NO_RESULT : null, (defaults & 8) != 0 ? UpdateJobs.NO_ACTION : null);
    }

    /**
     * Any callback may be null and is replaced by NO_RESULT or NO_ACTION. The result listener is
     * queued even when no new job starts, so a running job still calls it if its listener loop has
     * not yet begun.
     */
    public final void retrieveUpdate(final Context context, final Function1<? super Integer, Unit> resultListener, final Function1<? super Integer, Unit> updatedListener, final Function0<Unit> finishedAction) {
        final List<Function1<Integer, Unit>> listeners2 = listeners;
        final Function1 listener = resultListener == null ? UpdateJobs.NO_RESULT : resultListener;
        ((CopyOnWriteArrayList) listeners2).add(listener);
        onUpdated = updatedListener == null ? UpdateJobs.NO_RESULT : updatedListener;
        onFinished = finishedAction == null ? UpdateJobs.NO_ACTION : finishedAction;
        final Job currentUpdateJob = updateJob;
        if (currentUpdateJob != null && currentUpdateJob.isActive()) {
            final Job currentNotifyJob = notifyJob;
            // an update is still running: restart a pending notification
            if (currentNotifyJob != null && currentNotifyJob.isActive()) {
                final Job runningNotifyJob = notifyJob;
                if (runningNotifyJob != null) {
                    runningNotifyJob.cancel(null);
                }
                notifyJob = UpdateJobs.notifyResult(GlobalScope.INSTANCE);
            }
            return;
        }
        // With no job, or a finished one, a new fetch starts, and its Job is kept so that
        // overlapping calls can see it.
        updateJob = UpdateJobs.retrieve(context);
    }

    static {
        // These defaults keep onUpdated and onFinished non-null before the first call, and keep
        // lastResultCode at 404 until a fetch records a code.
        instance = new UpdateRetriever();
        listeners = new CopyOnWriteArrayList<>();
        UpdateRetriever.onUpdated = UpdateJobs.NO_RESULT;
        UpdateRetriever.onFinished = UpdateJobs.NO_ACTION;
        UpdateRetriever.lastResultCode = 404;
    }
}
