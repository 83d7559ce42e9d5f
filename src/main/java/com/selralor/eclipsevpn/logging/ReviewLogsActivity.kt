/*
 * Shows diagnostic text for the user to review before uploading it, and runs the upload. onCreate
 * reads intent extras and the three Log2 sections, passes each through the shared redactor and
 * binds it to a TextView that its ToggleButton shows or hides. When component errors are empty and
 * the error checkbox extra is on, onCreate shows a no-logs dialog instead. uploadLogs rebuilds the
 * same redacted texts and launches sendLogCoroutine on the IO dispatcher, and the send button
 * becomes a cancel control. The result callback shows a dialog and calls restoreSendButton;
 * helpEnabled and uploadJob carry state to the options menu and to onDestroy.
 */
package com.selralor.eclipsevpn.logging

import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.ToggleButton
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.NestedScrollView
import base.BaseActivity
import com.selralor.EclipseVPN.R
import app.ui.handlers.DialogActionClickListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import settings.listeners.ActionDialogClickListener
import logs.ActivityClickListener
import logs.CancelUploadClickListener
import logs.FileLogger
import app.logging.Log2
import logs.RestoreSendClickListener
import app.logging.sendLogCoroutine
import kotlinx.coroutines.CoroutineScope
import logs.UploadClickListener
import redaction.Redactor
import app.util.DialogHelper

class ReviewLogsActivity : BaseActivity() {

    /**
     * Set once by uploadLogs so later calls return at once; restoreSendButton leaves it as it is.
     */
    @JvmField
    var uploadStarted: Boolean = false
    /**
     * Applied to every text this activity shows or sends, with the replacements registered in
     * init.
     */
    val redactor: Redactor = Redactor()
    /**
     * Read by onCreateOptionsMenu to enable the help item; uploadLogs clears it and
     * restoreSendButton sets it, each followed by invalidateOptionsMenu so the menu is rebuilt
     * with the new value.
     */
    var helpEnabled: Boolean = true
    /**
     * These views are assigned in onCreate after setContentView; reading any of them earlier
     * throws UninitializedPropertyAccessException.
     */
    lateinit var progressBar: ProgressBar
    lateinit var sendButton: Button
    lateinit var scrollView: NestedScrollView
    lateinit var toggleMetadata: ToggleButton
    lateinit var toggleDescription: ToggleButton
    lateinit var toggleErrors: ToggleButton
    lateinit var toggleLogs: ToggleButton
    lateinit var toggleStackTrace: ToggleButton
    /**
     * Kept only so onDestroy can cancel it.
     */
    var uploadJob: Job? = null

    /**
     * Runs at construction, before onCreate, so the replacements are in place before the first
     * redact call.
     */
    init {
        redactor.addReplacement(Redactor.IP, "0.0.0.0")
        redactor.addReplacement(Redactor.HOST, "")
        redactor.addReplacement(Redactor.PORT, "(port 0)")
    }

