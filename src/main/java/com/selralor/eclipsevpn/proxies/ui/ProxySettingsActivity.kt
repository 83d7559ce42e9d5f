/*
 * Lets the user enter a proxy destination, port and credentials, tests them, and saves them to
 * default shared preferences when the test reports success. Field values come from the saved
 * instance bundle when one exists and otherwise from preferences. onSaveInstanceState writes the
 * same keys back, so a recreated screen starts from what was typed. A submit goes through
 * submitProxySettings, which asks for confirmation while the VPN is not disconnected, and then
 * startProxyConnection, which locks the form with toggleConnectingState and hands the values to
 * ProxyValidatorJob. Its callback checks mActive, which onCreate sets and onDestroy clears, and
 * then either saves and finishes with RESULT_OK or shows an error and unlocks the form.
 */
package com.selralor.eclipsevpn.proxies.ui

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Bundle
import android.text.InputType
import android.view.ContextThemeWrapper
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.preference.PreferenceManager
import com.selralor.EclipseVPN.R
import com.selralor.eclipsevpn.service.VirtualPrivateNetworkService
import app.proxy.settings.ConnectClickListener
import app.proxy.settings.HostFocusListener
import app.proxy.settings.MenuItemEnabler
import app.proxy.settings.PortFocusListener
import app.proxy.settings.ProxyDestTextWatcher
import app.proxy.settings.RadioButtonClickListener
import app.proxy.settings.StopVpnClickListener
import app.ui.handlers.FlagSetClickListener
import app.ui.handlers.LogUploadClickListener
import app.util.DialogHelper
import base.BaseActivity
import dialogs.DialogClickListeners
import proxy.ProxyValidatorJob
import result.contract.IntentContract
import settings.listeners.ExcludedAppResultCallback

class ProxySettingsActivity : BaseActivity() {

    companion object {
        /**
         * Initial value of destinationType, meaning neither the IP address (1) nor the hostname
         * (2) option has been applied yet; onDestinationTypeChanged only replaces it when a known
         * radio button is checked.
         */
        const val DEFAULT_INT: Int = 0
    }

    /**
     * Registered in onCreate with ExcludedAppResultCallback; getProxyApp launches the app picker
     * through it, so it must be set before any click can reach that method.
     */
    lateinit var startForResult: ActivityResultLauncher<Intent>

    /**
     * Default shared preferences, assigned first thing in onCreate; getSavedString and every save
     * path use this lateinit field, so none of them may run before that assignment.
     */
    lateinit var mPreferences: SharedPreferences

    /**
     * 1 when the IP address option is active and 2 for hostname; it picks which regex
     * onDestinationTypeChanged applies to the destination text.
     */
    @JvmField
    var destinationType = DEFAULT_INT

    /**
     * Package of the app picked for exclusion, empty when none. onCreate fills it from the bundle
     * or preferences, onRestoreInstanceState replaces it, and it is saved only when the host is
     * local.
     */
    lateinit var excludedProxyPackage: String
    lateinit var excludedProxyAppName: String

    /**
     * Whether the activity is still alive, checked when a proxy test finishes.
     */
    var mActive: Boolean = false
    /**
     * True from one toggleConnectingState call until the next; each call flips it, so calls must
     * come in pairs to leave the form enabled.
     */
    @JvmField
    var mConnecting: Boolean = false
    /**
     * Read by onCreateOptionsMenu to enable or disable the help item; toggleConnectingState
     * changes it and invalidates the menu so the new value takes effect.
     */
    var mMenuEnabled: Boolean = true

    @JvmField
    val ipAddressValidator = Regex(
        """^(([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])\.){3}([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])$""")

    @JvmField
    val hostnameValidator = Regex(
        """^(([a-zA-Z0-9]|[a-zA-Z0-9][a-zA-Z0-9\-]*[a-zA-Z0-9])\.)*([A-Za-z0-9]|[A-Za-z0-9][A-Za-z0-9\-]*[A-Za-z0-9])$""")

    /**
     * With a non-null bundle, getString(key, "") returns an empty string for a missing key, so
     * preferences are read only when no bundle is passed; the last fallback keeps the result
     * non-null if preferences give back null.
     */
    fun getSavedString(key: String, savedInstanceState: Bundle?): String {
        // This code prefers getting a value from a possibly set saved instance state. If it doesn't exist
        // it gets it from preferences.
        return savedInstanceState?.getString(key, "") ?: mPreferences.getString(key, "") ?: ""
    }

