/*
 * Shows HTML content in a WebView and decides which links stay in it and which go to other apps.
 * onCreate configures the WebView, attaches the two inner clients and a download listener, then
 * loads a page. ChromeWebClient grants storage quota and handles geolocation prompts; it parks the
 * pending callback and origin in geoCallback and geoOrigin until onRequestPermissionsResult
 * answers. PageWebViewClient routes navigations by scheme, tracks lastUrl and currentUrl, and
 * replaces a failed main page with about:blank plus a retry dialog. The loading flag and
 * refreshItem tie page start and finish to the menu's progress state, and resumed decides whether
 * a dialog may be shown.
 */
package uk.dralarix.creflodollar;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html161030 extends AndromoActivity {
    /**
     * Shared across all instances of this activity; in this class it is consulted only by
     * isAdsEnabled.
     */
    private static ActivityHelper helper = new ActivityHelper();

    // Constants
    private static final int MY_PERMISSIONS_REQUEST_LOCATION = 1;

    // UI elements
    WebView webView;
    /**
     * Stays null until onCreateOptionsMenu runs, so every use checks for null; page events that
     * arrive before the menu exists are simply skipped.
     */
    MenuItem refreshItem;

    // State
    int defaultState = -1;

    /**
     * Last URL seen by onPageStarted other than about:blank; refresh reloads it, and
     * showRetryDialog compares failing URLs against it.
     */
    private String currentUrl;

    /**
     * True only between onResume and onPause; showRetryDialog builds no dialog while it is false.
     */
    private boolean resumed;
    private int unusedCode = -1;
    /**
     * With its initial value of true, handleUrl skips the sms branch and the generic branch sends
     * every URL it reaches; the code after that branch runs only when this is false.
     */
    private boolean handleExternalSchemes = true;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so a menu created mid-load can still
     * show the progress state.
     */
    private boolean loading = false;
    /**
     * Starts false, so onCreate leaves WebView geolocation off and every geolocation prompt is
     * answered with a denial.
     */
    private boolean geolocationEnabled = false;
    /**
     * One switch for built-in zoom, zoom support, overview mode and wide viewport together.
     */
    private boolean zoomEnabled = true;
    /**
     * Pending geolocation answer, stored when a runtime permission request or rationale dialog is
     * needed and cleared once onRequestPermissionsResult responds.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;
    /**
     * Both permissions are requested together, and the result counts as granted only if every
     * returned result is granted.
     */
    private static String[] geoPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

    // Methods
    private void invokeWebViewMethod(String name) {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(name);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
                // No such method, just ignore
            } catch (IllegalAccessException e) {
                // ignore
            } catch (InvocationTargetException e) {
                // ignore
            }
        }
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getCategoryName() {
        return "HTML Archive";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Html161030_activity_title);
    }

    @Override
    protected final boolean isAdsEnabled() {
        
        // The answer comes entirely from the shared helper, queried with the literal key "none".
        return helper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public final void loadAdLayout() {
        super.loadAdLayout();
        
    }

    /**
     * Expands the refresh item's action view as the in-progress indicator; onPageFinished
     * collapses it again.
     */
    protected final void updateRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        
    }

    @Override
    public void onCreate(Bundle savedState) {
        // CookieSyncManager.createInstance below must run before getInstance is used in onPause,
        // onResume and onPageFinished.
        super.onCreate(savedState);
        // Create widgets
        setActivityTitle(R.string.Html161030_activity_title);

        // Init webview stuff
        CookieSyncManager.createInstance(this);

        // Both clients are attached before any loadUrl call, so even the first navigation goes
        // through PageWebViewClient.
        webView = findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeWebClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        webView.getSettings().setDatabaseEnabled(true);
        // The database path is built from the package name, e.g. an app's own data directory
        // followed by databases/.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");

        webView.getSettings().setDomStorageEnabled(true);

        // API level 21: setMixedContentMode, setAcceptThirdPartyCookies
        if (Build.VERSION.SDK_INT >= 21) {
            // Compatibility mode lets some insecure subresources load on secure pages; third-party
            // cookies are accepted for this WebView only.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // API level 8: setPluginState
        if (Build.VERSION.SDK_INT > 7) {
            // Runs on API level 8 and higher, since the check is SDK_INT greater than 7.
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Zoom functions
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // The built-in zoom is enabled but its on-screen buttons are hidden, so zooming is by
        // gesture only.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are handed to an ACTION_VIEW intent carrying the URL and MIME type; when no
        // activity accepts it, IntentHelper.openUrl gets the bare URL instead.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });
        String pageToLoad = "";

        Intent intent = getIntent();
        if (intent != null) {
            pageToLoad = intent.getStringExtra("uk.dralarix.creflodollar.NAVIGATION_PAGE");
        }

        if(pageToLoad != null && !pageToLoad.equals("")){
            webView.loadUrl("file:///android_asset/Html161030" + pageToLoad);
        }else if (savedState != null) {
            // Restores the history written by webView.saveState in onSaveInstanceState.
            webView.restoreState(savedState);
        } else {
            // Activity created fresh, load the initial content
            webView.loadUrl(getString(R.string.Html161030_webview_content));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // If a page started loading before the menu was built, loading is already true and the
        // item is expanded at once.
        refreshItem = menu.findItem(R.id.refresh);

        if (loading) {
            updateRefreshItem();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key steps through WebView history first and leaves the activity only when there
        // is nothing to go back to. From the blank page it skips that page and the failed one.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
            webView.goBackOrForward("about:blank".equals(webView.getUrl()) ? -2 : -1);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh reloads currentUrl rather than calling reload, so after an error has swapped in
        // about:blank it retries the failed page instead of the blank one; reload is used only
        // before any page has started.
        if (item.getItemId() == R.id.refresh) {
            if (webView != null) {
                if (currentUrl != null) {
                    webView.loadUrl(currentUrl);
                } else {
                    webView.reload();
                }
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pauses the WebView and stops cookie syncing; onResume reverses both, and resumed records
        // which state the activity is in.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // A result with another request code, or with no pending prompt, is passed on to the
        // superclass.
        if ((requestCode != Html161030.MY_PERMISSIONS_REQUEST_LOCATION) || (geoCallback == null) || (geoOrigin == null)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // An empty result array counts as denied; otherwise a single non-granted entry denies,
        // e.g. {GRANTED, DENIED} gives false.
        boolean granted = false;
        if (grantResults.length > 0) {
            granted = true;
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
        }
        // Passes false as the last argument, so the WebView does not retain the decision and asks
        // again next time; the pending state is then cleared.
        geoCallback.invoke(geoOrigin, granted, false);
        geoCallback = null;
        geoOrigin = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Resumes the WebView and restarts cookie syncing, matching onPause.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // The saved history is what onCreate restores when no page extra is given.
            webView.saveState(outState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        
    }

    @Override
    public void onStop() {
        super.onStop();
        
    }

    /**
     * Receives WebView browser-level callbacks and uses the activity's fields to answer
     * geolocation prompts.
     */
    final class ChromeWebClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota,
                WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, e.g. an estimate of 5 MB becomes a 10 MB quota.
            quotaUpdater.updateQuota(2 * estimatedSize);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                if ((ContextCompat.checkSelfPermission(Html161030.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                        && (ContextCompat.checkSelfPermission(Html161030.this,
                                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                    // Location permission already granted
                    callback.invoke(origin, true, false);
                } else {
                    // Stored before either path so that the dialog listeners or
                    // onRequestPermissionsResult can answer the page later.
                    geoCallback = callback;
                    geoOrigin = origin;

                    // Check if we need to show a rationale
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html161030.this, Manifest.permission.ACCESS_FINE_LOCATION)
                            || ActivityCompat.shouldShowRequestPermissionRationale(Html161030.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String rationaleText = getString(R.string.location_permission_request);
                        // One listener serves both buttons, which are told apart by the button
                        // constant in which.
                        OnClickListener listener = new OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_NEGATIVE:
                                        // Cancelled
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;

                                    case Dialog.BUTTON_POSITIVE:
                                        // OK
                                        ActivityCompat.requestPermissions(Html161030.this, geoPermissions, Html161030.MY_PERMISSIONS_REQUEST_LOCATION);
                                        break;

                                    default:
                                        break;
                                }
                            }
                        };

                        // Dismissing the dialog without a button also denies, so the page still
                        // receives an answer.
                        OnCancelListener cancelListener = new OnCancelListener() {
                            public void onCancel(DialogInterface dialogInterface) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };

                        new AlertDialog.Builder(Html161030.this).setMessage(rationaleText).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create()
                                .show();
                    } else {
                        // Request the permission without showing a rationale
                        ActivityCompat.requestPermissions(Html161030.this, geoPermissions, MY_PERMISSIONS_REQUEST_LOCATION);
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Receives page-level callbacks: it routes navigations by scheme, tracks progress and reacts
     * to load errors.
     */
    final class PageWebViewClient extends WebViewClient {

        /**
         * Last URL routed or loaded by handleUrl; starts empty and is replayed when a navigation
         * to about:blank is requested.
         */
        String lastUrl = "";

        private void showRetryDialog(final WebView view, String url) {
            // Only a failure of the page in currentUrl triggers this; errors for other URLs are
            // ignored. Loading about:blank hides the error page, and because onPageStarted skips
            // about:blank, currentUrl still holds the failed URL for Retry.
            if ((currentUrl != null) && currentUrl.equals(url)) {
                view.loadUrl("about:blank");
                // No dialog is built while the activity is paused or finishing; the blank page is
                // shown regardless.
                if ((resumed) && (!isFinishing())) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Html161030.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (currentUrl != null) {
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        /**
         * Records the URI as lastUrl before trying, then starts an activity for it; any exception
         * gives a toast when errorResourceId is non-zero and a false result. The callers in
         * handleUrl ignore the result and report the link as handled.
         */
        private boolean startIntent(String action, Uri uri, int errorResourceId) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorResourceId != 0) {
                    Toast.makeText(getApplicationContext(), errorResourceId, Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }

        /**
         * Like startIntent, but the intent comes from IntentHelper.createIntent and every failure
         * shows the same no-app toast.
         */
        private boolean openExternalApp(Uri source, String scheme) {
            lastUrl = source.toString();
            try {
                Intent intent = IntentHelper.createIntent(source, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        /**
         * Returns true when the activity has consumed the link and false to let the WebView load
         * it. The checks run in a fixed order: forced external browser, tel, sms, mailto, geo,
         * market, vnd.youtube, then the generic external branch, so an earlier match wins.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            // Such links always count as handled, even when opening fails and only the toast
            // appears.
            if (UriChecks.forcesExternalBrowser(uri)) {
                if (!IntentHelper.openInExternalBrowser(Html161030.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.displayText(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }

            if ("tel".equals(scheme)) {
                // ACTION_DIAL only fills in the dialer; the user still has to place the call.
                Uri phoneUri = UriIntentFactory.prepareUri(UriChecks.toDialUri(uri), 5432);
                startIntent(Intent.ACTION_DIAL, phoneUri, R.string.dialer_not_available);
                return true;
            }

            // Reached only when handleExternalSchemes is false; otherwise sms and smsto fall
            // through to the generic branch.
            if (!handleExternalSchemes) {
                if ("sms".equals(scheme) || "smsto".equals(scheme)) {
                    openExternalApp(UriIntentFactory.prepareUri(uri, 5432), scheme);
                    return true;
                }
            }

            if  ("mailto".equals(scheme)) {
                Uri mailUri = UriIntentFactory.prepareUri(uri, 5418);
                startIntent(Intent.ACTION_VIEW, mailUri, R.string.no_email_clients_configured);
                return true;
            }

            if ("geo".equals(scheme)) {
                Uri geoUri = UriIntentFactory.prepareUri(uri, 5418);
                startIntent(Intent.ACTION_VIEW, geoUri, R.string.no_app_found_to_open_map_location);
                return true;
            }

            if ("market".equals(scheme)) {
                Uri marketUri = UriIntentFactory.prepareUri(uri, 5432);
                startIntent(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
                return true;
            }
            if("vnd.youtube".equals(scheme)){
                Uri youtubeUri = UriIntentFactory.prepareUri(uri, 5383);
                startIntent(Intent.ACTION_VIEW, youtubeUri, R.string.no_app_found_to_open_url);
                return true;
            }
            
            // URLs accepted by UriChecks.loadsInWebView stay in the WebView; any other URL is
            // converted by toBouncerUri and opened with IntentHelper.openUrl. A missing handler
            // shows a toast, but the link still counts as handled.
            if (handleExternalSchemes) {
                Uri newUri = null;
                String newUrl = null;
                try {
                    if (UriChecks.loadsInWebView(uri)) {
                        lastUrl = url;
                        return false; // Default handling
                    }

                    // For other URLs, try to open externally
                    newUri = UriIntentFactory.toBouncerUri(uri);
                    newUrl = newUri.toString();
                    try {
                        // Open the URL
                        IntentHelper.openUrl(view.getContext(), newUrl);
                    } catch (ActivityNotFoundException anfe) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = newUrl;
                    return true; // Opened externally
                } catch (Exception e) {
                    // Ignore, the failure is reported below
                }

                // Opening failed, tell the user
                if (UriChecks.loadsInWebView(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.formatDisplayText(UriChecks.displayText(uri))), Toast.LENGTH_SHORT).show();
                } else if (newUri != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.displayText(newUri)), Toast.LENGTH_SHORT).show();
                    lastUrl = newUrl;
                    return true;
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.displayText(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = url;
                return true; // Handled
            }

            // Everything from here on runs only when handleExternalSchemes is false.
            if ("file:///android_asset/webkit/".equals(url)) {
                // Let the WebView handle this asset URL itself
                return false;
            }
            // A request for about:blank replays lastUrl. For example, a lastUrl with the geo
            // scheme goes through handleUrl again and relaunches the map intent, while any other
            // scheme is loaded directly.
            if ("about:blank".equalsIgnoreCase(url)) {
                // Re-handle the last URL instead of showing the blank page

                Uri lastUri = Uri.parse(lastUrl);
                String lastScheme = null;
                boolean lastIsSpecial = false;
                if (lastUri != null) {
                    lastScheme = lastUri.getScheme();
                    lastIsSpecial = ("andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme)
                            || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme)
                            || "sms".equals(lastScheme) || "smsto".equals(lastScheme));
                }
                if (lastIsSpecial) {
                    // Handle the last special link again
                    handleUrl(view, lastUri);
                } else {
                    view.loadUrl(lastUrl);
                }
                return true;
            }
            lastUrl = url;
            return false; // Default handling
        }

        @SuppressWarnings("deprecation")
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Null or empty URLs are consumed, so the WebView never tries to load them.
            if ((url == null) || url.equals("")) {
                // Ignore empty URLs
                lastUrl = url;
                return true;
            }
            // The older string overload parses the URL and uses the same routing as the
            // request-based overload below.
            return handleUrl(view, Uri.parse(url));
        }

        @SuppressWarnings("deprecation")
        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Passes straight through, so no request is intercepted.
            return super.shouldInterceptRequest(view, url);
        }

        @TargetApi(24)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Newer overload; it takes the URI directly from the request.
            return handleUrl(view, request.getUrl());
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Ends the progress state that onPageStarted began.
            loading = false;
            if (refreshItem != null) {
                MenuItemCompat.collapseActionView(refreshItem);
            }
            // Writes the cookies to storage after each page finishes.
            CookieSyncManager.getInstance().sync();
            // Once the blank page has loaded with no page before the failed one, the history is
            // cleared, so the back key leaves instead of stepping back through the failed page.
            if (url.equals("about:blank") && view.copyBackForwardList().getCurrentIndex() < 2) {
                view.clearHistory();
            }
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Skipping about:blank keeps currentUrl on the real page, so refresh and Retry reload
            // that page rather than the blank placeholder.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            loading = true;
            updateRefreshItem();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Older error callback; it passes the failing URL on for the currentUrl comparison.
            showRetryDialog(view, failingUrl);
        }

        @TargetApi(24)
        @Override
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();

            // This overload also reports subresource errors; showRetryDialog's comparison with
            // currentUrl filters those out.
            showRetryDialog(view, request.getUrl().toString());
        }

        @Override
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Destroys and drops the WebView; returning true tells the system the app has handled
            // the crash, so the app is not terminated. Later code checks webView for null and
            // becomes a no-op.
            if(Html161030.this.webView != null){
                Html161030.this.webView.destroy();
                Html161030.this.webView = null;
            }
            return true;
        }

    }
}
