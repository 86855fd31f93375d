/*
 * A page-embedded web view built from a JSON property object: it picks a source URL from the
 * properties or from the MobGadget override tables, then loads it as a page, as inline HTML, or as
 * a PDF shown through the online document viewer. The constructor fixes the order: base properties
 * and the value listener come first, then applySettings computes sourceUrl, then the first load
 * runs, and only then are the event actions and placeholder resolver set. The callbacks in
 * MobWebviewClient fire the start, finish, fail and request ActionLists. They run them through
 * ActionMgr when the window is focused and the app is visible, or else hand them to the owning
 * PageContext through setPageActions. The action fields and actionsPending are the state these
 * callbacks share, and the callbacks clear them as they go.
 */
package com.beldevio.android.appexe.UIParts;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.microsoft.intune.mam.client.app.MAMAlertDialogBuilder;
import com.microsoft.intune.mam.client.widget.MAMWebView;
import com.beldevio.android.appexe.core.ActionMgr;
import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.pages.PageContext;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.utils.ConfigUtils;
import com.beldevio.android.appexe.utils.EncodedTables;
import com.beldevio.android.appexe.utils.LogUtil;
import com.beldevio.android.appexe.utils.PinnedTrustManager;
import com.beldevio.android.appexe.utils.TokenFetcher;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import model.ActionList;
import model.JsonObject;
import model.NumberValue;
import model.StringValue;
import properties.PropertyReader;
import app.state.PlaceholderResolver;
import app.state.ValueCallback;

/**
 * Class to handle on webview content.
 */

public class MobWebView extends MAMWebView  {
	/**
	 * Receives actions through setPageActions when they cannot run at once; it holds the same
	 * PageContext as page.
	 */
	PageContext pageOwner;
	private BaseProperties baseProperties;
	private String pageId;
	
	/**
	 * Set only when the filename contains a date placeholder, so getVariable returns null
	 * otherwise.
	 */
	private PlaceholderResolver variable;
	private String placeholder="NA";
    private String sourceUrl;

    /**
     * Gains one true entry for each onPageStarted and is never cleared here; getLoadStates exposes
     * it.
     */
    private ArrayList<Boolean> loadStates = new ArrayList<Boolean>();

    /** Event actions */
	private ActionList startLoadAction, failLoadAction, finishLoadAction, shouldStartRequestAction;
	private PageContext page;
	/**
	 * Set true when a start action exists at page start; the finish and error handling read it and
	 * reset it to false.
	 */
	private boolean actionsPending;

    /**
     * Instantiates a new mob web view.
     *
     * @param context the context
     * @param properties the properties
     * @param pageData the page data
     */
    public MobWebView(Context context, JsonObject properties, PageContext pageData) {
		super(context);

		// Must exist before loadBaseProperties and setupPropertyListener below use it.
		baseProperties = new BaseProperties(pageData);

        page=pageData;
        pageId = PropertyReader.getName(properties);
		setId(PageUtils.getViewId(pageId));

		// The client is installed before any load so that the first page's callbacks reach it.
		setWebViewClient(new MobWebviewClient());
		getSettings().setJavaScriptEnabled(true);
		getSettings().setLoadsImagesAutomatically(true);
		setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		getSettings().setBuiltInZoomControls(true);
		getSettings().setDisplayZoomControls(false);
		setPadding(0, 0, 0, 0);
		getSettings().setUseWideViewPort(true);
		getSettings().setSupportZoom(true);
		getSettings().setAllowContentAccess(true);
		getSettings().setAllowUniversalAccessFromFileURLs(false);

		getSettings().setDomStorageEnabled(true);

		getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		getSettings().setDatabaseEnabled(true);
		// Every load goes to the network, so a URL reloaded with a fresh token or new content is
		// fetched again, not served from cache.
		getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		pageOwner = pageData;
		actionsPending = false;

		// Drop the configured background color
		if (properties.containsKey("backgroundColor")) {
			// Removing the key before applyViewProperties runs means that call never sees a
			// background colour for this view.
			properties.remove("backgroundColor");
		}
		// Transparent background by default
		setBackgroundColor(Color.TRANSPARENT);

		// applySettings must run before the lines below because it is what assigns sourceUrl.
		MobUIProperty.loadBaseProperties(baseProperties, properties, 1);
		setupPropertyListener();
		MobUIProperty.applyViewProperties(this, properties, pageData);
		applySettings(properties, context, pageData);

        // The page value for this view is the URL before any PDF wrapping, or an empty string when
        // there is no source.
        if (sourceUrl != null)
            PageUtils.setPageValue(pageData, pageId, new StringValue(sourceUrl));
		else
			PageUtils.setPageValue(pageData, pageId, new StringValue(""));

        // A URL containing ".pdf" anywhere is wrapped, unencoded, as the url parameter of the
        // viewer address.
        if (sourceUrl !=null && sourceUrl.contains(".pdf")) {
            sourceUrl = "http://docs.google.com/gview?embedded=true&url="+sourceUrl;
        }
		// A null or empty source skips loading and takes the fail path, which runs only when the
		// app is in the foreground and the view is not INVISIBLE.
		if(sourceUrl !=null && sourceUrl.length()>0)
			loadContent(sourceUrl, pageData, false);
		else
		{
			LogUtil.verbose("webload", "did fail to load");
			if (failLoadAction != null && isVisibleAndIdle())
				ActionMgr.getInstance().runActions(failLoadAction, 1);
		}
		// WebView reports load progress through the client on the UI thread after this constructor
		// returns, so the actions assigned here are in place for the first page's callbacks.
		setActions(properties);

		// Handle hidden state through BaseProperties
		baseProperties.applyHiddenState(this, properties);

		setupVariable(properties, pageData);
	}

