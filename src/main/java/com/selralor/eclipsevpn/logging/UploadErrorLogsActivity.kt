/*
 * Shows a problem-report screen with an issue-category spinner, a description field, an optional
 * email field with a response-requested checkbox, and a checkbox tied to the stored error logs. It
 * also builds the metadata text sent with such a report. onCreate must run first: it assigns every
 * lateinit view, captures each view's original background, and hands the activity itself to
 * listener objects. Those listeners can reach the public fields and the two error-state methods.
 * When the error logs are empty, the log checkbox is hidden and a notice that cannot be cancelled
 * is shown; the companion builders then read the same views and preferences to produce "label:
 * value" lines.
 */
package com.selralor.eclipsevpn.logging

import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.text.InputFilter
import android.view.ContextThemeWrapper
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import base.BaseActivity
import com.selralor.EclipseVPN.R
import app.ui.handlers.LogUploadClickListener
import app.ui.handlers.MultiActionClickListener
import app.ui.handlers.MultiDialogClickListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import logging.CheckChangedListener
import logging.EmailTextWatcher
import logging.EmailTouchListener
import app.logging.FirstItemDisabledAdapter
import logging.InputSanitizerFilter
import app.logging.Log2
import logging.OkClickListener
import logging.OptionItemSelectedListener
import logging.ProblemTextWatcher
import logging.ProblemTouchListener
import prefs.PrefKeys
import app.locale.TlsHelper
import java.util.Locale

class UploadErrorLogsActivity : BaseActivity() {

    /**
     * Caps enforced by LengthFilter on the description (500) and the email (256); typed or pasted
     * text past the cap is cut to that many characters.
     */
    private val maxProblemLength = 500
    private val maxEmailLength = 256

    lateinit var problemDescriptionEditText: EditText

    lateinit var problemCharCountTextView: TextView
    /**
     * Background captured in onCreate before any error styling, so the error-state methods can put
     * back exactly what the layout gave the view.
     */
    private lateinit var problemBackgroundOriginal: Drawable

    lateinit var emailEditText: EditText
    private lateinit var emailBackgroundOriginal: Drawable

    lateinit var optionCategory: Spinner
    private lateinit var optionBackgroundOriginal: Drawable

    lateinit var emailCheckBox: CheckBox

    lateinit var errorLogCheckBox: CheckBox

    /**
     * Mirrors the last value passed to setOptionErrorState; nothing else here writes it.
     */
    var optionError = false

    /** The "no logs" notice, dismissed with the activity so that its window goes with it. */
    var noLogsDialog: AlertDialog? = null

