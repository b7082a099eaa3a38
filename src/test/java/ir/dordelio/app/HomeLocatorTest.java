/*
 * Drives the home-page locator end to end under Robolectric. Each test starts the app through
 * Launcher, commits a page in the WebView and answers the injected script. It then talks to the
 * page over the last created message port with "verb|id" commands and reads back "id|state"
 * replies. Location comes from the shadow location manager, either as a last known fix or as
 * simulated updates, and permission answers go through Launcher.answerPermission. The controller
 * is kept so tests can pause and resume the activity; replies with id 0 arrive unprompted on
 * resume.
 */
package ir.dordelio.app;

import static ir.dordelio.app.Launcher.screen;
import static ir.dordelio.app.Launcher.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebMessage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class HomeLocatorTest {
  private ActivityController<? extends Activity> controller;
  private Activity activity;
  private WebView web;
  private WebViewClient client;
  private ShadowLocationManager location;
  /**
   * The page's end of the message channel, set only by open and only when the locator attached.
   */
  private RoboWebMessagePort page;

  @Before
  public void launch() throws Exception {
    controller = Launcher.start();
    activity = controller.get();
    web = views(screen(activity), WebView.class).get(0);
    client = shadowOf(web).getWebViewClient();
    location = shadowOf(activity.getSystemService(LocationManager.class));
    // Location services and the GPS provider start enabled, so find reaches the search state
    // unless a test turns them off.
    location.setLocationEnabled(true);
    location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
  }

  /** Commits the page, and as the engine answers the injected script and hands on the port. */
  private void open(String url) {
    web.loadUrl(url);
    client.onPageStarted(web, url, null);
    client.onPageCommitVisible(web, url);
    // A null tag means the locator did not attach to this URL, so no script was injected and there
    // is no port to pick up.
    if (web.getTag() == null)
      return;
    // Answering "true" to the injected script's callback is what lets the channel be picked up.
    // The newest port pair is used because open can run several times in one test.
    shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    List<RoboWebMessagePort[]> ports = shadowOf(web).getCreatedPorts();
    page = ports.get(ports.size() - 1)[1];
  }

  private List<String> say(String command) {
    page.postMessage(new WebMessage(command));
    // Replies are posted on the main looper, so it is idled before reading. The returned list
    // holds every reply received so far, not only this command's.
    Launcher.idle();
    return page.getReceivedMessages();
  }

  private void grant(boolean granted) {
    // Granting in the shadow application first makes later permission checks pass, and the dialog
    // result is still delivered so the app gets the answer the way the system hands it.
    if (granted)
      shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    Launcher.answerPermission(activity, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
  }

  private static String last(List<String> replies) {
    // Throws on an empty list, so a test expecting a reply fails here when none came.
    return replies.get(replies.size() - 1);
  }

  private String last() {
    return last(page.getReceivedMessages());
  }

  private String started() {
    // Takes the intent off the started-activity queue, so a second call sees only later starts.
    Intent intent = shadowOf(activity).getNextStartedActivity();
    return intent == null ? null : intent.getAction();
  }

  private static Location fix(double lat, double lon, float accuracy) {
    Location value = new Location(LocationManager.GPS_PROVIDER);
    value.setLatitude(lat);
    value.setLongitude(lon);
    value.setAccuracy(accuracy);
    // Both clocks are set to now so the fix counts as fresh; unusableFixesAreIgnored shifts the
    // elapsed time to make it stale or dated in the future.
    value.setTime(System.currentTimeMillis());
    value.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    return value;
  }

  @Test
  public void findGivesNearestCityOnHomePage() {
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    open(Routes.HOME);
    say("find|1");
    location.simulateLocation(fix(35.70, 51.40, 100));
    Launcher.idle();
    // The first reply comes at once from find, and the second only after the simulated fix near
    // the tehran centre arrives.
    assertEquals(List.of("1|search", "1|city|tehran"), page.getReceivedMessages());
  }

  @Test
  public void attachesOnlyOnHomeAndLocalPage() {
    // The tag marks attachment. The local page attaches with or without a fragment, while a site
    // page and a foreign URL, even one carrying an app query parameter, do not.
    open(Routes.OFFLINE);
    assertNotNull(web.getTag());
    open(Routes.SITE + "/tehran");
    assertNull(web.getTag());
    open("https://elsewhere.example/?atlas_app=open");
    assertNull(web.getTag());
    open(Routes.OFFLINE + "#cities");
    assertNotNull(web.getTag());
  }

  @Test
  public void malformedTableLineDetaches() throws Exception {
    // The second row has no longitude. Relaunching makes a new activity that picks up the replaced
    // asset, and this one bad row keeps the locator from attaching on home.
    Launcher.asset("city-centres.tsv", "tehran\t35.6892\t51.3890\nisfahan\t32.6539\n");
    launch();
    open(Routes.HOME);
    assertNull(web.getTag());
  }

  @Test
  public void findIdsAndCancelOfOlderId() {
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    open(Routes.HOME);
    // A zero-padded id and a ten-digit id get no reply at all, as the empty list below checks.
    say("find|042");
    say("find|1234567890");
    assertEquals(List.of(), page.getReceivedMessages());
    say("find|1");
    say("find|2");
    // Each find registers its own location listener, and cancelling by id removes only that one;
    // cancel itself sends no reply.
    say("cancel|1");
    assertEquals(1, location.getLocationUpdateListeners().size());
    say("cancel|2");
    assertEquals(0, location.getLocationUpdateListeners().size());
    assertEquals(List.of("1|search", "2|search"), page.getReceivedMessages());
  }

  @Test
  public void locationOffOpensSettingsOnlyForThatIssueAndResumeTells() {
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    open(Routes.HOME);
    location.setLocationEnabled(false);
    // With location off, find replies "off" at once instead of searching.
    assertEquals("1|off", last(say("find|1")));
    // A settings request naming an issue other than the current one starts nothing.
    say("settings|denied");
    assertNull(started());
    say("settings|off");
    assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started());
    // Returning from the settings screen reports the issue again under id 0, still "off" while
    // location stays disabled.
    controller.pause().resume();
    assertEquals("0|off", last());
    // The settings request is repeated before the second resume, and with location now on, the
    // resume report turns into "retry".
    say("settings|off");
    location.setLocationEnabled(true);
    controller.pause().resume();
    assertEquals("0|retry", last());
  }

  @Test
  public void permissionAskedThenDeniedOrGrantedAndGrantWhilePaused() {
    open(Routes.HOME);
    // Without the permission, find replies "ask" and starts the system dialog that grant answers.
    assertEquals("1|ask", last(say("find|1")));
    grant(false);
    assertEquals("1|denied", last());
    say("settings|denied");
    // For a denied permission, the settings request opens the app's details screen instead of the
    // location settings.
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started());
    controller.pause().resume();
    assertEquals("0|denied", last());

    assertEquals("2|ask", last(say("find|2")));
    grant(true);
    assertEquals("2|search", last());
    say("cancel|2");
    // Revoking the permission in the shadow makes the next find ask again.
    shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    assertEquals("3|ask", last(say("find|3")));
    controller.pause();
    // A grant delivered while paused leaves the reply at "ask"; the search starts and reports only
    // once the activity resumes.
    grant(true);
    assertEquals("3|ask", last());
    controller.resume();
    assertEquals("3|search", last());
  }

  @Test
  public void pauseEndsSearchAndDeadlineGivesTimeout() {
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    open(Routes.HOME);
    say("find|1");
    // Pausing ends the running search with a "paused" reply.
    controller.pause().resume();
    assertEquals("1|paused", last());
    say("find|2");
    // With no fix arriving, the search gives up by itself within eight seconds of looper time.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
    assertEquals("2|timeout", last());
  }

  @Test
  public void nearestGivesCityConfirmOrOutside() {
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    open(Routes.HOME);
    // A last known fix is used directly, so find's own reply already carries the result.
    location.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(35.765, 51.165, 100));
    // A point between two centres gets "confirm" with both names. Near only one centre the second
    // name is left empty, and the last two points get "outside".
    assertEquals("1|confirm|tehran|karaj", last(say("find|1")));
    location.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(29.75, 60.86, 100));
    assertEquals("2|confirm|zahedan|", last(say("find|2")));
    location.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(26.0, 62.5, 100));
    assertEquals("3|outside", last(say("find|3")));
    location.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(48.85, 2.35, 100));
    assertEquals("4|outside", last(say("find|4")));
  }

  @Test
  public void unusableFixesAreIgnored() {
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    open(Routes.HOME);
    say("find|1");
    Location stale = fix(35.70, 51.40, 100);
    // This fix is 180 s old by the elapsed clock, the next reports 60 km accuracy, and the third
    // is dated 5 s ahead; none of the three ends the search.
    stale.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() - 180_000_000_000L);
    Location future = fix(35.70, 51.40, 100);
    future.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + 5_000_000_000L);
    location.simulateLocation(stale);
    location.simulateLocation(fix(35.70, 51.40, 60_000));
    location.simulateLocation(future);
    Launcher.idle();
    assertEquals("1|search", last());
    // The search still ends with a timeout, as if no fix had come.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
    assertEquals("1|timeout", last());
  }
}
