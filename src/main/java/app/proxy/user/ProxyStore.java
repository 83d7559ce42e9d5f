package app.proxy.user;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import app.core.ProxyBase;
import app.proxy.HttpProxy;
import app.proxy.Socks4Proxy;
import app.proxy.Socks5Proxy;

import java.net.InetSocketAddress;

import prefs.PrefKeys;

/**
 * The proxy the user saved on the proxy settings screen: proxyDest, proxyPort (a String),
 * proxyUsername, proxyPassword and the proxyType the check found.
 */
public final class ProxyStore {
    public static final int TYPE_HTTP = 0;
    public static final int TYPE_HTTPS = 1;
    public static final int TYPE_SOCKS4 = 2;
    public static final int TYPE_SOCKS5 = 3;

    /** The saved proxy as a hop, or null when the proxy is off, unset, or of no known type. */
    public ProxyBase load(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String host = preferences.getString("proxyDest", "");
        String portText = preferences.getString("proxyPort", "");
        String username = preferences.getString("proxyUsername", "");
        String password = preferences.getString("proxyPassword", "");
        int type = preferences.getInt("proxyType", -1);
        if (!PrefKeys.get(preferences, PrefKeys.PROXY) || host == null || host.isEmpty()) {
            return null;
        }
        int port;
        try {
            port = Integer.parseInt(portText);
        } catch (NumberFormatException e) {
            return null;
        }
        if (port < 1 || port > 65535) {
            return null;
        }
        InetSocketAddress address = new InetSocketAddress(host, port);
        switch (type) {
            case TYPE_HTTP:
                return new HttpProxy(address, username, password);
            case TYPE_HTTPS:
                return new HttpProxy.HttpsProxy(address, username, password);
            case TYPE_SOCKS4:
                return new Socks4Proxy(address);
            case TYPE_SOCKS5:
                return new Socks5Proxy(address, username, password);
            default:
                return null;
        }
    }
}
