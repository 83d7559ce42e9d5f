package com.selralor.eclipsevpn.coreui.settings;

import com.selralor.EclipseVPN.R;

/**
 * The bundled pages WebViewActivity shows, named by the "SelectPageKey" extra. Each page is the
 * asset html/&lt;fileName lowercased&gt;_&lt;language tag&gt;.html.
 */
public enum WebPage {
    TROUBLESHOOTING(R.string.troubleshooting_title, "Troubleshooting"),
    PRIVACY(R.string.privacy_title, "Privacy"),
    NOTFOUND(R.string.page_not_found_title, "NotFound");

    public final int titleResId;
    public final String fileName;

    WebPage(int titleResId, String fileName) {
        this.titleResId = titleResId;
        this.fileName = fileName;
    }

    /** The page whose name is key; an unknown key gives NOTFOUND. */
    public static WebPage fromKey(String key) {
        for (WebPage page : values()) {
            if (page.name().equals(key)) {
                return page;
            }
        }
        return NOTFOUND;
    }
}
