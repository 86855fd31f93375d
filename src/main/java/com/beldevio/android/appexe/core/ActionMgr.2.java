package com.beldevio.android.appexe.core;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import com.android.volley.VolleyError;
import com.beldevio.android.appexe.Actions.ActionExecutor;
import com.beldevio.android.appexe.Actions.ContDBAction;
import com.beldevio.android.appexe.Actions.ContRemoteServer;
import com.beldevio.android.appexe.UIParts.ClearAK;
import com.beldevio.android.appexe.UIParts.MobActionSheet;
import com.beldevio.android.appexe.UIParts.MobAlertDialogV2;
import com.beldevio.android.appexe.UIParts.MobEditText;
import com.beldevio.android.appexe.UIParts.MobNudge;
import com.beldevio.android.appexe.UIParts.MobPageOverlay;
import com.beldevio.android.appexe.UIParts.UpdateAK;
import com.beldevio.android.appexe.UIParts.listeners.RemoteActionsCallback;
import com.beldevio.android.appexe.copperpayroll.R;
import com.beldevio.android.appexe.core.CommServerProtocol.CommMgr;
import com.beldevio.android.appexe.core.CommServerProtocol.CommServerHandler;
import com.beldevio.android.appexe.core.pages.PageLayout;
import com.beldevio.android.appexe.utils.LogUtil;
import com.beldevio.android.appexe.utils.TokenFetcher;
import app.state.PlaceholderResolver;
import app.sync.DatabaseSynchronizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import z1.c_2;
import z1.f_2;
import z1.i_2;

public final class ActionMgr {
	public static View activeView;
	public static String cameraTag;
	public static f_2 callbackData;
	public static f_2 savedActionData;
	public static f_2 savedActionValue;
	public static f_2 lastActionData;
	public static f_2 savedUiItem;
	public c_2 pendingActions;
	public c_2 backAction;
	public ArrayList<View> registeredViews;
	public f_2 actionParams;
	private ProgressDialog progressDialog;
	private Dialog activeDialog;
	private HashMap<String, f_2> actionDataMap;
	/**
	 * new Handler() binds to the looper of the thread that builds this object. The wait-indicator
	 * timeout and the StopWaitIndicator dismiss both run there.
	 */
	final Handler mainHandler = new Handler();
	private HashMap<String, RemoteActionsCallback> remoteCallbacks;
	private AnimationDrawable animation;
	private ActionHandler actionHandler;
	public boolean busy = false;
	public String mediaType = "image";
	Runnable pendingRunnable = null;
	private boolean loading = false;
	public void resetBackAction() {
		backAction = new c_2();
	}

	public void notifyAppMain(int actionCode) {
		try {
			// Any failure while asking for permissions is swallowed, so callers get no signal.
			AppExeMain renderer = AppExeMain.getInstance();
			renderer.requestPermissionsFor(actionCode);
		} catch (Exception ex) {
		}
	}
	/* Set the triggering actions callback */
	public void registerCallback(RemoteActionsCallback callback, String name) {
		// Maps are created on first use. Registering the same name again replaces the earlier
		// entry.
		if (remoteCallbacks == null) {
			remoteCallbacks = new HashMap<String, RemoteActionsCallback>();
		}
		remoteCallbacks.put(name, callback);
	}
	/* Maps a particular set of data with the action name provided */
	public void registerParams(f_2 actionData, String name) {
		if (actionDataMap == null) {
			actionDataMap = new HashMap<String, f_2>();
		}
		actionDataMap.put(name, actionData);
	}

	public void setPaused(boolean isPaused) {
		loading = isPaused;
		// Resuming clears the current page's row-click data. Pausing leaves it intact.
		if (!isPaused) {
			PageLayout currentPage = PageUtils.getCurrentPage();
			if (currentPage != null) {
				currentPage.clearRowClickData();
			}
		}
	}

