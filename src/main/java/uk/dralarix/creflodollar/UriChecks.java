package uk.dralarix.creflodollar;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/**
 * Tests and display forms of the links a web screen is asked to open
 */
public final class UriChecks {
    static final String ASSET_PREFIX = "file:///android_asset/";
    private static final int MAX_DISPLAY_LENGTH = 40;

    private UriChecks() {
    }

    /**
     * An "andromo:" link is always opened in the external browser
     */
    public static boolean forcesExternalBrowser(Uri uri) {
        return "andromo".equals(uri.getScheme());
    }

    /**
     * True for the app's own pages, file:///android_asset/...
     */
    public static boolean loadsInWebView(Uri uri) {
        return uri.toString().startsWith(ASSET_PREFIX);
    }

    /**
     * The link as a toast shows it, decoded
     */
    public static String displayText(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /**
     * Drops the asset prefix of a local page and shortens long text, e.g.
     * "file:///android_asset/Html161030/a.html" gives "Html161030/a.html"
     */
    public static String formatDisplayText(String text) {
        if (text.startsWith(ASSET_PREFIX)) {
            text = text.substring(ASSET_PREFIX.length());
        }
        if (text.length() > MAX_DISPLAY_LENGTH) {
            text = text.substring(0, MAX_DISPLAY_LENGTH - 3) + "...";
        }
        return text;
    }

    /**
     * The tel: URI the dialer gets: the number without separators, e.g. "tel:+1 (555) 010-99"
     * gives "tel:+155501099"
     */
    public static Uri toDialUri(Uri uri) {
        String number = uri.getSchemeSpecificPart();
        if (number.startsWith("//")) {
            number = number.substring(2);
        }
        return Uri.fromParts("tel", PhoneNumberUtils.stripSeparators(number), null);
    }
}
