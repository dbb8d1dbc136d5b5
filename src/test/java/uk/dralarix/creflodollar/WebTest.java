/*
 * Robolectric tests for the dashboard and its three web screens, run entirely on the JVM. Each
 * test builds activities with Robolectric and idles the main looper so posted work has run. It
 * then reads results from shared shadow state: the application's queue of started intents, the
 * latest toast, dialog and log entries, and what each WebView recorded. Page traffic is simulated
 * by calling the screen's WebViewClient callbacks directly, so no network or renderer is involved.
 */
package uk.dralarix.creflodollar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebTest {
    /**
     * Dashboard rows in adapter order, positions 0 to 4; TITLES[i + 1] is the title of
     * WEB_SCREENS.get(i) because position 0 is Radio.
     */
    private static final String[] TITLES = {"Radio", "Facebook", "About", "Ministry", "Email Us"};
    /**
     * Listed in the order of dashboard positions 1 to 3 and of the pages array in the first test.
     */
    private static final List<Class<? extends Activity>> WEB_SCREENS =
            Arrays.asList(Facebook70311.class, Html161030.class, Html161032.class);

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs every task queued on the main looper, so work posted during creation or a click has
     * finished before assertions read state.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private DashboardMain dashboard() {
        DashboardMain dashboard = Robolectric.buildActivity(DashboardMain.class).setup().get();
        idle();
        return dashboard;
    }

    /**
     * Taps the dashboard row at the position and returns the intent it started, if any
     */
    private Intent tap(DashboardMain dashboard, int position) {
        RecyclerView list = dashboard.findViewById(R.id.dashboard_list);
        // The view holder is null for a row that has not been laid out, which would throw here.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Removes the intent from the application's queue, so each call sees only intents started
        // since the last one; it is null when nothing was started.
        return shadowOf(app).getNextStartedActivity();
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    private static WebView webView(Activity activity) {
        return activity.findViewById(R.id.webView1);
    }

    private static WebViewClient client(Activity activity) {
        // Returns the client the activity installed, so tests can invoke its callbacks as if the
        // WebView had raised them.
        return shadowOf(webView(activity)).getWebViewClient();
    }

    /**
     * Reflects loadUrl calls only, so a reload() does not change it; the refresh test counts
     * reloads separately.
     */
    private static String loaded(Activity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    @Test
    public void dashboardListsEntriesAndEachWebScreenOpensFromItAndLoadsItsPage() {
        DashboardMain dashboard = dashboard();
        RecyclerView list = dashboard.findViewById(R.id.dashboard_list);
        assertEquals(5, list.getAdapter().getItemCount());
        for (int i = 0; i < TITLES.length; i++) {
            TextView row = (TextView) list.findViewHolderForAdapterPosition(i).itemView;
            assertEquals(TITLES[i], row.getText().toString());
        }
        assertEquals("Creflo Dollar", dashboard.getTitle().toString());

        String[] pages = {"https://www.facebook.com/", "file:///android_asset/Html161030/index.html",
                "file:///android_asset/Html161032/index.html"};
        // Position i + 1 maps to screen i, e.g. i = 0 taps position 1 (Facebook), expects
        // Facebook70311 and the facebook.com page.
        for (int i = 0; i < 3; i++) {
            Intent intent = tap(dashboard, i + 1);
            assertEquals(WEB_SCREENS.get(i).getName(), intent.getComponent().getClassName());
            Activity screen = open(WEB_SCREENS.get(i), intent);
            assertEquals(TITLES[i + 1], screen.getTitle().toString());
            assertEquals(pages[i], loaded(screen));
        }
    }

    @Test
    public void dashboardShareItemStartsShareIntentAndExitCloses() {
        DashboardMain dashboard = dashboard();
        assertTrue(shadowOf(dashboard).clickMenuItem(R.id.share));
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text must name the app's package id, as in a store link.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("id=uk.dralarix.creflodollar"));

        assertTrue(shadowOf(dashboard).clickMenuItem(R.id.exit));
        assertTrue(dashboard.isFinishing());
    }

    @Test
    public void emailEntryStartsMailtoIntentWithItsStringsAndLogsTheEvent() {
        ShadowLog.clear();
        // Position 4 is the Email Us row.
        Intent email = tap(dashboard(), 4);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto", email.getScheme());
        assertEquals(app.getString(R.string.Email32155_address), email.getData().getSchemeSpecificPart());
        assertEquals(app.getString(R.string.Email32155_subject), email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(app.getString(R.string.Email32155_text), email.getStringExtra(Intent.EXTRA_TEXT));
        // The log is cleared at the start of the test, so entry 0 is this tap's event, formatted
        // as "Email / address / subject".
        assertEquals("Email / " + app.getString(R.string.Email32155_address) + " / "
                + app.getString(R.string.Email32155_subject),
                ShadowLog.getLogsForTag(AnalyticsTracker.TAG).get(0).msg);

        // With checking on, starting an intent that nothing resolves fails, and the screen must
        // answer with its no-client toast instead.
        shadowOf(app).checkActivities(true);
        new Email32155().runIntent(dashboard());
        assertEquals(app.getString(R.string.no_email_clients_configured), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void appLinksStartTheirIntentsOrToastWhenNothingTakesThem() {
        String[][] links = {
                // link, action, data handed out, toast when nothing takes it
                {"tel:+1 (555) 010-99", Intent.ACTION_DIAL, "tel:+155501099", "No dialer is available"},
                {"mailto:a@example.org", Intent.ACTION_VIEW, "mailto:a@example.org", "No email app is set up"},
                {"geo:0,0?q=x", Intent.ACTION_VIEW, "geo:0,0?q=x", "No app found to open the map location"},
                {"market://details?id=x", Intent.ACTION_VIEW, "market://details?id=x", "No app found to open the store link"},
                {"vnd.youtube:abc", Intent.ACTION_VIEW, "vnd.youtube:abc", "No app found to open the link"},
                {"andromo://example.com/a", Intent.ACTION_VIEW, "http://example.com/a", "Failed to open andromo://example.com/a"},
                {"sms:123", Intent.ACTION_VIEW, "sms:123", "No app found to open the link"},
        };
        for (Class<? extends Activity> screen : WEB_SCREENS) {
            Activity activity = open(screen, null);
            for (String[] link : links) {
                // Only Facebook70311 routes sms to its message intent; the Html screens send it out
                String action = link[0].startsWith("sms") && screen == Facebook70311.class ? Intent.ACTION_SENDTO : link[1];
                // Unchecked, every intent is recorded whether or not an app could take it, so the
                // first pass inspects what the screen built.
                shadowOf(app).checkActivities(false);
                assertTrue(link[0], client(activity).shouldOverrideUrlLoading(webView(activity), link[0]));
                Intent started = shadowOf(app).getNextStartedActivity();
                assertEquals(screen + " " + link[0], action, started.getAction());
                // Decoding lets encoded data compare with plain text; the tel row shows the number
                // stripped to "tel:+155501099", and the andromo row shows its scheme rewritten to
                // http.
                assertEquals(link[2], Uri.decode(started.getDataString()));

                // Second pass: nothing resolves, yet the link must still be consumed (true) and
                // the row's toast shown.
                shadowOf(app).checkActivities(true);
                assertTrue(client(activity).shouldOverrideUrlLoading(webView(activity), link[0]));
                assertEquals(screen + " " + link[0], link[3], ShadowToast.getTextOfLatestToast());
            }
        }
    }

    @Test
    public void httpLinksGoOutsideHtmlScreensButLoadInsideFacebook() {
        String http = "http://www.example.com/";
        for (Class<? extends Activity> screen : WEB_SCREENS) {
            Activity activity = open(screen, null);
            String page = "file:///android_asset/" + screen.getSimpleName() + "/more.html";
            // Asset pages inside the screen's own folder stay in the WebView: not overridden, and
            // no intent queued.
            assertFalse(client(activity).shouldOverrideUrlLoading(webView(activity), page));
            assertNull(shadowOf(app).getNextStartedActivity());

            // Html screens hand http links to an outside app (true plus an intent carrying the
            // URL); Facebook70311 loads them itself (false, nothing started).
            boolean html = screen != Facebook70311.class;
            assertEquals(html, client(activity).shouldOverrideUrlLoading(webView(activity), http));
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(html ? http : null, started == null ? null : started.getDataString());
        }
    }

    @Test
    public void failedMainPageShowsRetryDialogWhoseRetryReloadsIt() {
        String page = "http://127.0.0.1:9/page.html";
        for (Class<? extends Activity> screen : WEB_SCREENS) {
            Activity activity = open(screen, null);
            WebView view = webView(activity);
            // Registers this URL as the main page, which decides below which errors count.
            client(activity).onPageStarted(view, page, null);
            ShadowDialog.reset();
            // An error for a different URL, here a sub-resource, must not raise the retry dialog.
            client(activity).onReceivedError(view, WebViewClient.ERROR_CONNECT, "refused", "http://127.0.0.1:9/image.png");
            assertNull(ShadowDialog.getLatestDialog());

            client(activity).onReceivedError(view, WebViewClient.ERROR_CONNECT, "refused", page);
            // The failed main page is replaced with a blank page before the dialog appears.
            assertEquals("about:blank", loaded(activity));
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            // Retry must load the failed URL again; idling lets any work posted by the click run.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            assertEquals(page, loaded(activity));
        }
    }

    @Test
    public void backFromTheBlankErrorPageReturnsToThePageBeforeAndOutlivesALostRenderer() {
        String before = "file:///android_asset/Html161030/more.html";
        String page = "http://127.0.0.1:9/page.html";
        for (Class<? extends Activity> screen : WEB_SCREENS) {
            Activity activity = open(screen, null);
            WebView view = webView(activity);
            // History becomes before, then the failing page; the blank error page is pushed after
            // the error.
            for (String url : new String[] {before, page}) {
                shadowOf(view).pushEntryToHistory(url);
                client(activity).onPageStarted(view, url, null);
            }
            client(activity).onReceivedError(view, WebViewClient.ERROR_CONNECT, "refused", page);
            shadowOf(view).pushEntryToHistory("about:blank");
            client(activity).onPageFinished(view, "about:blank");
            // Back must skip both the blank page and the failed page, landing on the one before,
            // and report the key as handled.
            assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
            assertEquals(screen.getName(), before, view.getUrl());
            // With no page before the failed one, back leaves the screen
            Activity alone = open(screen, null);
            shadowOf(webView(alone)).pushEntryToHistory(page);
            shadowOf(webView(alone)).pushEntryToHistory("about:blank");
            client(alone).onPageFinished(webView(alone), "about:blank");
            // History holds only the failed page and the blank one; once both are skipped, the
            // WebView has nothing to go back to.
            assertFalse(webView(alone).canGoBack());

            // A lost renderer with null details must be handled, and a later back press must not
            // throw.
            client(activity).onRenderProcessGone(view, null);
            activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        }
    }

    @Test
    public void refreshShowsProgressWhileLoadingAndReloadsThePage() {
        for (Class<? extends Activity> screen : WEB_SCREENS) {
            Activity activity = open(screen, null);
            WebView view = webView(activity);
            shadowOf(activity).clickMenuItem(R.id.refresh);
            // Refresh on a loaded page calls reload once rather than loadUrl.
            assertEquals(1, shadowOf(view).getReloadInvocations());

            String page = "file:///android_asset/Html161030/more.html";
            client(activity).onPageStarted(view, page, null);
            // Each screen exposes its own refresh menu item; its action view is expanded while a
            // page loads.
            android.view.MenuItem refresh = activity instanceof Html161030 ? ((Html161030) activity).refreshItem
                    : activity instanceof Html161032 ? ((Html161032) activity).refreshItem : ((Facebook70311) activity).refreshItem;
            assertTrue(refresh.isActionViewExpanded());
            client(activity).onPageFinished(view, page);
            assertFalse(refresh.isActionViewExpanded());

            // With the blank page showing, refresh must load the last real page again instead of
            // reloading the blank one.
            view.loadUrl("about:blank");
            shadowOf(activity).clickMenuItem(R.id.refresh);
            assertEquals(page, loaded(activity));
        }
    }

    @Test
    public void html161032RefusesNavigationPageClimbingOutOfItsFolder() {
        Intent intent = new Intent(app, Html161032.class);
        // The navigation-page extra is resolved against the screen's own asset folder.
        intent.putExtra("uk.dralarix.creflodollar.NAVIGATION_PAGE", "/more.html");
        assertEquals("file:///android_asset/Html161032/more.html", loaded(open(Html161032.class, intent)));

        // A path that climbs out of the folder with ".." is refused, and the screen falls back to
        // its index page.
        intent.putExtra("uk.dralarix.creflodollar.NAVIGATION_PAGE", "/../Html161030/index.html");
        assertEquals("file:///android_asset/Html161032/index.html", loaded(open(Html161032.class, intent)));
    }
}
