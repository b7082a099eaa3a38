/*
 * Tests the main activity's WebView shell by calling its WebViewClient and WebChromeClient
 * directly, as the browser engine would, and checking how the activity responds. The tests cover
 * which URLs stay in the WebView and which go to other apps, how load failures fall back to the
 * local page or an error panel, how back is resolved, and how site location prompts are answered.
 * load stands in for a page commit. opened reads and removes the next started activity, so each
 * check sees only the start it caused.
 */
package ir.dordelio.app;

import static ir.dordelio.app.Launcher.screen;
import static ir.dordelio.app.Launcher.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private Activity activity;
  private WebView web;
  private WebViewClient client;
  /**
   * Each answer given to a geolocation callback, as "origin allow", in the order given. An earlier
   * prompt's answer can arrive after later ones, once the permission result comes back.
   */
  private final List<String> answers = new ArrayList<>();

  /** A request as the browser engine hands it to the client. */
  private static WebResourceRequest request(String url, boolean mainFrame, boolean gesture, String method) {
    // Only the URL, frame, gesture and method vary; isRedirect is fixed at false and there are no
    // headers.
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return mainFrame; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return gesture; }
      public String getMethod() { return method; }
      public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  private static WebResourceRequest get(String url) {
    return request(url, true, true, "GET");
  }

  private String opened() {
    Intent intent = shadowOf(activity).getNextStartedActivity();
    // Joins action and data so one assertion checks both; null when no activity was started.
    return intent == null ? null : intent.getAction() + " " + intent.getData();
  }

  private void load(String url) {
    web.loadUrl(url);
    client.onPageStarted(web, url, null);
    client.onPageCommitVisible(web, url);
  }

  private void prompt(String origin) {
    shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt(origin,
      (answered, allow, retain) -> answers.add(answered + " " + allow));
  }


  @Before
  public void launch() throws Exception {
    activity = Launcher.start().get();
    web = views(screen(activity), WebView.class).get(0);
    client = shadowOf(web).getWebViewClient();
  }

  private TextView text(String value) {
    for (TextView view : views(screen(activity), TextView.class))
      if (value.equals(view.getText().toString()))
        return view;
    // Fails the test when no view on screen shows exactly that text.
    throw new AssertionError("no view shows " + value);
  }

  @Test
  public void startLoadsHomeWithAgentAndDropsSplashOnCommit() {
    // launch already ran Launcher.start, so the first load is home and the splash status text is
    // still up.
    assertEquals(Routes.HOME, shadowOf(web).getLastLoadedUrl());
    // Only the suffix is checked; the engine's default agent string comes before it.
    assertTrue(web.getSettings().getUserAgentString()
      .endsWith(" DordeLioNative/1.0 DordeLioHome/1 DordeLioPackage/ir.dordelio.app"));
    TextView status = text("در حال باز کردن خانه…");
    assertTrue(status.isShown());
    client.onPageStarted(web, Routes.HOME, null);
    client.onPageCommitVisible(web, Routes.HOME);
    assertFalse(status.isShown());
  }

  @Test
  public void navigationKeepsTrustedLinksAndHandsOthersOnByGesture() {
    // false keeps a site page inside the WebView. true means the activity took the URL, here
    // sending web links to a viewer, tel to the dialer and mailto to a mail sender.
    assertFalse(client.shouldOverrideUrlLoading(web, get(Routes.SITE + "/tehran")));
    assertTrue(client.shouldOverrideUrlLoading(web, get("https://elsewhere.example/a")));
    assertEquals(Intent.ACTION_VIEW + " https://elsewhere.example/a", opened());
    assertTrue(client.shouldOverrideUrlLoading(web, get("tel:021")));
    assertEquals(Intent.ACTION_DIAL + " tel:021", opened());
    assertTrue(client.shouldOverrideUrlLoading(web, get("mailto:a@b.example")));
    assertEquals(Intent.ACTION_SENDTO + " mailto:a@b.example", opened());
    // Without a user gesture, both the dial link and the package download are refused: the client
    // returns true, but nothing opens and no dialog appears.
    assertTrue(client.shouldOverrideUrlLoading(web, request("tel:021", true, false, "GET")));
    assertTrue(client.shouldOverrideUrlLoading(web, request(Routes.SITE + "/atlas.apk", true, false, "GET")));
    assertEquals(null, opened());
    assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

    // With a gesture, the download asks first; the viewer opens only after the positive button and
    // an idle.
    assertTrue(client.shouldOverrideUrlLoading(web, get(Routes.SITE + "/atlas.apk")));
    assertEquals(null, opened());
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    Launcher.idle();
    assertEquals(Intent.ACTION_VIEW + " " + Routes.SITE + "/atlas.apk", opened());

    // A foreign subresource gets a 403 instead of being fetched. Among subframes, a plain-http one
    // is blocked while an https one on another host may load.
    assertEquals(403, client.shouldInterceptRequest(web, get("https://elsewhere.example/")).getStatusCode());
    assertTrue(client.shouldOverrideUrlLoading(web, request("http://hub.example/frame", false, false, "GET")));
    assertFalse(client.shouldOverrideUrlLoading(web, request("https://maps.example/frame", false, false, "GET")));
  }

  @Test
  public void failedOrSlowHomeFallsBackToLocalPage() throws Exception {
    // A network error on home, after the page started, replaces it with the local page.
    client.onPageStarted(web, Routes.HOME, null);
    client.onReceivedError(web, get(Routes.HOME), null);
    Launcher.idle();
    assertEquals(Routes.OFFLINE, shadowOf(web).getLastLoadedUrl());
    // The local page is served from the app's dashboard.html asset with status 200 and a
    // Content-Security-Policy that starts from allowing nothing.
    WebResourceResponse local = client.shouldInterceptRequest(web, get(Routes.OFFLINE));
    assertEquals(200, local.getStatusCode());
    assertTrue(local.getResponseHeaders().get("Content-Security-Policy").startsWith("default-src 'none'"));
    assertEquals(new String(activity.getAssets().open("dashboard.html").readAllBytes(), "UTF-8"),
      new String(local.getData().readAllBytes(), "UTF-8"));

    // A home load that starts but never commits also falls back, within twenty seconds of looper
    // time.
    web.loadUrl(Routes.HOME);
    client.onPageStarted(web, Routes.HOME, null);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
    assertEquals(Routes.OFFLINE, shadowOf(web).getLastLoadedUrl());
  }

  @Test
  public void otherFailuresShowErrorPanel() {
    TextView retry = text("تلاش دوباره");
    TextView home = text("بازگشت به خانه");
    String page = Routes.SITE + "/tehran";
    load(page);
    // An HTTP error callback carrying 200 leaves the page alone, while a 404 swaps the WebView for
    // the error panel.
    client.onReceivedHttpError(web, get(page), new WebResourceResponse("text/html", "UTF-8", 200, "OK", null, null));
    assertFalse(retry.isShown());
    client.onReceivedHttpError(web, get(page), new WebResourceResponse("text/html", "UTF-8", 404, "Not Found", null, null));
    assertTrue(retry.isShown());
    assertFalse(web.isShown());
    // Retry reloads the same page and shows the WebView again.
    retry.performClick();
    assertEquals(page, shadowOf(web).getLastLoadedUrl());
    assertTrue(web.isShown());

    client.onPageStarted(web, page, null);
    // After a network error, the home button loads the home page rather than retrying.
    client.onReceivedError(web, get(page), null);
    home.performClick();
    assertEquals(Routes.HOME, shadowOf(web).getLastLoadedUrl());

    load(page);
    boolean[] cancelled = {false};
    // The SSL error is cancelled rather than proceeded with, a toast explains it, and only the
    // home button is offered, not retry.
    client.onReceivedSslError(web, new SslErrorHandler() {
      @Override public void cancel() { cancelled[0] = true; }
    }, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, page));
    assertTrue(cancelled[0]);
    assertEquals("برقراری ارتباط امن با سایت ممکن نشد.", ShadowToast.getTextOfLatestToast());
    assertTrue(home.isShown());
    assertFalse(retry.isShown());
  }

  @Test
  public void backAsksPageThenHistoryThenHomeThenLeaves() {
    String page = Routes.SITE + "/tehran";
    // While the error panel is up and there is no history, back closes the panel and goes home;
    // with history, it goes back instead.
    load(page);
    client.onReceivedError(web, get(page), null);
    activity.onBackPressed();
    assertTrue(web.isShown());
    assertEquals(Routes.HOME, shadowOf(web).getLastLoadedUrl());
    shadowOf(web).setCanGoBack(true);
    load(page);
    client.onReceivedError(web, get(page), null);
    activity.onBackPressed();
    assertEquals(1, shadowOf(web).getGoBackInvocations());

    load(page);
    activity.onBackPressed();
    // On a loaded page, back first asks the page through script. "true" means the page handled it
    // and history is left alone, while "false" lets the activity go back.
    assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("atlasCityCancel"));
    shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    assertEquals(1, shadowOf(web).getGoBackInvocations());
    activity.onBackPressed();
    shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    assertEquals(2, shadowOf(web).getGoBackInvocations());

    shadowOf(web).setCanGoBack(false);
    // With no history, the fallback is home and the activity stays open; only on the local page
    // does a "false" answer finish it.
    activity.onBackPressed();
    shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    assertEquals(Routes.HOME, shadowOf(web).getLastLoadedUrl());
    assertFalse(activity.isFinishing());
    load(Routes.OFFLINE);
    activity.onBackPressed();
    shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    assertTrue(activity.isFinishing());
  }

  @Test
  public void sitePromptAsksForLocationAndPassesAnswer() {
    prompt("https://hub.example");
    // The first prompt requests the location permission with request code 24 and holds its
    // callback until the result arrives.
    assertEquals(24, shadowOf(activity).getLastRequestedPermission().requestCode);
    // While that request is pending, further prompts, for the same origin or another, are answered
    // false at once.
    prompt("https://hub.example");
    prompt("https://www.hub.example");
    assertEquals(List.of("https://hub.example false", "https://www.hub.example false"), answers);
    // The denial answers the held prompt with false, and a later prompt answered by a grant gets
    // true.
    Launcher.answerPermission(activity, PackageManager.PERMISSION_DENIED);
    assertEquals("https://hub.example false", answers.get(2));
    prompt("https://hub.example");
    Launcher.answerPermission(activity, PackageManager.PERMISSION_GRANTED);
    assertEquals("https://hub.example true", answers.get(3));

    // Once the local page is showing, a prompt is answered false straight away, adding a fifth
    // answer with no permission result delivered.
    load(Routes.OFFLINE);
    prompt("https://hub.example");
    assertEquals(5, answers.size());
    assertEquals("https://hub.example false", answers.get(4));
  }
}