	/**
	 * Sets the up variable.
	 *
	 * @param properties
	 *            the properties
	 * @param pageLayout
	 *            the page layout
	 */
	private void setupVariable(JsonObject properties, PageContext pageLayout) {
		// The filename defaults to empty and falls back to the url entry when the filename form
		// value is null, so the placeholder check sees whichever one is present.
		String filename = "";
		if (properties.containsKey("filename")) {
			JsonObject fileparam = (JsonObject) properties.get("filename");
			filename = PageUtils.getFormValue(fileparam, "filename");
			String url = PageUtils.getFormValue(fileparam, "url");
			if (filename == null) {
				if (url != null)
					filename = url;
				else
					filename = "";
			}
		}

		// Only a date placeholder registers a mapping under this view's name and creates a
		// resolver. Its callback reloads the view with each non-empty resolved value and ignores
		// empty ones.
		if (PageUtils.containsDatePlaceholder(filename)) {
			String propertyName = PageUtils.getFormValue(properties, "name");

			pageLayout.addVariableMapping(propertyName, filename);

			ValueCallback vc = new ValueCallback() {
				@Override
				public void onValue(String result) {
					if (result != null && result.length() > 0) {
						loadPage(result);
					}
				}
			};

			this.variable = new PlaceholderResolver(filename, vc);
		}
	}

	/**
	 * Gets the base properties.
	 *
	 * @return the base properties
	 */
	public BaseProperties getBaseProperties() {
		return baseProperties;
	}

	/**
	 * Checks if is visible and idle.
	 *
	 * @return true, if is visible and idle
	 */
	private boolean isVisibleAndIdle() {
		// GONE differs from INVISIBLE, so a GONE view still counts as visible here.
		return !AppMgr.getInstance().inBackground && getVisibility() != View.INVISIBLE;
	}

