/*
 * Shows a bundled HTML page, chosen by an intent extra and localized by a language-tag string
 * resource, in a WebView. onCreate inflates the layout first; if that throws, it shows a
 * non-cancelable error dialog and stops. Otherwise it maps /assets/ and /res/ on one domain
 * through a WebViewAssetLoader, hands that to LocalAssetWebViewClient, loads the page and titles
 * the action bar from it.
 */
package com.selralor.eclipsevpn.coreui.settings

import android.content.res.AssetManager
import android.os.Build
import android.os.Bundle
import android.text.SpannableString
import android.text.util.Linkify
import android.view.ContextThemeWrapper
import android.view.View
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import androidx.webkit.WebViewAssetLoader
import base.BaseActivity
import com.selralor.EclipseVPN.R
import app.ui.handlers.MultiDialogClickListener
import settings.listeners.LocalAssetWebViewClient
import java.util.Locale

class WebViewActivity : BaseActivity() {
    override fun getAssets(): AssetManager {
        // On API 23 and below the resources' AssetManager is used instead of the activity's
        return if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M){
            resources.assets
        }else{
            super.getAssets()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(R.style.AppTheme_SomeBar)
        // Any exception while inflating the layout leads to the error dialog, and the return at
        // the end of this branch keeps findViewById from running against a layout that was never
        // set.
        try {
            setContentView(R.layout.display_activity)
        } catch (ex: Exception){
            val resourceId: Int
            // The dialog theme follows the current layout direction, so right-to-left locales get
            // the Rtl style.
            if (resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                resourceId = R.style.DialogTheme_Rtl
            }else{
                resourceId = R.style.DialogTheme_Ltr
            }
            val builder = AlertDialog.Builder(ContextThemeWrapper(this, resourceId))
            builder.setPositiveButton(R.string.ok, MultiDialogClickListener(this, 2))
            val message = SpannableString(getString(R.string.unable_to_display_web_view_message))
            Linkify.addLinks(message, Linkify.WEB_URLS)
            builder.setTitle(getString(R.string.unable_to_display_web_view_title))
                .setMessage(message)
                .setCancelable(false)
                .create().let {
                    it?.let {mDialog ->
                        mDialog.window?.decorView?.textDirection = View.TEXT_DIRECTION_LOCALE
                        mDialog.show()
                    }
                }
            return
        }
        val webView: WebView = findViewById(R.id.htmlContentView)
        val assetLoader = WebViewAssetLoader.Builder()
            .setDomain("appassets.androidplatform.net")
            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(this))
            .addPathHandler("/res/", WebViewAssetLoader.ResourcesPathHandler(this))
            .build()

        webView.webViewClient = LocalAssetWebViewClient(assetLoader)

        // A missing extra falls back to the key NOTFOUND, which is still passed to
        // WebPage.fromKey.
        val page = WebPage.fromKey(intent.getStringExtra("SelectPageKey") ?: "NOTFOUND")
        val tTitle = page.titleResId
        val selectedPage: String = getString(R.string.current_language_tag)
        webView.loadUrl("https://appassets.androidplatform.net/assets/html/${page.fileName.lowercase(
            Locale.ROOT)}_${selectedPage}.html")
        with (supportActionBar) {
            this?.setDisplayHomeAsUpEnabled(true)
        }
        with (supportActionBar) {
            this?.title = getString(tTitle)
        }
    }

    companion object {
        const val DEFAULT_INT = 0
    }
}
