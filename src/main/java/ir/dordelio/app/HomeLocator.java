/*
 * Links one validated WebView page to the device's coarse location and turns a fix into the
 * nearest city centre from a bundled table. attach checks the page, stores the instance in the
 * view's tag and injects a script. Once the script answers, a WebMessagePort carries short
 * pipe-separated commands from the page (find, cancel, settings), and replies go back tagged with
 * the page's job number. A find checks location settings and permission, may ask for permission,
 * then collects cached and live fixes in a Fix until one is accurate enough or a deadline passes.
 * The host activity must forward its pause, resume and permission-result callbacks through the
 * static methods so the shared job, paused and requesting state stays consistent.
 */
package ir.dordelio.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.webkit.ValueCallback;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

public final class HomeLocator {
    /**
     * Matched in permission so that results for other requests are ignored.
     */
    private static final int REQUEST = 23058;
    private static final String PERMISSION = Manifest.permission.ACCESS_COARSE_LOCATION;
    /**
     * usable rejects fixes older than this, which is two minutes.
     */
    private static final long FRESH_MS = 120_000;

    private final Activity host;
    private final WebView view;
    private final String page;
    private final String origin;
    private final LocationManager lm;
    /**
     * Timeouts and the port callback run on the main looper, the same looper that location updates
     * are requested on.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ArrayList<City> cities = new ArrayList<>();

    private WebMessagePort port;
    private Fix listener;
    /**
     * job is the decimal id of the running find, empty when idle; lastIssue is the last failure
     * category and gates settings requests; backFrom is the issue whose settings screen was
     * opened, and resume checks it.
     */
    private String job = "", lastIssue = "", backFrom = "";
    /**
     * resumeGranted records a permission grant that arrived while paused; requesting stops
     * overlapping permission dialogs.
     */
    private boolean paused, resumeGranted, requesting;

