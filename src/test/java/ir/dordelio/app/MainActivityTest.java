package ir.dordelio.app;

import static ir.dordelio.app.Launcher.screen;
import static ir.dordelio.app.Launcher.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private Activity activity;
  private WebView web;
  private WebViewClient client;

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
    throw new AssertionError("no view shows " + value);
  }

  @Test
  public void startLoadsHomeWithAgentAndDropsSplashOnCommit() {
    assertEquals(Routes.HOME, shadowOf(web).getLastLoadedUrl());
    assertTrue(web.getSettings().getUserAgentString()
      .endsWith(" DordeLioNative/1.0 DordeLioHome/1 DordeLioPackage/ir.dordelio.app"));
    TextView status = text("در حال باز کردن خانه…");
    assertTrue(status.isShown());
    client.onPageStarted(web, Routes.HOME, null);
    client.onPageCommitVisible(web, Routes.HOME);
    assertFalse(status.isShown());
  }
}