    /**
     * Looks up the package and, on success, shows its icon and label in the exclusion row. A
     * missing package raises NameNotFoundException, which leads to a non-cancelable dialog and a
     * hidden, emptied exclusion row; excludedProxyPackage itself keeps its value.
     */
    fun updateProxyAppInfo(packageName: String) {
        try {
            val appInfo = this.packageManager.getApplicationInfo(packageName,
                PackageManager.GET_META_DATA)

            val icon = this.packageManager.getApplicationIcon(appInfo)
            val label = this.packageManager.getApplicationLabel(appInfo)

            proxyAppExclusionIcon.visibility = AppCompatImageView.VISIBLE
            proxyAppExclusionIcon.setImageDrawable(icon)

            proxyAppExclusionText.visibility = AppCompatTextView.VISIBLE
            proxyAppExclusionText.text = label
        } catch (e: PackageManager.NameNotFoundException) {
            e.message

            /*  The excluded app could not be found, so the user is told
                and the shown app is cleared. */
            val direction = when (this.resources.configuration.layoutDirection) {
                View.LAYOUT_DIRECTION_RTL -> R.style.DialogTheme_Rtl
                else -> R.style.DialogTheme_Ltr
            }
            val builder = AlertDialog.Builder(
                ContextThemeWrapper(this, direction))

            builder.setNegativeButton(R.string.ok, DialogClickListeners.UNINSTALLED_APP_OK)
            builder.setTitle(getString(R.string.proxy_local_uninstalled_title))
            // Names the app when a label is stored; an empty label, such as one never saved, falls
            // back to the generic message.
            val message = if (excludedProxyAppName.isNotEmpty()) {
                getString(R.string.proxy_local_uninstalled_error, excludedProxyAppName)
            } else {
                getString(R.string.proxy_local_uninstalled_unknown_error)
            }

            builder.setMessage(message)
            builder.setCancelable(false)

            val alertDialog = builder.create()

            // Set before show so the dialog text follows the locale's direction; the ?. calls skip
            // this when no window or decor view is returned.
            alertDialog.window?.decorView?.textDirection = View.TEXT_DIRECTION_LOCALE
            alertDialog.show()

            // Hides the row and clears its icon and label, so no earlier app stays visible.
            proxyAppExclusionText.visibility = AppCompatTextView.GONE
            proxyAppExclusionIcon.setImageDrawable(null)
            proxyAppExclusionIcon.visibility = AppCompatImageView.GONE
            proxyAppExclusionText.text = null
        }
    }

    fun isLocalHost(host: String): Boolean {
        val localHost = "localhost"
        val localIP = "127.0.0.1"

        return  host.lowercase().trim() == localHost || host.trim() == localIP
    }

    /**
     * While connectionStatus is anything other than DISCONNECTED, the values are held in a
     * StopVpnClickListener behind a confirmation dialog and nothing starts here. Otherwise the
     * connection test starts at once with the current excludedProxyPackage.
     */
    fun submitProxySettings(host: String,
                            port: String,
                            username: String,
                            password: String) {

        /*  Before setting proxy settings, we check if the VPN is active, and
            that the user wishes to move on if they are. */
        if (connectionStatus != VirtualPrivateNetworkService.ConnectionState.DISCONNECTED) {
            val direction = when (this.resources.configuration.layoutDirection) {
                View.LAYOUT_DIRECTION_RTL -> R.style.DialogTheme_Rtl
                else -> R.style.DialogTheme_Ltr
            }
            val builder = AlertDialog.Builder(
                ContextThemeWrapper(this, direction))

            builder
                .setPositiveButton(R.string.ok,
                    StopVpnClickListener(
                        this,
                        host,
                        port,
                        username,
                        password))
                .setNegativeButton(R.string.cancel, DialogClickListeners.PROXY_SWITCH_CANCEL)
                .setTitle(builder.context.getText(R.string.warning))
                .setMessage(builder.context.getText(R.string.proxy_switch_message))
                .setCancelable(false)

            val alertDialog = builder.create()

            alertDialog.window?.decorView?.textDirection = View.TEXT_DIRECTION_LOCALE
            alertDialog.show()

        } else {
            startProxyConnection(host, port, username, password, excludedProxyPackage)
        }
    }