    private HomeLocator(Activity host, WebView view, String page) {
        this.host = host;
        this.view = view;
        this.page = page;
        // Only scheme and host are kept; validPage already guarantees https on the default port,
        // so this is the exact origin used as the postWebMessage target.
        this.origin = "https://" + Uri.parse(page).getHost();
        this.lm = (LocationManager) host.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Returns the URL without its fragment when it is https on the default port, has no user info,
     * is on one of two hosts, and is either the root path with atlas_app=open or one exact local
     * page; otherwise null. Dropping the fragment lets a page reached through an in-page anchor
     * still compare equal.
     */
    private static String validPage(String value) {
        if (value == null) return null;
        Uri uri = Uri.parse(value);
        if (!"https".equals(uri.getScheme()) || uri.getUserInfo() != null
            || (uri.getPort() != -1 && uri.getPort() != 443)
            || !("hub.example".equals(uri.getHost()) || "www.hub.example".equals(uri.getHost())))
            return null;
        String page = uri.buildUpon().fragment(null).build().toString();
        if (!(("/".equals(uri.getPath()) && "open".equals(uri.getQueryParameter("atlas_app")))
            || Routes.OFFLINE.equals(page)))
            return null;
        return page;
    }

    /**
     * The view's tag is the only place a locator is stored, so every static entry point finds its
     * instance here.
     */
    private static HomeLocator from(WebView view) {
        return view == null || !(view.getTag() instanceof HomeLocator) ? null
            : (HomeLocator) view.getTag();
    }

    /**
     * Checked before callbacks act, so a locator goes quiet once the view navigates away, is
     * detached, or the activity is finishing.
     */
    private boolean active() {
        return view.getTag() == this && !host.isDestroyed() && !host.isFinishing()
            && page.equals(validPage(view.getUrl()));
    }

    /**
     * Does nothing unless expectedPage is valid and matches the loaded page. A locator already
     * attached for the same page is kept, while one for another page is detached first. Any
     * exception during install undoes the attachment.
     */
    public static void attach(Activity host, WebView view, String expectedPage) {
        try {
            String page = validPage(expectedPage);
            if (page == null || !page.equals(validPage(view.getUrl())) || host == null) return;
            HomeLocator current = from(view);
            if (current != null && current.page.equals(page)) return;
            detach(view);
            // detach clears only tags holding a HomeLocator, so a tag still present here belongs
            // to other code and is not overwritten.
            if (view.getTag() != null) return;
            HomeLocator locator = new HomeLocator(host, view, page);
            // The tag is set before install so that active() is already true when the script's
            // callback arrives.
            view.setTag(locator);
            locator.install();
        } catch (Exception ignored) {
            detach(view);
        }
    }

    private BufferedReader reader(String path) throws Exception {
        return new BufferedReader(new InputStreamReader(
            host.getAssets().open(path), "UTF-8"));
    }

    private void install() throws Exception {
        // The random name goes into the script and is also the data of the handoff message, so the
        // page script can tell that message apart.
        String channel = UUID.randomUUID().toString();
        StringBuilder script = new StringBuilder();
        try (BufferedReader input = reader("home-locate.js")) {
            String line;
            while ((line = input.readLine()) != null) script.append(line).append('\n');
        }
        // Each line must hold id, latitude and longitude separated by tabs; a malformed line
        // throws out of install, and attach then detaches.
        try (BufferedReader input = reader("city-centres.tsv")) {
            String line;
            while ((line = input.readLine()) != null) cities.add(new City(line));
        }
        // The script answers "true" once ready; a private message channel is then handed to the page.
        view.evaluateJavascript(script.toString().replace("__ATLAS_CHANNEL__", channel),
            new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    if (!active() || !"true".equals(value)) return;
                    try {
                        // pair[0] stays on the native side; pair[1] is transferred to the page.
                        WebMessagePort[] pair = view.createWebMessageChannel();
                        port = pair[0];
                        port.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
                            @Override public void onMessage(WebMessagePort owner, WebMessage message) {
                                // Comparing with port drops messages from an earlier port after it
                                // was closed or replaced.
                                if (pair[0] == port && active() && message != null
                                    && message.getData() != null) handle(message.getData());
                            }
                        }, main);
                        view.postWebMessage(new WebMessage(channel, new WebMessagePort[]{pair[1]}),
                            Uri.parse(origin));
                    } catch (RuntimeException ignored) {
                        closePort();
                    }
                }
            });
    }

    private void closePort() {
        if (port != null) {
            try { port.close(); } catch (RuntimeException ignored) {}
        }
        port = null;
    }

    /**
     * Stops any search and closes the port before clearing the tag; on a view without a locator it
     * does nothing.
     */
    public static void detach(WebView view) {
        HomeLocator locator = from(view);
        if (locator == null) return;
        locator.cancel();
        locator.closePort();
        view.setTag(null);
    }

    /**
     * A search in flight is ended and reported as paused rather than left running while the
     * activity is in the background.
     */
    public static void pause(WebView view) {
        HomeLocator locator = from(view);
        if (locator == null) return;
        locator.paused = true;
        if (locator.listener != null) locator.finish("paused");
    }

    /**
     * A grant that arrived while paused restarts the pending job. Otherwise, after a settings
     * screen, the page gets "0|retry" if the problem is gone or the original issue again; for
     * example, backFrom "off" with location now enabled sends "0|retry".
     */
    public static void resume(WebView view) {
        HomeLocator locator = from(view);
        if (locator == null || !locator.active()) return;
        locator.paused = false;
        if (locator.resumeGranted) {
            locator.resumeGranted = false;
            if (!locator.job.isEmpty()) locator.begin();
            return;
        }
        if (!locator.backFrom.isEmpty()) {
            String previous = locator.backFrom;
            locator.backFrom = "";
            boolean corrected = "denied".equals(previous)
                ? locator.granted() : locator.enabled();
            locator.send("0|" + (corrected ? "retry" : previous));
        }
    }

    /**
     * Acts only on this class's own request while it is outstanding; if the job was cancelled
     * meanwhile, it just clears requesting.
     */
    public static void permission(WebView view, int code) {
        HomeLocator locator = from(view);
        if (locator == null || code != REQUEST || !locator.requesting || !locator.active())
            return;
        locator.requesting = false;
        if (locator.job.isEmpty()) return;
        if (!locator.granted()) {
            locator.finish("denied");
        } else if (locator.paused) {
            locator.resumeGranted = true;
        } else {
            locator.begin();
        }
    }

    private boolean granted() {
        return host.checkSelfPermission(PERMISSION) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean enabled() {
        if (lm == null) return false;
        try {
            // API 28 and later have isLocationEnabled; earlier releases read LOCATION_MODE, where
            // 0 means off.
            if (Build.VERSION.SDK_INT >= 28) return lm.isLocationEnabled();
            return Settings.Secure.getInt(host.getContentResolver(),
                Settings.Secure.LOCATION_MODE, 0) != 0;
        } catch (RuntimeException ignored) {
            // If the check throws, location is treated as on, and the later permission and
            // provider steps decide the outcome.
            return true;
        }
    }

    private void send(String message) {
        if (port == null || !active()) return;
        try { port.postMessage(new WebMessage(message)); } catch (RuntimeException ignored) {}
    }

    private void handle(String raw) {
        // The length cap bounds input; a find id has at most nine digits.
        if (raw.length() > 48) return;
        if (raw.startsWith("cancel|")) {
            // A cancel for an older id leaves a newer search running.
            if (job.equals(raw.substring(7))) cancel();
            return;
        }
        // The remaining commands need the app visible and focused, so a page in the background
        // cannot open settings or request permission.
        if (paused || !view.isShown() || !host.hasWindowFocus()) return;
        if (raw.equals("settings|denied") || raw.equals("settings|off")) {
            // Settings open only for the issue just reported; for example, after finish("off")
            // only "settings|off" is accepted.
            if (!raw.equals("settings|" + lastIssue)) return;
            try {
                Intent intent;
                backFrom = lastIssue;
                if ("off".equals(lastIssue)) {
                    intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                } else {
                    intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", host.getPackageName(), null));
                }
                host.startActivity(intent);
            } catch (RuntimeException ignored) {
                // When no settings screen can be started, the page is told to act by hand with
                // "0|manual".
                backFrom = "";
                send("0|manual");
            }
            return;
        }
        // The id must be positive with no leading zero, so "find|42" gives job "42" and "find|042"
        // is ignored.
        if (!raw.matches("find\\|[1-9][0-9]{0,8}")) return;
        cancel();
        job = raw.substring(5);
        lastIssue = "";
        if (!enabled()) { finish("off"); return; }
        if (!granted()) {
            send(job + "|ask");
            // A dialog already on screen is not repeated; its result reaches permission, which
            // then begins this newer job.
            if (requesting) return;
            try {
                requesting = true;
                host.requestPermissions(new String[]{PERMISSION}, REQUEST);
            } catch (RuntimeException ignored) {
                requesting = false;
                finish("denied");
            }
            return;
        }
        begin();
    }

    /**
     * Removes both the timeout and the updates, and clears job so later callbacks and permission
     * results find nothing to do.
     */
    private void cancel() {
        if (listener != null) {
            main.removeCallbacks(listener);
            try { lm.removeUpdates(listener); } catch (RuntimeException ignored) {}
            listener = null;
        }
        resumeGranted = false;
        job = "";
    }

    /**
     * The job id is read before cancel clears it. lastIssue is set even without a job, so a later
     * settings request still matches.
     */
    private void finish(String category) {
        String finished = job;
        cancel();
        lastIssue = category;
        if (!finished.isEmpty()) send(finished + "|" + category);
    }

    /**
     * Milliseconds since the fix on the elapsed-realtime clock; negative when the fix is stamped
     * slightly in the future.
     */
    private static long age(Location location) {
        return (SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos())
            / 1_000_000L;
    }

    /**
     * Accepts accuracy above 0 and up to 50 km, an age from minus one second to FRESH_MS, and
     * in-range coordinates.
     */
    private static boolean usable(Location location) {
        return location != null && location.hasAccuracy() && location.getAccuracy() > 0
            && location.getAccuracy() <= 50_000 && age(location) >= -1_000
            && age(location) <= FRESH_MS && Math.abs(location.getLatitude()) <= 90
            && Math.abs(location.getLongitude()) <= 180;
    }

    private void begin() {
        if (!active() || job.isEmpty() || paused) return;
        if (!granted()) { finish("denied"); return; }
        if (!enabled()) { finish("off"); return; }
        send(job + "|search");
        Fix fix = new Fix();
        listener = fix;
        List<String> providers = new ArrayList<>();
        // The fused provider constant exists from API 31.
        if (Build.VERSION.SDK_INT >= 31) providers.add(LocationManager.FUSED_PROVIDER);
        providers.add(LocationManager.NETWORK_PROVIDER);
        providers.add(LocationManager.GPS_PROVIDER);
        for (String provider : providers) {
            try {
                if (lm.isProviderEnabled(provider))
                    fix.compare(lm.getLastKnownLocation(provider));
            } catch (RuntimeException ignored) {}
        }
        // The passive provider is read for a cached fix without checking whether it is enabled.
        try {
            fix.compare(lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER));
        } catch (RuntimeException ignored) {}
        // A cached fix within 8 km and at most 90 s old ends the search at once, without
        // listening.
        if (fix.best != null && fix.best.getAccuracy() <= 8_000
            && age(fix.best) <= 90_000) { fix.run(); return; }
        for (String provider : providers) {
            try {
                if (!lm.isProviderEnabled(provider)) continue;
                lm.requestLocationUpdates(provider, 0, 0, fix, Looper.getMainLooper());
                fix.providers.add(provider);
            } catch (RuntimeException ignored) {}
        }
        // If no provider could be registered, run reports from the cached fix or as a timeout.
        if (fix.providers.isEmpty()) { fix.run(); return; }
        // compare stores only usable fixes, so a cached one here cuts the wait from 8 s to 2.2 s.
        if (fix.best != null) fix.deadline = SystemClock.uptimeMillis() + 2_200;
        main.postAtTime(fix, fix.deadline);
    }

    private final class Fix implements LocationListener, Runnable {
        Location best;
        /**
         * uptimeMillis matches the clock that Handler.postAtTime uses.
         */
        long deadline = SystemClock.uptimeMillis() + 8_000;
        final HashSet<String> providers = new HashSet<>();

        // Keeps the fix with the lowest accuracy radius, penalised by age.
        void compare(Location location) {
            if (!usable(location)) return;
            // Every 50 ms of age counts as one metre; a 1000 m fix aged 60 s scores 2200 and loses
            // to a fresh 2000 m fix.
            if (!usable(best) || location.getAccuracy() + age(location) / 50.0
                < best.getAccuracy() + age(best) / 50.0) best = location;
        }
        @Override public void onLocationChanged(Location location) {
            // Updates to a Fix that has been replaced or finished are ignored.
            if (listener != this || paused || !active()) return;
            compare(location);
            if (!usable(best)) return;
            // A coarser fix ends the wait within 1.25 s at most, giving a better fix a short
            // chance to arrive.
            if (best.getAccuracy() <= 8_000) run();
            else {
                deadline = Math.min(deadline, SystemClock.uptimeMillis() + 1_250);
                main.removeCallbacks(this);
                main.postAtTime(this, deadline);
            }
        }
        @Override public void onProviderDisabled(String provider) {
            if (listener != this) return;
            providers.remove(provider);
            // The last registered provider going away ends the search with whatever fix is held.
            if (!enabled()) finish("off");
            else if (providers.isEmpty()) run();
        }
        @Override public void onProviderEnabled(String provider) {}
        @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
        @Override public void run() {
            // Checks run in order, so settings and permission problems are reported before a
            // timeout.
            if (listener != this) return;
            if (!active() || paused) { cancel(); return; }
            if (!enabled()) { finish("off"); return; }
            if (!granted()) { finish("denied"); return; }
            if (!usable(best)) { finish("timeout"); return; }
            finish(nearest(best.getLatitude(), best.getLongitude(), best.getAccuracy()));
        }
    }

    // Finds the two closest city centres by haversine distance (km) and decides whether to ask for confirmation.
    private String nearest(double lat, double lon, double accuracy) {
        // Fixes outside this latitude and longitude box are not looked up.
        if (lat < 24 || lat > 41 || lon < 43 || lon > 65) return "outside";
        double first = Double.MAX_VALUE, second = Double.MAX_VALUE;
        String firstId = "", secondId = "";
        for (City item : cities) {
            // Degrees times π/360 is half the difference in radians, as the haversine formula
            // needs.
            double la = Math.sin((item.lat - lat) * Math.PI / 360);
            double lo = Math.sin((item.lon - lon) * Math.PI / 360);
            double distance = 12742 * Math.asin(Math.sqrt(la * la
                + Math.cos(lat * Math.PI / 180) * Math.cos(item.lat * Math.PI / 180)
                * lo * lo));
            if (distance < first) {
                second = first; secondId = firstId;
                first = distance; firstId = item.id;
            } else if (distance < second) {
                second = distance; secondId = item.id;
            }
        }
        // An empty table also gives "outside", since first stays at Double.MAX_VALUE.
        if (first > 80) return "outside";
        // The second centre must be this many km farther for the choice to count as sure: at least
        // 1, plus 1 km per 500 m of accuracy.
        double margin = Math.max(1, accuracy / 500);
        boolean sure = second - first > margin;
        // Example: first 5 km, second 8 km, accuracy 1000 gives margin 2, so "city|id"; with
        // accuracy 2000 the margin is 4, which gives "confirm|first|second".
        if (first > 20 || accuracy > 10_000 || !sure) {
            String alternative = second <= 80 && (!sure || second - first < 10) ? secondId : "";
            return "confirm|" + firstId + "|" + alternative;
        }
        return "city|" + firstId;
    }

    private static final class City {
        final String id;
        final double lat, lon;

        /**
         * Extra columns are ignored; a missing column or a bad number throws.
         */
        City(String line) {
            String[] parts = line.split("\t");
            id = parts[0];
            lat = Double.parseDouble(parts[1]);
            lon = Double.parseDouble(parts[2]);
        }
    }
}
