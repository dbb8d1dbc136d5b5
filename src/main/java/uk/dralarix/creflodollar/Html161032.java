/*
 * Shows bundled or remote HTML pages in a WebView and routes each link by scheme: into the view,
 * to another app through an intent, or out to a browser. onCreate sets up the view and chooses the
 * first page. That page is a navigation page from the launching intent if it resolves under the
 * asset folder, else the saved state, else a page named by a string resource. The inner
 * WebViewClient tracks the page being loaded in currentUrl and the last handled link in lastUrl;
 * on a failed load it swaps in about:blank and offers a retry dialog. The inner WebChromeClient
 * and onRequestPermissionsResult share geoCallback and geoOrigin, so a site's location prompt is
 * answered once the runtime permission request finishes.
 */
package uk.dralarix.creflodollar;

import android.Manifest;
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
import android.view.MenuInflater;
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

public class Html161032 extends AndromoActivity
{
	/**
	 * Both location permissions are requested together under request code 1, which
	 * onRequestPermissionsResult checks before it answers the pending geolocation prompt.
	 */
	private static String[] locationPermissions = new String[] {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION
	};
	/**
	 * Decides for each link whether the WebView loads it. It keeps the loading flag, the refresh
	 * item and currentUrl in step with page loads.
	 */
	final class UrlWebViewClient extends WebViewClient
	{
		/**
		 * Last link handled or launched; when navigation reaches about:blank, handleUrl reads it
		 * to repeat an intent launch or reload the previous page.
		 */
		String lastUrl = "";

		@Override
		public final void onPageFinished(final WebView view, final String url)
		{
			// Clearing the flag here means onCreateOptionsMenu will not start the refresh
			// indicator if the menu is built after the load ends.
			loading = false;
			if(refreshItem != null)
			{
				MenuItemCompat.collapseActionView(refreshItem);
			}
			// Writes cookies set during this load to storage now, without waiting for the periodic
			// sync that onResume starts.
			CookieSyncManager.getInstance().sync();
			
			//the blank page only stands in for a failed load; with no page before the failed one,
			//the history is cleared so that back leaves rather than landing on it
			if(url.equals("about:blank") && view.copyBackForwardList().getCurrentIndex() < 2)
			{
				view.clearHistory();
			}
		}

		@Override
		public final void onPageStarted(final WebView view, final String url, final Bitmap favicon)
		{
			// about:blank is only loaded to stand in for a failed page, so it must not overwrite
			// currentUrl, which Retry and the refresh item reload.
			if(!url.equals("about:blank"))
			{
				currentUrl = url;
			}
			loading = true;
			startRefreshing();
		}

		@Override
		public final void onLoadResource(WebView view, String url)
		{
		}

		@TargetApi(24)
		@Override
		public final boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request)
		{
			// Request-based variant for API 24 and above; older platforms call the String overload
			// below, and both end in handleUrl.
			return handleUrl(view, request.getUrl());
		}