    /**
     * Disables the picker button before launching, so repeated taps cannot open a second picker;
     * onResume turns it back on when the host is local. The current package goes in the
     * packageName extra, and the result returns through the callback registered in onCreate.
     */
    fun getProxyApp(@Suppress("UNUSED_PARAMETER") view: View) {
        proxyAppButton.isEnabled = false
        val intent = Intent(this, ProxyAppExclusionActivity::class.java)
        intent.putExtra("packageName", excludedProxyPackage)
        startForResult.launch(intent)
    }

    /**
     * Lazy lookups cache the first findViewById result, so these must not be read before
     * setContentView in onCreate.
     */
    val hostnameButton: RadioButton by lazy {
        findViewById<RadioButton>(R.id.hostnameRadio)
    }
    val ipAddressButton: RadioButton by lazy {
        findViewById<RadioButton>(R.id.ipAddressRadio)
    }
    val mDestinationLabel: TextView by lazy {
        findViewById<TextView>(R.id.textview_destination)
    }

    /**
     * Reacts only to a checked button. It updates the label, the input type and destinationType,
     * stores "hostname" or "ip_address" under destinationType, then revalidates any text already
     * entered. For example, switching to IP address with example.org typed sets the IP format
     * error, while an empty field clears any error.
     */
    fun onDestinationTypeChanged(radioButton: RadioButton) {
        val editor = mPreferences.edit()
        val dest = mProxyDestinationInput.text.toString()

        if (radioButton.isChecked) {
            when (radioButton.id) {
                R.id.hostnameRadio -> {
                    mDestinationLabel.setText(R.string.proxy_hostname_option)
                    destinationType = 2

                    mProxyDestinationInput.inputType = InputType.TYPE_CLASS_TEXT

                    editor.putString("destinationType", "hostname")
                }
                R.id.ipAddressRadio -> {
                    mDestinationLabel.setText(R.string.proxy_ip_address_option)
                    destinationType = 1

                    mProxyDestinationInput.inputType = InputType.TYPE_CLASS_PHONE

                    editor.putString("destinationType", "ip_address")
                }
            }

            // Applied even when neither known id matched, in which case the editor holds no
            // changes.
            editor.apply()

            if (dest.isEmpty()) {
                mProxyDestinationInput.error = null
            } else {
                // A checked button with another id leaves destinationType at 0, and with non-empty
                // text that reaches the else branch and throws.
                mProxyDestinationInput.error = when (destinationType) {
                    1 -> {
                        if (ipAddressValidator.matches(dest)) {
                            null
                        } else {
                            this.resources.getString(R.string.proxy_ip_address_format_error)
                        }
                    }
                    2 -> if (hostnameValidator.matches(dest)) {
                        null
                    } else {
                        this.resources.getString(R.string.proxy_hostname_format_error)
                    }
                    else -> throw NoWhenBranchMatchedException()
                }
            }
        }
    }

    @get:JvmName("getProxyDestinationInput")
    val mProxyDestinationInput: EditText by lazy {
        findViewById<EditText>(R.id.proxy_destination_input)
    }
    @get:JvmName("getProxyPortInput")
    val mProxyPortInput: EditText by lazy {
        findViewById<EditText>(R.id.proxy_port_input)
    }
    @get:JvmName("getProxyUsernameInput")
    val mProxyUsernameInput: EditText by lazy {
        findViewById<EditText>(R.id.proxy_username_input)
    }
    @get:JvmName("getProxyPasswordInput")
    val mProxyPasswordInput: EditText by lazy {
        findViewById<EditText>(R.id.proxy_password_input)
    }
    val proxyExclusionSection: ConstraintLayout by lazy {
        findViewById<ConstraintLayout>(R.id.proxy_app_exclusion_display)
    }
    val proxyAppButton: Button by lazy {
        findViewById<Button>(R.id.proxyAppButton)
    }
    val proxyAppExclusionIcon: AppCompatImageView by lazy {
        findViewById<AppCompatImageView>(R.id.proxy_app_exclusion_icon)
    }
    val proxyAppExclusionText: AppCompatTextView by lazy {
        findViewById<AppCompatTextView>(R.id.proxy_app_exclusion_text)
    }
    val mSubmitButton: Button by lazy {
        findViewById<Button>(R.id.proxy_submit_button)
    }