	/**
	 * Without permission 4, the entry is parked under key 1142 and nothing else runs now. With it,
	 * a missing or unfindable target field runs the error actions.
	 */
	public void startSpeechRecognition(f_2 actionEntry, f_2 actionVal,
									   final f_2 actionData) {
		if (!AppExeMain.getInstance().hasPermission(4)) {
			/* Keep the action so it can be run again once the permission is granted */
			EntryCache.getInstance().putEntry(String.valueOf(1142), actionEntry);
			getInstance().waitUntilReady(4);
		} else {
			final MobEditText editText;
			try {
				editText = (MobEditText) PageUtils.findUIPart(
						actionVal.i("targetUI").toString(), PageUtils.getCurrentPage());
			} catch (Exception ex) {
				LogUtil.logException(ex);
				runErrorAction(actionData);
				return;
			}
			if (editText == null) {
				runErrorAction(actionData);
				return;
			}
			final SpeechRecognizer recognizer = SpeechRecognizer
					.createSpeechRecognizer(AppExeMain.getInstance());
			Intent intent = new Intent("android.speech.action.RECOGNIZE_SPEECH");
			intent.putExtra("android.speech.extra.LANGUAGE_MODEL", "free_form");
			intent.putExtra("android.speech.extra.LANGUAGE", Locale.getDefault());
			recognizer.setRecognitionListener(new RecognitionListener() {
				@Override
				public void onBeginningOfSpeech() {
				}

				@Override
				public void onBufferReceived(byte[] buffer) {
				}

				@Override
				public void onEndOfSpeech() {
					// Listening stops as soon as speech ends, so only one utterance is recognised
					// per call.
					recognizer.stopListening();
				}

				@Override
				public void onError(int error) {
				}

				@Override
				public void onEvent(int eventType, Bundle params) {
				}

				@Override
				public void onPartialResults(Bundle partialResults) {
				}

				@Override
				public void onReadyForSpeech(Bundle params) {
				}

				@Override
				public void onResults(Bundle results) {
					ArrayList<String> matches = results
							.getStringArrayList("results_recognition");
					/* Put the best match into the target text field */
					editText.applyText(matches.get(0), PageUtils.getCurrentPage());
					c_2 successActions = (c_2) actionData.i("success");
					new ActionExecutor(successActions).execute();
				}

				@Override
				public void onRmsChanged(float rmsdB) {
				}
			});
			recognizer.startListening(intent);
		}
	}

