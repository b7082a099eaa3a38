/*
 * Runs a single WebView shell around a web home page and builds its whole view tree in code: a
 * dark welcome screen, a thin progress bar at the top, a hidden error panel, and a browser added
 * underneath them after the first frame. Every load goes through navigate, which only loads URLs
 * that Routes.trusted accepts. SiteClient records the page being loaded, arms a 20 second timeout
 * for dashboard pages, and passes main-frame failures to showFailure, which either switches to the
 * bundled local page or shows the error panel. The failed and pendingBack flags and the held
 * geolocation callback tie the two clients, back handling and permission results together, while
 * HomeLocator is told about attach, detach, pause, resume and permission events.
 */
package ir.dordelio.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public final class MainActivity extends Activity {
  private static final int MATCH = FrameLayout.LayoutParams.MATCH_PARENT;
  private static final int WRAP = FrameLayout.LayoutParams.WRAP_CONTENT;
  private static final int DARK = 0xff091823;
  /**
   * Request code for the coarse-location request; onRequestPermissionsResult matches on it.
   */
  private static final int CITY_PERMISSION = 24;
  private static final String HOME_URL = Routes.HOME;
  // Served from the bundled dashboard asset instead of the network
  private static final String LOCAL_HOME = Routes.OFFLINE;

  private WebView web;
  private FrameLayout root;
  private ProgressBar progress;
  private LinearLayout welcome;
  private LinearLayout errorView;
  private TextView errorText;
  private Button retryButton;
  private Button homeButton;
  private String retryUrl;
  private String currentUrl;
  private boolean failed;
  private boolean pendingBack;
  private GeolocationPermissions.Callback geoCallback;
  private String geoOrigin;
  /**
   * Posted 20 seconds after a dashboard page starts loading. Commit, finish and failure all remove
   * it, so it only runs while that page is still loading. It then fails the page with retry
   * allowed, which for a dashboard sends showFailure to the local page.
   */
  private final Runnable timeout = () -> {
    if (web != null && !failed && Routes.dashboard(currentUrl))
      showFailure(currentUrl, true);
  };

  /**
   * Suffix added to the default user agent, made from this app's version name, version code and
   * package name. The lookup is for the app's own package, so a missing package becomes an
   * unchecked exception instead of being handled.
   */
  private String appAgent() {
    try {
      PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
      return " DordeLioNative/" + info.versionName + " DordeLioHome/" + info.versionCode + " DordeLioPackage/" + getPackageName();
    } catch (PackageManager.NameNotFoundException error) {
      throw new IllegalStateException(error);
    }
  }

  /**
   * Draws edge to edge and pads root by the combined system bar, cutout and keyboard insets, so
   * every child stays in the visible area. Returning CONSUMED keeps the children from applying the
   * same insets again.
   */
  private void applyInsets() {
    getWindow().setDecorFitsSystemWindows(false);
    root.setOnApplyWindowInsetsListener((view, insets) -> {
      Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
      view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
      return WindowInsets.CONSUMED;
    });
  }

  /**
   * Replaces the browser UI with RecoveryHome and gives it openExternal for links. Clearing
   * pendingBack keeps a back press from being ignored afterwards.
   */
  private void browserUnavailable() {
    pendingBack = false;
    progress.setVisibility(View.GONE);
    welcome.setVisibility(View.GONE);
    errorView.setVisibility(View.GONE);
    root.addView(new RecoveryHome(this, this::openExternal), new FrameLayout.LayoutParams(MATCH, MATCH));
  }

  /**
   * Answers the held prompt at most once, because the fields are cleared before invoke. Access is
   * granted only if the origin still matches the page now in the WebView, so a prompt left over
   * from an earlier page is denied. The last argument false means the answer is not retained.
   */
  private void completeGeo(boolean allowed) {
    GeolocationPermissions.Callback callback = geoCallback;
    if (callback == null)
      return;
    String origin = geoOrigin;
    geoCallback = null;
    geoOrigin = null;
    callback.invoke(origin, allowed && web != null && Routes.sameOrigin(origin, web.getUrl()), false);
  }

  /**
   * Turns on script, DOM storage and geolocation. Turns off file and content access, mixed
   * content, pop-up windows and third-party cookies. Downloads from trusted URLs ask for
   * confirmation, and all others only show a toast.
   */
  private void configureWebView() {
    WebSettings settings = web.getSettings();
    settings.setUserAgentString(settings.getUserAgentString() + appAgent());
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setGeolocationEnabled(true);
    settings.setUseWideViewPort(true);
    settings.setLoadWithOverviewMode(true);
    settings.setBuiltInZoomControls(true);
    settings.setDisplayZoomControls(false);
    settings.setJavaScriptCanOpenWindowsAutomatically(false);
    settings.setSupportMultipleWindows(false);
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setAllowFileAccessFromFileURLs(false);
    settings.setAllowUniversalAccessFromFileURLs(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    // The safe-browsing setter only exists from API 26.
    if (Build.VERSION.SDK_INT >= 26)
      settings.setSafeBrowsingEnabled(true);
    CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
    web.setWebViewClient(new SiteClient());
    web.setWebChromeClient(new Chrome());
    web.setDownloadListener((url, userAgent, disposition, mime, length) -> {
      if (Routes.trusted(url))
        confirmDownload(Uri.parse(url));
      else
        toast("این فایل را در مرورگر دریافت کنید.");
    });
  }

  /**
   * Confirms before passing the link to openExternal. The guard is there because a dialog cannot
   * be shown for an activity that is finishing or destroyed.
   */
  private void confirmDownload(Uri uri) {
    if (isFinishing() || isDestroyed())
      return;
    new AlertDialog.Builder(this)
      .setTitle("دریافت فایل از اطلس")
      .setMessage("برای دریافت فایل، صفحه در مرورگر گوشی باز شود؟")
      .setPositiveButton("باز کردن", (dialog, which) -> openExternal(uri))
      .setNegativeButton("انصراف", null)
      .show();
  }

  /**
   * Starts hidden; showFailure sets its text and decides whether retry is shown. Both buttons go
   * through navigate, so they still pass the trust check.
   */
  private void createErrorView() {
    errorView = new LinearLayout(this);
    errorView.setOrientation(LinearLayout.VERTICAL);
    errorView.setGravity(Gravity.CENTER);
    errorView.setPadding(dp(24), dp(16), dp(24), dp(16));
    errorView.setBackgroundColor(DARK);
    errorView.setVisibility(View.GONE);

    errorText = new TextView(this);
    errorText.setTextSize(17);
    errorText.setGravity(Gravity.CENTER);
    errorText.setTextColor(0xffe6f4f3);
    errorText.setPadding(0, 0, 0, dp(14));
    errorView.addView(errorText, new LinearLayout.LayoutParams(MATCH, WRAP));

    retryButton = new Button(this);
    retryButton.setText("تلاش دوباره");
    retryButton.setOnClickListener(button -> navigate(retryUrl));
    errorView.addView(retryButton, new LinearLayout.LayoutParams(MATCH, WRAP));

    homeButton = new Button(this);
    homeButton.setText("بازگشت به خانه");
    homeButton.setOnClickListener(button -> navigate(HOME_URL));
    errorView.addView(homeButton, new LinearLayout.LayoutParams(MATCH, WRAP));
    root.addView(errorView, new FrameLayout.LayoutParams(MATCH, MATCH));
  }

  /**
   * Splash that covers the WebView until the current page commits or finishes. While it is
   * visible, handleBack closes the activity.
   */
  private void createWelcome() {
    welcome = new LinearLayout(this);
    welcome.setBackgroundColor(DARK);
    welcome.setOrientation(LinearLayout.VERTICAL);
    welcome.setGravity(Gravity.CENTER);
    ImageView icon = new ImageView(this);
    icon.setImageResource(getApplicationInfo().icon);
    welcome.addView(icon, new LinearLayout.LayoutParams(dp(88), dp(88)));
    TextView title = new TextView(this);
    title.setText("اطلس هوشمند ایران");
    title.setGravity(Gravity.CENTER);
    title.setTextSize(20);
    title.setTextColor(0xffeffffc);
    title.setPadding(0, dp(18), 0, dp(10));
    welcome.addView(title);
    TextView status = new TextView(this);
    status.setText("در حال باز کردن خانه…");
    status.setTextColor(0xff9edfd7);
    status.setGravity(Gravity.CENTER);
    status.setTextSize(14);
    welcome.addView(status);
    root.addView(welcome, new FrameLayout.LayoutParams(MATCH, MATCH));
  }

  /**
   * Converts dp to pixels and rounds, for example 24 dp at density 2.75 gives 66 px.
   */
  private int dp(int size) {
    return Math.round(size * getResources().getDisplayMetrics().density);
  }

  /**
   * Checks run in priority order. With no browser or with the splash showing, the activity closes.
   * While a page script is still answering, further presses are dropped. With the error panel
   * showing, it goes back in history or home. Otherwise the page gets the first chance to handle
   * back.
   */
  private void handleBack() {
    if (web == null || welcome.getVisibility() == View.VISIBLE)
      finish();
    else if (pendingBack)
      return;
    else if (errorView.getVisibility() == View.VISIBLE) {
      errorView.setVisibility(View.GONE);
      web.setVisibility(View.VISIBLE);
      if (web.canGoBack())
        web.goBack();
      else
        navigate(HOME_URL);
    } else {
      pendingBack = true;
      // The script closes an open dialog, the expanded nav menu, a filled search or the city
      // cancel control, and returns true if it did one of these. The callback receives the JSON
      // result, so the string "true" means the page handled the press.
      web.evaluateJavascript("(function(){var d=document.querySelector('dialog[open]');if(d){d.close();return true;}var n=document.querySelector('#navToggle[aria-expanded=true]');if(n){n.click();return true;}var q=document.querySelector('#q');if(q&&q.value&&document.querySelector('#results')){q.value='';q.dispatchEvent(new Event('input'));q.blur();return true;}var c=document.querySelector('#atlasCityCancel');if(c&&c.offsetWidth){c.click();return true;}return false;})()", value -> {
        pendingBack = false;
        // The WebView may have been destroyed while the script was running.
        if (web == null || "true".equals(value))
          return;
        if (web.canGoBack())
          web.goBack();
        else if (Routes.dashboard(currentUrl) || LOCAL_HOME.equals(currentUrl))
          finish();
        else
          navigate(HOME_URL);
      });
    }
  }

  /**
   * Untrusted URLs are dropped without feedback. Otherwise the error panel is hidden before
   * loading so the new page is visible.
   */
  private void navigate(String url) {
    if (web != null && Routes.trusted(url)) {
      errorView.setVisibility(View.GONE);
      web.setVisibility(View.VISIBLE);
      web.loadUrl(url);
    }
  }

  private void openExternal(Uri uri) {
    String scheme = uri.getScheme();
    String action;
    if ("https".equals(scheme) && uri.getHost() != null && uri.getUserInfo() == null)
      action = Intent.ACTION_VIEW;
    else if ("tel".equals(scheme))
      action = Intent.ACTION_DIAL;
    else if ("mailto".equals(scheme))
      action = Intent.ACTION_SENDTO;
    else
      return;
    // If no app can handle the link or starting it is refused, a toast is shown instead of
    // crashing.
    try {
      startActivity(new Intent(action, uri));
    } catch (ActivityNotFoundException | SecurityException error) {
      toast("برنامهٔ مناسب برای باز کردن این پیوند پیدا نشد.");
    }
  }

  private void registerBack() {
    // Predictive back on API 33 and later; onBackPressed handles older releases.
    getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::handleBack);
  }

  /**
   * Acts once per load, because failed is only reset in onPageStarted. A failed dashboard load
   * switches to the local page in a posted task. The task is skipped if another page has started
   * in the meantime, since that resets failed.
   */
  private void showFailure(String url, boolean canRetry) {
    if (web == null || failed)
      return;
    failed = true;
    web.removeCallbacks(timeout);
    web.stopLoading();
    progress.setVisibility(View.GONE);
    if (Routes.dashboard(url)) {
      web.post(() -> {
        if (failed)
          navigate(LOCAL_HOME);
      });
      return;
    }
    // A failed non-GET request, or a failure of the local page itself, retries home. In that case
    // the retry button is hidden because the home button does the same thing.
    retryUrl = canRetry && Routes.trusted(url) && !LOCAL_HOME.equals(url) ? url : HOME_URL;
    welcome.setVisibility(View.GONE);
    retryButton.setVisibility(HOME_URL.equals(retryUrl) ? View.GONE : View.VISIBLE);
    errorText.setText("صفحه باز نشد. اتصال اینترنت را بررسی کنید یا به خانه برگردید.");
    // INVISIBLE keeps the WebView laid out under the panel so its history stays usable.
    web.setVisibility(View.INVISIBLE);
    errorView.setVisibility(View.VISIBLE);
  }

  /**
   * If the WebView constructor throws, the recovery screen is shown instead. Index 0 puts the
   * browser below the splash, progress bar and error panel.
   */
  private void startBrowser() {
    if (isFinishing() || isDestroyed())
      return;
    try {
      web = new WebView(this);
    } catch (RuntimeException error) {
      browserUnavailable();
      return;
    }
    web.setBackgroundColor(DARK);
    root.addView(web, 0, new FrameLayout.LayoutParams(MATCH, MATCH));
    configureWebView();
    navigate(HOME_URL);
  }

  private void toast(String message) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
  }

  @Override
  public void onBackPressed() {
    handleBack();
  }

  @Override protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    root = new FrameLayout(this);
    root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
    root.setBackgroundColor(DARK);
    if (Build.VERSION.SDK_INT >= 30)
      applyInsets();
    createWelcome();

    progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
    progress.setMax(100);
    progress.setContentDescription("در حال بارگذاری اطلس");
    root.addView(progress, new FrameLayout.LayoutParams(MATCH, dp(4), Gravity.TOP));
    createErrorView();
    setContentView(root);
    if (Build.VERSION.SDK_INT >= 33)
      registerBack();
    // The browser is created after the next animation frame plus one more post, so the splash is
    // drawn first.
    root.postOnAnimation(() -> root.post(this::startBrowser));
  }

  /**
   * Denies any pending prompt first. web is set to null before destroy, so callbacks that check it
   * stop touching the dead view.
   */
  @Override protected void onDestroy() {
    completeGeo(false);
    WebView browser = web;
    HomeLocator.detach(browser);
    if (browser != null) {
      web = null;
      browser.removeCallbacks(timeout);
      browser.stopLoading();
      root.removeView(browser);
      browser.destroy();
    }
    super.onDestroy();
  }

  /**
   * Pauses HomeLocator and the WebView together with the activity.
   */
  @Override protected void onPause() {
    HomeLocator.pause(web);
    if (web != null)
      web.onPause();
    super.onPause();
  }

  @Override
  public void onRequestPermissionsResult(
    int requestCode, String[] permissions, int[] grants
  ) {
    super.onRequestPermissionsResult(requestCode, permissions, grants);
    // HomeLocator receives every permission result, including request codes other than
    // CITY_PERMISSION.
    HomeLocator.permission(web, requestCode);
    // An empty grants array, as with a cancelled request, counts as a denial.
    if (requestCode == CITY_PERMISSION)
      completeGeo(grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED);
  }

  /**
   * Resumes HomeLocator and the WebView, matching onPause.
   */
  @Override protected void onResume() {
    super.onResume();
    HomeLocator.resume(web);
    if (web != null)
      web.onResume();
  }

  private final class SiteClient extends WebViewClient {
    /**
     * Returns true when the WebView must not load the URI itself. Downloads are always taken over,
     * and trusted URLs load normally. activate, which is the request's gesture flag, decides
     * whether the side effects happen, so a redirect without a gesture is blocked without opening
     * a dialog or another app.
     */
    private boolean interceptNavigation(Uri uri, boolean activate) {
      if (Routes.download(uri)) {
        if (activate)
          confirmDownload(uri);
        return true;
      }
      if (Routes.trusted(uri.toString()))
        return false;
      if (activate)
        openExternal(uri);
      return true;
    }

    /**
     * Hides the splash as soon as the current page first paints, unless that load already failed.
     */
    @Override public void onPageCommitVisible(WebView view, String url) {
      HomeLocator.attach(MainActivity.this, view, url);
      if (url.equals(currentUrl) && !failed) {
        view.removeCallbacks(timeout);
        welcome.setVisibility(View.GONE);
      }
    }

    @Override public void onPageFinished(WebView view, String url) {
      // The view == web check ignores callbacks from a WebView that has been replaced. Clearing
      // history on the home pages makes a later back press finish the activity rather than return
      // to earlier pages.
      if (!failed && url.equals(currentUrl) && view == web) {
        HomeLocator.attach(MainActivity.this, view, url);
        welcome.setVisibility(View.GONE);
        view.removeCallbacks(timeout);
        progress.setVisibility(View.GONE);
        if (Routes.dashboard(url) || LOCAL_HOME.equals(url))
          view.clearHistory();
      }
    }

    /**
     * Each new main load clears the failure flag, denies a prompt left from the previous page and
     * restarts the timeout, but only for dashboard URLs.
     */
    @Override public void onPageStarted(WebView view, String url, Bitmap icon) {
      HomeLocator.detach(view);
      if (view == web) {
        completeGeo(false);
        view.removeCallbacks(timeout);
        failed = false;
        currentUrl = url;
        progress.setVisibility(View.VISIBLE);
        if (Routes.dashboard(url))
          view.postDelayed(timeout, 20000);
      }
    }

    @Override
    public void onReceivedError(
      WebView view, WebResourceRequest request, WebResourceError error
    ) {
      // Only main-frame errors count. Retry is offered only for GET, so a form submission is not
      // sent again.
      if (request.isForMainFrame())
        showFailure(request.getUrl().toString(), "GET".equals(request.getMethod()));
    }

    @Override
    public void onReceivedHttpError(
      WebView view, WebResourceRequest request, WebResourceResponse response
    ) {
      // Only statuses of 400 and above count as failures.
      if (request.isForMainFrame() && response.getStatusCode() >= 400)
        showFailure(request.getUrl().toString(), "GET".equals(request.getMethod()));
    }

    @Override
    public void onReceivedSslError(
      WebView view, SslErrorHandler handler, SslError error
    ) {
      // Every certificate error is refused. The error panel appears only when the failing URL is
      // the current page, so failed subresources just fail quietly.
      handler.cancel();
      if (error.getUrl() != null && error.getUrl().equals(currentUrl)) {
        toast("برقراری ارتباط امن با سایت ممکن نشد.");
        showFailure(currentUrl, false);
      }
    }

    /**
     * Returning true stops the system from killing the app. The dead WebView is removed and
     * destroyed, then the recovery screen replaces it; a WebView other than the current one only
     * gets the acknowledgement.
     */
    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
      HomeLocator.detach(view);
      if (web != view)
        return true;
      geoCallback = null;
      geoOrigin = null;
      view.removeCallbacks(timeout);
      web = null;
      root.removeView(view);
      view.destroy();
      browserUnavailable();
      return true;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(
      WebView view, WebResourceRequest request
    ) {
      // Subresource requests are left to the WebView unchanged.
      if (!request.isForMainFrame())
        return null;
      String url = request.getUrl().toString();
      // Serves the local page from the dashboard.html asset with no-store caching and a CSP that
      // allows inline script and style, data images and nothing else. If the asset cannot be
      // opened, an empty 500 response is returned.
      if (LOCAL_HOME.equals(url) && "GET".equals(request.getMethod())) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Cache-Control", "no-store");
        headers.put(
          "Content-Security-Policy",
          "default-src 'none'; script-src 'unsafe-inline'; style-src 'unsafe-inline'; img-src data:; base-uri 'none'; form-action 'none'; frame-ancestors 'none'"
        );
        try {
          return new WebResourceResponse(
            "text/html", "UTF-8", 200, "OK", headers,
            getAssets().open("dashboard.html")
          );
        } catch (IOException error) {
          return new WebResourceResponse(
            "text/plain", "UTF-8", 500, "Asset missing", headers,
            new ByteArrayInputStream(new byte[0])
          );
        }
      }
      // A main-frame request to an untrusted URL gets an empty 403 instead of reaching the
      // network.
      if (!Routes.trusted(url))
        return new WebResourceResponse(
          "text/plain", "UTF-8", 403, "Blocked", null,
          new ByteArrayInputStream(new byte[0])
        );
      return null;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      // Subframe navigations are blocked unless they use https.
      if (!request.isForMainFrame())
        return !"https".equals(request.getUrl().getScheme());
      // The gesture flag decides whether interceptNavigation may open dialogs or other apps.
      return interceptNavigation(request.getUrl(), request.hasGesture());
    }

    @SuppressWarnings("deprecation")
    @Override public boolean shouldOverrideUrlLoading(WebView view, String rawUrl) {
      Uri uri = Uri.parse(rawUrl);
      if (Routes.download(uri)) {
        confirmDownload(uri);
        return true;
      }
      if (Routes.trusted(rawUrl))
        return false;
      String scheme = uri.getScheme();
      if ("https".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme)) {
        new AlertDialog.Builder(MainActivity.this)
          .setMessage("پیوند در برنامهٔ دیگری باز شود؟")
          .setPositiveButton("باز کردن", (dialog, which) -> openExternal(uri))
          .setNegativeButton("انصراف", null)
          .show();
      }
      return true;
    }
  }

  private final class Chrome extends WebChromeClient {
    /**
     * Drops the held callback without answering it.
     */
    @Override public void onGeolocationPermissionsHidePrompt() {
      geoCallback = null;
      geoOrigin = null;
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(
      String origin, GeolocationPermissions.Callback callback
    ) {
      // Handles one prompt at a time, and only for the origin of the current page when that page
      // is not the local home; anything else is denied at once. If location permission is already
      // held, it answers immediately; otherwise the answer comes from onRequestPermissionsResult.
      if (web != null && geoCallback == null && Routes.sameOrigin(origin, web.getUrl())
          && !LOCAL_HOME.equals(web.getUrl())) {
        geoOrigin = origin;
        geoCallback = callback;
        if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
            == PackageManager.PERMISSION_GRANTED)
          completeGeo(true);
        else
          requestPermissions(
            new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
            CITY_PERMISSION
          );
        return;
      }
      callback.invoke(origin, false, false);
    }

    /**
     * The bar hides at 100, and onPageStarted shows it again for the next load.
     */
    @Override public void onProgressChanged(WebView view, int progressValue) {
      progress.setProgress(progressValue);
      if (progressValue == 100)
        progress.setVisibility(View.GONE);
    }
  }
}