    /**
     * Each call flips between two modes. Entering the connecting mode disables every input, the
     * picker, both radio buttons and the help item, shows the progress bar, hides the keyboard and
     * moves focus to the main layout. Leaving it re-enables those controls, hides the bar and
     * restores the submit label.
     */
    fun toggleConnectingState() {
        // Adjusts the UI to show the UI is connecting or no longer connecting.
        // If the current status is connecting, the app is returning to normal
        if (mConnecting) {
            mSubmitButton.text =  getString(R.string.proxy_submit)
            mConnecting = false

            mProxyDestinationInput.isEnabled = true
            mProxyPortInput.isEnabled = true
            mProxyPasswordInput.isEnabled = true
            mProxyUsernameInput.isEnabled = true
            proxyAppButton.isEnabled = true
            ipAddressButton.isEnabled = true
            hostnameButton.isEnabled = true

            mMenuEnabled = true
            // Rebuilding the menu makes onCreateOptionsMenu read the new mMenuEnabled.
            this.invalidateOptionsMenu()

            val progress: ProgressBar = findViewById(R.id.progress)
            // INVISIBLE keeps the bar's space in the layout, so the form does not shift between
            // modes.
            progress.visibility = View.INVISIBLE
        } else {
            mConnecting = true
            mSubmitButton.text =  getString(R.string.proxy_connecting)

            mProxyDestinationInput.isEnabled = false
            mProxyPortInput.isEnabled = false
            mProxyUsernameInput.isEnabled = false
            mProxyPasswordInput.isEnabled = false
            proxyAppButton.isEnabled = false
            ipAddressButton.isEnabled = false
            hostnameButton.isEnabled = false

            mMenuEnabled = false
            this.invalidateOptionsMenu()

            val progress: ProgressBar = findViewById(R.id.progress)
            progress.visibility = View.VISIBLE

            val imm = applicationContext.getSystemService(Context.INPUT_METHOD_SERVICE) as
                InputMethodManager

            // Collapses the keyboard, if it is currently visible.
            if (this.currentFocus != null) {
                imm.hideSoftInputFromWindow(this.currentFocus?.windowToken, 0)
            }

            // Clears focus from any buttons that have focus, by giving the main layout focus.
            val tempFocus: LinearLayout =
                findViewById(R.id.content_proxy_settings_linear_layout)
            // Giving focus to the layout takes it off whichever field or button held it.
            tempFocus.requestFocus()
        }
    }

    /**
     * Locks the form, then runs ProxyValidatorJob with a supplier that reads the live
     * connectionStatus. The callback receives 0 on success; any other value is used as the string
     * resource for the error body.
     */
    fun startProxyConnection(host: String,
                             port: String,
                             username: String,
                             password: String,
                             excludedPackage: String) {

        toggleConnectingState()

        // A blank or non-numeric port becomes -1, as "" or "80a" do; toIntOrNull does not check
        // the range, so "99999" passes through as 99999.
        val portInt = port.toIntOrNull() ?: -1

        ProxyValidatorJob.validateProxy(
            { this.connectionStatus },
            host,
            portInt,
            username,
            password,
            this
        ) {

            // Once this connection attempt has ended, the UI goes forward based on the result.
            // It depends on `mActive`, which lets the app figure out if the coroutine is done after
            // the activity is shut down.

            mSubmitButton.text =  getString(R.string.proxy_submit)

            // The submit label is reset whether or not the activity is alive, but saving,
            // finishing and dialogs happen only while mActive is true, because onDestroy clears
            // it.
            if (mActive) {
                when (it) {
                    // Success saves the tested values under the same keys onCreate reads, then
                    // returns RESULT_OK and finishes without unlocking the form.
                    0 -> {
                        val editor = mPreferences.edit()

                        editor.putString("proxyDest", host)
                        editor.putString("proxyPort", port)
                        editor.putString("proxyUsername", username)
                        editor.putString("proxyPassword", password)

                        // The excluded app is kept only for a local host; a remote host stores an
                        // empty package and leaves the stored app name as it was.
                        if (this@ProxySettingsActivity.isLocalHost(host)) {
                            editor.putString("excludedProxyPackage", excludedPackage)
                            editor.putString("excludedProxyAppName", excludedProxyAppName)
                        } else {
                            editor.putString("excludedProxyPackage", "")
                        }
                        editor.apply()

                        this@ProxySettingsActivity.setResult(RESULT_OK, Intent())
                        finish()
                    }

                    else -> {
                        val title: Int
                        val bodyId: Int

                        // With no network, the generic internet message replaces the result, so an
                        // outage is not shown as a proxy error.
                        if (DialogHelper.isNetworkAvailable(this@ProxySettingsActivity)) {
                            // If there is a network, the result itself is the message to show.
                            title = R.string.proxy_unable_to_connect_error_title
                            bodyId = it
                        } else {
                            // If there isn't a network, it's because of a
                            // problem with the network itself.
                            title = R.string.internet_issue_error_title
                            bodyId = R.string.internet_issue_error_message
                        }

                        // This sequence insets the reason for the connect failing into the
                        // message for this specific attempt.
                        val builder = DialogHelper.createDialogBuilder(this@ProxySettingsActivity)
                        val button = R.string.ok
                        val listener = FlagSetClickListener.DEFAULT
                        val errorTitle = title
                        val errorText = bodyId

                        builder.setPositiveButton(button, listener)

                        DialogHelper.showDialogWithMessage(builder, errorTitle, errorText)

                        // Second toggle of the pair started in this method; it re-enables the form
                        // once the dialog is shown.
                        toggleConnectingState()
                    }
                }
            }
        }
    }

