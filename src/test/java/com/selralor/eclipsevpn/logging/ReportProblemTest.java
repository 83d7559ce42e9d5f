package com.selralor.eclipsevpn.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.dao.DynamicIp;
import app.dao.RegionDatabaseManager;
import app.dao.RegionDetails;
import app.logging.Log2;
import app.logging.LogCategory;
import app.logging.SendLogCoroutineKt;

import com.selralor.EclipseVPN.R;

import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.UploadServerStub;

/** The problem report: the form's checks, the redacted review, the upload to the loopback stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ReportProblemTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final UploadServerStub server = new UploadServerStub();

    @Before
    public void setUp() {
        Log2.logger.initialize(ctx, true);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    private static void logErrors() {
        Log2.log(LogCategory.CONFIG_REQUEST, 6, "failed to connect to /198.51.100.4 (port 443) after 10000ms",
                "java.net.SocketTimeoutException: vpn.example.net\n\tat app.net.PostRequest.post(PostRequest.kt:95)");
    }

    @Test
    public void formChecksEachFieldBeforeTheReview() throws Exception {
        UploadErrorLogsActivity form = Robolectric.buildActivity(UploadErrorLogsActivity.class).setup().get();
        // No error logs: the box is hidden and OK keeps the form open.
        assertEquals(View.GONE, form.errorLogCheckBox.getVisibility());
        AlertDialog noLogs = (AlertDialog) ShadowDialog.getLatestDialog();
        noLogs.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(noLogs.isShowing() || form.isFinishing());

        Button review = form.findViewById(R.id.review_logs_button);
        review.performClick();
        assertEquals(R.drawable.spinner_background_error, form.optionCategory.getTag());
        form.optionCategory.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(form.optionCategory.getTag());

        form.findViewById(R.id.response_requested_checkbox).performClick();
        review.performClick();
        assertEquals(R.drawable.edit_text_background_error, form.emailEditText.getTag());
        assertEquals(form.getString(R.string.email_hint_required),
                ((TextView) form.findViewById(R.id.category_description3)).getText().toString());

        form.emailEditText.setText("user@example");
        assertNull(form.emailEditText.getTag());
        review.performClick();
        assertEquals(form.getString(R.string.email_incorrect_format_error), form.emailEditText.getError().toString());

        form.emailEditText.setText("User@Example.org");
        review.performClick();
        assertEquals(R.drawable.edit_text_background_error, form.problemDescriptionEditText.getTag());

        form.problemDescriptionEditText.setText("Drops\u0007 every hour");
        assertEquals("Drops every hour", form.problemDescriptionEditText.getText().toString());
        assertEquals("484", form.problemCharCountTextView.getText().toString());
        assertNull(form.problemDescriptionEditText.getTag());
        review.performClick();
        waitFor(() -> shadowOf(form).peekNextStartedActivity() != null);

        Intent next = shadowOf(form).getNextStartedActivity();
        assertEquals(ReviewLogsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Drops every hour", next.getStringExtra("problemDescription"));
        assertFalse(next.getBooleanExtra("isErrorCheckboxEnabled", true));
        String metadata = next.getStringExtra("logMetaDataStringEn");
        for (String line : new String[] {"Response requested: True", "Email: user@example.org",
                "Error logs uploaded: False", "Version: 1.0", "Version code: 1", "Kill switch: False",
                "Category: Connection drops"}) {
            assertTrue(line, metadata.contains(line + "\n"));
        }
        assertTrue(next.getStringExtra("logMetaDataStringOrg").contains("Response requested: Yes\n"));
    }

    @Test
    public void reviewShowsTheLogsRedacted() {
        logErrors();
        Intent intent = new Intent(ctx, ReviewLogsActivity.class)
                .putExtra("logMetaDataStringOrg", "Email: user@example.org\nModel: robolectric")
                .putExtra("problemDescription", "No route to 203.0.113.9 or vpn.example.net")
                .putExtra("isErrorCheckboxEnabled", true);
        ReviewLogsActivity review = Robolectric.buildActivity(ReviewLogsActivity.class, intent).setup().get();

        assertEquals("Email: user@example.org\nModel: robolectric", text(review, R.id.textMetadata));
        assertEquals("No route to 0.0.0.0 or", text(review, R.id.textDescription));
        assertEquals("CONFIG_REQUEST 6", text(review, R.id.textErrors));
        assertTrue(text(review, R.id.textLogs).endsWith("CONFIG_REQUEST 6: failed to connect to /0.0.0.0 (port 0) after 10000ms"));
        assertTrue(text(review, R.id.textStackTrace).endsWith(
                "java.net.SocketTimeoutException: \n\tat app.net.PostRequest.post(PostRequest.kt:95)"));

        review.toggleLogs.performClick();
        assertEquals(View.GONE, review.findViewById(R.id.textLogs).getVisibility());
    }

    private static String text(ReviewLogsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The form filled in with an e-mail address that the description names; the review screen it opens. */
    private ReviewLogsActivity reviewOfFilledForm() throws Exception {
        logErrors();
        UploadErrorLogsActivity form = Robolectric.buildActivity(UploadErrorLogsActivity.class).setup().get();
        form.optionCategory.setSelection(2);
        form.emailEditText.setText("jane.doe@example.org");
        form.problemDescriptionEditText.setText("Write to jane.doe@example.org");
        form.findViewById(R.id.review_logs_button).performClick();
        waitFor(() -> shadowOf(form).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(ReviewLogsActivity.class, shadowOf(form).getNextStartedActivity()).setup().get();
    }

    @Test
    public void reviewShowsTheEmailWhole() throws Exception {
        ReviewLogsActivity review = reviewOfFilledForm();
        assertTrue(text(review, R.id.textMetadata).contains("\nEmail: jane.doe@example.org\n"));
        assertEquals("Write to jane.doe@example.org", text(review, R.id.textDescription));
    }

    @Test
    public void theReferenceShownIsTheOneSent() throws Exception {
        server.start();
        ReviewLogsActivity review = reviewOfFilledForm();
        String shown = text(review, R.id.textMetadata).split("\n")[0];
        assertTrue(shown, shown.matches("Reference: [0-9a-f-]{36}"));
        send(review);
        assertTrue(server.reports.get(0).get("metadata").startsWith(shown + "\n"));
    }

    /** The device id is made on the first read and kept: the upload's "user" field. */
    @Test
    public void deviceIdIsMadeOnceAndKept() {
        String first = SendLogCoroutineKt.fetchUser(ctx);
        assertTrue(first, first.matches("[0-9a-f-]{36}"));
        assertEquals(first, SendLogCoroutineKt.fetchUser(ctx));
    }

    private void send(ReviewLogsActivity review) throws Exception {
        pointAtTheUploadServer();
        review.sendButton.performClick();
        assertEquals(review.getString(R.string.upload_in_progress), review.sendButton.getText().toString());
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(review.getString(R.string.submit_button_title), review.sendButton.getText().toString());
    }

    private void pointAtTheUploadServer() throws Exception {
        Executors.newSingleThreadExecutor().submit(() -> {
            RegionDatabaseManager.instance = null;
            RegionDatabaseManager db = RegionDatabaseManager.getInstance(ctx);
            db.regionDetailsDao.insert(new RegionDetails(-1, "", 0, 0, "", false, ""));
            db.dynamicIpDao.insert(new DynamicIp("127.0.0.1:" + server.port(), Long.MAX_VALUE / 2, "Upload_Server", -1, null, -1));
            return null;
        }).get();
    }

    private ReviewLogsActivity sendReport() throws Exception {
        Intent intent = new Intent(ctx, ReviewLogsActivity.class)
                .putExtra("logMetaDataStringEn", "Category: Slow connection")
                .putExtra("problemDescription", "Slow to 203.0.113.9\nsince today")
                .putExtra("isErrorCheckboxEnabled", true);
        ReviewLogsActivity review = Robolectric.buildActivity(ReviewLogsActivity.class, intent).setup().get();
        send(review);
        return review;
    }

    @Test
    public void uploadToTheServerClearsTheLogs() throws Exception {
        logErrors();
        server.start();
        ReviewLogsActivity review = sendReport();

        Map<String, String> report = server.reports.get(0);
        assertEquals(SendLogCoroutineKt.fetchUser(ctx), report.get("user"));
        assertEquals("Category: Slow connection", report.get("metadata"));
        // Sent as the review shows it: redacted.
        assertEquals("Slow to 0.0.0.0\\nsince today", report.get("description"));
        assertEquals("CONFIG_REQUEST 6", report.get("componentError"));
        assertTrue(report.get("error").endsWith("CONFIG_REQUEST 6: failed to connect to /0.0.0.0 (port 0) after 10000ms"));
        assertTrue(report.get("stackTrace").endsWith("java.net.SocketTimeoutException: \n\tat app.net.PostRequest.post(PostRequest.kt:95)"));
        assertEquals("true", report.get("isUpload"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(review.getString(R.string.upload_succeeded_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertTrue(Log2.getErrorLogs(ctx).isEmpty());
        assertEquals(View.GONE, review.scrollView.getChildAt(0).getVisibility());
        // Logging goes on into the new files.
        logErrors();
        assertEquals("CONFIG_REQUEST 6\n", Log2.getComponentErrors(ctx));
    }

    @Test
    public void failedUploadKeepsTheLogsAndAllowsAnotherTry() throws Exception {
        logErrors();
        server.start();
        server.close();
        ReviewLogsActivity review = sendReport();

        assertTrue(server.reports.isEmpty());
        assertTrue(Log2.getComponentErrors(ctx).startsWith("CONFIG_REQUEST 6\n"));
        assertEquals(View.VISIBLE, review.scrollView.getChildAt(0).getVisibility());
        assertTrue(review.uploadStarted);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(review.uploadStarted);
    }

    @Test
    public void leavingTheScreenEndsTheUploadWithoutADialog() throws Exception {
        logErrors();
        server.start();
        pointAtTheUploadServer();
        ActivityController<ReviewLogsActivity> controller = Robolectric.buildActivity(ReviewLogsActivity.class,
                new Intent(ctx, ReviewLogsActivity.class).putExtra("isErrorCheckboxEnabled", true)).setup();
        ReviewLogsActivity review = controller.get();
        review.sendButton.performClick();
        controller.pause().stop().destroy();
        waitFor(() -> !review.getUploadJob().isActive());

        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(server.reports.isEmpty());
    }
}
