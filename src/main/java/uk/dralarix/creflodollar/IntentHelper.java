package uk.dralarix.creflodollar;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Intents the screens start for sharing, email and links leaving the app
 */
public final class IntentHelper {
    private IntentHelper() {
    }

    /**
     * Shares the app's name and store address as plain text
     */
    public static Intent createShareIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_text, context.getString(R.string.app_name), context.getPackageName()));
        return intent;
    }

    /**
     * Starts a mailto: email to the address with the subject and body; a toast tells when no
     * email app takes it
     */
    public static void sendEmail(Context context, String address, String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", address, null));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] {address});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.no_email_clients_configured, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Views the address; ActivityNotFoundException reaches the caller when no app takes it
     */
    public static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Opens an "andromo:" link in a browser: "andromo:https://x" opens https://x and
     * "andromo://x" opens http://x. Returns false when nothing takes it
     */
    public static boolean openInExternalBrowser(Context context, Uri uri) {
        String address = uri.toString().substring(uri.getScheme().length() + 1);
        if (address.startsWith("//")) {
            address = "http:" + address;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(address));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * The message intent for an sms: or smsto: link
     */
    public static Intent createIntent(Uri uri, String scheme) {
        if (!"sms".equals(scheme) && !"smsto".equals(scheme)) {
            throw new IllegalArgumentException("Not a message link: " + uri);
        }
        return new Intent(Intent.ACTION_SENDTO, uri);
    }
}