    /**
     * Returns true without inflating anything, so the options menu exists but has no items.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return true
    }

    /**
     * Every item is reported as handled, but only the home (up) item acts.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()                        // pop the activity back-stack if the toolbar home (back) button is pressed
        }
        return true
    }

    override fun onCreate(icicle: Bundle?) {
        super.onCreate(icicle)
        setContentView(R.layout.upload_error_logs_activity)

        // Initialize the toolbar
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)           // Display the 'Back' arrow on the toolbar
        supportActionBar?.setDisplayShowHomeEnabled(true)           // Show the home element on the toolbar
        supportActionBar?.setTitle(R.string.upload_title)

        // issue error option spinner setup
        optionCategory = findViewById<Spinner>(R.id.error_option_spinner).apply {
            optionBackgroundOriginal = background
            onItemSelectedListener = OptionItemSelectedListener(this@UploadErrorLogsActivity)
        }
        val fruitsArray = resources.getStringArray(R.array.error_options)
        // The spinner's entries come from error_options in array order; buildLocalizedLogMetadata
        // relies on that order when it maps the selected position into error_options_names.
        val spinnerAdapter = FirstItemDisabledAdapter(this, R.layout.spinner_item, fruitsArray)
        optionCategory.adapter = spinnerAdapter


        // issue error description setup
        problemDescriptionEditText = findViewById<EditText>(R.id.problem_description_layout).apply {
            problemBackgroundOriginal = background
            // Filters run in array order, so InputSanitizerFilter sees the input before
            // LengthFilter trims the result to 500 characters.
            filters = arrayOf(InputSanitizerFilter, InputFilter.LengthFilter(maxProblemLength))
            setOnTouchListener(ProblemTouchListener(this@UploadErrorLogsActivity))
            addTextChangedListener(ProblemTextWatcher(this@UploadErrorLogsActivity))
        }
        problemCharCountTextView = findViewById<TextView>(R.id.problem_description_char_count).apply {
            // Starts at the full limit because the description is empty when the screen opens.
            text = maxProblemLength.toString()
        }

        // email setup
        emailEditText = findViewById<EditText>(R.id.upload_email_layout).apply {
            emailBackgroundOriginal = background
            filters = arrayOf(InputSanitizerFilter, InputFilter.LengthFilter(maxEmailLength))
            addTextChangedListener(EmailTextWatcher(this@UploadErrorLogsActivity))
            setOnTouchListener(EmailTouchListener(this@UploadErrorLogsActivity))
        }

        emailCheckBox = findViewById<CheckBox>(R.id.response_requested_checkbox).apply {
            setOnCheckedChangeListener(CheckChangedListener(this@UploadErrorLogsActivity, 2))
        }

        // Have the user check the error logs
        errorLogCheckBox = findViewById<CheckBox>(R.id.upload_errors_checkbox).apply {
            // Set clickable here; it is switched back off below when no error logs exist.
            isClickable = true
        }

        // If the logs file is empty, disable uploading error logs
        val areErrorLogsEmpty = (Log2.getErrorLogs(applicationContext).isEmpty())
        if (areErrorLogsEmpty) {
            // The dialog theme follows layout direction: RTL configurations get DialogTheme_Rtl,
            // all others DialogTheme_Ltr.
            val dialogThemeRes = if (resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                R.style.DialogTheme_Rtl
            } else {
                R.style.DialogTheme_Ltr
            }
            val contextThemeWrapper = ContextThemeWrapper(this, dialogThemeRes)
            val builder = AlertDialog.Builder(contextThemeWrapper)
            // With no logs the checkbox is unchecked and removed from layout, so both metadata
            // builders write the uploaded-error-logs line as false.
            errorLogCheckBox.isClickable = false
            errorLogCheckBox.isChecked = false
            errorLogCheckBox.visibility = View.GONE
            builder.setPositiveButton(R.string.ok, OkClickListener)
            builder.setNegativeButton(R.string.cancel, MultiDialogClickListener(this, 4))
            builder.setTitle(R.string.no_logs_found_title)
                .setMessage(R.string.no_logs_found_message_upload)
            // Back presses and outside taps don't dismiss the notice, leaving only the OK and
            // Cancel buttons.
            builder.setCancelable(false)

            val dialog = builder.create()
            // Set after create() and before show() so the dialog text direction follows the
            // locale; the null-aware calls skip this if no window or decor view exists.
            dialog.window?.decorView?.textDirection = View.TEXT_DIRECTION_LOCALE
            dialog.show()
            noLogsDialog = dialog
        }

        val errorLogString = Log2.getLogContents(applicationContext)
        // Counts newline characters, so "a\nb\n" gives 2. A last line with no trailing newline is
        // not counted, and an empty log gives 0.
        val logLines = errorLogString.count { it == '\n' }
        // The count fills the format argument of upload_error_logs.
        errorLogCheckBox.text = this.resources.getString(R.string.upload_error_logs, logLines)


        // Make the review logs button clickable
        findViewById<Button>(R.id.review_logs_button).setOnClickListener(LogUploadClickListener(this, 1))

        // This is the same view as emailCheckBox, so a tap reaches both this click listener and
        // the checked-change listener set earlier.
        findViewById<View>(R.id.response_requested_checkbox).setOnClickListener(MultiActionClickListener(this, 1))



    }

    override fun onDestroy() {
        // Null when logs were present at creation; the dialog is dismissed before
        // super.onDestroy() runs.
        noLogsDialog?.dismiss()
        super.onDestroy()
    }

    /**
     * Switches the spinner between the error drawable and the background captured in onCreate. The
     * tag holds the error drawable's id while the error look is on and null otherwise, and
     * optionError records the state.
     */
    fun setOptionErrorState(isError: Boolean) {
        if (isError) {
            optionCategory.apply {
                background = ContextCompat.getDrawable(
                    applicationContext,
                    R.drawable.spinner_background_error
                )
                tag = R.drawable.spinner_background_error
            }
        } else {
            optionCategory.apply {
                background = optionBackgroundOriginal
                tag = null
                // Clears padding after the background swap, so the restored spinner ends with zero
                // padding whatever padding the drawable brought.
                setPadding(0, 0, 0, 0)
            }
        }
        optionError = isError
    }

