package uk.dralarix.creflodollar;

import android.net.Uri;

/**
 * Builds the URI handed to an outside app
 */
public final class UriIntentFactory {
    private UriIntentFactory() {
    }

    /**
     * The link with its scheme in lower case, as intent filters match it. The code is an opaque
     * tag of the caller's and is not read here.
     */
    public static Uri prepareUri(Uri uri, int code) {
        return uri.normalizeScheme();
    }

    /**
     * The address an outside app opens for a link the web view does not keep: an address without
     * a scheme is taken as http
     */
    public static Uri toBouncerUri(Uri uri) {
        if (uri.getScheme() == null) {
            return Uri.parse("http://" + uri);
        }
        return uri.normalizeScheme();
    }
}
