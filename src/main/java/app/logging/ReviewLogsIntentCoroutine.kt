/*
 * Starts ReviewLogsActivity from the upload-logs screen, passing the English and original log
 * metadata, the typed problem description and the error-log checkbox state as extras. JvmName lets
 * Java callers use ReviewLogsIntentCoroutine instead of the default ReviewLogsIntentCoroutineKt.
 */
@file:JvmName("ReviewLogsIntentCoroutine")

package app.logging

import android.content.Intent
import com.selralor.eclipsevpn.logging.ReviewLogsActivity
import com.selralor.eclipsevpn.logging.UploadErrorLogsActivity

suspend fun reviewLogsIntent(activity: UploadErrorLogsActivity) {
    // Gather input data from UI
    val intent = Intent(activity.applicationContext, ReviewLogsActivity::class.java).apply {
        putExtra("logMetaDataStringEn", UploadErrorLogsActivity.buildLocalizedLogMetadata(activity))
        putExtra("logMetaDataStringOrg", UploadErrorLogsActivity.buildLogMetadata(activity))
        putExtra("problemDescription", activity.problemDescriptionEditText.text.toString())
        putExtra("isErrorCheckboxEnabled", activity.errorLogCheckBox.isChecked)
    }
    activity.startActivity(intent)
}