		public final boolean shouldOverrideUrlLoading(final WebView view, final String uri)
		{
			// A null or empty link is consumed so nothing loads, and lastUrl records it as given.
			if(uri == null || uri.equals(""))
			{
				lastUrl = uri;
				return true;
			}
			return handleUrl(view, Uri.parse(uri));
		}

		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url)
		{
			return super.shouldInterceptRequest(view, url);
		}

		@TargetApi(24)
		@Override
		public final void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error)
		{
			error.getErrorCode();
			// Both error overloads funnel into showConnectionError with the failing URL as a
			// string.
			showConnectionError(view, request.getUrl().toString());
		}

		@Override
		public final void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl)
		{
			showConnectionError(view, failingUrl);
		}

		@Override
		public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
		{
			// Returning true tells the platform the crash was handled so the app process keeps
			// running; the destroyed view is dropped, and the null checks in the lifecycle and key
			// methods then skip it.
			if(webView != null)
			{
				webView.destroy();
				webView = null;
			}
			return true;
		}

		/**
		 * Returns true when the link is consumed here (launched elsewhere or ignored) and false
		 * when the WebView should load it. Tests run in a fixed order: forced external browser,
		 * tel, sms/smsto only when openExternally is false, then mailto, geo, market and
		 * vnd.youtube, then the openExternally branch. So with openExternally true, sms:123
		 * matches no scheme test and reaches that last branch.
		 */
		private boolean handleUrl(final WebView view, final Uri uri)
		{
			final String scheme = uri.getScheme();
			final String strUri = uri.toString();

			//force external browser
			if(UriChecks.forcesExternalBrowser(uri))
			{
				if(! IntentHelper.openInExternalBrowser(Html161032.this, uri))
				{
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.displayText(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			}
			
			if("tel".equals(scheme))
			{
				// ACTION_DIAL opens the dialer with the number filled in for the user to place the
				// call; it does not call directly.
				launchIntentAction(Intent.ACTION_DIAL, UriIntentFactory.prepareUri(UriChecks.toDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			}
			// sms links get their own intent only while links load in the view; otherwise they
			// take the generic external path below.
			if(! openExternally)
			{
				if("sms".equals(scheme) || "smsto".equals(scheme))
				{
					launchUriIntent(UriIntentFactory.prepareUri(uri, 5432), scheme);
					return true;
				}

			}
			if("mailto".equals(scheme))
			{
				launchIntentAction(Intent.ACTION_VIEW, UriIntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}

			//Google Maps
			if("geo".equals(scheme))
			{
				launchIntentAction(Intent.ACTION_VIEW, UriIntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			if("market".equals(scheme))
			{
				launchIntentAction(Intent.ACTION_VIEW, UriIntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			if("vnd.youtube".equals(scheme))
			{
				launchIntentAction(Intent.ACTION_VIEW, UriIntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}
			
			// Links the view can load stay inside it. Any other link is rewritten by toBouncerUri
			// and passed to openUrl; a missing handler only shows a toast and still consumes the
			// link.
			if(openExternally)
			{
				Uri bouncerUri = null;
				String url = null;
				try
				{
					if(UriChecks.loadsInWebView(uri))
					{
						// let the web view handle it
						lastUrl = strUri;
						return false;
					}

					bouncerUri = UriIntentFactory.toBouncerUri(uri);
					url = bouncerUri.toString();
					try
					{
						IntentHelper.openUrl(view.getContext(), url);
					}
					catch(ActivityNotFoundException e)
					{
						//no applications
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = url;
					return true;
				}
				catch(Exception e)
				{
					//assume failed
					if(UriChecks.loadsInWebView(uri))
					{
						// The catch consumes the link in every branch. Its toast names the
						// rewritten link when one was built, and the original link otherwise.
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.formatDisplayText(UriChecks.displayText(uri))), Toast.LENGTH_SHORT).show();
					}
					else if(bouncerUri != null)
					{
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.displayText(bouncerUri)), Toast.LENGTH_SHORT).show();
						lastUrl = url;
						return true;
					}
					else
					{
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.displayText(uri)), Toast.LENGTH_SHORT).show();
					}
					lastUrl = strUri;
					return true;
				}
			}
			else
			{
				//load within the web view
				if("file:///android_asset/webkit/".equals(strUri))
				{
					// This exact asset folder URL always loads in the view and leaves lastUrl
					// unchanged.
					return false;
				}
				// Reaching about:blank here follows a link that did not load normally. If lastUrl
				// has a scheme handled by an intent above, that launch is repeated; otherwise
				// lastUrl is reloaded in the view. The blank load itself is always cancelled.
				if("about:blank".equalsIgnoreCase(strUri))
				{
					Uri oldUri = Uri.parse(lastUrl);
					if(oldUri != null)
					{
						final String oldScheme = oldUri.getScheme();
						if("andromo".equals(oldScheme)
								|| "tel".equals(oldScheme)
								|| "mailto".equals(oldScheme)
								|| "geo".equals(oldScheme)
								|| "market".equals(oldScheme)
								|| "vnd.youtube".equals(oldScheme)
								|| "sms".equals(oldScheme)
								|| "smsto".equals(oldScheme))
						{
							handleUrl(view, oldUri);
						}
						else
						{
							//try to recover lastUrl
							view.loadUrl(lastUrl);
						}
					}
					return true;
				}
				// Recording the link lets a later about:blank recover it.
				lastUrl = strUri;
				return false;
			}
		}

		/**
		 * Stores the URI in lastUrl before trying, so the about:blank path can retry it. Any
		 * failure shows errorMessageId unless it is 0 and returns false, although the callers in
		 * handleUrl return true whatever the result.
		 */
		private boolean launchIntentAction(final String actionToken, final Uri uri, final int errorMessageId)
		{
			lastUrl = uri.toString();
			try
			{
				Intent intent = new Intent(actionToken, uri);
				Html161032.this.startActivity(intent);
			}
			catch(Exception e)
			{
				if(errorMessageId != 0)
				{
					Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
			return true;
		}

		/**
		 * Works like launchIntentAction, but IntentHelper builds the intent from the URI and
		 * scheme, and every failure shows the same message.
		 */
		private boolean launchUriIntent(final Uri uri, String scheme)
		{
			lastUrl = uri.toString();
			try
			{
				Intent intent = IntentHelper.createIntent(uri, scheme);
				Html161032.this.startActivity(intent);
			}
			catch(Exception e)
			{
				//the intent could not be created or started
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
			return true;
		}

		/**
		 * Only a failure of the page being loaded triggers the error UI; failures of subresources
		 * with other URLs are ignored. The dialog is built only while the activity is resumed and
		 * not finishing, that is, while it is in the foreground.
		 */
		private void showConnectionError(final WebView view, final String failingUrl)
		{
			if(currentUrl != null && currentUrl.equals(failingUrl))
			{
				view.loadUrl("about:blank"); //allows retrying the page
				if(resumed && !isFinishing())
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(Html161032.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							if(currentUrl != null)
							{
								// currentUrl is read when Retry is pressed, not when the dialog
								// was built.
								view.loadUrl(currentUrl);
							}
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							dialog.dismiss();
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
				}
			}
		}
	}
	/**
	 * Grows web database quota on demand and answers site location prompts, handing off to the
	 * runtime permission flow when permission is missing.
	 */
	final class ChromeWebClient extends WebChromeClient
	{
		@Override
		public final void onExceededDatabaseQuota(final String url, final String databaseIdentifier, final long currentQuota, final long estimatedSize, final long totalQuota, final WebStorage.QuotaUpdater quotaUpdater)
		{
			// Each overflow sets the new limit to twice the estimated need; an estimate of 5 MB
			// grants 10 MB.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
		{
			// While geolocation is disabled, every prompt is denied at once.
			if(geolocationEnabled)
			{
				// Both fine and coarse permission must already be held to answer right away;
				// passing false as the third argument tells WebView not to retain the decision.
				if(ContextCompat.checkSelfPermission(Html161032.this, Manifest.permission.ACCESS_FINE_LOCATION) ==
						PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Html161032.this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
						PackageManager.PERMISSION_GRANTED)
				{
					// we already have permission, so handle the event right away
					callback.invoke(origin, true, false);
				}
				else
				{
					// Show dialog and update callback for the permission requester
					geoCallback = callback;
					// Only one prompt is kept pending, so a second prompt before the first
					// completes replaces it.
					geoOrigin = origin;
					// When the platform advises a rationale, an explanation dialog comes first and
					// OK starts the request; Cancel or dismissing the dialog denies the site.
					if(ActivityCompat.shouldShowRequestPermissionRationale(Html161032.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
							ActivityCompat.shouldShowRequestPermissionRationale(Html161032.this, Manifest.permission.ACCESS_COARSE_LOCATION))
					{
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialogInterface, int button)
							{
								switch(button)
								{
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Html161032.this, locationPermissions, 1);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
										geoCallback.invoke(geoOrigin, false, false); // report as denied if user does not complete new permissions dialog
										break;
								}
							}
						};
						DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialogInterface)
							{
								geoCallback.invoke(geoOrigin, false, false); // report as denied if user does not complete new permissions dialog
							}
						};
						new AlertDialog.Builder(Html161032.this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(onCancel).create().show();
					}
					else
					{
						ActivityCompat.requestPermissions(Html161032.this, locationPermissions, 1);
					}
				}
			}
			else
			{
				callback.invoke(origin, false, false);
			}
		}
	}
	/**
	 * Shared by all instances; here it only decides whether ads are enabled.
	 */
	private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

	WebView webView;
	int savedIndex = -1;
	private int pendingIndex = -1;
	/**
	 * Last page started other than about:blank; Retry and the refresh item reload it, and failing
	 * URLs are compared against it.
	 */
	private String currentUrl;
	/**
	 * Never reassigned in this class, so handleUrl always takes its openExternally branch.
	 */
	private boolean openExternally = true;
	private boolean loading = false;
	/**
	 * Read at creation and on each location prompt; while false, setGeolocationEnabled is not
	 * called and every prompt is denied.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	MenuItem refreshItem;
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	/**
	 * True between onResume and onPause; gates the connection error dialog.
	 */
	private boolean resumed;

	/**
	 * Accepts only file URLs whose path starts with /android_asset/Html161032 and has no ..
	 * segment, splitting on both slash and backslash. For example,
	 * /android_asset/Html161032/a/../b is rejected and /android_asset/Html161032/a/b.html passes.
	 */
	private static boolean isAssetPage(String url)
	{
		Uri uri = Uri.parse(url);
		String path = uri.getPath();
		if(!"file".equals(uri.getScheme()) || path == null || !path.startsWith("/android_asset/Html161032"))
		{
			return false;
		}
		for(String part : path.split("[/\\\\]"))
		{
			if("..".equals(part))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Calls a no-argument WebView method by name through reflection; a missing or failing method
	 * is ignored, so the lifecycle callback carries on.
	 */
	private void invokeWebViewMethod(String methodName)
	{
		if(webView == null)
		{
			return; // safety check to prevent any NPEs
		}
		try
		{
			WebView.class.getMethod(methodName).invoke(webView);
		}
		catch(NoSuchMethodException | IllegalAccessException | InvocationTargetException e)
		{
		}
	}

	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getCategoryName()
	{
		return "HTML Archive";
	}

	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Html161032_activity_title);
	}

	@Override
	protected final boolean isAdsEnabled()
	{
		return helper.isEnabled(this, "none");
	}

	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.webview_main);
	}

	/**
	 * Expanding the refresh item's action view marks a load in progress; onPageFinished collapses
	 * it.
	 */
	protected final void startRefreshing()
	{
		if(refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public final void loadAdLayout()
	{
		super.loadAdLayout();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setActivityTitle(R.string.Html161032_activity_title);

		// The sync manager must exist before the page and lifecycle callbacks call
		// CookieSyncManager.getInstance.
		CookieSyncManager.createInstance(this);

		//create and configure the web view
		webView = findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeWebClient());

		if(geolocationEnabled)
		{
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new UrlWebViewClient());

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

		webView.getSettings().setLightTouchEnabled(true);

		webView.getSettings().setDatabaseEnabled(true);
		// Web databases go under the app's own data directory, built from the package name.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");

		webView.getSettings().setDomStorageEnabled(true);

		//allow embedded content from mixed sources on Android 5 and above
		if(Build.VERSION.SDK_INT >= 21)
		{
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if(Build.VERSION.SDK_INT > 7)
		{
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// One flag drives all five zoom and viewport settings. The on-screen zoom buttons stay
		// hidden either way.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads are never saved here; they are offered to an app that views the MIME type.
		webView.setDownloadListener(new DownloadListener()
		{
			@Override
			public final void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimetype, final long contentLength)
			{
				// handle files based on the mime type
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// When no app handles the MIME type, the URL is handed to openUrl instead.
				intent.setDataAndType(Uri.parse(url), mimetype);
				try
				{
					startActivity(intent);
				}
				catch(ActivityNotFoundException e)
				{
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});

		//A Navigation Page can optionally be used by sending an Intent with an extra called
		//uk.dralarix.creflodollar.NAVIGATION_PAGE holding a page path below the asset folder.
		String navURL = "";
		Intent intent = getIntent();
		if(intent != null)
		{
			navURL = intent.getStringExtra("uk.dralarix.creflodollar.NAVIGATION_PAGE");
		}

		if(navURL != null && ! navURL.equals("") && isAssetPage("file:///android_asset/Html161032".concat(navURL)))
		{
			navURL = "file:///android_asset/Html161032".concat(navURL);
			webView.loadUrl(navURL);
		}
		else
		{
			if(savedInstanceState != null)
			{
				// Restores the history saved by onSaveInstanceState, including the current page.
				webView.restoreState(savedInstanceState);
			}
			else
			{
				webView.loadUrl(getString(R.string.Html161032_webview_content));
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// The menu may be built after a load has started, so the loading flag decides whether the
		// indicator starts now.
		refreshItem = menu.findItem(R.id.refresh);
		if(loading)
		{
			startRefreshing();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back first walks the web view's history and only leaves the activity when there is none.
		// From the blank page it skips that page and the failed one behind it.
		if(keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack())
		{
			// With history [A, B, about:blank] at index 2, the step of -2 lands on A.
			webView.goBackOrForward("about:blank".equals(webView.getUrl()) ? -2 : -1);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item. getItemId())
		{
			case R.id.refresh:
				if(webView != null)
				{
					// Loading currentUrl rather than reloading the current entry lets refresh
					// retry a failed page now shown as about:blank.
					if(currentUrl != null)
					{
						webView.loadUrl(currentUrl);
					}
					else
					{
						webView.reload();
					}
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Pauses the WebView and cookie syncing while hidden; clearing resumed stops the error
		// dialog from opening in the background.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// answer the pending geolocation prompt with the result of the permission request
		if(requestCode == 1 && geoCallback != null && geoOrigin != null)
		{
			// Granted only if there is at least one result and all are granted; an empty array,
			// returned when the request is interrupted, counts as denied.
			boolean granted = grantResults.length > 0;
			for(int result : grantResults)
			{
				if(result != PackageManager.PERMISSION_GRANTED)
				{
					granted = false;
					break;
				}
			}
			geoCallback.invoke(geoOrigin, granted, false);
			// Clearing the pending prompt keeps a later result with code 1 from answering it
			// twice.
			geoCallback = null;
			geoOrigin = null;
		}
		else
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Resumes the WebView and cookie syncing; setting resumed lets the error dialog show
		// again.
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if(webView != null)
		{
			// Saves the WebView's history into the bundle, which onCreate passes to restoreState
			// when no navigation page is given.
			webView.saveState(outState);
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}
}