	/**
	 * The URL gets placeholder substitution first. Date placeholders are then resolved against
	 * current page data, but only when a page exists. A new request queue is built for every call.
	 */
	public int executeHttpRequest(final f_2 actionValue,
								  final f_2 actionData) {
		String urlStr = PageUtils.getFormValue(actionValue, "targetURL");
		if (PlaceholderResolver.isSubstitutable(urlStr)) {
			urlStr = PlaceholderResolver.resolve(urlStr, null);
		}
		if (PageUtils.containsDatePlaceholder(urlStr) && PageUtils.getCurrentPage() != null) {
			urlStr = PageUtils.resolveValue(PageUtils.getCurrentPage().getPageData(), urlStr, null);
		}
		/* Do the request */
		com.android.volley.RequestQueue queue = com.android.volley.toolbox.Volley
				.newRequestQueue(AppExeMain.getInstance().getApplicationContext());
		// Request a string response from the provided URL.
		com.android.volley.toolbox.StringRequest stringRequest = new com.android.volley.toolbox.StringRequest(
				com.android.volley.Request.Method.GET, urlStr,
				new com.android.volley.Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						LogUtil.verbose("Response", response.toString());
						c_2 successActions = (c_2) actionData
								.i("success");
						ActionExecutor ae = new ActionExecutor(successActions);
						ae.execute();
					}
				}, new com.android.volley.Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				LogUtil.verbose("Error.Response", error + "");
				c_2 errorActions = (c_2) actionData
						.i("error");
				ActionExecutor ae = new ActionExecutor(errorActions);
				ae.execute();
			}
		});
		// Add the request to the RequestQueue.
		queue.add(stringRequest);

		// 3 is returned before any response arrives. The outcome is reported only by running the
		// "success" or "error" action list from the callbacks.
		return 3;
	}

	/**
	 * Dispatches a dialog-style action by exact, case-sensitive scope name. result starts at 1 and
	 * is set to -1 when a "name" key is present but its form value is null.
	 */
	public int executeDialogAction(i_2 actionScopeValue,
									f_2 actionData) {
		int result = 1;
		String name = "";
		PageLayout masterPage;
		if (actionData.e("name")){
			name = PageUtils.getFormValue(actionData, "name");
			if (name == null)
				result = -1;
		}
		if (actionData.e("targetPage"))
			masterPage = PageUtils.findPageView(PageUtils
					.getFormValue(actionData, "targetPage"));
		else
			masterPage = PageUtils.getCurrentPage();

		if (actionScopeValue.toString().compareTo("ActionSheet") == 0) {
			// A second action sheet is refused with -2 while one is open. The cancel handlers
			// below clear isBusy so the next sheet can open.
			if (AppExeMain.getInstance().isBusy) {
				return -2;
			}
			final MobActionSheet actionSheet = new MobActionSheet(
					AppMgr.getInstance().getCurrentActivity(), actionData, masterPage);
			if (actionData.e("destructiveButtonTitle")) {
				final MobActionSheet actionS = actionSheet;
				actionSheet.getHeaderButton().setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								actionS.cancel();
								AppExeMain.getInstance().isBusy = false;

							}
						});
			}
			Button closeButton = (Button) actionSheet.findViewById(Integer
					.parseInt("10"));
			if (closeButton != null) {
				final MobActionSheet actionS = actionSheet;
				closeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						actionS.cancel();
						AppExeMain.getInstance().isBusy = false;
					}
				});
			}
			actionSheet.show();
			AppExeMain.getInstance().markBusyBriefly();

		} else if (actionScopeValue.toString().compareTo("StartWaitIndicator") == 0) {
			String timeOut;
			timeOut = PageUtils.getFormValue(actionData, "timeout");
			if (timeOut != null) {
				// The timeout is in seconds, so "5" becomes 5000 ms. "0" means no automatic
				// dismiss. A non-numeric value throws here, outside the try below.
				if (Integer.parseInt(timeOut) != 0) {
					int time = Integer.parseInt(timeOut) * 1000;
					pendingRunnable = new Runnable() {
						@Override
						public void run() {
							try {
								if (getProgressDialog(ActionMgr.this).isShowing()) {
									getProgressDialog(ActionMgr.this).dismiss();
								}
							} catch (Exception ex) {

							}
						}
					};
					mainHandler.postDelayed(
							pendingRunnable,
							time);
				}
			}
			try {
				String messageType = PageUtils.getFormValue(actionData, "type");
				String message = PageUtils.getFormValue(actionData, "message");
				if(messageType != null && messageType.equalsIgnoreCase("Custom")){
					f_2 indocatorType = (f_2) actionData.i("indicator");
					String filename=PageUtils.getFormValue(indocatorType, "filename");
					String fileExt=PageUtils.getFormValue(indocatorType,"fileext");

					progressDialog.setCancelable(false);
					progressDialog.show();
					// show() runs the dialog's own creation, which installs its built-in layout.
					// The custom layout is set after show() so that layout does not replace it.
					progressDialog.setContentView(R.layout.customizeprogressdialog);
					ImageView imageLoader = (ImageView) progressDialog.findViewById(R.id.main_progress);
					Drawable resourceImage = Drawable.createFromStream(PageUtils.openCachedFile(AppMgr.getInstance().getCurrentActivity(), actionData, false, filename+"."+fileExt), "src");
					imageLoader.setBackground(resourceImage);
					TextView t = (TextView) progressDialog.findViewById(R.id.textView111);
					t.setText(message);

					// This spins the custom image about its own centre, one turn every 2000 ms,
					// repeating until the view is cleared.
					RotateAnimation rotate = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
					rotate.setDuration(2000);
					rotate.setRepeatCount(Animation.INFINITE);
					imageLoader.startAnimation(rotate);

				}else {
					progressDialog.setTitle("wait..");
					progressDialog.setCancelable(false);
					progressDialog.show();
					progressDialog.setContentView(R.layout.customizeprogressdialog);
					ImageView imageLoader = (ImageView) progressDialog.findViewById(R.id.main_progress);
					imageLoader.setBackgroundResource(R.drawable.indicator_gray);
					TextView t = (TextView) progressDialog.findViewById(R.id.textView111);
					t.setText(message);
					// The cast requires indicator_gray to be an animation-list drawable. Any
					// failure in this block returns the current result, which can still be 1.
					animation = (AnimationDrawable) imageLoader.getBackground();
					animation.start();
				}
			} catch (Exception e) {
				return result;
			}
			result = 1;
		} else if (actionScopeValue.toString()
				.compareTo("StopWaitIndicator") == 0) {

			// This drops every pending callback on mainHandler, including a StartWaitIndicator
			// timeout, before the 200 ms dismiss is queued. Any other runnable posted to this
			// handler is dropped too.
			mainHandler.removeCallbacksAndMessages(null);
			try {
				mainHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (getProgressDialog(ActionMgr.this).isShowing()) {
							getProgressDialog(ActionMgr.this).dismiss();
						}
					}
				}, 200);
				result = 1;
			} catch (Exception e) {
				result = -1;
			}
		} else if (actionScopeValue.toString().compareTo("Alert") == 0) {
			final MobAlertDialogV2 am = new MobAlertDialogV2(AppMgr.getInstance().getCurrentActivity(),
					actionData, masterPage);
			am.showAlert();
			result = 1;
		} else if (actionScopeValue.toString().compareTo("ShowDialog") == 0) {
			// A missing or already showing overlay leaves result unchanged here. HideDialog, by
			// contrast, returns -1 when the overlay is not registered.
			if (masterPage.pageOverlays != null
					&& masterPage.pageOverlays.containsKey(name)) {
				MobPageOverlay theDialog = masterPage.pageOverlays.get(name);
				if (theDialog != null && !theDialog.isShowing()) {
					theDialog.refreshContent();
					theDialog.show();
					result = 1;
				}
			}
		} else if (actionScopeValue.toString().compareTo("HideDialog") == 0) {
			if (masterPage.pageOverlays == null
					|| !masterPage.pageOverlays.containsKey(name)) {
				result = -1;
				return result;
			}
			MobPageOverlay theDialog = masterPage.pageOverlays.get(name);
			if (theDialog != null) {
				if (theDialog.isShowing()) {
					theDialog.dismiss();
					result = 1;
				}
			}
		} else if (actionScopeValue.toString().compareTo("Nudge") == 0) {
			new MobNudge(AppExeMain.getInstance(),
					actionData, masterPage);
			result = 1;
		}
		return result;
	}

	/**
	 * Event scope names are matched ignoring case, unlike the dialog scopes. An unknown scope
	 * returns -1.
	 */
	public int executeEventAction(i_2 actionScopeValue,
								   f_2 actionData) {
		CalendarEventManager cem = new CalendarEventManager(actionData);
		if (actionScopeValue.toString().equalsIgnoreCase("FindEvent")) {
			return cem.queryEvents(actionData);
		} else if (actionScopeValue.toString()
				.equalsIgnoreCase("InsertEvent")) {
			return cem.insertEvent();
		} else if (actionScopeValue.toString()
				.equalsIgnoreCase("RemoveEvent")) {
			return cem.deleteEvent();
		} else if (actionScopeValue.toString()
				.equalsIgnoreCase("UpdateEvent")) {
			return cem.updateEvent();
		} else {
			return -1;
		}
	}

	/**
	 * Every account scope returns -1 until the account is ready. The final else branch hands
	 * unlisted scopes to ContRemoteServer.
	 */
	public int executeAccountAction(i_2 actionScopeVal,
									 f_2 actionVal, f_2 actionData, f_2 uiItem) {
		if (!AppMgr.getInstance().isAccountReady()) {
			return -1;
		}
		if (actionScopeVal.toString().equalsIgnoreCase("ClearAk")) {
			String userId = null;
			/* Extract the userid from the action data */
			if (actionVal.e("userid")) {
				if (actionVal.i("userid") != null) {
					userId = actionVal.i("userid").toString();
					// Date placeholders are resolved before PlaceholderResolver here, which is the
					// reverse of the order in executeHttpRequest. Page data is null when no page
					// is current.
					if (PageUtils.containsDatePlaceholder(userId)) {
						PageLayout currentPage = PageUtils.getCurrentPage();
						f_2 pageData = null;
						if (currentPage != null) {
							pageData = currentPage.getPageData();
						}
						userId = PageUtils.resolveValue(pageData, userId, null);
					}
					if (PlaceholderResolver.isSubstitutable(userId)) {
						userId = PlaceholderResolver.resolve(userId, null);
					}
				}
			}
			// ClearAk runs even when no userid is given, passing null. The comm token is sent only
			// when external storage is available.
			ClearAK.clearAk(actionData, userId, AppExeMain.hasExternalStorage
					? TokenFetcher.fetchCommToken() : null);
			return 3;
		} else if (actionScopeVal.toString().equalsIgnoreCase("UpdateAK")) {
			String user = null;
			if (actionVal.e("userid")) {
				if (actionVal.i("userid") != null) {
					user = actionVal.i("userid").toString();
					if (PageUtils.containsDatePlaceholder(user)) {
						PageLayout currentPage = PageUtils.getCurrentPage();
						f_2 pageData = null;
						if (currentPage != null) {
							pageData = currentPage.getPageData();
						}
						user = PageUtils.resolveValue(pageData, user, null);
					}
					if (PlaceholderResolver.isSubstitutable(user)) {
						user = PlaceholderResolver.resolve(user, null);
					}
					// UpdateAK sends only when a non-null userid is present, yet 3 is returned
					// either way.
					UpdateAK.sendAk(actionData, user, AppExeMain.hasExternalStorage
							? TokenFetcher.fetchCommToken() : null);
				}
			}
			return 3;
		} else if (actionScopeVal.toString().equalsIgnoreCase("GenerateAK")) {
			try {
				// Stale retry lists from an earlier GenerateAK are cleared so they cannot run on
				// this call's result.
				EntryCache.getInstance().removeRetry("GenerateAK-Success");
				EntryCache.getInstance().removeRetry("GenerateAK-Error");
			} catch (Exception ex) {
				LogUtil.debug("SMV-Clear", ex.getMessage());
			}
			/*
			 * We should queue the actions here, and run them after the
			 * result is given.
			 */
			final boolean eventsResult = CommMgr.getInstance().checkInitStatus(
					new RemoteActionsCallback() {
						@Override
						public void commMgrCallback(
								CommServerHandler.ResponseData responseData) {
							LogUtil.debug("GenerateAK", "SUCCESS  :: "
									+ (responseData.accessKey != null ? "[redacted]" : null));
							try {
								String theKey = responseData.accessKey;
								// An empty key counts the same as no key and selects the error
								// list. Error is caught as well so nothing escapes the callback.
								if (theKey != null && !theKey.equalsIgnoreCase("")) {
									/* A key was returned: run the success actions. */
									c_2 lal = EntryCache
											.getInstance()
											.takeRetry("GenerateAK-Success");
									if (lal != null && lal.e() > 0) {
										ActionExecutor ae = new ActionExecutor(
												lal);
										ae.execute();
									}
								} else {
									/* No key was returned: run the error actions. */
									c_2 lal = EntryCache
											.getInstance().takeRetry(
													"GenerateAK-Error");
									if (lal != null && lal.e() > 0) {
										ActionExecutor ae = new ActionExecutor(
												lal);
										ae.execute();
									}
								}
							} catch (Exception ex) {
								LogUtil.debug("Excep-executeGenerateAKaction",
										ex.getMessage());
							} catch (Error er) {
								LogUtil.debug("Error-executeGenerateAKaction",
										er.getMessage());
							}
						}
					});
			// The success and error lists are queued only when the init check returns true. When
			// it returns false, nothing is queued and -1 is returned.
			if (eventsResult) {
				f_2 dup = actionData.h();
				try {
					/*
					 * We should attempt to add the events listed in this field
					 * to the cache.
					 */
					c_2 sList = (c_2) dup.i("success");
					if (sList != null && sList.e() > 0) {
						/*
						 * For each of the actions listed in this action list,
						 * we should add them to the EntryCache.
						 */
						for (int i = 0; i < sList.e(); i++) {
							EntryCache.getInstance().addRetry("GenerateAK-Success",
									(f_2) sList.h(i));
						}
					}
					/*
					 * We should attempt to add the events listed in this field
					 * to the cache.
					 */
					c_2 eList = (c_2) dup.i("error");
					if (eList != null && eList.e() > 0) {
						/*
						 * For each of the actions listed in this action list,
						 * we should add them to the EntryCache.
						 */
						for (int i = 0; i < eList.e(); i++) {
							EntryCache.getInstance().addRetry("GenerateAK-Error",
									(f_2) eList.h(i));
						}
					}
				} catch (Exception ex) {
					LogUtil.logException(ex);
				}
				return 3;
			} else {
				/*
				 * We should stop here and fail.
				 */
				return -1;
			}
		} else if (actionScopeVal.toString().equalsIgnoreCase("SynchronizeDB")) {
			return runEvaluator(actionVal, actionData);
		} else if (actionScopeVal.toString().equalsIgnoreCase("RemoteSelect")
				|| actionScopeVal.toString().equalsIgnoreCase(
						"RemoteNumRecords")) {
			PageLayout currentPage = PageUtils.getCurrentPage();
			if (currentPage == null)
				return -1;
			// detectRecordsRow is copied into actionData so selectRemote receives it along with
			// the rest of the action data.
			if (actionVal.e("detectRecordsRow")) {
				actionData
						.j("detectRecordsRow", actionVal.i("detectRecordsRow"));
			}
			ContDBAction remoteActionHandler = new ContDBAction(actionVal,
					currentPage);
			return remoteActionHandler.selectRemote(actionData, actionScopeVal,
					false);
		} else if (actionScopeVal.toString().equalsIgnoreCase(
				"RemotedownloadRecords")) {
			return downloadRecords(actionVal);
		} else if (actionScopeVal.toString().equalsIgnoreCase("UploadRecordsToRemoteDB")) {
			f_2 fileAction = (f_2) actionVal.i("file");
			String fileLocation = "";
			if (fileAction.e("filename")) {
				cameraTag = PageUtils.getFormValue(fileAction, "filename");
				//Process this with placeholder resolver now.
				if (PageUtils.containsDatePlaceholder(cameraTag)) {
					PageLayout currentPage = PageUtils.getCurrentPage();
					f_2 pageData = currentPage.getPageData();
					cameraTag = PageUtils.resolveValue(pageData, cameraTag, null);
				}
			}
			if (fileAction.e("srcLocation")) {
				fileLocation = PageUtils.getFormValue(fileAction, "srcLocation");
			}
			if (PageUtils.getFormValue(actionVal, "type").equalsIgnoreCase(
					"excel")) {
				// The action is kept in static fields before the picker starts, because the chosen
				// file comes back later through the activity.
				callbackData = actionData;
				lastActionData = actionVal;
				if (fileLocation.equalsIgnoreCase("bundle")) {

				} else if (fileLocation.equalsIgnoreCase("device")) {
					/*
					 * Let the user pick an Excel file from the device.
					 */
					if (!getInstance().isReady(6)) {
						// Without permission 6, the app is asked for it and 3 is returned with no
						// picker shown.
						getInstance().notifyAppMain(6);
						return 3;
					}
					AppExeMain.getInstance().progressDialog = new ProgressDialog(
							AppExeMain.getInstance());
					AppExeMain.getInstance().progressDialog.show();
					final String[] mimetypes = {"application/vnd.ms-excel",
							"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"};
					Intent intent = new Intent();
					intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
					intent.setAction(Intent.ACTION_GET_CONTENT);

					// The broad type lets the picker offer documents, while EXTRA_MIME_TYPES
					// narrows the choice to the two spreadsheet formats.
					intent.setType("*/*");
					intent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);
					AppExeMain.getInstance().startActivityForResult(
							Intent.createChooser(intent, "Select Excel"),
							41000);

				} else if (fileLocation.equalsIgnoreCase("url")) {
				}
			}
			// Every path of the upload scope, including the launched picker, returns -2.
			return -2;
		} else {
			// synchRunning is cleared before the action is delegated to ContRemoteServer.
			DatabaseSynchronizer.synchRunning = false;
			ContRemoteServer crs = new ContRemoteServer();
			crs.handleAction(actionScopeVal, actionVal, actionData, uiItem);
		}
		return 3;
	}
}
