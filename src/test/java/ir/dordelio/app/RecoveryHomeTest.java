/*
 * Checks the recovery screen the activity shows after the WebView's renderer dies. rendererGone
 * brings the screen up and makes it visible, and links types a query and reads the resulting
 * button labels. The tests cover search matching, link targets, the eighteen-link cap, the clock,
 * and skipping bad routes from an overriding links.json asset.
 */
package ir.dordelio.app;

import static ir.dordelio.app.Launcher.screen;
import static ir.dordelio.app.Launcher.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecoveryHomeTest {
  private Activity activity;
  private RecoveryHome recovery;

  /** The app starts, then its renderer dies, as the engine reports it. */
  private void rendererGone() throws Exception {
    activity = Launcher.start().get();
    WebView web = views(screen(activity), WebView.class).get(0);
    // Returning true tells the engine the renderer's death was handled, so the app process is not
    // killed with it; the recovery view is found only after the posted work runs.
    assertTrue(shadowOf(web).getWebViewClient().onRenderProcessGone(web, null));
    Launcher.idle();
    recovery = views(screen(activity), RecoveryHome.class).get(0);
    // Robolectric's window reports itself GONE; a phone's shows the screen, which starts the clock.
    screen(activity).dispatchWindowVisibilityChanged(View.VISIBLE);
    Launcher.idle();
  }

  private List<String> links(String query) {
    // Setting the text filters at once, so the buttons are read right after with no idle.
    views(recovery, EditText.class).get(0).setText(query);
    List<String> names = new ArrayList<>();
    for (Button button : views(recovery, Button.class))
      names.add(button.getText().toString());
    // The first button is left out; the lists below show it is not a link, and the site link comes
    // last.
    return names.subList(1, names.size());
  }

  private Button button(String name) {
    for (Button button : views(recovery, Button.class))
      if (name.equals(button.getText().toString()))
        return button;
    throw new AssertionError("no button " + name);
  }

  @Test
  public void recoveryScreenSearchesAndOpensLinks() throws Exception {
    rendererGone();
    assertTrue(recovery.isShown());
    String site = "باز کردن سایت اطلس";
    assertEquals(List.of("تهران", "مشهد", "اصفهان", "شیراز", "نقشهٔ استان‌ها", site), links(""));
    // Queries written with Arabic yeh or kaf, or with a plain space where the name has a
    // zero-width non-joiner, still find the entry.
    assertEquals(List.of("یاسوج", site), links("ياسوج"));
    assertEquals(List.of("کرمانشاه", site), links("كرمان شاه"));
    assertEquals(List.of("خرم‌آباد", site), links("خرم آباد"));
    button("خرم‌آباد").performClick();
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW + " https://hub.example/khorramabad", intent.getAction() + " " + intent.getData());

    // A query with no match leaves only the site link, plus a no-result message.
    assertEquals(List.of(site), links("لندن"));
    assertTrue(views(recovery, TextView.class).stream()
      .anyMatch(view -> view.getText().toString().equals("نتیجه‌ای در فهرست محلی پیدا نشد.")));

    // The retry button ends this activity; the test checks only that it is destroyed.
    button("تلاش دوباره برای باز کردن خانه").performClick();
    Launcher.idle();
    assertTrue(activity.isDestroyed());
  }

  @Test
  public void atMostEighteenLinksAndClockOnTehranTime() throws Exception {
    rendererGone();
    // 19 is eighteen links plus the site link, for a query that matches more entries than that.
    assertEquals(19, links("a").size());
    // The clock is expected at the start of some text view, formatted in the fa-IR locale on
    // Tehran time.
    SimpleDateFormat tehran = new SimpleDateFormat("HH:mm", new Locale("fa", "IR"));
    tehran.setTimeZone(TimeZone.getTimeZone("Asia/Tehran"));
    String now = tehran.format(new Date());
    assertTrue(views(recovery, TextView.class).stream()
      .anyMatch(view -> view.getText().toString().startsWith(now)));
  }

  @Test
  public void untrustedRoutesAreSkipped() throws Exception {
    // The second entry's route contains a space, so it is left out while the first entry is shown.
    Launcher.asset("links.json", "[[\"تهران\", \"tehran\", true], [\"جای دیگر\", \"a b\", true]]");
    rendererGone();
    assertEquals(List.of("تهران", "باز کردن سایت اطلس"), links(""));
  }
}
