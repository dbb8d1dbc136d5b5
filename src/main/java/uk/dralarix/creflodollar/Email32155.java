/*
 * Reads a recipient address, subject and body from string resources through the application
 * context, passes them to IntentHelper.sendEmail, then logs an "Email" analytics event with the
 * address and subject.
 */
package uk.dralarix.creflodollar;

import android.content.Context;
import android.content.res.Resources;

public class Email32155 {
    public void runIntent(Context context) {
        Resources res = context.getApplicationContext().getResources();
        String address = res.getString(R.string.Email32155_address);
        String subject = res.getString(R.string.Email32155_subject);
        String text = res.getString(R.string.Email32155_text);
        IntentHelper.sendEmail(context, address, subject, text);
        AnalyticsTracker.logEvent("Email", address, subject);
    }
}