    /**
     * Matches the field by view id. Only the description and email fields are handled, each
     * restoring its own captured background; any other EditText is left unchanged. The tag follows
     * the same id-or-null rule as the spinner.
     */
    fun setFieldErrorState(field: EditText, isError: Boolean) {
        if(R.id.problem_description_layout == field.id) {
            if (isError) {
                field.apply {
                    background = ContextCompat.getDrawable(
                        applicationContext,
                        R.drawable.edit_text_background_error
                    )
                    tag = R.drawable.edit_text_background_error
                }
            } else {
                field.apply {
                    background = problemBackgroundOriginal
                    tag = null
                }
            }
        } else if (R.id.upload_email_layout == field.id) {
            if (isError) {
                field.apply {
                    background = ContextCompat.getDrawable(
                        applicationContext,
                        R.drawable.edit_text_background_error
                    )
                    tag = R.drawable.edit_text_background_error
                }
            } else {
                field.apply {
                    background = emailBackgroundOriginal
                    tag = null
                }
            }
        }
    }

    companion object {
        const val DEFAULT_INT = 0

        /**
         * Writes "label: value" lines in a fixed order: issue reference, response requested,
         * optional email, uploaded error logs, version, version code, kill switch, proxy, split
         * tunnel, category, manufacturer, model, SDK and OS build. The last line has no trailing
         * newline. Labels, booleans and the category all appear as the current UI language shows
         * them.
         */
        suspend fun buildLogMetadata(activity: UploadErrorLogsActivity): String {
            val metaDataIssueReference = activity.getString(R.string.metadata_issue_reference) + ": "
            val metaDataResponseRequested = activity.getString(R.string.metadata_response_requested) + ": "
            val metaDataEmail = activity.getString(R.string.metadata_email) + ": "
            val metaDataUploadedErrorLogs = activity.getString(R.string.metadata_uploaded_error_logs) + ": "
            val metaDataVersion = (activity.getString(R.string.metadata_version) + ": ")
            val metaDataVersionCode = activity.getString(R.string.metadata_version_code) + ": "
            val metaDataKillSwitch = activity.getString(R.string.metadata_kill_switch) + ": "
            val metaDataProxy = activity.getString(R.string.metadata_proxy) + ": "
            val metaDataSplitTunnel = activity.getString(R.string.metadata_split_tunnel) + ": "
            val metaDataCategory = activity.getString(R.string.metadata_category) + ": "
            val metaDataManufacturer = activity.getString(R.string.metadata_manufacturer) + ": "
            val metaDataModel = activity.getString(R.string.metadata_model) + ": "
            val metaDataSdk = activity.getString(R.string.metadata_sdk) + ": "
            val metaDataOsBuild = activity.getString(R.string.metadata_os_build) + ": "
            // Boolean values are written with these resource strings, so they follow the UI
            // language.
            val trueString = activity.resources.getString(R.string.metadata_true)
            val falseString = activity.resources.getString(R.string.metadata_false)
            lateinit var category: String
            val prefs = PreferenceManager.getDefaultSharedPreferences(activity.applicationContext)
            // Each setting is cast to Boolean; a stored value that is null or not a Boolean makes
            // the cast throw.
            val killSwitch = PrefKeys.getValue(prefs, PrefKeys.KILL_SWITCH) as Boolean
            val proxy = PrefKeys.getValue(prefs, PrefKeys.PROXY) as Boolean
            val splitTunnel = PrefKeys.getValue(prefs, PrefKeys.SPLIT_TUNNEL) as Boolean
            // The category is the spinner's displayed text; a null selection or a non-String item
            // makes the cast throw.
            category = activity.optionCategory.selectedItem as String
            val logFile = StringBuilder()
                .append(metaDataIssueReference)
                .append(GlobalScope.async(Dispatchers.IO) { internalLogCollector() }.await())
                .append("\n")
                .append(metaDataResponseRequested)
                .append(if (activity.emailCheckBox.isChecked) trueString else falseString)
                .append("\n")
            // The email line is written only when the field has text. lowercase() uses the
            // invariant locale, so "AbC" becomes "abc".
            if (activity.emailEditText.text.isNotEmpty()) {
                logFile.append(metaDataEmail)
                    .append(activity.emailEditText.text.toString().lowercase())
                    .append("\n")
            }
            // Version name and code are the installed app's (TlsHelper), in both builders.
            logFile
                .append(metaDataUploadedErrorLogs)
                .append(if (activity.errorLogCheckBox.isChecked) trueString else falseString)
                .append("\n")
                .append(metaDataVersion)
                .append(TlsHelper.getVersionName(activity))
                .append("\n")
                .append(metaDataVersionCode)
                .append(TlsHelper.getVersionCode(activity))
                .append("\n")
                .append(metaDataKillSwitch)
                .append(if (killSwitch) trueString else falseString)
                .append("\n")
                .append(metaDataProxy)
                .append(if (proxy) trueString else falseString)
                .append("\n")
                .append(metaDataSplitTunnel)
                .append(if (splitTunnel) trueString else falseString)
                .append("\n")
                .append(metaDataCategory)
                .append(category)
                .append("\n")
                .append(metaDataManufacturer)
                .append(Build.MANUFACTURER)
                .append("\n")
                .append(metaDataModel)
                .append(Build.MODEL)
                .append("\n")
                .append(metaDataSdk)
                .append(Build.VERSION.SDK_INT)
                .append("\n")
                .append(metaDataOsBuild)
                .append(Build.ID)
            return logFile.toString()
        }

        // The category is reported in English and booleans as "True"/"False", whatever the UI locale
        suspend fun buildLocalizedLogMetadata(activity: UploadErrorLogsActivity): String {
            // Produces the same line layout and labels as buildLogMetadata. Booleans come from
            // toString() with the first letter uppercased, e.g. false → "false" → "False".
            val metaDataIssueReference = activity.getString(R.string.metadata_issue_reference) + ": "
            val metaDataResponseRequested = activity.getString(R.string.metadata_response_requested) + ": "
            val metaDataEmail = activity.getString(R.string.metadata_email) + ": "
            val metaDataUploadedErrorLogs = activity.getString(R.string.metadata_uploaded_error_logs) + ": "
            val metaDataVersion = activity.getString(R.string.metadata_version) + ": "
            val metaDataVersionCode = activity.getString(R.string.metadata_version_code) + ": "
            val metaDataKillSwitch = activity.getString(R.string.metadata_kill_switch) + ": "
            val metaDataProxy = activity.getString(R.string.metadata_proxy) + ": "
            val metaDataSplitTunnel = activity.getString(R.string.metadata_split_tunnel) + ": "
            val metaDataCategory = activity.getString(R.string.metadata_category) + ": "
            val metaDataManufacturer = activity.getString(R.string.metadata_manufacturer) + ": "
            val metaDataModel = activity.getString(R.string.metadata_model) + ": "
            val metaDataSdk = activity.getString(R.string.metadata_sdk) + ": "
            val metaDataOsBuild = activity.getString(R.string.metadata_os_build) + ": "
            val prefs = PreferenceManager.getDefaultSharedPreferences(activity.applicationContext)
            val killSwitch = PrefKeys.getValue(prefs, PrefKeys.KILL_SWITCH) as Boolean
            val proxy = PrefKeys.getValue(prefs, PrefKeys.PROXY) as Boolean
            val splitTunnel = PrefKeys.getValue(prefs, PrefKeys.SPLIT_TUNNEL) as Boolean
            // error_options_names must hold, position by position, resource names matching the
            // entries of error_options. The selected position indexes it, getIdentifier turns the
            // name into a string id in this package, and getEnglishString resolves that id. A name
            // with no such string resource yields id 0, which the lookup rejects with an
            // exception.
            val positionArray = activity.resources.getStringArray(R.array.error_options_names)
            val selectedValue = activity.optionCategory.selectedItemPosition
            val selectedValueInEnglish = activity.getEnglishString(
                activity.resources.getIdentifier(positionArray[selectedValue], "string", activity.packageName)
            )

            val logFile = StringBuilder()
                .append(metaDataIssueReference)
                .append(GlobalScope.async(Dispatchers.IO) { internalLogCollector() }.await())
                .append("\n")
                .append(metaDataResponseRequested)
                .append(activity.emailCheckBox.isChecked.toString().replaceFirstChar { it.uppercaseChar() })
                .append("\n")
            if (activity.emailEditText.text.isNotEmpty()) {
                logFile.append(metaDataEmail)
                    .append(activity.emailEditText.text.toString().lowercase())
                    .append("\n")
            }
            // Unlike the email line, this block is unconditional, so every report carries these
            // ten lines.
            logFile
                .append(metaDataUploadedErrorLogs)
                .append(activity.errorLogCheckBox.isChecked.toString().replaceFirstChar { it.uppercaseChar() })
                .append("\n")
                .append(metaDataVersion)
                .append(TlsHelper.getVersionName(activity))
                .append("\n")
                .append(metaDataVersionCode)
                .append(TlsHelper.getVersionCode(activity))
                .append("\n")
                .append(metaDataKillSwitch)
                .append(killSwitch.toString().replaceFirstChar { it.uppercaseChar() })
                .append("\n")
                .append(metaDataProxy)
                .append(proxy.toString().replaceFirstChar { it.uppercaseChar() })
                .append("\n")
                .append(metaDataSplitTunnel)
                .append(splitTunnel.toString().replaceFirstChar { it.uppercaseChar() })
                .append("\n")
                .append(metaDataCategory)
                .append(selectedValueInEnglish)
                .append("\n")
                .append(metaDataManufacturer)
                .append(Build.MANUFACTURER)
                .append("\n")
                .append(metaDataModel)
                .append(Build.MODEL)
                .append("\n")
                .append(metaDataSdk)
                .append(Build.VERSION.SDK_INT)
                .append("\n")
                .append(metaDataOsBuild)
                .append(Build.ID)
            return logFile.toString()
        }

    }

    // Resolves a string resource with the English locale
    fun getEnglishString(resId: Int): String {
        // Works on a copy so the activity's live configuration keeps its locale.
        // createConfigurationContext builds a separate context whose resources are chosen for
        // English, and a new context is made on each call.
        val configuration = Configuration(resources.configuration)
        configuration.setLocale(Locale("en"))
        return this.createConfigurationContext(configuration).resources.getString(resId)
    }
}