    /**
     * Binds a log section's text to a TextView and wires its toggle button.
     */
    fun bindSection(textViewId: Int, text: String) {
        // Needs setContentView and the toggle fields from onCreate, so bindSection may only run
        // after both.
        val view = findViewById<TextView>(textViewId)
        view.text = text

        // An id outside these five only gets its text set; no toggle is wired or shown for it.
        when (textViewId) {
            R.id.textMetadata -> {
                toggleMetadata.setOnCheckedChangeListener { _, isChecked ->
                    view.visibility = if (isChecked) View.VISIBLE else View.GONE
                }
                toggleMetadata.visibility = View.VISIBLE
            }
            R.id.textDescription -> {
                toggleDescription.setOnCheckedChangeListener { _, isChecked ->
                    view.visibility = if (isChecked) View.VISIBLE else View.GONE
                }
                toggleDescription.visibility = View.VISIBLE
            }
            R.id.textErrors -> {
                toggleErrors.setOnCheckedChangeListener { _, isChecked ->
                    view.visibility = if (isChecked) View.VISIBLE else View.GONE
                }
                toggleErrors.visibility = View.VISIBLE
            }
            R.id.textLogs -> {
                toggleLogs.setOnCheckedChangeListener { _, isChecked ->
                    view.visibility = if (isChecked) View.VISIBLE else View.GONE
                }
                toggleLogs.visibility = View.VISIBLE
            }
            R.id.textStackTrace -> {
                toggleStackTrace.setOnCheckedChangeListener { _, isChecked ->
                    view.visibility = if (isChecked) View.VISIBLE else View.GONE
                }
                toggleStackTrace.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Starts the log upload; the error, log and stack trace sections are only sent when [sendLogs] is set.
     */
    fun uploadLogs(sendLogs: Boolean) {
        if (this.uploadStarted) {
            return
        }
        this.uploadStarted = true
        val intent = intent
        // A missing extra becomes an empty string before redaction.
        val logMetadata = redactor.redact(intent.getStringExtra("logMetaDataStringEn") ?: "").trim()
        val problemDescription = intent.getStringExtra("problemDescription")
        // Newlines are escaped into two characters, so "a\nb" is sent as a, backslash, n, b; a
        // null extra sends a fixed phrase instead.
        val description = if (problemDescription != null) {
            redactor.redact(problemDescription).trim().replace("\n", "\\n")
        } else {
            "No description provided"
        }
        // The three sections are read whatever sendLogs is; only the copies below decide what is
        // sent.
        val componentErrors = Log2.getComponentErrors(applicationContext)
        val errorLog = Log2.getErrorLog(applicationContext)
        val stackTrace = Log2.getStackTrace(applicationContext)
        // With sendLogs false, all three sent fields stay empty, so only metadata, description and
        // the flag carry content.
        var errorsToSend = ""
        if (sendLogs) {
            errorsToSend = componentErrors
        }

        var logsToSend = ""
        if (sendLogs) {
            logsToSend = errorLog
        }

        var stackTraceToSend = ""
        if (sendLogs) {
            stackTraceToSend = stackTrace
        }
        // What is sent is redacted as the review shows it.
        errorsToSend = redactor.redact(errorsToSend).trim()
        logsToSend = redactor.redact(logsToSend).trim()
        stackTraceToSend = redactor.redact(stackTraceToSend).trim()

        // Sent as the text "true" or "false".
        val isUpload = sendLogs.toString()
        // Codes below 400 count as success: 200 takes this branch, while 404 or 999 go to the
        // failure branch.
        val uploadCallback: (Int) -> Unit = { htmlCode: Int ->
            val dialogBuilder = DialogHelper.createDialogBuilder(this)

            var textId: Int = R.string.upload_succeeded
            var messageId: Int = R.string.upload_succeeded_message

            if (htmlCode < 400) {
                // Close the log files and delete their rotated copies
                val ctx = applicationContext
                // An unchecked cast: a Log2.logger of any other type throws ClassCastException
                // here.
                val logger = Log2.logger as FileLogger
                if (logger.initialized) {
                    logger.componentErrorFileHandler.close()
                    logger.errorLogFileHandler.close()
                    logger.stackTraceFileHandler.close()
                    var index = 0
                    // Deletion stops at the first missing file or after ten; if .0 and .1 exist
                    // but .2 does not, index ends at 2 and a .3 file stays.
                    while (index < 10 && ctx.deleteFile("component_error_type.txt.$index")) {
                        index++
                    }
                    index = 0
                    while (index < 10 && ctx.deleteFile("error_log.txt.$index")) {
                        index++
                    }
                    index = 0
                    while (index < 10 && ctx.deleteFile("stack_trace.txt.$index")) {
                        index++
                    }
                    // Called after the handlers are closed and the copies deleted.
                    logger.initialize(ctx, true)
                }

                // Clean up the UI
                val total = scrollView.childCount
                // Hides each direct child of the scroll view and blanks any TextView, so the sent
                // text is no longer on screen.
                var i = 0
                while (i < total) {
                    val child = scrollView.getChildAt(i)
                    child.visibility = View.GONE
                    if (child is TextView) {
                        child.text = ""
                    }
                    ++i
                }
                dialogBuilder.setPositiveButton(R.string.ok, ActivityClickListener(
                    this@ReviewLogsActivity,
                    1
                ))
            } else {
                // No network overrides every code, so 999 reaches the proxy message only when the
                // network is up.
                messageId = R.string.unable_to_upload_error_message
                textId = R.string.upload_failed_title

                if (!DialogHelper.isNetworkAvailable(applicationContext)) {
                    messageId = R.string.internet_issue_error_message
                } else if (htmlCode == 999) {
                    messageId = R.string.proxy_unable_to_connect_error_title
                }
                dialogBuilder.setPositiveButton(R.string.ok, ActionDialogClickListener(
                    this@ReviewLogsActivity,
                    2
                ))
            }
            dialogBuilder.setTitle(textId).setMessage(messageId).setCancelable(false)
            val dialog = dialogBuilder.create()
            dialog.window?.decorView?.setTextDirection(View.TEXT_DIRECTION_LOCALE)
            dialog.show()
            restoreSendButton(sendLogs)
        }
        // The lambda captures the already redacted strings, so sendLogCoroutine gets exactly what
        // was built above.
        val upload: suspend CoroutineScope.() -> Unit = { sendLogCoroutine(
            applicationContext,
            logMetadata,
            description,
            errorsToSend,
            logsToSend,
            stackTraceToSend,
            isUpload,
            uploadCallback,
        ) }
        // onDestroy cancels the job. Its handle also goes to the cancel listener so
        // the send button can stop it.
        val uploadJob = GlobalScope.launch(Dispatchers.IO, block = upload)
        this.uploadJob = uploadJob
        // Dims the review and shows progress until the callback calls restoreSendButton.
        this.scrollView.setAlpha(0.1f)
        this.progressBar.setVisibility(View.VISIBLE)
        this.sendButton.setText(R.string.upload_in_progress)
        // While the upload runs, the send button cancels this job instead of starting another
        // upload.
        this.sendButton.setOnClickListener(
            CancelUploadClickListener(
                this,
                uploadJob,
                sendLogs
            )
        )
        this.helpEnabled = false
        invalidateOptionsMenu()
    }

    /**
     * Reverses the UI changes that uploadLogs makes when it launches the job, and gives the send
     * button a RestoreSendClickListener.
     */
    fun restoreSendButton(sendLogs: Boolean) {
        this.scrollView.setAlpha(1.0f)
        this.progressBar.setVisibility(View.INVISIBLE)
        this.sendButton.setText(R.string.submit_button_title)
        this.sendButton.setOnClickListener(RestoreSendClickListener(this, sendLogs))
        this.helpEnabled = true
        invalidateOptionsMenu()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before any findViewById below.
        setContentView(R.layout.review_logs_activity)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        val supportActionBar = supportActionBar

        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true)
            supportActionBar.setDisplayShowHomeEnabled(true)

            supportActionBar.setTitle(R.string.review_logs)
        }

        this.progressBar = findViewById(R.id.progress)
        this.sendButton = findViewById(R.id.send_logs_button)

        this.scrollView = findViewById(R.id.scrollViewReviewLogs)

        this.toggleMetadata = findViewById(R.id.toggleMetadata)
        this.toggleDescription = findViewById(R.id.toggleDescription)
        this.toggleErrors = findViewById(R.id.toggleErrors)
        this.toggleLogs = findViewById(R.id.toggleLogs)
        this.toggleStackTrace = findViewById(R.id.toggleStackTrace)

        // In the no-logs branch no click listener is set on the send button.
        val errorsEn = Log2.getComponentErrors(applicationContext)
        val isErrorCheckboxEnabled = intent.getBooleanExtra("isErrorCheckboxEnabled", true)
        if (errorsEn.isEmpty() && isErrorCheckboxEnabled) {
            // The dialog theme follows the layout direction, RTL or LTR.
            val dialogTheme = if (resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL)
                R.style.DialogTheme_Rtl else R.style.DialogTheme_Ltr
            val builder = AlertDialog.Builder(ContextThemeWrapper(this, dialogTheme))
            builder.setPositiveButton(R.string.ok, ActivityClickListener(this, 0))
            builder.setTitle(R.string.no_logs_found_title).setMessage(R.string.no_logs_found_message_upload).setCancelable(false)
            val alertDialog = builder.create()
            alertDialog.window?.decorView?.setTextDirection(View.TEXT_DIRECTION_LOCALE)
            alertDialog.show()
        } else {
            val intent = intent
            val logMetaDataOrg = intent.getStringExtra("logMetaDataStringOrg")
            val Str = (logMetaDataOrg ?: "")
            val sb = this.redactor.redact(Str).trim().toString()
            val problemDesc = intent.getStringExtra("problemDescription")
            val Str2 = problemDesc ?: ""
            val sb2 = this.redactor.redact(Str2).trim().toString()
            val errorsTrimmed2 = this.redactor.redact(errorsEn).trim().toString()
            val errorLog = Log2.getErrorLog(applicationContext)
            val sb3 = this.redactor.redact(errorLog).trim().toString()
            val stackTrace = Log2.getStackTrace(applicationContext)
            val sb4 = this.redactor.redact(stackTrace).trim().toString()

            // Bind each section with toggle-based visibility
            bindSection(R.id.textMetadata, sb)
            bindSection(R.id.textDescription, sb2)
            // With the checkbox extra off, only metadata and description are bound; the other
            // toggles keep the visibility the layout gives them.
            if (isErrorCheckboxEnabled) {
                bindSection(R.id.textErrors, errorsTrimmed2)
            }
            if (isErrorCheckboxEnabled) {
                bindSection(R.id.textLogs, sb3)
            }
            if (isErrorCheckboxEnabled) {
                bindSection(R.id.textStackTrace, sb4)
            }

            // The listener gets the checkbox flag from the intent.
            this.sendButton.setOnClickListener(
                UploadClickListener(
                    this,
                    isErrorCheckboxEnabled
                )
            )
        }
    }

    override fun onDestroy() {
        // A dialog of the upload's result has no window to show in once the activity is gone.
        uploadJob?.cancel()
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        getMenuInflater().inflate(R.menu.generic_menu, menu)

        // Rebuilt on each invalidateOptionsMenu, so the enabled state always reflects helpEnabled
        // at that moment.
        menu.findItem(R.id.help_menu_button).setEnabled(this.helpEnabled)

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.getItemId()) {
            // Up navigation is handled like the back button and consumed here.
            android.R.id.home -> {
                onBackPressedDispatcher.onBackPressed()
                return true
            }
            R.id.help_menu_button -> {
                val dialogTheme = if (resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL)
                    R.style.DialogTheme_Rtl else R.style.DialogTheme_Ltr
                val builder = AlertDialog.Builder(ContextThemeWrapper(this, dialogTheme))
                // The OK listener gets the help item and the number 2.
                builder.setNegativeButton(R.string.ok, DialogActionClickListener(item, 2))
                // The dialog can't be cancelled, so the help item stays disabled until its OK
                // button is pressed.
                item.setEnabled(false)
                builder.setTitle(R.string.review_logs).setMessage(R.string.review_logs_explanation).setCancelable(false)
                val alertDialog = builder.create()
                alertDialog.window?.decorView?.setTextDirection(View.TEXT_DIRECTION_LOCALE)
                alertDialog.show()
            }
        }
        // The help case has no return of its own, so its result comes from the superclass.
        return super.onOptionsItemSelected(item)
    }

    companion object {
        const val DEFAULT_INT: Int = 0
    }
}
