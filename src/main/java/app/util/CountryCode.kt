package app.util

import android.content.Context
import app.locale.TlsHelper

/** The language key of the region display names (RegionDisplayName.language) for this context. */
fun getCountryCode(context: Context): String = TlsHelper.getLanguageTag(context)