	/**
	 * Apply settings.
	 *
	 * @param properties
	 *            the properties
	 * @param context
	 *            the context
	 * @param pageLayout
	 *            the page layout
	 */
	private void applySettings(JsonObject properties, Context context,
                               PageContext pageLayout) {
		// Only a srcLocation of "remoteFIle" (any case) yields a sourceUrl from the filename
		// block. A missing key or a wrong value type throws, is caught below, and leaves sourceUrl
		// unchanged.
		if (properties.containsKey("filename")) {
			JsonObject fileparam = (JsonObject) properties.get("filename");
			try {
				String srcLocation = ((StringValue) fileparam.get("srcLocation")).toString();
				if (srcLocation != null && srcLocation.equalsIgnoreCase("remoteFIle")) {
					if (fileparam.containsKey("url")) {
					sourceUrl  = ((StringValue) fileparam.get("url")).toString();
                    // The URL goes through three steps: generic placeholder substitution with no
                    // callback, then date placeholders resolved against the page data, then the
                    // auth token appended.
                    if(PlaceholderResolver.isSubstitutable(sourceUrl)) {
                        sourceUrl = PlaceholderResolver.resolve(sourceUrl,null);
                    }
                    if (PageUtils.containsDatePlaceholder(sourceUrl)) {
                        sourceUrl = PageUtils.resolveValue(pageLayout.getPageData(), sourceUrl, null);
                    }


					sourceUrl = appendAuthToken(sourceUrl);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (properties.containsKey("scalesPageToFit")) {
			boolean scalesPageToFit=((NumberValue)properties.get("scalesPageToFit")).boolValue();
			if(scalesPageToFit)
			{
				// The argument is a percentage, so the page starts at 10 percent zoom.
				setInitialScale(10);
			}
		}



		if (properties.containsKey("web")) {
            String url = PageUtils.getFormValue(properties, "web");

            url = PageUtils.resolveValue(pageLayout.getPageData(),
                    url, null);
		}

		// objectNames, objectProperties and objectValues are parallel lists that share an index.
		// Entries whose name, after date resolution, matches pageId override the settings, and the
		// loop runs in order so later matches win. The "link" and "filename.url" entries replace
		// sourceUrl without appending a token.
		if(MobGadget.objectNames!=null)
		{
			for (int x = 0; x < MobGadget.objectNames.size(); x++) {
				String key=MobGadget.objectNames.get(x);
				if (PageUtils.containsDatePlaceholder(key)) {
					key = PageUtils.resolveValue(page.getPageData(), key, null);
				}
				if (pageId.equalsIgnoreCase(key)) {

					if ("link".equalsIgnoreCase(MobGadget.objectProperties.get(x))) {
						sourceUrl = MobGadget.objectValues.get(x);
                    }

					if ("scalesPageToFit".equalsIgnoreCase(MobGadget.objectProperties.get(x))) {
						if(MobGadget.objectValues.get(x).equalsIgnoreCase("true")){
							setInitialScale(10);
						}
					}
					if ("filename.url".equalsIgnoreCase(MobGadget.objectProperties.get(x))) {
						sourceUrl = MobGadget.objectValues.get(x);
					}
				}

			}
		}

	}

	/**
	 * Sets the actions.
	 *
	 * @param properties
	 *            the new actions
	 */
	private void setActions(JsonObject properties) {
		// The "actions" object must be present, or this throws a NullPointerException out of the
		// constructor. Each missing event name leaves its field null.
		startLoadAction = (ActionList) ((JsonObject) properties.get("actions"))
				.get("DidStartLoad");
		failLoadAction = (ActionList) ((JsonObject) properties.get("actions"))
				.get("DidFailToLoad");
		finishLoadAction = (ActionList) ((JsonObject) properties.get("actions"))
				.get("DidFinishLoad");
		shouldStartRequestAction = (ActionList) ((JsonObject) properties.get("actions"))
				.get("shouldStartLoadRequest");



		// gadgetEvents keys have the form "viewName$EventName" and are matched case-insensitively.
		// For example, "web1$DidFinishLoad" with pageId "WEB1" sets finishLoadAction, and the last
		// list in that entry wins. A matching key without "$" throws on keyParts[1].
		if(MobGadget.gadgetEvents!=null)
		{
			for(String key:MobGadget.gadgetEvents.keySet())
			{
				String[] keyParts=key.split("\\$");
				if(pageId.equalsIgnoreCase(keyParts[0]))
				{
					for(ActionList action:MobGadget.gadgetEvents.get(key))
					{
						if(keyParts[1].equalsIgnoreCase("DidStartLoad"))
							startLoadAction=action;
						else if(keyParts[1].equalsIgnoreCase("DidFailToLoad"))
							failLoadAction=action;
						else if(keyParts[1].equalsIgnoreCase("DidFinishLoad"))
							finishLoadAction=action;
						else if(keyParts[1].equalsIgnoreCase("shouldStartLoadRequest"))
							shouldStartRequestAction=action;
					}
				}
			}
		}


	}

	/**
	 * Setup property listener.
	 */
	private void setupPropertyListener() {
		// When the bound value changes, a null or non-String value returns -1 without loading. A
		// String goes through loadContent, and that method's code is returned.
		baseProperties.setValueListener(new BaseProperties.mainValueListener() {			
			@Override
			public int resolve(PageContext pageData, Object newValue) {
				if (newValue == null) {
					return -1;
				}

				String value;
				try {
					value = (String) newValue;
				} catch (Exception e) {
					return -1;
				}				
				return loadContent(value, pageData, false);
			}
		});
	}

	public PlaceholderResolver getVariable() {
		return variable;
	}

	/* (non-Javadoc)
	 * @see android.view.View#onTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// On ACTION_DOWN the parent stops intercepting so a scrolling container does not steal pan
		// and zoom gestures; ACTION_UP gives control back. The method always returns true, so the
		// event is consumed.
		requestFocus(View.FOCUS_DOWN);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Disallow ScrollView to intercept touch events.
			this.getParent().requestDisallowInterceptTouchEvent(true);
			break;

		case MotionEvent.ACTION_UP:
			// Allow ScrollView to intercept touch events.
			this.getParent().requestDisallowInterceptTouchEvent(false);
			break;
		}

		// Handle WebView touches.
		super.onTouchEvent(event);
		return true;
	}

	/**
	 * Returns true once a non-empty URL has been handed to loadUrl. A null or empty URL runs the
	 * fail action if the view can send actions, and returns false.
	 */
	public boolean loadPage(String url) {
		if (url != null && url.length() > 0) {
			loadUrl(url);
			return true;
		}

		if (failLoadAction != null && isVisibleAndIdle()) {
			ActionMgr.getInstance().runActions(failLoadAction, 1);
		}
		return false;
	}

	String appendAuthToken(String urlString) {
        if (AppExeMain.hasExternalStorage) {
            if (urlString.contains("files")) {
                if (urlString.contains("client.example/files")) {
                    urlString = urlString.replace("client.example/files", ConfigUtils.getValue("MobServer", "apiURL"));
                }

                String token = TokenFetcher.getToken();
                if (urlString.contains("jwt-token=") && token != null) {
                    String filename = urlString.split("jwt-token=")[0];
                    urlString = filename + "jwt-token=" + token;
                } else if (token != null) {
                    String filename = urlString;
                    urlString = filename + (filename.contains("?") ? "&" : "?") + "jwt-token=" + token;
                }
            }
        }
		return urlString;
	}

	/**
	 * Returns -1 only for null and 1 for every other input, even when the actual load happens
	 * later on the asynchronous branch.
	 */
	public int loadContent(String content, PageContext pageData, boolean isText) {

        if (content == null) {
            return -1;
        }

        int dotIndex = content.lastIndexOf(".");
        // The extension is taken from the last dot, so "page.HTML" goes straight to loadPage,
        // while "a.html?x=1" does not.
        String ext = dotIndex >= 0 ? content.substring(dotIndex) : "";
        if (ext.equalsIgnoreCase(".html")) {
            loadPage(content);
            return 1;
        } else if (content.contains("html") && content.contains("<")) { // raw HTML markup
            if (!content.contains("<!DOCTYPE html>")) {
                content = ("<!DOCTYPE html>" + content);
            }
            loadData(content, "text/html", "UTF-8");
            return 1;
        } else {
            String urlString = content;
            // Any text without "http" is treated as relative to the app's base URL.
            if (!urlString.contains("http")) {
                urlString = AppMgr.getInstance().getBaseUrl() + urlString;
            }

            // Kept so onLoadResource can recognise requests for this page.
            sourceUrl = urlString;

            if (urlString.contains(".pdf")) {
                urlString = "https://docs.google.com/gview?embedded=true&url=" + appendAuthToken(urlString);
                loadPage(urlString);
                return 1;
            }
            final String pageUrl = urlString;
            // The content-type probe runs off the UI thread; onPostExecute runs back on the UI
            // thread, where loadPage may touch the view.
            new FetchContentTypeAsync(appendAuthToken(urlString)) {
                @Override
                protected void onPostExecute(Boolean isPdf) {
                    if (isPdf != null && isPdf) {
                        loadPage("https://docs.google.com/gview?embedded=true&url=" + appendAuthToken(pageUrl));
                    } else {
                        loadPage(pageUrl);
                    }
                }
            }.execute();
            return 1;
        }


    }

	/**
	 * The Class MobWebviewClient.
	 */
	public class MobWebviewClient extends WebViewClient {


		/*
		 * (non-Javadoc)
		 *
		 * @see android.webkit.WebViewClient#onLoadResource(android.webkit
		 * .WebView, java.lang.String)
		 */
		@Override
		public void onLoadResource(WebView view, String url) {
			// The request action fires only for a resource equal to the current sourceUrl,
			// ignoring case. It runs at once when the window is focused and the view can send
			// actions, and is handed to pageOwner when the window is unfocused.
			if(getShouldStartRequestAction(MobWebView.this) != null && url != null && url.equalsIgnoreCase(getSourceUrl(MobWebView.this))){
				if (hasWindowFocus()) {
					if (canSendActions(MobWebView.this))
						ActionMgr.getInstance().runActions(getShouldStartRequestAction(MobWebView.this), 1);
				} else if (pageOwner != null) {
					pageOwner.setPageActions(getShouldStartRequestAction(MobWebView.this));
				}
            }
			super.onLoadResource(view, getSourceUrl(MobWebView.this));
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// For the named build and page, a finished page whose title differs from the base name
			// of its URL is loaded again.
			String pageTitle = view.getTitle();
			if(AppMgr.getInstance().getAppName().contains("CustomerBuild") || AppMgr.getInstance().getProjectName().contains("CustomerBuild")){
				if(PageUtils.getCurrentPage()!=null && PageUtils.getCurrentPage().getPageID() != null &&
						PageUtils.getCurrentPage().getPageID().equalsIgnoreCase("page_267721")){

					String firstPartOfUrl = PageUtils.getBaseName(url);
					if(pageTitle != null && !firstPartOfUrl.equalsIgnoreCase(pageTitle)){
						loadPage(url);
					}
				}
			}
			if(pageTitle != null){
				// Spaces are stripped before comparing, so the title "Web page not available"
				// counts as a failure.
				if (pageTitle.replace(" ","").equalsIgnoreCase("Webpagenotavailable")) {
					// The fail action either runs now or goes to pageOwner, pending is reset, and
					// then the action is cleared so it cannot fire twice.
					if (getFailLoadAction(MobWebView.this) != null) {
						LogUtil.verbose("webload", "DidFailToLoad");
						if (hasWindowFocus()) {
							if (canSendActions(MobWebView.this)) {
								setActionsPending(MobWebView.this, false);
								LogUtil.verbose("webload", "hasWindowFocus  isReadyTosendActions DidFailToLoad");
								ActionMgr.getInstance().runActions(
										getFailLoadAction(MobWebView.this), 1);
							} else if (pageOwner != null) {
								setActionsPending(MobWebView.this, false);
								LogUtil.verbose("webload", "hasWindowFocus  setPageActions DidFailToLoad");
								pageOwner.setPageActions(getFailLoadAction(MobWebView.this));
							}
						} else {
							if (isActionsPending(MobWebView.this)) {
								setActionsPending(MobWebView.this, false);
								pageOwner.setPageActions(getFailLoadAction(MobWebView.this));
							} else if (pageOwner != null) {
								setActionsPending(MobWebView.this, false);
								LogUtil.verbose("webload", "else  setPageActions DidFailToLoad");
								pageOwner.setPageActions(getFailLoadAction(MobWebView.this));
							}
						}
						setFailLoadAction(MobWebView.this, null);
					}
				}
				else {
					// The finish action runs through ActionMgr when the view can send actions;
					// otherwise it is handed to pageOwner. After that it is cleared, so later
					// navigations do not repeat it.
					if (getFinishLoadAction(MobWebView.this) != null) {
						if (hasWindowFocus()) {
							if (!canSendActions(MobWebView.this)) {
								if (pageOwner != null) {
									setActionsPending(MobWebView.this, false);
									pageOwner.setPageActions(getFinishLoadAction(MobWebView.this));
								}
							}
							else {
								setActionsPending(MobWebView.this, false);
								ActionMgr.getInstance().runActions(getFinishLoadAction(MobWebView.this), 1);
							}
						} else {
							if (isActionsPending(MobWebView.this)) {
								if (!canSendActions(MobWebView.this)) {
									if (pageOwner != null) {
										setActionsPending(MobWebView.this, false);
										pageOwner.setPageActions(getFinishLoadAction(MobWebView.this));
									}
								} else {
									setActionsPending(MobWebView.this, false);
									ActionMgr.getInstance().runActions(getFinishLoadAction(MobWebView.this), 1);
								}
							} else {
								if (!canSendActions(MobWebView.this)) {

									if (pageOwner != null) {
										setActionsPending(MobWebView.this, false);
										pageOwner.setPageActions(getFinishLoadAction(MobWebView.this));
									}
								} else {
									if (pageOwner != null) {
										setActionsPending(MobWebView.this, false);
										ActionMgr.getInstance().runActions(getFinishLoadAction(MobWebView.this), 1);
									}
								}
							}
						}
						setFinishLoadAction(MobWebView.this, null);
					}
				}
			}
			LogUtil.debug("PAGE-CREATE", "FINISHED");
			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url,
				Bitmap favicon) {
			LogUtil.debug("PAGE-CREATE", "START");
			loadStates.add(true);
			if (getStartLoadAction(MobWebView.this) != null) {
				// Marks the start as pending so the finish and error handlers can tell that a
				// start action ran.
				setActionsPending(MobWebView.this, true);
				if (hasWindowFocus()) {
					if (canSendActions(MobWebView.this))
						ActionMgr.getInstance().runActions(getStartLoadAction(MobWebView.this), 1);
					else if (pageOwner != null)
						pageOwner.setPageActions(getStartLoadAction(MobWebView.this));
				} else if (pageOwner != null) {
					pageOwner.setPageActions(getStartLoadAction(MobWebView.this));
				}
			}
			// Cleared after the first page start, so redirects and later navigations do not run it
			// again.
			startLoadAction = null;
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onReceivedError(WebView view,
				int errorCode, String description, String failingUrl) {
			// Loads the failing URL again through the online document viewer before the fail
			// action is handled.
			loadPage("https://docs.google.com/gview?embedded=true&url=" + failingUrl);

            // Unlike onPageFinished, this path does not clear failLoadAction, but it always resets
            // actionsPending below.
            if (getFailLoadAction(MobWebView.this) != null) {
				if (hasWindowFocus()) {
					if (canSendActions(MobWebView.this))
						ActionMgr.getInstance().runActions(failLoadAction, 1);
				} else {
					if (!isActionsPending(MobWebView.this)) {
						if (pageOwner != null)
							pageOwner.setPageActions(getFailLoadAction(MobWebView.this));
					} else {
						if (canSendActions(MobWebView.this))
							ActionMgr.getInstance().runActions(getFailLoadAction(MobWebView.this), 1);
					}
				}
			}
			setActionsPending(MobWebView.this, false);
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
			super.onReceivedHttpError(view, request, errorResponse);
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			final SslError err = error;
			final SslErrorHandler sslErrorHandler = handler;
			try {
			    // The server certificate is checked against a PinnedTrustManager built from
			    // EncodedTables.keyChunks. The handler proceeds only when checkServerTrusted
			    // returns normally; any exception cancels the load.
			    TrustManager[] trustManagers = {new PinnedTrustManager(EncodedTables.keyChunks)};
				for (int counter = 0; counter < trustManagers.length; counter++) {
				    TrustManager t = trustManagers[counter];
				    if (t instanceof X509TrustManager) {
					X509TrustManager tm = (X509TrustManager) t;
					// Only the leaf certificate is checked. Its DER bytes are read from the bundle
					// that SslCertificate.saveState produces, under the "x509-certificate" key.
					Bundle bundle = SslCertificate.saveState(err.getCertificate());
					X509Certificate x509Certificate = null;
					byte[] bytes = bundle.getByteArray("x509-certificate");
					if (bytes == null) {
						x509Certificate = null;
					} else {
							CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
							Certificate cert = certFactory.generateCertificate(new ByteArrayInputStream(bytes));
							x509Certificate = (X509Certificate) cert;
					}
					tm.checkServerTrusted(new X509Certificate[]{x509Certificate}, "ECDH_RSA");
				    }
				}
				LogUtil.verbose("MOBWEBVIEW", "Certificate from "+err.getUrl()+" is trusted.");
				sslErrorHandler.proceed();
			} catch (Exception ex) {
				LogUtil.verbose("MOBWEBVIEW", "Failed to access "+err.getUrl()+". Error: "+err.getPrimaryError());
				sslErrorHandler.cancel();
			}
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see
		 * android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit
		 * .WebView,
		 * java.lang.String)
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// Every URL is handled here, and true is returned. A PDF not already on the viewer is
			// wrapped in the viewer URL, and http and https pages load in this view.
			if (url.endsWith(".pdf") && !url.contains("https://docs.google.com")) {
				url = "https://docs.google.com/viewer?embedded=true&url=" + url;
				view.loadUrl(url);
				return true;
			} else if (url.endsWith(".pdf")) {
				view.loadUrl(url);
				return true;
			} else if (url.startsWith("http://") || url.startsWith("https://")) {
				view.loadUrl(url);
				return true;
			} else {
				// Other schemes such as "tel:" or "mailto:" open through an ACTION_VIEW intent. If
				// no app handles them, the exception is logged, and the method still returns true
				// so the web view does not try to load them.
				try {
					Intent intent = new Intent(
							Intent.ACTION_VIEW, Uri.parse(url));
					view.getContext().startActivity(intent);
					return true;
				} catch (Exception e) {
					LogUtil.info("MOBWEBVIEW", "shouldOverrideUrlLoading Exception:"+e);
					return true;
				}
			}
		}


	}

	/**
	 * The Class FetchContentTypeAsync.
	 */
	class FetchContentTypeAsync extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Holds the URL with the token already appended, as passed in by loadContent.
		 */
		private String url;

		/**
		 * Instantiates a new fetch content type async.
		 *
		 * @param url
		 *            the url
		 */
		FetchContentTypeAsync(String url) {
			this.url = url;
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean isPdf = false;
			try {
				URL url = new URL(this.url);
				// getContentType makes the connection implicitly, so this is a network call made
				// on the AsyncTask background thread.
				URLConnection urlConnection = url.openConnection();
				String contentType = urlConnection.getContentType();
				if (contentType != null) {
					// A Content-Type containing "application/pdf" or no Content-Type at all gives
					// true. Any exception gives false, so the page loads directly.
					isPdf = contentType.contains("application/pdf");
				} else {
					// no content type reported: treated as PDF
					isPdf = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
				isPdf = false;
			}

			return isPdf;
		}

	}

	/**
	 * These static accessors give the nested client and the task access to this view's fields
	 * through an explicit instance.
	 */
	static ActionList getFailLoadAction(MobWebView mobWebView) {
		return mobWebView.failLoadAction;
	}

	static ActionList getFinishLoadAction(MobWebView mobWebView) {
		return mobWebView.finishLoadAction;
	}

	static ActionList getStartLoadAction(MobWebView mobWebView) {
		return mobWebView.startLoadAction;
	}

	static ArrayList getLoadStates(MobWebView mobWebView) {
		return mobWebView.loadStates;
	}

	static boolean isActionsPending(MobWebView mobWebView){
		return mobWebView.actionsPending;
	}

	static ActionList getShouldStartRequestAction(MobWebView mobWebView) {
		return mobWebView.shouldStartRequestAction;
	}

	static String getSourceUrl(MobWebView mobWebView) {
		return mobWebView.sourceUrl;
	}

	static void setFailLoadAction(MobWebView mobWebView, ActionList value) {
		mobWebView.failLoadAction = value;
	}

	static void setFinishLoadAction(MobWebView mobWebView, ActionList value) {
		mobWebView.finishLoadAction = value;
	}

	static void setStartLoadAction(MobWebView mobWebView, ActionList value) {
		mobWebView.startLoadAction = value;
	}

	static void setActionsPending(MobWebView mobWebView, boolean value) {
		mobWebView.actionsPending = value;
	}

	/**
	 * Actions can be sent only while the app is in the foreground and the view is not INVISIBLE.
	 */
	static boolean canSendActions(MobWebView mobWebView) {
		return mobWebView.isVisibleAndIdle();
	}
}