    /**
     * Copies the current configuration and lowers only the font scale: 2.0 becomes 1.5, while 1.3
     * is kept. The changed copy is passed on, and the base context's own configuration is left
     * unmodified.
     */
    override fun attachBaseContext(newBase: Context) {
        /*  This caps the font scale at 1.5. */
        val newOverride = Configuration(newBase.resources.configuration)
        if (newBase.resources.configuration.fontScale > 1.5f) {
            newOverride.fontScale = 1.5f
        }
        attachBaseContextWithConfiguration(newBase, newOverride)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Set before any test can run, so the validation callback knows the activity is alive.
        mActive = true

        // Must come before getSavedString and onDestinationTypeChanged below, because both use
        // this lateinit field.
        mPreferences = PreferenceManager.getDefaultSharedPreferences(this /* Activity context */)

        // Result launchers have to be registered before the activity is started, which is why this
        // sits in onCreate.
        startForResult = registerForActivityResult(
            IntentContract(),
            ExcludedAppResultCallback(this))

        // Every lazy view property depends on this layout being set first.
        setContentView(R.layout.activity_proxy_settings)

        val toolbar: Toolbar = findViewById(R.id.toolbar)

        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        supportActionBar?.setHomeButtonEnabled(true)

        supportActionBar?.title = getString(R.string.proxy_activity_title)

        /*  The savedInstanceState, when present, overrides the app's saved settings.
            The getSavedString() method retrieves the proper data based on the
            savedInstanceState. */
        mProxyDestinationInput.setText(getSavedString("proxyDest", savedInstanceState))
        mProxyPortInput.setText(getSavedString("proxyPort", savedInstanceState))
        mProxyPasswordInput.setText(getSavedString("proxyPassword", savedInstanceState))
        mProxyUsernameInput.setText(getSavedString("proxyUsername", savedInstanceState))

        // Any value other than "ip_address", including an empty or missing one, selects hostname.
        val dtype = mPreferences.getString("destinationType", "")

        if (dtype == "ip_address") {
            // toggle() checks the button, and the handler is then called directly to apply the
            // label, the input type and validation to the loaded text.
            ipAddressButton.toggle()
            onDestinationTypeChanged(ipAddressButton)
        } else {
            hostnameButton.toggle()
            onDestinationTypeChanged(hostnameButton)
        }

        excludedProxyPackage = getSavedString("excludedProxyPackage", savedInstanceState)
        excludedProxyAppName = getSavedString("excludedProxyAppName", savedInstanceState)

        // The listeners are attached after the fields are filled, so loading saved text does not
        // trigger the watcher or the focus handlers.
        mProxyDestinationInput.addTextChangedListener(
            ProxyDestTextWatcher(this))
        mProxyDestinationInput.onFocusChangeListener =
            HostFocusListener(this)
        mProxyPortInput.onFocusChangeListener =
            PortFocusListener(this)
        mSubmitButton.setOnClickListener(
            ConnectClickListener(this, 0))
        hostnameButton.setOnClickListener(
            RadioButtonClickListener(this))
        ipAddressButton.setOnClickListener(
            LogUploadClickListener(this, 2))
        proxyAppButton.setOnClickListener(
            ConnectClickListener(this, 1))
    }

