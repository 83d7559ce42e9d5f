package settings.listeners;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.webkit.WebViewClientCompat;

import java.util.Iterator;

import routing.AssetRoutes;

/**
 * This lets us serve assets from inside a WebView, using shouldInterceptRequest. The routing is
 * configurable via {@link AssetRoutes}.
 */
public final class LocalAssetWebViewClient extends WebViewClientCompat {
  public final AssetRoutes routes;

  public LocalAssetWebViewClient(AssetRoutes routes) {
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
    Iterator<AssetRoutes.Matcher> iterator = routes.matchers.iterator();
    while (iterator.hasNext()) {
      AssetRoutes.Matcher matcher = iterator.next();
      AssetRoutes.Handler handler = null;
      // http is only served where the route allows it; other schemes never match
      if ((!url.getScheme().equals("http") || matcher.allowHttp)
          && (url.getScheme().equals("http") || url.getScheme().equals("https"))
          && url.getAuthority().equals(matcher.authority)
          && url.getPath().startsWith(matcher.path)) {
        handler = matcher.handler;
      }
      if (handler == null) {
        continue;
      }
      // replaceFirst treats matcher.path as a regular expression and strips only the first match.
      // For path /assets/ and /assets/a.css the handler gets a.css.
      WebResourceResponse response = handler.handle(url.getPath().replaceFirst(matcher.path, ""));
      if (response != null) {
        return response;
      }
    }
    // Null lets the WebView load the request itself.
    return null;
  }
}
