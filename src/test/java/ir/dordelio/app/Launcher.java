/*
 * The start command: Robolectric stands in for the phone, and this class for its launcher. It
 * starts the activity that the manifest names for MAIN/LAUNCHER (create, start, resume, then the
 * posted WebView creation) and prints what the screen shows. The tests start the app the same way.
 */
package ir.dordelio.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.loader.ResourcesLoader;
import android.content.res.loader.ResourcesProvider;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
  static ActivityController<? extends Activity> start() throws Exception {
    Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
      .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true);
    idle();
    return controller;
  }

  /** Runs what the main looper has posted, animation frames included. */
  static void idle() {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
  }

  /** The user's answer to the app's permission dialog, handed back as the system does. */
  static void answerPermission(Activity activity, int result) {
    Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
    shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
      .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION})
      .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
    idle();
  }

  /**
   * Puts text in front of the packaged asset name, as a resources loader on the application does;
   * activities made after it inherit the loader. Robolectric opens a provider's path as an APK, so
   * the path is a zip holding assets/name.
   */
  static void asset(String name, String text) throws Exception {
    File apk = File.createTempFile("assets", ".apk");
    apk.deleteOnExit();
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
      out.putNextEntry(new ZipEntry("assets/" + name));
      out.write(text.getBytes(StandardCharsets.UTF_8));
    }
    ResourcesLoader loader = new ResourcesLoader();
    loader.addProvider(ResourcesProvider.loadFromDirectory(apk.getPath(), null));
    RuntimeEnvironment.getApplication().getResources().addLoaders(loader);
  }

  static <T extends View> List<T> views(View view, Class<T> type) {
    List<T> found = new ArrayList<>();
    if (type.isInstance(view))
      found.add(type.cast(view));
    if (view instanceof ViewGroup && !(view instanceof WebView))
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
        found.addAll(views(((ViewGroup) view).getChildAt(i), type));
    return found;
  }

  static View screen(Activity activity) {
    return activity.getWindow().getDecorView();
  }

  @Test
  public void main() throws Exception {
    Activity activity = start().get();
    for (TextView text : views(screen(activity), TextView.class))
      if (text.isShown())
        System.out.println("screen: " + text.getText());
    System.out.println("progress bar shown: " + views(screen(activity), ProgressBar.class).get(0).isShown());
    WebView web = views(screen(activity), WebView.class).get(0);
    System.out.println("loading: " + shadowOf(web).getLastLoadedUrl());
    System.out.println("user agent: " + web.getSettings().getUserAgentString());
  }
}