    /**
     * The help item's enabled state follows mMenuEnabled, so it stays disabled while a test runs.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.generic_menu, menu)
        menu.findItem(R.id.help_menu_button).isEnabled = mMenuEnabled

        return true
    }

    /**
     * Clearing mActive tells a validation callback that is still running to skip saving, finishing
     * and dialogs.
     */
    override fun onDestroy() {
        super.onDestroy()
        mActive = false
    }

    /**
     * Home finishes the activity. Help disables its own menu item and shows a non-cancelable help
     * dialog whose OK button gets a MenuItemEnabler for that item. Every item, these two included,
     * then falls through to the superclass result.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        /*  This handles the help action so that the Proxy
            help dialog is shown when the help button is
            selected in the options menu. */

        if (item.itemId == android.R.id.home) {
            finish()
        } else if (item.itemId == R.id.help_menu_button) {
            val builder: AlertDialog.Builder

            val direction = when (this.resources.configuration.layoutDirection) {
                View.LAYOUT_DIRECTION_RTL -> R.style.DialogTheme_Rtl
                else -> R.style.DialogTheme_Ltr
            }
            builder = AlertDialog.Builder(
                ContextThemeWrapper(this, direction))

            builder
                .setNegativeButton(R.string.ok, MenuItemEnabler(item, 1))
            item.isEnabled = false
            builder.setTitle(builder.context.getText(R.string.proxy_activity_title))
            builder.setMessage(builder.context.getText(R.string.proxy_help_description))
            builder.setCancelable(false)
            val alertDialog = builder.create()

            alertDialog.window?.decorView?.textDirection = View.TEXT_DIRECTION_LOCALE
            alertDialog.show()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Runs only when a bundle exists. After super, the view hierarchy state has been restored, so
     * host reflects the restored destination text.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {

        /*  With the restoration of the instance state, the app restores the data about
            the excluded proxy app. If the host is not a local host, the app does not
            need to change. */

        super.onRestoreInstanceState(savedInstanceState)

        val host = mProxyDestinationInput.text.toString()

        this.excludedProxyPackage =
            savedInstanceState.getString("excludedProxyPackage").toString()
        this.excludedProxyAppName =
            savedInstanceState.getString("excludedProxyAppName").toString()

        if (isLocalHost(host)) {
            if(this.excludedProxyPackage.isNotEmpty()) {
                updateProxyAppInfo(this.excludedProxyPackage)
            }
        }
    }

    /**
     * Runs on every return to the screen, including when the picker closes. For a local host it
     * re-enables the picker button that getProxyApp disabled, and it shows the exclusion section
     * only when a package is set.
     */
    override fun onResume() {

        /*  On resuming this activity, the activity checks if the destination is currently
            a local host. */

        super.onResume()

        val host = mProxyDestinationInput.text.toString()

        if (isLocalHost(host)) {
            proxyAppButton.isEnabled = true
            if(this.excludedProxyPackage.isNotEmpty()) {
                updateProxyAppInfo(this.excludedProxyPackage)
                proxyExclusionSection.visibility = ConstraintLayout.VISIBLE
            }
        }
    }

    /**
     * Uses the same keys onCreate passes to getSavedString, so a recreated activity takes these
     * values ahead of preferences.
     */
    override fun onSaveInstanceState(outState: Bundle) {

        /*  This stores what the user typed and what app they picked. */

        super.onSaveInstanceState(outState)

        outState.putString("excludedProxyPackage", this.excludedProxyPackage)
        outState.putString("excludedProxyAppName", this.excludedProxyAppName)

        outState.putString("proxyPassword", mProxyPasswordInput.text.toString())
        outState.putString("proxyUsername", mProxyUsernameInput.text.toString())
        outState.putString("proxyPort", mProxyPortInput.text.toString())
        outState.putString("proxyDest", mProxyDestinationInput.text.toString())
    }
}
