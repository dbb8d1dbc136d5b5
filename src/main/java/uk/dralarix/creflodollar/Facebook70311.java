/*
 * Hosts one WebView screen that loads one of three things: a bundled asset page named by a
 * navigation extra, the saved WebView state, or a start URL from resources. Navigation runs
 * through WebNavigationClient, which sends links with special schemes and forced-external links to
 * other apps and tracks the last real URL for refresh and retry. It also swaps failed pages for
 * about:blank plus a retry dialog. WebPermissionChromeClient answers geolocation prompts, parking
 * the callback in shared fields until onRequestPermissionsResult with request code 1 completes it.
 * Lifecycle methods pause and resume the WebView by reflection and stop or start cookie syncing,
 * and the loading flag keeps the refresh item's animation in step with page loads.
 */
package uk.dralarix.creflodollar;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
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

public class Facebook70311 extends AndromoActivity {
    /**
     * Checked and requested together, in this order; request code 1 ties the result back to the
     * pending geolocation prompt.
     */
    private static String[] locationPermissions = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
    /**
     * Shared by all instances; here it only decides whether ads are enabled.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    int lastRequestCode = -1;
    /**
     * Set in onCreateOptionsMenu and null until then, so every animation call checks it first.
     */
    MenuItem refreshItem;
    WebView webView;
    private int lastCode = -1;
    /**
     * Last URL whose load started, about:blank excepted. Refresh and Retry reload it, and
     * showErrorDialog compares failing URLs against it.
     */
    private String lastLoadedUrl;
    /**
     * When true, handleUrl opens in another app any URL that UriChecks does not mark as loading in
     * the WebView, and sms links take that path instead of launchExternalIntent.
     */
    private boolean handleExternally = false;
    /**
     * True from onPageStarted to onPageFinished, so a menu built in the middle of a load starts
     * the refresh animation at once.
     */
    private boolean loading = false;
    /**
     * When false, every geolocation prompt is denied without asking for permissions, and onCreate
     * leaves WebView geolocation off.
     */
    private boolean geolocationEnabled = false;
    /**
     * Set in onResume and cleared in onPause, so the error dialog only appears while the activity
     * is in the foreground.
     */
    private boolean resumed;
    /**
     * Drives all five zoom-related settings in onCreate; the on-screen zoom buttons stay hidden
     * either way.
     */
    private boolean zoomEnabled = true;
    /**
     * Geolocation prompt waiting for a permission result; set together with pendingGeoOrigin and
     * cleared once onRequestPermissionsResult answers it.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    // Invokes a no-argument WebView method by name, ignoring any failure
    private void reflectWebViewCall(String methodName) {
        // A null webView, as left after the render process is gone, makes this a no-op.
        if (this.webView != null) {
            try {
                // Only the three reflection exceptions are caught; any other runtime exception
                // from the call still propagates.
                WebView.class.getMethod(methodName, new Class[0]).invoke(this.webView, new Object[0]);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Facebook70311_activity_title);
    }

    @Override
    protected final String getCategoryName() {
        return "Website";
    }

    @Override
    protected final boolean isAdsEnabled() {
        return activityHelper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public final void loadAdLayout() {
        super.loadAdLayout();
        // Places a content ad after whatever the base loadAdLayout sets up.
        AdManager.loadPlacedAd(this, findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Expanding the refresh item's action view is how loading is shown; onPageFinished collapses
     * it again.
     */
    protected final void startRefreshAnimation() {
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityTitle(R.string.Facebook70311_activity_title);
        // The cookie sync manager must exist before getInstance is used in onResume, onPause and
        // onPageFinished.
        CookieSyncManager.createInstance(this);
        this.webView = findViewById(R.id.webView1);
        // Both clients are attached before any loadUrl below, so the very first navigation already
        // goes through them.
        this.webView.setWebChromeClient(new WebPermissionChromeClient());
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new WebNavigationClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= 21) {
            // Third-party cookies are enabled in the same API 21 block
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        if (Build.VERSION.SDK_INT > 7) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // With zoomEnabled, pages open zoomed out to the full width and pinch zoom works;
        // setDisplayZoomControls(false) keeps the buttons hidden.
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        // A download is handed to an app that can view the URL with its MIME type; if none exists,
        // IntentHelper.openUrl opens the URL instead.
        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(Uri.parse(url), mimeType);
                try {
                    Facebook70311.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(Facebook70311.this.webView.getContext(), url);
                }
            }
        });
        String page = "";
        Intent intent = getIntent();
        // getStringExtra yields null when the extra is absent, which the check below treats like
        // an empty page.
        if (intent != null) {
            page = intent.getStringExtra("uk.dralarix.creflodollar.NAVIGATION_PAGE");
        }
        if (page != null && !page.equals("")) {
            this.webView.loadUrl("file:///android_asset/Facebook70311" + page);
        } else if (savedInstanceState != null) {
            this.webView.restoreState(savedInstanceState);
        } else {
            this.webView.loadUrl(getString(R.string.Facebook70311_webview_content));
        }
        AdManager.loadPlacedAd(this, findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Kept so that later page events can animate the refresh item.
        this.refreshItem = menu.findItem(R.id.refresh);
        if (this.loading) {
            startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through web history first and only then falls to the default handling. From
        // the blank page it skips that page and the failed one behind it.
        if (keyCode != KeyEvent.KEYCODE_BACK || this.webView == null || !this.webView.canGoBack()) {
            return super.onKeyDown(keyCode, event);
        }
        // Example: history [page, failed page, about:blank] at index 2 goes back by 2 straight to
        // page.
        this.webView.goBackOrForward("about:blank".equals(this.webView.getUrl()) ? -2 : -1);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only refresh is handled here. It reloads lastLoadedUrl rather than the current URL, so
        // after a failure that left about:blank showing, it retries the failed page.
        if (item.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(item);
        }
        if (this.webView != null) {
            if (this.lastLoadedUrl != null) {
                this.webView.loadUrl(this.lastLoadedUrl);
            } else {
                this.webView.reload();
            }
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping cookie sync and clearing resumed also stop error dialogs from appearing while
        // paused.
        reflectWebViewCall("onPause");
        CookieSyncManager.getInstance().stopSync();
        this.resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean granted;
        // Results for other codes, or a code-1 result with no pending prompt, go to the superclass
        // unchanged.
        if (requestCode != 1 || this.pendingGeoCallback == null || this.pendingGeoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // Granted only if every result is PERMISSION_GRANTED; an empty array means the request was
        // interrupted and counts as denied
        if (grantResults.length > 0) {
            int length = grantResults.length;
            int index = 0;
            while (true) {
                if (index >= length) {
                    granted = true;
                    break;
                } else if (grantResults[index] != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                } else {
                    index++;
                }
            }
        } else {
            granted = false;
        }
        // retain is false, so the answer is not remembered and the page will be asked about again
        // next time.
        this.pendingGeoCallback.invoke(this.pendingGeoOrigin, granted, false);
        // Clearing both fields means a repeated code-1 result falls through to the superclass.
        this.pendingGeoCallback = null;
        this.pendingGeoOrigin = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        reflectWebViewCall("onResume");
        CookieSyncManager.getInstance().startSync();
        // Marks the activity as foreground again, so error dialogs can be shown.
        this.resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.webView != null) {
            // Saves the WebView's history so onCreate can restore it when no navigation page is
            // given.
            this.webView.saveState(outState);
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

    final class WebNavigationClient extends WebViewClient {
        /**
         * Last URL seen by handleUrl or one of the launch helpers, external-scheme links included.
         * Read when about:blank arrives, to decide what to retry.
         */
        String currentUrl = "";

        WebNavigationClient() {
        }

        private void showErrorDialog(final WebView webView, String failingUrl) {
            // Only an error for the page being shown is acted on, so a failing sub-resource of
            // another URL does not replace the page.
            if (Facebook70311.this.lastLoadedUrl != null && Facebook70311.this.lastLoadedUrl.equals(failingUrl)) {
                // The failed page is replaced even when no dialog can be shown. onPageStarted
                // skips about:blank, so lastLoadedUrl still names the failed page for Retry.
                webView.loadUrl("about:blank");
                // The dialog needs a foreground activity that is not finishing to show on.
                if (Facebook70311.this.resumed && !Facebook70311.this.isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Facebook70311.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // Retry reads lastLoadedUrl at click time, which may differ from when
                            // the dialog opened.
                            if (Facebook70311.this.lastLoadedUrl != null) {
                                webView.loadUrl(Facebook70311.this.lastLoadedUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        /**
         * Records the URI first, then starts IntentHelper's intent. Any exception, not just a
         * missing app, shows the no-app toast and returns false.
         */
        private boolean launchExternalIntent(Uri uri, String scheme) {
            this.currentUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                Facebook70311.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(Facebook70311.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the link is dealt with here and the WebView must not load it, false to
         * let the WebView load it. The checks run in order: forced-external, tel, sms/smsto (only
         * without handleExternally), mailto, geo, market, vnd.youtube, the handleExternally
         * branch, the bundled webkit asset URL, about:blank, then ordinary pages.
         */
        private boolean handleUrl(WebView webView, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            // Forced-external URIs always return true whether or not a browser opened; failure
            // only shows a toast.
            if (UriChecks.forcesExternalBrowser(uri)) {
                if (!IntentHelper.openInExternalBrowser(Facebook70311.this, uri)) {
                    Toast.makeText(Facebook70311.this.getApplicationContext(), Facebook70311.this.getString(R.string.failed_to_open_url, UriChecks.displayText(uri)), Toast.LENGTH_SHORT).show();
                }
                this.currentUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // ACTION_DIAL opens the dialer with the number filled in rather than placing the
                // call.
                launchIntentWithFallback("android.intent.action.DIAL", UriIntentFactory.prepareUri(UriChecks.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!Facebook70311.this.handleExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchExternalIntent(UriIntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                launchIntentWithFallback("android.intent.action.VIEW", UriIntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                launchIntentWithFallback("android.intent.action.VIEW", UriIntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                launchIntentWithFallback("android.intent.action.VIEW", UriIntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchIntentWithFallback("android.intent.action.VIEW", UriIntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (Facebook70311.this.handleExternally) {
                Uri externalUri = null;
                String externalUrl = null;
                boolean converted;
                try {
                    if (UriChecks.loadsInWebView(uri)) {
                        this.currentUrl = url;
                        return false;
                    }
                    externalUri = UriIntentFactory.toBouncerUri(uri);
                    externalUrl = externalUri.toString();
                    converted = true;
                } catch (Exception e) {
                    converted = false;
                }
                if (converted) {
                    // The outer catch swallows any other failure from openUrl, and the toasts
                    // below then run.
                    try {
                        try {
                            IntentHelper.openUrl(webView.getContext(), externalUrl);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(Facebook70311.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        this.currentUrl = externalUrl;
                        return true;
                    } catch (Exception e) {
                    }
                }
                // The toast's wording depends on whether the URI would load in the WebView or a
                // converted URI exists. Only the converted case records externalUrl, and every
                // path in this branch returns true.
                if (UriChecks.loadsInWebView(uri)) {
                    Toast.makeText(Facebook70311.this.getApplicationContext(), Facebook70311.this.getString(R.string.failed_to_open_url, UriChecks.formatDisplayText(UriChecks.displayText(uri))), Toast.LENGTH_SHORT).show();
                } else if (externalUri != null) {
                    Toast.makeText(Facebook70311.this.getApplicationContext(), Facebook70311.this.getString(R.string.failed_to_open_url, UriChecks.displayText(externalUri)), Toast.LENGTH_SHORT).show();
                    this.currentUrl = externalUrl;
                    return true;
                } else {
                    Toast.makeText(Facebook70311.this.getApplicationContext(), Facebook70311.this.getString(R.string.failed_to_open_url, UriChecks.displayText(uri)), Toast.LENGTH_SHORT).show();
                }
                this.currentUrl = url;
                return true;
            } else if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            } else {
                if ("about:blank".equalsIgnoreCase(url)) {
                    // A blank page after a special-scheme link: retry that link, otherwise reload the last page
                    boolean isSpecialScheme = false;
                    Uri previousUri = Uri.parse(this.currentUrl);
                    if (previousUri != null) {
                        String previousScheme = previousUri.getScheme();
                        if ("andromo".equals(previousScheme) || "tel".equals(previousScheme) || "mailto".equals(previousScheme) || "geo".equals(previousScheme) || "market".equals(previousScheme) || "vnd.youtube".equals(previousScheme) || "sms".equals(previousScheme) || "smsto".equals(previousScheme)) {
                            isSpecialScheme = true;
                        }
                    }
                    if (isSpecialScheme) {
                        handleUrl(webView, previousUri);
                    } else {
                        webView.loadUrl(this.currentUrl);
                    }
                    // Either way true is returned, so the WebView does not load the blank page
                    // itself.
                    return true;
                }
                // Ordinary URLs are recorded and left for the WebView to load.
                this.currentUrl = url;
                return false;
            }
        }

        /**
         * Like launchExternalIntent, but builds a plain Intent from the given action; an
         * errorMessageId of 0 fails without a toast.
         */
        private boolean launchIntentWithFallback(String action, Uri uri, int errorMessageId) {
            this.currentUrl = uri.toString();
            try {
                Facebook70311.this.startActivity(new Intent(action, uri));
                return true;
            } catch (Exception e) {
                if (errorMessageId != 0) {
                    Toast.makeText(Facebook70311.this.getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        @Override
        public final void onLoadResource(WebView webView, String url) {
        }

        @Override
        public final void onPageFinished(WebView webView, String url) {
            // Clears loading and stops the refresh animation, then flushes cookies to storage.
            Facebook70311.this.loading = false;
            if (Facebook70311.this.refreshItem != null) {
                MenuItemCompat.collapseActionView(Facebook70311.this.refreshItem);
            }
            CookieSyncManager.getInstance().sync();
            // The blank placeholder stands in for a failed page; the history is cleared only when
            // no page stands before the failed one, so that back leaves instead of landing on it
            if (url.equals("about:blank") && webView.copyBackForwardList().getCurrentIndex() < 2) {
                // Example: history [failed page, about:blank] has current index 1 and is cleared;
                // [page, failed page, about:blank] at index 2 is kept.
                webView.clearHistory();
            }
        }

        @Override
        public final void onPageStarted(WebView webView, String url, Bitmap favicon) {
            // about:blank is skipped, so lastLoadedUrl keeps naming the failed page for refresh
            // and Retry.
            if (!url.equals("about:blank")) {
                Facebook70311.this.lastLoadedUrl = url;
            }
            Facebook70311.this.loading = true;
            Facebook70311.this.startRefreshAnimation();
        }

        @Override
        public final void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            // Older callback: the failing URL arrives directly and goes through the same
            // lastLoadedUrl check.
            showErrorDialog(webView, failingUrl);
        }

        @Override
        @TargetApi(24)
        public final void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
            webResourceError.getErrorCode();
            // Newer callback, also raised for sub-resources. Their URLs don't match lastLoadedUrl,
            // so only main-page failures act.
            showErrorDialog(webView, webResourceRequest.getUrl().toString());
        }

        @Override
        public final boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail renderProcessGoneDetail) {
            // Destroys and drops the WebView once its renderer has died. Returning true tells the
            // system the app handled it, and reflectWebViewCall plus the key, menu and save
            // handlers check webView for null afterwards.
            if (Facebook70311.this.webView != null) {
                Facebook70311.this.webView.destroy();
                Facebook70311.this.webView = null;
            }
            return true;
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
            return super.shouldInterceptRequest(webView, url);
        }

        @Override
        @TargetApi(24)
        public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
            // API 24 path; the string overload below checks for an empty URL first.
            return handleUrl(webView, webResourceRequest.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // A null or empty URL is consumed without loading anything.
            if (url == null || url.equals("")) {
                this.currentUrl = url;
                return true;
            }
            return handleUrl(webView, Uri.parse(url));
        }
    }

    final class WebPermissionChromeClient extends WebChromeClient {

        WebPermissionChromeClient() {
        }

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Each overflow grants double the estimate, e.g. an estimated 5,000,000 bytes raises
            // the quota to 10,000,000.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (!Facebook70311.this.geolocationEnabled) {
                callback.invoke(origin, false, false);
            } else if (ContextCompat.checkSelfPermission(Facebook70311.this, locationPermissions[0]) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Facebook70311.this, locationPermissions[1]) == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
            } else {
                // Keep the request until the permission result arrives
                Facebook70311.this.pendingGeoCallback = callback;
                Facebook70311.this.pendingGeoOrigin = origin;
                // The rationale dialog shows if either permission needs one. OK requests both
                // permissions with code 1; Cancel or dismissing denies the pending request
                if (ActivityCompat.shouldShowRequestPermissionRationale(Facebook70311.this, locationPermissions[0]) || ActivityCompat.shouldShowRequestPermissionRationale(Facebook70311.this, locationPermissions[1])) {
                    String message = Facebook70311.this.getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    Facebook70311.this.pendingGeoCallback.invoke(Facebook70311.this.pendingGeoOrigin, false, false);
                                    return;
                                case DialogInterface.BUTTON_POSITIVE:
                                    // OK leaves the callback pending; onRequestPermissionsResult
                                    // answers it with the user's choice.
                                    ActivityCompat.requestPermissions(Facebook70311.this, Facebook70311.locationPermissions, 1);
                                    return;
                                default:
                                    return;
                            }
                        }
                    };
                    DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            Facebook70311.this.pendingGeoCallback.invoke(Facebook70311.this.pendingGeoOrigin, false, false);
                        }
                    };
                    new AlertDialog.Builder(Facebook70311.this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
                } else {
                    // With no rationale due, both permissions are requested at once, and the
                    // answer again comes through onRequestPermissionsResult.
                    ActivityCompat.requestPermissions(Facebook70311.this, Facebook70311.locationPermissions, 1);
                }
            }
        }
    }
}
