package settings.listeners;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.webkit.WebViewClientCompat;

import java.util.Iterator;

import androidx.webkit.WebViewAssetLoader;

/**
 * This lets us serve assets from inside a WebView, using shouldInterceptRequest. The routing is
 * configurable via {@link AssetRoutes}.
 */
public final class LocalAssetWebViewClient extends WebViewClientCompat {
  public final WebViewAssetLoader routes;

  public LocalAssetWebViewClient(WebViewAssetLoader routes) {
    this.routes = routes;
  }

  /**
   * {@inheritDoc}
   * <p>
   * Requests that match one of our routes are answered by that route's handler.
   *
   * @param view    {@inheritDoc}
   * @param request {@inheritDoc}
   * @return a {@link WebResourceResponse} (if the request matches one of our routes).
   */
  @Override
  public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
    Uri url = request.getUrl();
    // Routes are tried in list order. The first handler to return a non-null response wins;
    // otherwise the next matching route is tried.
      // http is only served where the route allows it; other schemes never match
      WebResourceResponse response = routes.shouldInterceptRequest(url);
      if (response != null) {
        return response;
      }
    // Null lets the WebView load the request itself.
    return null;
  }
}
