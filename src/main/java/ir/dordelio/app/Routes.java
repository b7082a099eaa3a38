/*
 * Holds the site's fixed URLs and the checks that classify URLs. trusted accepts only https URLs
 * on the two allowed hosts, with the default port and no user info. The other checks apply it
 * first.
 */
package ir.dordelio.app;

import android.net.Uri;

import java.net.URI;
import java.net.URISyntaxException;

final class Routes {
    static final String SITE = "https://hub.example";
    static final String HOME = SITE + "/?atlas_app=open&atlas_android=1";
    static final String OFFLINE = SITE + "/.hub-home/local.html";

    private Routes() {}

    static boolean trusted(String value) {
        if (value == null) return false;
        try {
            URI uri = new URI(value);
            String host = uri.getHost();
            return "https".equalsIgnoreCase(uri.getScheme())
                    && uri.getRawUserInfo() == null
                    && (uri.getPort() == -1 || uri.getPort() == 443)
                    && ("hub.example".equalsIgnoreCase(host) || "www.hub.example".equalsIgnoreCase(host));
        } catch (URISyntaxException ignored) {
            return false;
        }
    }

    static boolean sameOrigin(String left, String right) {
        if (!trusted(left) || !trusted(right)) return false;
        return Uri.parse(left).getHost().equalsIgnoreCase(Uri.parse(right).getHost());
    }

    static boolean dashboard(String value) {
        if (!trusted(value)) return false;
        Uri uri = Uri.parse(value);
        // Matches HOME, whose path is "/" and whose atlas_app is "open".
        return "/".equals(uri.getPath()) && "open".equals(uri.getQueryParameter("atlas_app"));
    }

    static boolean download(Uri uri) {
        return trusted(uri.toString())
                && ("apk".equals(uri.getQueryParameter("atlas_app"))
                || uri.getPath() != null && uri.getPath().endsWith(".apk"));
    }
}
