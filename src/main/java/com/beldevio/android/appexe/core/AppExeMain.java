/*
 * Main Intune-managed activity that boots a definition-driven page engine and turns Android
 * callbacks into runs of configured action lists. onMAMCreate loads GenApp.plist, initialises the
 * AppMgr, PageNavigator, ViewFactory, ActionMgr and CommMgr singletons and shows a startup view,
 * which loadMainViewDelayed later replaces with the main page. Activity results, permission
 * answers, location settings and MSAL sign-in are routed by request code. They either fill views
 * held in ActionMgr's static fields or run ActionLists taken from ActionMgr or EntryCache. Static
 * flags set in onMAMPause and onRequestPermissionsResult decide whether onMAMResume replays the
 * current page's pending actions.
 */
package com.beldevio.android.appexe.core;

import org.apache.commons.lang3.ArrayUtils;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import com.microsoft.intune.mam.client.support.v4.app.MAMFragmentActivity;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.IAccount;
import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.exception.MsalException;
import com.microsoft.identity.client.exception.MsalIntuneAppProtectionPolicyRequiredException;
import com.microsoft.identity.client.exception.MsalUserCancelException;
import com.microsoft.intune.mam.client.app.MAMAlertDialogBuilder;
import com.microsoft.intune.mam.client.app.MAMComponents;
import com.microsoft.intune.mam.policy.MAMComplianceManager;
import com.microsoft.intune.mam.policy.MAMEnrollmentManager;
import com.beldevio.android.appexe.Actions.ActionExecutor;
import com.beldevio.android.appexe.Actions.ViewAction;
import com.beldevio.android.appexe.UIParts.ExcelUpload;
import com.beldevio.android.appexe.UIParts.MapSpotDatabase.SpotDatabaseManager;
import com.beldevio.android.appexe.UIParts.MobCamera;
import com.beldevio.android.appexe.UIParts.MobUIProperty;
import com.beldevio.android.appexe.UIParts.MobCamera2;
import com.beldevio.android.appexe.UIParts.MobEditText;
import com.beldevio.android.appexe.UIParts.MobImageView;
import com.beldevio.android.appexe.UIParts.MobLabelView;
import com.beldevio.android.appexe.UIParts.MobVideoView;
import com.beldevio.android.appexe.UIParts.UploadDownloadMgr;
import com.beldevio.android.appexe.UIParts.keyboard.KeyboardDialog;
import com.beldevio.android.appexe.UIParts.listeners.RemoteActionsCallback;
import com.beldevio.android.appexe.copperpayroll.R;
import com.beldevio.android.appexe.core.CommServerProtocol.CommMgr;
import com.beldevio.android.appexe.core.CommServerProtocol.CommServerHandler;
import com.beldevio.android.appexe.core.pages.PageContext;
import com.beldevio.android.appexe.core.pages.PageFileResolver;
import com.beldevio.android.appexe.service.MyFirebaseMessagingService;
import com.beldevio.android.appexe.utils.CheckAppVersion;
import com.beldevio.android.appexe.utils.EncodedTables;
import com.beldevio.android.appexe.utils.JsonFileLoader;
import com.beldevio.android.appexe.utils.LogUtil;
import com.beldevio.android.appexe.utils.TokenFetcher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import data.DataMap;
import model.ActionList;
import model.JsonObject;
import model.StringValue;
import model.Value;
import properties.PropertyReader;
import msal.IntuneAccountStore;
import msal.MsalAccount;
import msal.MsalAuthHelper;
import com.google.zxing.integration.android.IntentIntegrator;
import com.beldevio.android.appexe.utils.QrScanner;
import com.google.zxing.integration.android.IntentResult;
import pages.ScreenAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.google.android.gms.common.ConnectionResult;
import app.sound.SoundManager;
import app.state.PlaceholderResolver;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.SettingsClient;
import androidx.core.content.ContextCompat;

/**
 * The GoogleApiClient callbacks and ResultCallback serve the older settings-check path
 * (initGoogleApi, onConnected, onResult). The fused-provider path in init and startLocationUpdates
 * is separate, and the two meet only when onResult calls startLocationUpdates.
 */
public class AppExeMain extends MAMFragmentActivity implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, ResultCallback<LocationSettingsResult> {

	/**
	 * Set to true on every onMAMCreate; nothing in this class sets it back to false.
	 */
	public static boolean isFirstLaunch;
    /**
     * Derived from the display rotation in onMAMCreate: ROTATION_90 sets it true, ROTATION_0 and
     * ROTATION_180 set it false, and ROTATION_270 leaves whatever value it already had.
     */
    public static boolean isLandscape;
    /**
     * Holds the contents of the last scan returned under request code 49374. It stays null when
     * that scan returned no contents, and the handler then stops before running any actions.
     */
    public static String scannedQrCode;
	public static String orientationName;
	/**
	 * Last-modified time of the installed package file. onMAMCreate compares it with the stored
	 * "lastmodifiedApp" value to spot a fresh install or an update.
	 */
	static long appLastModified;
	public static JsonObject dataFileMap;
	/**
	 * Read directly by the contact-pick result (request 42000) with containsKey, so it must be
	 * assigned before a contact pick returns, or that handler throws.
	 */
	public static JsonObject detectRecordsMap;

	/**
	 * Assigned in onMAMCreate before any other setup, so getInstance returns null until the first
	 * activity is created and afterwards returns the most recently created one.
	 */
	private static AppExeMain instance;
	private AppMgr appMgr; // app manager
	private PageNavigator pageMgr; // page navigation manager
	private RelativeLayout currentView; // startup view
	private ViewGroup contentView;

	private ActionMgr actionMgr; // action manager
	/**
	 * Remembers the last type passed to requestPermissionsFor, even when nothing had to be
	 * requested.
	 */
	public int permissionRequestType = 0;
	/**
	 * Raised by markBusyBriefly and cleared by a timer 1000 ms later.
	 */
	public boolean isBusy = false;
	public ArrayList<Integer> selectedViewIds = new ArrayList<Integer>();
	public HashMap<String, HashMap<View, Integer>> viewsByName = new HashMap<String, HashMap<View, Integer>>();
	public HashMap<View, Integer> viewPositions;
	public KeyboardDialog keyboardDialog;
	public int minDelay = 500;
	public int counter = 0;
	/**
	 * Copied from the "NotificationCheck" extra of each new intent in onMAMNewIntent.
	 */
	boolean isNotificationCheck = false;
    protected GoogleApiClient googleApiClient;
    protected LocationRequest googleLocationRequest;
    /**
     * Non-cancelable dialog shown when RootDetector reports a rooted device; its OK button
     * finishes the activity.
     */
    Dialog rootWarningDialog;
    public ProgressDialog progressDialog;
    /**
     * Guards the one-time singleton setup in onMAMCreate. Because it is an instance field that
     * starts false, every new activity instance runs that setup again.
     */
    private boolean isInitialized = false;
	/**
	 * Despite its name, this is set to true only when the setup inside onMAMCreate throws. Once
	 * set, onMAMPause and onMAMDestroy skip their cleanup, onMAMResume skips restoring videos, and
	 * onKeyDown falls back to default key handling.
	 */
	private boolean isRooted = false;
	/**
	 * Opens a 2000 ms window in onBackPressed; a second unhandled back press inside it exits
	 * through the default handler.
	 */
	boolean isBackPressedOnce = false;
	/**
	 * Receives the device ANDROID_ID in onMAMCreate, which also logs it.
	 */
	String pendingToken = null;

	private FusedLocationProviderClient fusedLocationClient;
	private SettingsClient settingsClient;

	private LocationCallback locationCallback;
	/**
	 * Written by the fused location callback. While it is null, updateLocation writes nothing and
	 * runs no actions.
	 */
	private Location lastLocation;
	private String lastUpdateTime;
	private LocationRequest locationRequest;
	private LocationSettingsRequest locationSettingsRequest;
	private FirebaseAnalytics firebaseAnalytics;
	/**
	 * Scopes requested from MSAL in startInteractiveAuth.
	 */
	public static  String[] scopes = {"https://graph.microsoft.com/User.Read"};
    /**
     * Used as the resolution request code in onResult, so the outcome of the location settings
     * dialog arrives in onMAMActivityResult case 115. Permission type 8 also uses 115, but
     * permission answers go to onRequestPermissionsResult, so the two don't collide.
     */
    private static int locationPermissionRequestCode = 115;
	private static int cameraPermissionRequestCode = 116;
	/**
	 * When true, every upload path in onMAMActivityResult (1000, 41000, 41001 to 41005) fetches a
	 * session token from TokenFetcher; otherwise it passes a null token.
	 */
	public static boolean hasExternalStorage = false;
    public static String serverUrl = "http://qa-gateway.example";
    public static String dummyData = "dummy_data";
	public static boolean startupPending = true;

	/**
	 * Set by onMAMPause and never cleared in this class, so after the first pause every resume can
	 * replay pending page actions unless one of the three flags below is set.
	 */
	public static boolean isTriggerOnResumeCalls = false;
	/**
	 * The three flags below each suppress one replay in onMAMResume, which clears all three at its
	 * end. Only isPermissionCalls is set in this class, in onRequestPermissionsResult.
	 */
	public static boolean isGarminCalls = false;
	public static boolean isMsalCalls = false;
	public static boolean isPermissionCalls = false;

	/**
	 * onMAMPause unregisters this from LocalBroadcastManager when push notifications are enabled;
	 * any exception there is swallowed by the surrounding catch, which also skips the rest of the
	 * pause work.
	 */
	private BroadcastReceiver networkReceiver;

	/**
	 * Loaded from IntuneAccountStore in initMamEnrollment, replaced after a successful sign-in or
	 * a policy-required error, and cleared by signOutAccount. Its UPN is the login hint for
	 * interactive auth.
	 */
	private MsalAccount msalAccount;
	/**
	 * Assigned only in initMamEnrollment, which runs only when the "ssoEnable" setting equals
	 * "true". AuthCallback.onSuccess and signOutAccount call into it.
	 */
	private MAMEnrollmentManager mamEnrollmentManager;

	public static AppExeMain getInstance() {
		return instance;
	}

	/**
	 * Hides the soft keyboard using the decor view's window token, so it works whatever view has
	 * focus. A null activity, window or decor view returns quietly.
	 */
	public static void hideKeyboard(Activity activity) {
		if (activity == null || (activity.getWindow() == null))
			return;
		if (activity.getWindow().getDecorView() == null)
			return;
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		View view = activity.getWindow().getDecorView();
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * success is a one-element array so the worker thread in signOutAccount can record the outcome
	 * for this UI-thread callback. Index 0 true runs the "success" list of actions and false runs
	 * the "error" list; null actions runs nothing.
	 */
	private static void invokeResultAction(boolean[] success, JsonObject actions) {
		if (success[0]) {
			if (actions == null) {
				return;
			}
			ActionList list = (ActionList) actions.get("success");
			(new ActionExecutor(list)).execute();
		} else {
			if (actions == null) {
				return;
			}
			ActionList list = (ActionList) actions.get("error");
			(new ActionExecutor(list)).execute();
		}
	}

	/**
	 * Runs on a background thread started by ensureAccessToken. It passes the stored account's UPN
	 * as the login hint, or null when no account is stored, and results arrive in AuthCallback.
	 * Failures are reported through showToastOnUi because this thread cannot show a toast itself.
	 */
	private void startInteractiveAuth(JsonObject actions) {
		LogUtil.info("INTUNE", "Starting interactive auth");

		try {
			String login = msalAccount != null ? msalAccount.getUpn() : null;
			MsalAuthHelper.acquireToken(this, scopes, login, new AuthCallback(actions));
		} catch (MsalException | InterruptedException e) {
			LogUtil.error("INTUNE", getString(R.string.err_auth), e);
			showToastOnUi("Authentication exception occurred - check logcat for more details.");
		}
	}

	private void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Lets worker threads and MSAL callbacks show toasts by posting to the UI thread.
	 */
	private void showToastOnUi(final String msg) {
		runOnUiThread(() -> showToast(msg));
	}
	
	/**
	 * Waits 300 ms on this thread's looper before building the main page. If loadPageView leaves
	 * contentView null, for example because of an unknown app type, the startup view stays on
	 * screen. Action data collected while loading runs only after the new view is set.
	 */
	private void loadMainViewDelayed() {
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				loadPageView(); // load the main view
				if (contentView != null) {
					setContentView(contentView);// set main view to screen
					appMgr.isLoading = false;
					SharedPrefs.putValue(AppMgr.getInstance().getContext(), "appstate", "appcurrentstate",
							"appstatus_foreground");

					// Replays actions that ActionMgr collected while the app was still loading,
					// now that the page they act on exists.
					if (ActionMgr.getInstance().getDataCount() > 0) {
						appMgr.runActions(actionMgr.getDataList());
					}
				}
				// Cleared on both paths, so a page that failed to build does not leave the app
				// flagged as loading.
				appMgr.isLoading = false;
			}
		}, 300);
	}
	
	/**
	 * Shown only when the CommSettings value "projectstate" equals "development" in any letter
	 * case. A missing value reads as "", so nothing is shown.
	 */
	private void showDevBuildAlert() {
		String app_prj_state = AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE)
				.getString("projectstate", "");
		if (app_prj_state.equalsIgnoreCase("development")) {
			final Dialog MyDialog = new Dialog(AppExeMain.getInstance(), R.style.DialogStyle);
			MyDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	        MyDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			MyDialog.setContentView(R.layout.alertdialog);
			MyDialog.setCancelable(false);
			
			TextView txt_tit = (TextView) MyDialog.findViewById(R.id.txt_tit);
			TextView txt_msg = (TextView) MyDialog.findViewById(R.id.txt_msg);
			Button btn_yes = (Button) MyDialog.findViewById(R.id.btn_yes);
			Button btn_no = (Button) MyDialog.findViewById(R.id.btn_no);

			// The shared two-button alert layout is reused here by hiding the title and the No
			// button, which leaves only the message and a single dismiss button.
			btn_no.setVisibility(View.GONE);
			txt_tit.setVisibility(View.GONE);
			btn_yes.setText(getResources().getString(R.string.dev_build_alert_btn));
			txt_msg.setText(getResources().getString(R.string.dev_build_alert_msg));

			btn_yes.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MyDialog.dismiss();
				}
			});
			MyDialog.show();
		}
		
	}
	/**
	 * The button opens the system date settings with request code 0. When the user returns,
	 * onMAMActivityResult calls checkAutomaticTime again, so this dialog keeps coming back until
	 * automatic time and automatic time zone are both on.
	 */
	private void showTimeMismatchDialog() {
		final Dialog MyDialog = new Dialog(AppExeMain.getInstance(), R.style.DialogStyle);
		MyDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		MyDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		MyDialog.setContentView(R.layout.alertdialog);
		MyDialog.setCancelable(false);

		TextView txt_tit = (TextView) MyDialog.findViewById(R.id.txt_tit);
		TextView txt_msg = (TextView) MyDialog.findViewById(R.id.txt_msg);
		Button btn_yes = (Button) MyDialog.findViewById(R.id.btn_yes);
		Button btn_no = (Button) MyDialog.findViewById(R.id.btn_no);

		btn_no.setVisibility(View.GONE);
		txt_tit.setVisibility(View.GONE);
		btn_yes.setText(getResources().getString(R.string.dev_build_alert_btn));
		txt_msg.setText(getResources().getString(R.string.time_mismatch_alert_msg));

		btn_yes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MyDialog.dismiss();
				startActivityForResult(new Intent(Settings.ACTION_DATE_SETTINGS), 0);
			}
		});
		MyDialog.setCanceledOnTouchOutside(false);
		MyDialog.show();
	}

	/**
	 * Only the first pre-action is inspected, and its "deffile" entry must exist. When srcLocation
	 * is "remoteFile", the definition file is loaded on a pool thread while the caller spins on
	 * isRunning, so onMAMCreate continues only after loadDefFile has returned or failed.
	 */
	private void checkRemoteDeffile() {
		if (!appMgr.isOnline()) {
			return;
		}
		ActionList actions = appMgr.getPreActions();
		if (actions == null) {
			return;
		}
		int count = actions.size();
		if (count <= 0) {
			return;
		}
		// Both casts assume the first pre-action is a JsonObject whose "deffile" is also a
		// JsonObject; otherwise a ClassCastException reaches onMAMCreate's catch.
		JsonObject firstAction = (JsonObject) actions.toArray()[0];
		JsonObject deffile = (JsonObject) firstAction.get("deffile");
		String file_location = deffile.get("srcLocation").toString();
		if (file_location.equalsIgnoreCase("remoteFile")) {
			// executeOnExecutor calls onPreExecute on this thread before it returns, so running is
			// already true when the wait loop starts.
			FileLoadTask task = new FileLoadTask();
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					new JsonObject[] { deffile });
			// Wait until the remote definition file has been loaded
			while (task.isRunning()) {
			}
		}
	}

	/**
	 * Returns true when everything the type needs is already granted, and false after launching a
	 * request whose answer goes to onRequestPermissionsResult. Types map to request codes as
	 * follows: 1 to 110 (camera), 0 and 2 to 111 (fine and coarse location), 3 to 112, 4 to 113, 5
	 * to 1141, 6 to 1121, 7 to 121, 777 to 778, and 8 to 115 (adds background location). Any other
	 * type returns true without requesting anything.
	 */
	public boolean requestPermissionsFor(int permissionType) {
		permissionRequestType = permissionType;
		List<String> permissions = new ArrayList<String>();
		if (permissionType == 1) {
			if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				permissions.add(android.Manifest.permission.CAMERA);
			}
			if (!permissions.isEmpty()) {
				ActivityCompat.requestPermissions(this,
						permissions.toArray(new String[permissions.size()]),
						110);
				return false;
			}
		} else if (permissionType == 2) {
			int gpsPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION);
			int gpsInternetPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION);
			if (gpsPermission != PackageManager.PERMISSION_GRANTED) {
				permissions.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
			}
			if (gpsInternetPermission != PackageManager.PERMISSION_GRANTED) {
				permissions.add(android.Manifest.permission.ACCESS_COARSE_LOCATION);
			}
			if (!permissions.isEmpty()) {
				ActivityCompat.requestPermissions(this,
						permissions.toArray(new String[permissions.size()]),
						111);
				return false;
			}
		}
		else if (permissionType == 3) {
			int readPermission = 0;
			int writePermission = ContextCompat.checkSelfPermission(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
			// From Android 13 (TIRAMISU) only READ_MEDIA_IMAGES is checked and write permission is
			// ignored. Below that, both external storage permissions are checked. For example, on
			// API 33 with images denied, the request holds just READ_MEDIA_IMAGES.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				readPermission = ContextCompat.checkSelfPermission(this,
						android.Manifest.permission.READ_MEDIA_IMAGES);
			} else {
				readPermission = ContextCompat.checkSelfPermission(this,
						android.Manifest.permission.READ_EXTERNAL_STORAGE);
				if (writePermission != PackageManager.PERMISSION_GRANTED) {
					permissions.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
				}
			}
			if (readPermission != PackageManager.PERMISSION_GRANTED) {
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					permissions.add(android.Manifest.permission.READ_MEDIA_IMAGES);
				}else{
					permissions.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);
				}
			}
			if (!permissions.isEmpty()) {
				ActivityCompat.requestPermissions(this,
						permissions.toArray(new String[permissions.size()]),
						112);
				return false;
			}
		}
		else if (permissionType == 4) {
			// Type 4 asks for audio plus both storage permissions, while hasPermissionsFor(4)
			// checks only audio.
			int audioPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO);
			int writePermission = ContextCompat.checkSelfPermission(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
			int readPermission = ContextCompat.checkSelfPermission(this,
					android.Manifest.permission.READ_EXTERNAL_STORAGE);
			if (audioPermission != PackageManager.PERMISSION_GRANTED) {
				permissions.add(android.Manifest.permission.RECORD_AUDIO);
			}
			if (writePermission != PackageManager.PERMISSION_GRANTED) {
				permissions.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}
			if (readPermission != PackageManager.PERMISSION_GRANTED) {
				permissions.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);
			}
			if (!permissions.isEmpty()) {
				ActivityCompat.requestPermissions(this,
						permissions.toArray(new String[permissions.size()]),
						113);
				return false;
			}
		}
		else if (permissionType == 5) {
			// For type 5, only CALL_PHONE decides what is requested, so the 1141 answer carries
			// that single permission.
			int readPermission = ContextCompat.checkSelfPermission(this,
					android.Manifest.permission.READ_CONTACTS);
			int writePermission = ContextCompat.checkSelfPermission(this,
					android.Manifest.permission.CALL_PHONE);
			int gpsPermission = ContextCompat.checkSelfPermission(this,
					android.Manifest.permission.GET_ACCOUNTS);
			if (writePermission != PackageManager.PERMISSION_GRANTED) {
				permissions.add(android.Manifest.permission.CALL_PHONE);
			}
			if (!permissions.isEmpty()) {
				ActivityCompat.requestPermissions(this,
						permissions.toArray(new String[permissions.size()]),
						1141);
				return false;
			}
		}
		else if (permissionType == 6) {
			int writePermission = ContextCompat.checkSelfPermission(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
			int readPermission = ContextCompat.checkSelfPermission(this,
					android.Manifest.permission.READ_EXTERNAL_STORAGE);
			if (writePermission != PackageManager.PERMISSION_GRANTED) {
				permissions.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}
			if (readPermission != PackageManager.PERMISSION_GRANTED) {
				permissions.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);
			}
			if (!permissions.isEmpty()) {
				ActivityCompat.requestPermissions(this,
						permissions.toArray(new String[permissions.size()]),
						1121);
				return false;
			}
		}
		else if (permissionType == 0) {
			int gpsPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION);
			int gpsInternetPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION);
			if (gpsPermission != PackageManager.PERMISSION_GRANTED) {
				permissions.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
			}
			if (gpsInternetPermission != PackageManager.PERMISSION_GRANTED) {
				permissions.add(android.Manifest.permission.ACCESS_COARSE_LOCATION);
			}
			if (!permissions.isEmpty()) {
				ActivityCompat.requestPermissions(this,
						permissions.toArray(new String[permissions.size()]),
						111);
				return false;
			}
		}
		else if (permissionType == 7) {
			int activityPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACTIVITY_RECOGNITION);
			if (activityPermission != PackageManager.PERMISSION_GRANTED) {
				permissions.add(android.Manifest.permission.ACTIVITY_RECOGNITION);
			}
			if (!permissions.isEmpty()) {
				ActivityCompat.requestPermissions(this,
						permissions.toArray(new String[permissions.size()]),
						121);
				return false;
			}
		}
		else if (permissionType == 777) {
			int activityPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACTIVITY_RECOGNITION);
			if (activityPermission != PackageManager.PERMISSION_GRANTED) {
				permissions.add(android.Manifest.permission.ACTIVITY_RECOGNITION);
			}
			if (!permissions.isEmpty()) {
				ActivityCompat.requestPermissions(this,
						permissions.toArray(new String[permissions.size()]),
						778);
				return false;
			}
		}
		else if (permissionType == 8) {
			int gpsPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION);
			int gpsInternetPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION);
			int gpsBackgroundPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION);
			if (gpsPermission != PackageManager.PERMISSION_GRANTED) {
				permissions.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
			}
			if (gpsInternetPermission != PackageManager.PERMISSION_GRANTED) {
				permissions.add(android.Manifest.permission.ACCESS_COARSE_LOCATION);
			}
			if (gpsBackgroundPermission != PackageManager.PERMISSION_GRANTED) {
				permissions.add(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION);
			}
			if (!permissions.isEmpty()) {
				ActivityCompat.requestPermissions(this,
						permissions.toArray(new String[permissions.size()]),
						115);
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Acts only when the launching intent is ACTION_VIEW. In that case it loads "apiParam.txt"
	 * through JsonFileLoader's static method, and any exception, including a null intent, is
	 * logged and dropped.
	 */
	public void handleViewIntent() {
		try {
			Intent intent = getIntent();
			String action = intent.getAction();
			if (Intent.ACTION_VIEW.equals(action)) {
				new JsonFileLoader();
				JsonFileLoader.loadJsonFile("apiParam.txt");
			}
		} catch (Exception e) {
			LogUtil.exception(e);
		}
	}

	/**
	 * Checks without prompting, and the type numbers match requestPermissionsFor, though the sets
	 * differ. Type 0 checks fine location only, type 4 checks audio only, and type 5 checks
	 * CALL_PHONE only. Types 7, 777, 8 and any unknown type return true.
	 */
	public boolean hasPermissionsFor(int permissionType) {
		if (permissionType == 1) {
			if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		} else if (permissionType == 0) {
			if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		} else if (permissionType == 2) {
			int gpsPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION);
			int gpsInternetPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION);
			if (gpsPermission != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
			if (gpsInternetPermission != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		} else if (permissionType == 3) {
			int readPermission = 0;
			// Uses the same Android 13 split as requestPermissionsFor type 3: media images from
			// TIRAMISU on, read plus write external storage before it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				readPermission = ContextCompat.checkSelfPermission(this,
						android.Manifest.permission.READ_MEDIA_IMAGES);
			} else {
				readPermission = ContextCompat.checkSelfPermission(this,
						android.Manifest.permission.READ_EXTERNAL_STORAGE);
				int writePermission = ContextCompat.checkSelfPermission(this,
						android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
				if (writePermission != PackageManager.PERMISSION_GRANTED) {
					return false;
				}
			}
			if (readPermission != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		} else if (permissionType == 6) {
			int writePermission = ContextCompat.checkSelfPermission(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
			int readPermission = ContextCompat.checkSelfPermission(this,
					android.Manifest.permission.READ_EXTERNAL_STORAGE);
			if (writePermission != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
			if (readPermission != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		} else if (permissionType == 4) {
			int audioPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO);
			if (audioPermission != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		} else if (permissionType == 5) {
			int readPermission = ContextCompat.checkSelfPermission(this,
					android.Manifest.permission.READ_CONTACTS);
			int writePermission = ContextCompat.checkSelfPermission(this,
					android.Manifest.permission.CALL_PHONE);
			int gpsPermission = ContextCompat.checkSelfPermission(this,
					android.Manifest.permission.GET_ACCOUNTS);
			if (writePermission != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;

	}


	/**
	 * Checks through the current instance. If either automatic time or automatic time zone is off,
	 * it logs "false" and shows the dialog that leads to the date settings.
	 */
	public void checkAutomaticTime(Context context) {
		if (isAutoTimeEnabled(getInstance())) {
			LogUtil.debug("AUTOMATIC-TIME", "true");
		}else{
			LogUtil.debug("AUTOMATIC-TIME", "false");
			showTimeMismatchDialog();
		}
	}

	/**
	 * Tears down per-session state in this order: page name list, sounds, database connection,
	 * countdown timers, then location tracking if it was started. onMAMDestroy calls it only when
	 * isRooted is false.
	 */
	public void clearSessionData() {
		this.pageMgr.getPageNameList().clear();
		SoundManager.getInstance().reset();
		DbManager.getInstance().close(); // close db connection
		AppMgr.getInstance().getTimerManager().cancelCountDowns();
		if (LocationHelper.getInstance().isStarted()) {
			LocationHelper.getInstance().stopTracking();
		}
	}

	/**
	 * Runs the update check only when the flag is true, which is how onMAMCreate calls it. It
	 * sends the installed versionName and an https resource built from the resolved
	 * __INSTANCENAME__ placeholder to CheckAppVersion, and any failure is only printed.
	 */
	void checkAppVersion(boolean IS_UPGRADE_APP_FROM_PLAYSTORE){
		if (IS_UPGRADE_APP_FROM_PLAYSTORE) {
			try {
				PackageInfo packageInfo = com.microsoft.intune.mam.client.content.pm.MAMPackageManagement.getPackageInfo(getInstance().getApplicationContext().getPackageManager(), getPackageName(), 0);
				String versionCode = packageInfo.versionName;
				String PLAYSTORERESOURCE = "https://" + PlaceholderResolver.resolve("__INSTANCENAME__", null) + "/payroll";

				CheckAppVersion mCheckAppVersion = new CheckAppVersion(PLAYSTORERESOURCE, versionCode, "production");
				mCheckAppVersion.checkForUpdate();

			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}catch (Exception e){
				e.printStackTrace();
			}


		}
	}


    /**
     * The client connects asynchronously, and onConnected reads googleLocationRequest, so that
     * field must be set by the time the connection completes. Connection failures and suspensions
     * are ignored by the empty callbacks below.
     */
    public void initGoogleApi() {
        googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        googleApiClient.connect();

        /**
         * Create the location request to start receiving updates
         */
        googleLocationRequest = LocationRequest.create();
    }

	/**
	 * Marks EncodedTables initialized, which onMAMCreate resets to false. Without a loaded config,
	 * page view type 1 is shown instead. When configured and online, the main view waits for the
	 * remote-actions callback.
	 */
	void showStartupView() {
		EncodedTables.keysLoaded = true;
		if (AppMgr.getInstance().isConfigLoaded()) {
			currentView = appMgr.createStartupView();
			setContentView(currentView);
			if (CommMgr.getInstance().isConfigured() && AppMgr.getInstance().isOnline()) {
				RemoteActionsCallback callback = new RemoteActionsCallback() {
					@Override
					public void commMgrCallback(CommServerHandler.ResponseData respData) {
						loadMainViewDelayed();
					}
				};
				CommMgr.getInstance().checkInitStatus(callback);
			} else {
				loadMainViewDelayed();
			}
		} else {
			contentView = appMgr.createPageView((byte) 1);
			setContentView(contentView);
		}
	}

	/**
	 * Sets the flag on the current instance and clears it after 1000 ms. Calls that overlap don't
	 * extend the window: calls at 0 ms and 800 ms leave the flag false from 1000 ms.
	 */
	public void markBusyBriefly() {
		AppExeMain.getInstance().isBusy = true;
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				AppExeMain.getInstance().isBusy = false;
			}
		}, 1000);
	}

	/**
	 * App type 0 passes the whole pre-action list to showPage as its layout, while types 1 to 3
	 * pass the first pre-action's "deffile". Any other type returns and leaves contentView as it
	 * was, which is null on first start.
	 */
	protected void loadPageView() {
		int viewType = appMgr.getAppType();
		Value layoutFile;
		switch (viewType) {
		case 0: {
			layoutFile = appMgr.getPreActions();
		}
			break;
		case 1:
		case 2:
		case 3: {
			ActionList actions = appMgr.getPreActions();
			// Assumes at least one pre-action; an empty list throws at index 0.
			JsonObject preAction = (JsonObject) actions.toArray()[0];
			layoutFile = (JsonObject) preAction.get("deffile");
		}
			break;
		default: // invalid
			return;
		}
		contentView = pageMgr.showPage(layoutFile, viewType, true, false, null);
	}
	
	/**
	 * Both global settings must equal 1; a missing setting counts as 0, so it counts as off.
	 */
	public boolean isAutoTimeEnabled(Context context) {
	    return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME, 0) == 1 && Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME_ZONE, 0) == 1;
	}

	/**
	 * Runs loadDefFile off the main thread for checkRemoteDeffile. running is volatile because the
	 * worker thread writes it while the waiting thread reads it in a loop.
	 */
	private class FileLoadTask extends AsyncTask<JsonObject, Void, Void> {
		public volatile boolean running;

		@Override
		protected Void doInBackground(JsonObject... fileCreationInfos) {
			try {
				Context context = AppMgr.getInstance().getContext();
				JsonObject fileCreationInfo = fileCreationInfos[0];
				File file = PageUtils.getDownloadFile(context, fileCreationInfo);
				appMgr.loadDefFile(file);
			} catch (FileNotFoundException e) {
				LogUtil.warn(e);
			} finally {
				// Clearing the flag here, and not only in onPostExecute, matters because
				// onPostExecute is posted to the main thread, which is blocked in
				// checkRemoteDeffile's loop; without it that loop would never end. The finally
				// also covers exceptions other than FileNotFoundException.
				running = false;
			}
			return null;
		}

		public boolean isRunning() {
			return running;
		}

		@Override
		protected void onPostExecute(Void result) {
			running = false;
		}

		@Override
		protected void onPreExecute() {
			running = true;
		}
	}

	/**
	 * Builds a five-line report of system and runtime memory figures in bytes, then asks the
	 * runtime to collect garbage before returning. onLowMemory shows the report.
	 */
	private String getMemoryReport() {
		StringBuilder builder = new StringBuilder();
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		ActivityManager activityManager = (ActivityManager) this
				.getSystemService(Context.ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(memoryInfo);
		Runtime runtime = Runtime.getRuntime();
		builder.append("Available Memory: ");
		builder.append(memoryInfo.availMem);
		builder.append("\n");
		builder.append("Total Memory: ");
		builder.append(memoryInfo.totalMem);
		builder.append("\n");
		builder.append("Runtime Maximum Memory: ");
		builder.append(runtime.maxMemory());
		builder.append("\n");
		builder.append("Runtime Total Memory: ");
		builder.append(runtime.totalMemory());
		builder.append("\n");
		builder.append("Runtime Free Memory: ");
		builder.append(runtime.freeMemory());
		builder.append("\n");
		runtime.gc();
		return builder.toString();
	}

	// Handle on activity result for UI parts
	@Override
	public void onMAMActivityResult(int requestCode, int resultCode,
			Intent imageReturnedIntent) {
		// The time warning closes when its button opens the date settings; back from there, check again.
		if (requestCode == 0) {
			checkAutomaticTime(this);
		}
		// Request code 0 has no case of its own and ends at the default branch after the time
		// check above.
		switch (requestCode) {
		// Gallery image pick. Only png, jpeg and jpg pass. The file is decoded, saved, compressed
		// at ActionMgr.imageQuality and decoded again, so the displayed bitmap reflects that
		// quality. A failed decode runs errorActions; otherwise the image, name and size views are
		// filled and successActions run.
		case 100: {
			if (imageReturnedIntent == null) {
				return; }
			String fileNameWithType = PageUtils.getFileName(AppExeMain.getInstance(), imageReturnedIntent.getData());
			String filePath = PageUtils.getPath(imageReturnedIntent.getData(), false);
			String fileSize = String.valueOf(PageUtils.getFileSize(filePath));
			try {
				String ext = PageUtils.lastDotSuffix(fileNameWithType);
				if (ext.equalsIgnoreCase("png") || ext.equalsIgnoreCase("jpeg") || ext.equalsIgnoreCase("jpg")) {
					BitmapFactory.Options opt = new BitmapFactory.Options();
					Bitmap bmp = BitmapFactory.decodeFile(filePath, opt);
					PageUtils.saveBitmap(bmp, ext, fileNameWithType);
					ByteArrayOutputStream outstr = new ByteArrayOutputStream();
					Bitmap.CompressFormat compressFormat;
					if(ext.equalsIgnoreCase("jpeg") || ext.equalsIgnoreCase("jpg")) {
						compressFormat = Bitmap.CompressFormat.JPEG;
						bmp.compress(compressFormat, ActionMgr.imageQuality,outstr);
					}else if(ext.equalsIgnoreCase("png")){
						compressFormat = Bitmap.CompressFormat.PNG;
						bmp.compress(compressFormat, ActionMgr.imageQuality,outstr);
					}
					Bitmap theImage = BitmapFactory.decodeStream(new ByteArrayInputStream(outstr.toByteArray()));
					if (theImage == null) {
						(new ActionExecutor(ActionMgr.errorActions)).execute();
						return;
					}
					if (!ext.equalsIgnoreCase("gif")) {
						File file = null;
						try {
							file = new File(filePath);
							file.length();
							try {
								ExifInterface exif = new ExifInterface(file.getPath());
								int orientation = exif.getAttributeInt(
										ExifInterface.TAG_ORIENTATION, 0);
								// EXIF orientation 3 rotates 180 degrees, 6 rotates 90 and 8
								// rotates 270. A missing tag reads as 0, which rotates 180 only
								// when Build.MANUFACTURER matches the string in the check and
								// otherwise not at all. Other values, and any EXIF read failure,
								// leave the image as decoded.
								switch (orientation) {
								case 0:
									if (Build.MANUFACTURER.equalsIgnoreCase("LGE")) {
										theImage = MobCamera2.rotateBitmap(
												theImage,
												180.0F);
									} else {
										theImage = MobCamera2.rotateBitmap(
												theImage,
												0.0F);
									}
									break;
								case 3:
									theImage = MobCamera2.rotateBitmap(
											theImage, 180.0F);
									break;
								case 6:
									theImage = MobCamera2.rotateBitmap(
											theImage, 90.0F);
									break;
								case 8:
									theImage = MobCamera2.rotateBitmap(
											theImage, 270.0F);
									break;
								}
							} catch (Exception e) {
							}
						} catch (Exception e) {
							// Reached when building the File fails, for example because filePath
							// is null. Bitmaps over 4 MiB shrink to a third on each side:
							// 4000x3000 ARGB is 48,000,000 bytes, about 45.8 MiB, so it becomes
							// 1333x1000.
							int width = theImage.getByteCount() / 1024.0 / 1024.0 > 4.0 ? theImage
									.getWidth() / 3 : theImage.getWidth();
							int height = theImage.getByteCount() / 1024.0 / 1024.0 > 4.0 ? theImage
									.getHeight() / 3 : theImage.getHeight();
							theImage = Bitmap.createScaledBitmap(theImage,
									width, height, false);
						}
						BitmapDrawable bmpDrawable = new BitmapDrawable(
								getResources(), theImage);
						// getClass().equals matches MobImageView exactly, so subclasses are not
						// filled here.
						if (ActionMgr.targetView != null && ActionMgr.targetView.getClass().equals(MobImageView.class)) {
								MobImageView bg = ((MobImageView) ActionMgr.targetView);
								bg.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
								bg.imageView.setImageBitmap(null);
								bg.imageView.setBackground(bmpDrawable);
								// file is null when the scaling fallback ran, and then no image
								// name is stored for the page.
								if (file != null) {
									bg.storeImageName(file.getAbsolutePath(), PageUtils.getCurrentPage());
								}
						}
					}
					if(ActionMgr.fileNameView != null) {
						if (ActionMgr.fileNameView.getClass().equals(MobEditText.class)) {
							((MobEditText) ActionMgr.fileNameView).setTextFromData(fileNameWithType,ActionMgr.activePage);
						} else if (ActionMgr.fileNameView.getClass().equals(MobLabelView.class)) {
							((MobLabelView) ActionMgr.fileNameView).applyValue(fileNameWithType,ActionMgr.activePage);
						}
					}
					if(ActionMgr.fileSizeView != null) {
						if (ActionMgr.fileSizeView.getClass().equals(MobEditText.class)) {
							((MobEditText) ActionMgr.fileSizeView).setTextFromData(fileSize,ActionMgr.activePage);
						}else if (ActionMgr.fileSizeView.getClass().equals(MobLabelView.class)) {
							((MobLabelView) ActionMgr.fileSizeView).applyValue(fileSize,ActionMgr.activePage);
						}
					}

				}else{
					// Other extensions end here with a toast and run neither success nor error
					// actions.
					Toast.makeText(AppExeMain.getInstance(),"only png,jpeg,jpg format supported",Toast.LENGTH_SHORT).show();
					return;
				}
				(new ActionExecutor(ActionMgr.successActions)).execute();
			} catch (Exception e) {
				// Any exception from decoding through filling views runs errorActions instead of
				// successActions.
				LogUtil.exception(e);
				(new ActionExecutor(ActionMgr.errorActions)).execute();
			}
			return;
		}
		// The Google Fit client reconnects whatever the result code is.
		case 466: {
			GoogleFitIntegration.googleApiClient.connect();
			return;
		}
		// Resumes the last full-screen video only on RESULT_OK; any other result leaves it paused.
		case 19876: {
			if (resultCode == RESULT_OK) {
				MobVideoView viewMod = MobVideoView.lastFullScreenView;
				viewMod.resumeIfPaused();
			}
			return;
		}
		// Contact pick. The first row's "data1" and "display_name" columns become mobileNumber and
		// "firtstName" (keys used exactly as spelled) in the page data and updated data. After
		// that, the stored detectRecords template is resolved and run.
		case 42000: {
			if (imageReturnedIntent == null) {
				return;
			}
			Cursor cursor = managedQuery(imageReturnedIntent.getData(), null, null, null, null);
			cursor.moveToFirst();
			String mobileNumber = cursor.getString(cursor.getColumnIndexOrThrow("data1"));
			String displayName = cursor.getString(cursor.getColumnIndexOrThrow("display_name"));
			JsonObject contactData = new JsonObject();
			contactData.put("mobileNumber", new StringValue(mobileNumber));
			contactData.put("firtstName", new StringValue(displayName));
			PageContext page = PageUtils.getCurrentPage();
			page.setPageData(contactData);
			page.putPageData("mobileNumber", new StringValue(mobileNumber));
			page.putPageData("firtstName", new StringValue(displayName));
			page.putUpdatedData("mobileNumber", new StringValue(mobileNumber));
			page.putUpdatedData("firtstName", new StringValue(displayName));
			if (detectRecordsMap.containsKey("detectRecords")) {
				// Works on a copy so that resolving placeholders does not overwrite the stored
				// template for the next pick.
				JsonObject detectInfo = detectRecordsMap.copy();
				try {
					ActionList records = (ActionList) detectInfo.get("detectRecords");
					for (int recordIndex = 0; recordIndex < records.size(); recordIndex++) {
						JsonObject record = (JsonObject) records.get(recordIndex);
						if (!record.containsKey("params")) {
							continue;
						}
						JsonObject params = (JsonObject) record.get("params");
						DataMap paramMap = new DataMap(params);
						String[] keys = params.keys();
						// Each params value has date placeholders resolved against page data
						// first, then general placeholders. When params has both "name" and
						// "value" keys, the resolved value is also stored under the name in page
						// data, updated data and the system database. For example, name "tel" with
						// a resolved value of 555 stores tel = 555.
						for (String key : keys) {
							// A nested "record" object gets the same two-step resolution for every
							// key and is put back before the outer loop continues with the same
							// key.
							if (key.equalsIgnoreCase("record")) {
								JsonObject recordData = (JsonObject) params.get("record");
								DataMap recordMap = new DataMap(recordData);
								String[] recordKeys = recordData.keys();
								for (String recordKey : recordKeys) {
									String recordValue = recordMap.getString(recordKey);
									if (recordValue != null) {
										if (PageUtils.containsDatePlaceholder(recordValue)) {
											recordValue = PageUtils.resolveValue(page.getPageData(), recordValue, null);
										}
										if (PlaceholderResolver.isSubstitutable(recordValue)) {
											recordValue = PlaceholderResolver.resolve(recordValue, null);
										}
									}
									recordMap.putString(recordKey, recordValue);
								}
								paramMap.put("record", new JsonObject(recordMap));
							}
							String value = paramMap.getString(key);
							if (value != null) {
								if (PageUtils.containsDatePlaceholder(value)) {
									value = PageUtils.resolveValue(page.getPageData(), value, null);
								}
								if (PlaceholderResolver.isSubstitutable(value)) {
									value = PlaceholderResolver.resolve(value, null);
								}
								if (ArrayUtils.contains(keys, "name") && ArrayUtils.contains(keys, "value") && key.equalsIgnoreCase("value")) {
									PageUtils.getCurrentPage().putPageData(paramMap.getString("name"), new StringValue(value));
									PageUtils.getCurrentPage().putUpdatedData(paramMap.getString("name"), new StringValue(value));
									PageUtils.getCurrentPage().addSystemDatabaseEntry(paramMap.getString("name"), new StringValue(value));
								}
							}
							paramMap.putString(key, value);
						}
						record.put("params", new JsonObject(paramMap));
					}
				} catch (Exception e) {
					LogUtil.exception(e);
				}
				// Runs even if the rewrite above threw midway, so records may run with only some
				// placeholders resolved.
				ActionList detectActions = (ActionList) detectInfo.get("detectRecords");
				if (detectActions != null) {
					(new ActionExecutor(detectActions)).execute();
					return;
				}
			}
			return;
		}
		case 49374: {
			IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, imageReturnedIntent);
			// A null result finishes the activity. A null result.getContents() stops here without running
			// any actions.
			if (result == null) {
				this.finish();
				return;
			}
			scannedQrCode = result.getContents();
			if (scannedQrCode == null) {
				return;
			}
			// An applyValue result of -1 takes the failure path and runs errorActions. In both
			// paths, multiScan "true" sets up a new QrScanner with
			// R.layout.qrcustomlayout.
			if (MobUIProperty.applyFirstProperty(ActionMgr.targetView, PageUtils.extractViewValue(ActionMgr.targetView,
					new StringValue(scannedQrCode)), ActionMgr.activePage, null, null) == -1) {
				if (ActionMgr.multiScan.equalsIgnoreCase("true")) {
					ActionMgr.qrScanner = new QrScanner(AppExeMain.getInstance());
					ActionMgr.qrScanner.setCustomLayout(R.layout.qrcustomlayout);
					ActionMgr.qrScanner.initiateScan();
				}

				(new ActionExecutor(ActionMgr.errorActions)).execute();
			} else {
				try {
					// A refresh failure is ignored so that successActions still run.
					PageUtils.getCurrentPage().refreshPageData(PageUtils.getCurrentPage().getPageID(), true);
				} catch (Exception e) {
				}
				if (result.getContents() != null) {
					(new ActionExecutor(ActionMgr.successActions)).execute();

					if (ActionMgr.multiScan.equalsIgnoreCase("true")) {
						ActionMgr.qrScanner = new QrScanner(
								AppExeMain.getInstance());
						ActionMgr.qrScanner.setCustomLayout(R.layout.qrcustomlayout);
						ActionMgr.qrScanner.initiateScan();
					}
					return;
				}
				(new ActionExecutor(ActionMgr.errorActions)).execute();
			}
			return;
		}
		// Outcome of the location settings resolution started by onResult. Any result except
		// cancel starts fused location updates. Cancel runs the "error" list from ActionMgr's
		// locationData, and missing entries are swallowed.
		case 115: {
			if (resultCode != RESULT_CANCELED) {
				try {
					startLocationUpdates();
				} catch (Exception e) {
				}
				return;
			}
			try {
				ActionList errorActions = (ActionList) ((JsonObject) ActionMgr.getInstance().locationData
						.get("actions")).get("error");
				(new ActionExecutor(errorActions)).execute();
			} catch (Exception e) {
			}
			return;
		}
		case 116: {
			try {
				ActionExecutor executor;
				// GPS still on after the settings screen (StopGPS) picks the "error" list. Otherwise accuracy is set to 1.0 before the
				// "success" list runs, and any exception is dropped.
				if (LocationHelper.getInstance().isGpsEnabled()) {
					ActionList errorActions = (ActionList) ((JsonObject) ActionMgr.getInstance().locationData
							.get("actions")).get("error");
					executor = new ActionExecutor(errorActions);
				} else {
					LocationHelper.getInstance().setAccuracy(1.0F);
					ActionList successActions = (ActionList) ((JsonObject) ActionMgr.getInstance().locationData
							.get("actions")).get("success");
					executor = new ActionExecutor(successActions);
				}
				executor.execute();
			} catch (Exception e) {
			}
			return;
		}
		// Uploads the picked image as "file_" plus a yyyyMMdd_HHmmss timestamp, with ActionMgr's
		// two parameter objects. Nothing is uploaded when the path cannot be resolved.
		case 1000: {
			if (imageReturnedIntent != null) {
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
				String currentDTString = simpleDateFormat.format(new Date());
				String filePath = PageUtils.getPath(imageReturnedIntent.getData(), false);
				if (filePath != null) {
					String sessionToken = null;
					if (hasExternalStorage) {
						sessionToken = TokenFetcher.getToken();
					}
					MobCamera2.uploadImageMultipart(filePath, MobCamera
							.buildImageUrl(), ActionMgr.paramsOne, "file_" + currentDTString, ActionMgr.paramsTwo, sessionToken);
				}
			}
			return;
		}
		// Picked CSV file is imported by UploadDownloadMgr.
		case 1001: {
			if (imageReturnedIntent != null) {
				UploadDownloadMgr.importCsv(PageUtils.getPath(imageReturnedIntent.getData(), false));
			}
			return;
		}
		// Video pick: only mp4 is accepted. A MobVideoView target plays the URI, while a label or
		// edit-text target receives the file path. The name and size views are then filled and
		// successActions run. Other extensions show a toast, and any exception is swallowed
		// without running actions.
		case 11198: {
            if (imageReturnedIntent != null) {
                try {
                    Uri pth = imageReturnedIntent.getData();
                    String picturePath = PageUtils.getPath(imageReturnedIntent.getData(), false);
                    String fileName = PageUtils.getFileNameFromPath(picturePath);
                    
                    String ext = PageUtils.lastDotSuffix(fileName);
                    if (ext != null && ext.equalsIgnoreCase("mp4")) {

                    	if (ActionMgr.targetView != null) {
							if(ActionMgr.targetView instanceof MobVideoView){
								MobVideoView videoViewMod = (MobVideoView) ActionMgr.targetView;
								videoViewMod.videoView.setVideoURI(Uri.parse(pth.toString()));
								videoViewMod.setFileName(pth.toString());
								videoViewMod.videoView.start();
							}else{
								if(ActionMgr.targetView instanceof MobLabelView){
									if (picturePath != null && !picturePath.equalsIgnoreCase("")) {
										((MobLabelView) ActionMgr.targetView).applyValue(picturePath,ActionMgr.activePage);
									}
								}else{
									if(ActionMgr.targetView instanceof MobEditText){
										if (picturePath != null && !picturePath.equalsIgnoreCase("")) {
											((MobEditText) ActionMgr.targetView).setTextFromData(picturePath,ActionMgr.activePage);
										}
									}
								}
							}
						}

                        String fileNameWithType = PageUtils.getFileName(AppExeMain.getInstance(), imageReturnedIntent.getData());
						String fileSize = String.valueOf(PageUtils.getFileSize(picturePath));

						if (ActionMgr.fileNameView != null) {
							if(ActionMgr.fileNameView.getClass().equals(MobEditText.class)) {
								((MobEditText) ActionMgr.fileNameView).setTextFromData(fileNameWithType, ActionMgr.activePage);
							}else if(ActionMgr.fileNameView.getClass().equals(MobLabelView.class)){
								((MobLabelView) ActionMgr.fileNameView).applyValue(fileNameWithType,ActionMgr.activePage);
							}
						}
						if(ActionMgr.fileSizeView != null) {
							if(ActionMgr.fileSizeView.getClass().equals(MobEditText.class)) {
								((MobEditText) ActionMgr.fileSizeView).setTextFromData(fileSize, ActionMgr.activePage);
							}else if (ActionMgr.fileSizeView.getClass().equals(MobLabelView.class)) {
								((MobLabelView) ActionMgr.fileSizeView).applyValue(fileSize,ActionMgr.activePage);
							}
						}
						(new ActionExecutor(ActionMgr.successActions)).execute(); // trigger
						return;
                    } else {
                        Toast.makeText(AppExeMain.getInstance(),"only mp4 files supported",Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                }
            }
            return;
        }
		case 11199: // capture image from camera
		{
			if (imageReturnedIntent != null) {
				// Paths are matched by index to ActionMgr.mediaViews, so the two lists must line
				// up in order and length.
				final ArrayList<String> paths = (ArrayList<String>) com.zhihu.matisse.Matisse.obtainPathResult(imageReturnedIntent);
				for(int ii=0;ii<paths.size();ii++) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					// inSampleSize 4 decodes at a quarter of each side, a sixteenth of the pixels,
					// so a 4000x3000 photo decodes as 1000x750.
					options.inSampleSize = 4;
					options.inJustDecodeBounds = false;
					options.inPreferredConfig = Bitmap.Config.ARGB_8888;
					Bitmap bitmap = BitmapFactory.decodeFile(paths.get(ii), options);
					MobImageView bg = (MobImageView) ActionMgr.getInstance().mediaViews.get(ii);
					try {
						// CENTER_INSIDE scales to fit while keeping the aspect ratio. For example,
						// 1000x750 into a 500x500 view gives width 500 and height 500*750/1000 =
						// 375, which already fits, so the image view's layout becomes 500x375 and
						// is centred.
						if (bg.imageView.getScaleType().toString().equalsIgnoreCase("CENTER_INSIDE")) {  // scale image
							int origWidth = bitmap.getWidth();
							int origHeight = bitmap.getHeight();
							final int destWidth = bg.getWidth();
							final int destHeight = bg.getHeight();
							int newWidth = origWidth;
							int newHeight = origHeight;
							// first check if we need to scale width
							if (origWidth > destWidth) {
								//scale width to fit
								newWidth = destWidth;
								//scale height to maintain aspect ratio
								newHeight = (newWidth * origHeight) / origWidth;
							}
							// then check if we need to scale even with the new height
							if (newHeight > destHeight) {
								//scale height to fit instead
								newHeight = destHeight;
								//scale width to maintain aspect ratio
								newWidth = (newHeight * origWidth) / origHeight;
							}

							if(newHeight < bg.getHeight()){
								bg.imageView.getLayoutParams().height = newHeight;
							}
							if(newWidth <= bg.getWidth()){
								bg.imageView.getLayoutParams().width = newWidth;
							}
							bg.setGravity(Gravity.CENTER);
						}
					} catch (Exception e) {
					}
					ExifInterface exif;
					try {
						exif = new ExifInterface(paths.get(ii));
						int orientation = exif.getAttributeInt(
								ExifInterface.TAG_ORIENTATION, 0);
						// Same EXIF mapping as request 100, except a missing tag (0) never rotates
						// here.
						switch (orientation) {
							case 0:
								bitmap = MobCamera2.rotateBitmap(
										bitmap, 0.0F);
								break;
							case 3:
								bitmap = MobCamera2.rotateBitmap(
										bitmap, 180.0F);
								break;
							case 6:
								bitmap = MobCamera2.rotateBitmap(
										bitmap, 90.0F);
								break;
							case 8:
								bitmap = MobCamera2.rotateBitmap(
										bitmap, 270.0F);
								break;
						}
					} catch (Exception e) {
					}
					bg.updateImage(paths.get(ii).toString(), new BitmapDrawable(getResources(), bitmap),ActionMgr.activePage);

					String fileName = PageUtils.getFileNameFromPath(paths.get(ii).toString());
					String ext = PageUtils.lastDotSuffix(paths.get(ii).toString());
					PageUtils.saveBitmap(bitmap, ext, fileName);
				}
				// Success actions run once after all picked images are placed, not once per image.
				ActionExecutor actions = new ActionExecutor(ActionMgr.successActions);
				actions.execute();
			}
			return;
		}
		// Generic file pick for request codes 1200 to 1204. It fills the name, size and target
		// views the same way and always runs successActions; it has no error path.
		case 1200:
		case 1201:
		case 1202:
		case 1203:
		case 1204: {
			if (imageReturnedIntent == null) {
				return; }
			String fileNameWithType = PageUtils.getFileName(AppExeMain.getInstance(), imageReturnedIntent.getData());
			String filePath = PageUtils.getPath(imageReturnedIntent.getData(), false);
			String fileSize = String.valueOf(PageUtils.getFileSize(filePath));

			if(ActionMgr.fileNameView != null) {
				if (ActionMgr.fileNameView.getClass().equals(MobEditText.class)) {
					((MobEditText) ActionMgr.fileNameView).setTextFromData(fileNameWithType,ActionMgr.activePage);
				} else if (ActionMgr.fileNameView.getClass().equals(MobLabelView.class)) {
					((MobLabelView) ActionMgr.fileNameView).applyValue(fileNameWithType,ActionMgr.activePage);
				}
			}
			if(ActionMgr.fileSizeView != null) {
				if (ActionMgr.fileSizeView.getClass().equals(MobEditText.class)) {
					((MobEditText) ActionMgr.fileSizeView).setTextFromData(fileSize,ActionMgr.activePage);
				}else if (ActionMgr.fileSizeView.getClass().equals(MobLabelView.class)) {
					((MobLabelView) ActionMgr.fileSizeView).applyValue(fileSize,ActionMgr.activePage);
				}
			}

			if (ActionMgr.targetView != null && filePath != null && !filePath.equalsIgnoreCase("")) {
				if (ActionMgr.targetView.getClass()
						.equals(MobEditText.class)) {
					((MobEditText) ActionMgr.targetView).setTextFromData(filePath,ActionMgr.activePage);
				}else if (ActionMgr.targetView.getClass()
						.equals(MobLabelView.class)) {
					((MobLabelView) ActionMgr.targetView).applyValue(filePath,ActionMgr.activePage);
				}
			}
			ActionExecutor actions = new ActionExecutor(
					ActionMgr.successActions);
			actions.execute();
			return;
		}
		// Excel pick started by the 1121 permission answer. Returned data is uploaded with
		// ActionMgr.lastActionData. Without data, a cancel runs paramsOne's "notAvailable"
		// actions, and both no-data cases dismiss any showing progress dialog.
		case 41000: {
			if (imageReturnedIntent != null) {
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
				String currentDTString = simpleDateFormat.format(new Date());
				String excelPath = PageUtils.getPath(imageReturnedIntent.getData(), false);
					if (excelPath != null && !excelPath.equalsIgnoreCase("")) {
					String sessionToken = null;
					if (hasExternalStorage) {
						sessionToken = TokenFetcher.getToken();
					}
					ExcelUpload.uploadExcel(excelPath, ActionMgr.paramsOne, "file_" + currentDTString, ActionMgr.lastActionData, sessionToken);
				}
            } else {
				if(resultCode==RESULT_CANCELED){
					ActionList iactions = (ActionList) ActionMgr.paramsOne.get("notAvailable");
					ActionExecutor actions = new ActionExecutor(iactions);
					actions.execute();
					if(progressDialog!=null && progressDialog.isShowing()){
						AppExeMain.getInstance().progressDialog.dismiss();
					}
				}else{
					if(progressDialog!=null && progressDialog.isShowing()){
						AppExeMain.getInstance().progressDialog.dismiss();
					}
				}
			}
			return;
		}
		// Request codes 41001 to 41005 share the secondary multipart upload; the target comes from
		// ActionMgr.paramsOne, not from MobCamera.buildImageUrl.
		case 41001:
		case 41002:
		case 41003:
		case 41004:
		case 41005: {
			if (imageReturnedIntent != null) {
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
				String currentDTString = simpleDateFormat.format(new Date());
				String filePath = PageUtils.getPath(imageReturnedIntent.getData(), false);
				if (filePath != null) {
					String sessionToken = null;
					if (hasExternalStorage) {
						sessionToken = TokenFetcher.getToken();
					}
					MobCamera2.uploadImageMultipartSecondary(filePath, ActionMgr.paramsOne, "file_" + currentDTString, ActionMgr.paramsTwo, sessionToken);
				}
			}
			return;
		}
		default:
			return;
		}
	}

	@Override
	@SuppressLint("WrongConstant")
	public void onMAMCreate(Bundle savedInstanceState) {
		super.onMAMCreate(savedInstanceState);
		// Allows every operation on this thread, so the disk and network work that setup does on
		// the main thread is not flagged.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();

		StrictMode.setThreadPolicy(policy);

		try {
			// The package file's modification time changes when the app is installed or updated;
			// the block at "lastmodifiedApp" below compares it. A lookup failure leaves the
			// previous static value.
			String srcDir = com.microsoft.intune.mam.client.content.pm.MAMPackageManagement.getApplicationInfo(getPackageManager(), "com.beldevio.android.appexe.copperpayroll", 0).sourceDir;
			File f = new File(srcDir);
			long lastModified = f.lastModified();
			appLastModified = lastModified;
		} catch (Exception e) {
		}
		
		firebaseAnalytics = FirebaseAnalytics.getInstance(this);
		EncodedTables.keysLoaded = false;
		isFirstLaunch = true;
		// Assigned before the singletons are set up, because they and the code below reach this
		// activity through getInstance.
		instance = this;

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		setSecureFlag();
		try {
			// The rooted-device dialog does not stop setup; the app keeps loading behind it until
			// OK finishes the activity.
			RootDetector rootDetector = new RootDetector();
			if (rootDetector.isRooted()) {
				AlertDialog.Builder dialogBuilder = new MAMAlertDialogBuilder(this);
				dialogBuilder.setTitle("The app dosen't support rooted device.");
				dialogBuilder.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								finish();
							}
						});
				dialogBuilder.setCancelable(false);
				rootWarningDialog = dialogBuilder.show();
			}
			
			orientationName = "portrait";
			SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			int displayOrientation = getWindowManager().getDefaultDisplay().getRotation();
			if (displayOrientation == Surface.ROTATION_90) {
			    isLandscape = true;
				orientationName = "landscape";
			}else if (displayOrientation != Surface.ROTATION_270) {
			    isLandscape = false;
			}
			try {
				pendingToken = Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID);
				LogUtil.debug("ANDROID_ID", pendingToken);
			} catch (Exception e) {
				LogUtil.debug("ANDROID_ID", e.getMessage());
			}

			if(!isInitialized){
				MacAddressHelper.getInstance().init(this);
				// GenApp.plist's "mainfile" entry names the main definition that AppMgr.load
				// reads.
				ResourceCache.getInstance().load(AppExeMain.this, new StringValue("GenApp.plist"));
				JsonObject jsonObject = ResourceCache.getInstance().getData();
				StringValue mainFile = (StringValue) (jsonObject.get("mainfile"));
				appMgr = AppMgr.getInstance();
				appMgr.load(this, mainFile);
				// Blanks the stored GPS values so placeholders don't show a previous session's fix
				// before updateLocation writes a new one.
				AppMgr.getInstance().getContext().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).edit().putString("__LAT__", "").commit();
				AppMgr.getInstance().getContext().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).edit().putString("__ALT__", "").commit();
				AppMgr.getInstance().getContext().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).edit().putString("__LONG__", "").commit();
				AppMgr.getInstance().getContext().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).edit().putString("__GPSSPD__", "").commit();
				AppMgr.getInstance().getContext().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).edit().putString("__GPSDATE__", "").commit();
				pageMgr = PageNavigator.getInstance();
				pageMgr.reset(this);
				ViewFactory.getInstance().init(this);
				actionMgr = ActionMgr.getInstance();
				actionMgr.initialize();
				appMgr.createDirectories();
				CommMgr.getInstance().init(instance);
				// Set before the spot database and asset pages load, so a failure there lands in
				// the catch below without setup being retried by this instance.
				isInitialized = true;

				SpotDatabaseManager.getInstance().initialize();
		        PageFileResolver.getInstance().loadAssetPages();
		        setRequestedOrientation(ScreenAdapter.getInstance().getOrientation());


			}
			SoundManager.init();

			// The startup view shows first; the posted runnable runs after layout, when
			// ScreenAdapter can read the real screen size.
			setContentView(currentView = appMgr.createStartupView());
			currentView.post(new Runnable() {
				@Override
				public void run() {
					ScreenAdapter.getInstance().updateScreenSize();
				}
			});

				// A changed package timestamp, on a fresh install or update, is stored first. If
				// CommMgr is not configured, an init status check runs with an empty callback.
				// Both branches then load any remote definition and pick the first screen the same
				// way.
				if (appLastModified != sharedPreferences.getLong("lastmodifiedApp", 0)){
					editor.putLong("lastmodifiedApp", appLastModified);
					editor.commit();
					if (!CommMgr.getInstance().isConfigured()) {
						RemoteActionsCallback listener = new RemoteActionsCallback() {
							@Override
							public void commMgrCallback(CommServerHandler.ResponseData respData) {
							}
						};
						CommMgr.getInstance().checkInitStatus(listener);
					}
					// Blocks until any remote definition file is loaded, so the config checks
					// below run after it.
					checkRemoteDeffile();
					if (!AppMgr.getInstance().isConfigLoaded()) {
						// Without a loaded config, page view type 1 is shown and the main page is
						// never scheduled from here.
						contentView = appMgr.createPageView((byte) 1);
						setContentView(contentView);
					} else if (CommMgr.getInstance().isConfigured() && AppMgr.getInstance().isOnline()) {
						RemoteActionsCallback callback = new RemoteActionsCallback() {
							@Override
							public void commMgrCallback(CommServerHandler.ResponseData respData) {
								loadMainViewDelayed();
							}
						};
						CommMgr.getInstance().checkInitStatus(callback);
					} else {
						loadMainViewDelayed();
					}
				}else{

					checkRemoteDeffile();
					if (!AppMgr.getInstance().isConfigLoaded()) {
						contentView = appMgr.createPageView((byte) 1);
						setContentView(contentView);
					} else if (CommMgr.getInstance().isConfigured() && AppMgr.getInstance().isOnline()) {
						RemoteActionsCallback callback = new RemoteActionsCallback() {
							@Override
							public void commMgrCallback(CommServerHandler.ResponseData respData) {
								loadMainViewDelayed();
							}
						};
						CommMgr.getInstance().checkInitStatus(callback);
					} else {
						loadMainViewDelayed();
					}
				}

			// Runs after the first screen is chosen, so the time dialog, development alert and
			// update check appear over it.
			checkAutomaticTime(AppExeMain.getInstance());
			showDevBuildAlert();
			checkAppVersion(true);
			
						
		} catch (Exception e) {
			LogUtil.exception(e);
			isRooted = true;
			setContentView(AppMgr.createErrorView(AppExeMain.this));
		}

		// for sso
		try {
			// MAM enrollment is set up only when CommSettings "ssoEnable" equals "true" in any
			// case, and this runs even when the setup above failed.
			String sso = getSharedPreferences("CommSettings",
					Context.MODE_PRIVATE).getString("ssoEnable", "");
			if (sso != null && sso.equalsIgnoreCase("true")) {
				initMamEnrollment();
			}
		} catch (Exception e) {
			LogUtil.exception(e);
		}

	}

	/**
	 * Fetches the MAM enrollment manager and restores the saved account, which
	 * startInteractiveAuth uses as the login hint.
	 */
	void initMamEnrollment() {
		mamEnrollmentManager = MAMComponents.get(MAMEnrollmentManager.class);
		msalAccount = IntuneAccountStore.getAccount(getApplicationContext());
	}

	// Enables hardware acceleration for the window
	@TargetApi(11)
	public void setSecureFlag() {
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
				WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
	}

	@Override
	public void onMAMDestroy() {
		// Records the terminated state, clears the session unless setup failed, then ends the
		// process, so static state such as instance and the resume flags does not carry over to
		// the next launch.
		super.onMAMDestroy();
		try {
			SharedPrefs.putValue(AppMgr.getInstance().getContext(), "appstate", "appcurrentstate",
					"appstatus_terminated");
			if (!isRooted) {
				clearSessionData();
			}
		} catch (Exception e) {
		}
		System.exit(0);
	}

	@Override
	public void onMAMNewIntent(Intent intent) {
		super.onMAMNewIntent(intent);

		// Replacing the intent lets getIntent, and handleViewIntent, see the new one.
		setIntent(intent);
		isNotificationCheck = getIntent().getBooleanExtra("NotificationCheck", false);
		// Notification taps run the notification actions here and clear channelCreated, so
		// onMAMResume's check 3000 ms later finds it false and does not run them a second time.
		if (isNotificationCheck == true) {
			ActionList iactions = AppMgr.getInstance().getNotificationActions();
			ActionExecutor actions = new ActionExecutor(iactions);
			actions.execute();
			MyFirebaseMessagingService.channelCreated = false;
		}
	}

	@Override
	public void onMAMPause() {
		// All pause work shares one try block, so a failure in an early step, such as the receiver
		// unregister, also skips the database close, sound release and the isTriggerOnResumeCalls
		// flag.
		super.onMAMPause();

		try {
			SharedPreferences.Editor editor1 = getInstance()
					.getSharedPreferences("CommSettings", Context.MODE_PRIVATE)
					.edit();
			editor1.putString("distance", "");
			editor1.putString("duration", "");
			editor1.commit();
			
			if(appMgr.isPushNotificationEnabled()){
				LocalBroadcastManager.getInstance(this).unregisterReceiver(networkReceiver);
			}
			
			SharedPrefs.putValue(AppMgr.getInstance().getContext(), "appstate", "appcurrentstate",
					"appstatus_background");
			
			if (!isRooted) {
				DbManager.getInstance().close();
				SoundManager.getInstance().releaseAll();
			}
			AppExeMain.getInstance().isTriggerOnResumeCalls = true;
			
		} catch (Exception e) {

		}

	}

	@Override
	public void onMAMResume() {
		super.onMAMResume();
		final Handler handler = new Handler();
		// After 3000 ms, notification actions run if a notification channel was created while the
		// app was away.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (MyFirebaseMessagingService.channelCreated == true) {
					ActionList iactions = AppMgr.getInstance().getNotificationActions();
					ActionExecutor actions = new ActionExecutor(iactions);
					actions.execute();
				}

			}
		}, 3000);

		// An empty page stack returns before the three flags are reset at the end of this method,
		// so they carry over to a later resume.
		// Only a tab app fills the page name list; the other app types are known by their page views.
		if (AppMgr.getInstance().getAppType() == 0 ? PageNavigator.getInstance().getPageNameList().isEmpty()
				: PageNavigator.getInstance().getPageViews().isEmpty()) {
			return;
		}
		
		try {
			SharedPrefs.putValue(AppMgr.getInstance().getContext(), "appstate", "appcurrentstate",
					"appstatus_foreground");
		} catch (Exception e) {
			SharedPrefs.putValue(this,"appstate", "appcurrentstate", "appstatus_foreground");
		}
		if (!isRooted) {
			SoundManager.getInstance().restoreVideos();
		}
		ActionList iactions;
		
		// Pending entry actions for the current page are replayed only after a pause and when no
		// external screen caused the resume. For example, returning from a permission prompt has
		// isPermissionCalls set, so nothing is replayed and the flag is cleared for the next
		// resume.
		if( isTriggerOnResumeCalls && !isGarminCalls && !isMsalCalls && !isPermissionCalls){  
			LogUtil.debug("Resume......", "arrived......." + isTriggerOnResumeCalls);
			
			// A page without an ID skips the replay.
			if (PageUtils.getCurrentPage().getPageID() != null) {
			iactions = EntryCache.getInstance().getPending(
					PageUtils.getCurrentPage().getPageID());
			
			if (iactions != null && iactions.size() > 0) {
				ActionExecutor actions = new ActionExecutor(iactions);
				actions.execute();
			}
		  }
		}else{
			LogUtil.debug("Resume......", "isTriggerOnResumeCalls......." + isTriggerOnResumeCalls + "..isGarminCalls......." + isGarminCalls + "..isMsalCalls......." + isMsalCalls + "..isPermissionCalls......." + isPermissionCalls);
		}
		
		isGarminCalls = false;
		isMsalCalls = false;
		isPermissionCalls = false;		
	}

	/**
	 * Shows the memory report in a non-cancelable dialog for 6000 ms and asks for a garbage
	 * collection.
	 */
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		final ProgressDialog pd = new ProgressDialog(AppExeMain
				.getInstance());
		pd.setCancelable(false);
		pd.setMessage(getMemoryReport());
		pd.show();
		System.gc();
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				pd.dismiss();
			}
		}, 6000);
	}

	@Override
	public void onActivityReenter(int resultCode, Intent data) {
		super.onActivityReenter(resultCode, data);
	}

	/**
	 * Any configuration change, such as rotation, puts the window into fullscreen.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	  public boolean dispatchTouchEvent( MotionEvent event ) {
			View view = getCurrentFocus();
			try {
				// x and y convert the touch into the view's parent coordinates. For example, a
				// view with left 100 drawn at screen x 150, touched at raw x 400, gives x = 350;
				// with right at 300 that is outside, so the keyboard hides and focus clears. Web
				// views are excluded.
				if (view != null	&& (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_MOVE)
						&& view instanceof EditText && !view.getClass().getName().startsWith("android.webkit.")) {
					int scrcoords[] = new int[2];
					view.getLocationOnScreen(scrcoords);
					float x = event.getRawX() + view.getLeft() - scrcoords[0];
					float y = event.getRawY() + view.getTop() - scrcoords[1];
					if (x < view.getLeft() || x > view.getRight() || y < view.getTop()
								|| y > view.getBottom()) {
						hideKeyboard(this);
						view.clearFocus();
					}
				}else{
					 if(view != null){
						 // A focused view without a resource ID makes getResourceEntryName throw,
						 // and the catch below drops it.
						 String resourceName = getResources().getResourceEntryName(view.getId());
						if (resourceName != null) {
							if (resourceName.equalsIgnoreCase("searchAutoComplete")) {
								view.clearFocus();
							}
						}
					 }
				}
			}catch (Exception e){

			}
			  return super.dispatchTouchEvent( event );
	  }
	
	public void openUrl(String url) {
		try {
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			// NEW_TASK is needed because the intent starts from the application context and not
			// from this activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getApplicationContext().startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(instance, "App Crash" + e.getMessage(),Toast.LENGTH_SHORT).show();
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Intent chooser = Intent.createChooser(intent, null);
			chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getApplicationContext().startActivity(chooser);
		}
	}

    /**
     * Reads up to eleven known keys from the push payload and shows them in a long toast. Only
     * keys that were present are copied into the current page's data. A null payload does nothing,
     * and a missing page or page data still shows the toast.
     */
    public void handlePushData(JSONObject jsonObject) {
    	if (jsonObject != null) {
				try {
					String str_user_id = null;
					String str_belong_cd = null;
					String str_case_reg_no = null;
					String str_case_name = null;
					String str_case_belong_cd = null;
					String str_rep_ref = null;
					String str_rep_mod = null;
					String str_rep_acpt_mod = null;
					String str_rep_confirm = null;
					String str_rep_accept = null;
					String str_term_id = null;

					if (jsonObject.has("user_id"))
						str_user_id = jsonObject.getString("user_id");
					if (jsonObject.has("belong_cd"))
						str_belong_cd = jsonObject.getString("belong_cd");
					if (jsonObject.has("case_reg_no"))
						str_case_reg_no = jsonObject.getString("case_reg_no");
					if (jsonObject.has("case_name"))
						str_case_name = jsonObject.getString("case_name");
					if (jsonObject.has("case_belong_cd"))
						str_case_belong_cd = jsonObject.getString("case_belong_cd");
					if (jsonObject.has("rep_ref"))
						str_rep_ref = jsonObject.getString("rep_ref");
					if (jsonObject.has("rep_mod"))
						str_rep_mod = jsonObject.getString("rep_mod");
					if (jsonObject.has("rep_acpt_mod"))
						str_rep_acpt_mod = jsonObject.getString("rep_acpt_mod");
					if (jsonObject.has("rep_confirm"))
						str_rep_confirm = jsonObject.getString("rep_confirm");
					if (jsonObject.has("rep_accept"))
						str_rep_accept = jsonObject.getString("rep_accept");
					if (jsonObject.has("term_id"))
						str_term_id = jsonObject.getString("term_id");

					Toast.makeText(AppExeMain.getInstance(), "user_id : " + str_user_id + ", belong_cd : " + str_belong_cd + ", case_reg_no : " + str_case_reg_no + ", case_name : " + str_case_name+ ", case_belong_cd : " + str_case_belong_cd
							+ ", rep_ref : " + str_rep_ref+ ", rep_mod : " + str_rep_mod+ ", rep_acpt_mod : " + str_rep_acpt_mod+ ", rep_confirm : " + str_rep_confirm
							+ ", rep_accept : " + str_rep_accept+ ", term_id : " + str_term_id,
							Toast.LENGTH_LONG).show();
					if (PageUtils.getCurrentPage() != null && PageUtils.getCurrentPage().getPageData() != null) {
						LogUtil.verbose("CUSTOM URL", "Page layout is created");
						if (str_user_id != null)
							PageUtils.getCurrentPage().getPageData().put("user_id", new StringValue(str_user_id));
						if (str_belong_cd != null)
							PageUtils.getCurrentPage().getPageData().put("belong_cd", new StringValue(str_belong_cd));
						if (str_case_reg_no != null)
							PageUtils.getCurrentPage().getPageData().put("case_reg_no", new StringValue(str_case_reg_no));
						if (str_case_name != null)
							PageUtils.getCurrentPage().getPageData().put("case_name", new StringValue(str_case_name));
						if (str_case_belong_cd != null)
							PageUtils.getCurrentPage().getPageData().put("case_belong_cd", new StringValue(str_case_belong_cd));
						if (str_rep_ref != null)
							PageUtils.getCurrentPage().getPageData().put("rep_ref", new StringValue(str_rep_ref));
						if (str_rep_mod != null)
							PageUtils.getCurrentPage().getPageData().put("rep_mod", new StringValue(str_rep_mod));
						if (str_rep_acpt_mod != null)
							PageUtils.getCurrentPage().getPageData().put("rep_acpt_mod", new StringValue(str_rep_acpt_mod));
						if (str_rep_confirm != null)
							PageUtils.getCurrentPage().getPageData().put("rep_confirm", new StringValue(str_rep_confirm));
						if (str_rep_accept != null)
							PageUtils.getCurrentPage().getPageData().put("rep_accept", new StringValue(str_rep_accept));
						if (str_term_id != null)
							PageUtils.getCurrentPage().getPageData().put("term_id", new StringValue(str_term_id));
					}

				} catch (Exception e) {
					LogUtil.exception(e);
				}

			}

	}

	@Override
	public void onTrimMemory(int level) {

		// Only TRIM_MEMORY_RUNNING_CRITICAL triggers a garbage collection; every other level is
		// ignored.
		switch (level)
		{
			case TRIM_MEMORY_RUNNING_CRITICAL:
				System.gc();
				break;
			default:
				break;
		}
	}
    
 	@Override
 	public boolean onKeyDown(int keyCode, KeyEvent event) {
 			if(isRooted){
 		    return super.onKeyDown(keyCode, event);
 		    }
 	   // Back runs the page's back handling and then dismisses any open popup, and the key is
 	   // consumed either way.
 	   if (keyCode == KeyEvent.KEYCODE_BACK) {
 		  onBackPressed();
 		  
 		 if(pageMgr.getActivePopup()!=null){
 			 pageMgr.getActivePopup().dismiss();
 		 }
 		
 	     return true;
 	   }
 	   
 	   return super.onKeyDown(keyCode, event);
 	}
    
	/**
	 * Searches the top, bottom and left toolbars and then the page children for the first System
	 * "back" Button with a non-empty "clicked" list, and runs it. With no such handler, the first
	 * press shows a toast and a second press within 2000 ms exits through the default handler.
	 */
	@Override
	public void onBackPressed() {
		JsonObject topToolbar = PageUtils.getCurrentPage()
				.getToolBarTopInfo();
		JsonObject bottomToolbar = PageUtils.getCurrentPage()
				.getToolBarBottomInfo();
		JsonObject leftToolbar = PageUtils.getCurrentPage()
				.getToolBarLeftInfo();
		
		boolean resutl = false;
		ActionList buttonOnClickAction = null;
		
		ActionList topToolbarActions = null;
		try {
			// A page without a top toolbar throws here; the exception is caught and the top
			// toolbar is treated as having no buttons.
			topToolbarActions = ((ActionList) topToolbar
					.get("Children"));
		} catch (Exception e) {
		}

		if (topToolbarActions != null) {
			for (int toolbarIndex = 0; toolbarIndex < topToolbarActions
					.size(); toolbarIndex++) {
				JsonObject jsonObj = (JsonObject) topToolbarActions
						.get(toolbarIndex);
				if (jsonObj.get("viewType").toString()
						.equalsIgnoreCase("Button")
						&& jsonObj.get("type").toString()
								.equalsIgnoreCase("System")
						&& jsonObj.get("buttonType").toString()
								.equalsIgnoreCase("back")) {

					try {

						if (((ActionList) ((JsonObject) ((JsonObject) topToolbarActions
								.get(toolbarIndex)).get("actions"))
								.get("clicked")).size() > 0) {
							resutl = true;
							buttonOnClickAction = (ActionList) ((JsonObject) ((JsonObject) topToolbarActions
									.get(toolbarIndex)).get("actions"))
											.get("clicked");
						}
					} catch (Exception e) {
					}
					// The search of a toolbar stops at its first back button even when that button
					// has no actions, but the next toolbar is still searched.
					break;
				}

			}
		}

		try {
			if (!resutl && bottomToolbar != null
					&& bottomToolbar.get("Children") != null) {
				ActionList bottomToolbarActions = (ActionList) bottomToolbar
						.get("Children");

				if (bottomToolbarActions != null
						&& bottomToolbarActions.size() > 0) {
					for (int i = 0; i < bottomToolbarActions.size(); i++) {

						if (((JsonObject) bottomToolbarActions.get(i)).get("viewType")
								.toString().equalsIgnoreCase("Button")
								&& ((JsonObject) bottomToolbarActions.get(i)).get("type")
										.toString().equalsIgnoreCase("System")
								&& ((JsonObject) bottomToolbarActions.get(i)).get("buttonType")
										.toString().equalsIgnoreCase("back")) {
							try {
								
								if (((ActionList) ((JsonObject) ((JsonObject) bottomToolbarActions
										.get(i)).get("actions")).get("clicked"))
										.size() > 0) {
									resutl = true;
									buttonOnClickAction = (ActionList) ((JsonObject) ((JsonObject) bottomToolbarActions
											.get(i)).get("actions")).get("clicked");
								}
							} catch (Exception e) {
								resutl = false;
							}
							break;
						}

					}
				}
			}
		} catch (Exception e) {
		}

		try {
			if (!resutl && (ActionList) leftToolbar.get("Children") != null) {
				ActionList leftToolbarActions = (ActionList) leftToolbar
						.get("Children");
				if (leftToolbarActions != null) {
					for (int i = 0; i < leftToolbarActions.size(); i++) {

						if (((JsonObject) leftToolbarActions.get(i)).get("viewType")
								.toString().equalsIgnoreCase("Button")
								&& ((JsonObject) leftToolbarActions.get(i)).get("type")
										.toString().equalsIgnoreCase("System")
								&& ((JsonObject) leftToolbarActions.get(i)).get("buttonType")
										.toString().equalsIgnoreCase("back")) {
							try {
								
								if (((ActionList) ((JsonObject) ((JsonObject) leftToolbarActions
										.get(i)).get("actions")).get("clicked"))
										.size() > 0) {
									resutl = true;
									buttonOnClickAction = (ActionList) ((JsonObject) ((JsonObject) leftToolbarActions
											.get(i)).get("actions")).get("clicked");
								}
							} catch (Exception e) {
								resutl = false;
							}
							break;
						}

					}
				}
			}
		} catch (Exception e) {
		}

		try {
			if (!resutl) {
				ActionList pageAction = PageUtils.getCurrentPage()
						.getPageChildrenInfo();
				if (pageAction != null) {
					for (int pageIndex = 0; pageIndex < pageAction
							.size(); pageIndex++) {

						if (((JsonObject) pageAction.get(pageIndex)).get("viewType")
								.toString().equalsIgnoreCase("Button")
								&& ((JsonObject) pageAction.get(pageIndex)).get("type")
										.toString().equalsIgnoreCase("System")
								&& ((JsonObject) pageAction.get(pageIndex)).get("buttonType")
										.toString().equalsIgnoreCase("back")) {

							try {
								if (((ActionList) ((JsonObject) ((JsonObject) pageAction
										.get(pageIndex)).get("actions")).get("clicked"))
										.size() > 0) {
									resutl = true;
									buttonOnClickAction = (ActionList) ((JsonObject) ((JsonObject) pageAction
											.get(pageIndex)).get("actions")).get("clicked");
								}
							} catch (Exception e) {
								resutl = false;
							}
							break;
						}

					}
				}
			}
		} catch (Exception e) {
		}

		if (resutl) {
			(new ActionExecutor(buttonOnClickAction)).execute();
		} else {
			if (isBackPressedOnce) {
				super.onBackPressed();
				return;
			}

			this.isBackPressedOnce = true;
			Toast.makeText(this, "Please click back once again to exit",
					Toast.LENGTH_SHORT).show();

			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					isBackPressedOnce = false;
				}
			}, 2000);
		}

	}
	
	@Override
	public void onRequestPermissionsResult(final int requestCode,
			final String[] permissions, final int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Set before the empty check, so even a cancelled prompt suppresses the next resume's
		// action replay.
		isPermissionCalls = true;
		
        // An empty permissions array means the prompt was interrupted, and no handler runs.
        if (permissions.length == 0) {
             return;
        }
        boolean isSuccess = true;

        switch (requestCode) {
        case 112: {
            for (int results : grantResults) {
                if (results == PackageManager.PERMISSION_DENIED) {
                    isSuccess = false;
                    break;
                }
            }

            // The "112" queue is taken, and so emptied, on both outcomes; on denial its actions
            // are dropped.
            EntryCache actionQueue = EntryCache.getInstance();
            ActionList iactions = actionQueue.takeQueued(String.valueOf(112));
            if (isSuccess == true) {  //permission granted
                if (iactions != null && iactions.size() > 0) {
                    ActionExecutor actions = new ActionExecutor(iactions);
                    actions.execute();
                }
            } else {
                if (iactions != null) {
                    iactions.size();
                }
            }
            return;
        }
        case 1121: {
            for (int results : grantResults) {
                if (results == PackageManager.PERMISSION_DENIED) {
                    isSuccess = false;
                    break;
                }
            }

            // On a grant, opens a chooser filtered to the two Excel MIME types; the pick returns
            // under 41000, which uploads it.
            if (isSuccess) {
                String[] mimeTypes = {"application/vnd.ms-excel",
                        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"};
                Intent intent = new Intent();
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                intent.setAction(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
                AppExeMain.getInstance().startActivityForResult(Intent.createChooser(intent, "Select Excel"), 41000);
            }
            return;
        }
        case 1141: {
            for (int results : grantResults) {
                if (results == PackageManager.PERMISSION_DENIED) {
                    isSuccess = false;
                    break;
                }
            }

            // Only the first queued entry is used: its "phoneNumber" opens the dialer
            // (ACTION_DIAL), and the entry's actions are not executed.
            EntryCache actionQueue = EntryCache.getInstance();
            ActionList iactions = actionQueue.takeQueued(String.valueOf(1141));
            // permission granted
            if (isSuccess == true) {
                if (iactions != null && iactions.size() > 0) {

                    try {
                        JsonObject jsonObject = (JsonObject) iactions
                                .get(0);
                        if (jsonObject.containsKey("phoneNumber")) {
                            String strPhonenumberCallTo =jsonObject.get("phoneNumber").toString();
                            Intent intent = new Intent(Intent.ACTION_DIAL);
                            intent.setData(Uri.parse("tel:" + strPhonenumberCallTo));
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            AppMgr.getInstance().getContext().startActivity(intent);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            } else {
                if (iactions != null) {
                    iactions.size();
                }
            }
            return;
        }
            case 113:
            {
                for (int results : grantResults) {
                    if (results == PackageManager.PERMISSION_DENIED) {
                        isSuccess = false;
                        break;
                    }
                }

				// A grant runs the actions queued under "1142"; a denial takes and drops the
				// "1141" queue.
				EntryCache actionQueue = EntryCache.getInstance();
                if (isSuccess == true) {
					ActionList iactions = actionQueue.takeQueued(String.valueOf(1142));
					if (iactions != null && iactions.size() > 0) {
						ActionExecutor actions = new ActionExecutor(iactions);
						actions.execute();
                    }
					return;
                }
                ActionList iactions = actionQueue.takeQueued(String.valueOf(1141));
                if (iactions != null) {
                    iactions.size();
                }
                return;
            }
            case 121: {
                for (int results : grantResults) {
                    if (results == PackageManager.PERMISSION_DENIED) {
                        isSuccess = false;
                        break;
                    }
                }

                if (isSuccess) {
                    // A full grant starts the step counter with a null argument.
                    StepCounterManager.getInstance().start(null);
                }
                return;
            }
			case 778: {
				for (int results : grantResults) {
					if (results == PackageManager.PERMISSION_DENIED) {
						isSuccess = false;
						break;
					}
				}
				// The first held entry's "actions" supplies the "error" list for a denial, while a
				// grant runs the whole held list.
				JsonObject errorResponse = null;
				ActionList iactions = null;

				try {
					EntryCache actionQueue = EntryCache.getInstance();
					iactions = actionQueue.takeQueued("PHYSICAL_ACTIVITY_ACTION_HOLD");
					if (iactions != null && iactions.size() > 0) {
						if(((JsonObject) iactions.get(0)).containsKey("actions")) {
							errorResponse = (JsonObject) (((JsonObject) iactions.get(0)).get("actions"));
						}
					}

				}catch (Exception e){
					LogUtil.debug("ERROR", e.getMessage());
				}
				if (!isSuccess) {
					if (errorResponse != null && errorResponse.containsKey("error")) {
						ActionList errorActions = (ActionList) (errorResponse.get("error"));
						ActionExecutor actions = new ActionExecutor(errorActions);
						actions.execute();
					}
				} else {
					if (iactions != null && iactions.size() > 0) {
						ActionExecutor actions = new ActionExecutor(iactions);
						actions.execute();
					}
				}
				return;
			}
            case 115: {
                for (int results : grantResults) {
                    if (results == PackageManager.PERMISSION_DENIED) {
                        isSuccess = false;
                        break;
                    }
                }
                if (isSuccess) {
                    GeoFenceManager.getInstance().start(GeoFenceManager.getInstance().pendingConfig,
                    		GeoFenceManager.getInstance().config);
                }
                return;
            }
            case 110: {
                for (int results : grantResults) {
                    if (results == PackageManager.PERMISSION_DENIED) {
                        isSuccess = false;
                        break;
                    }
                }
                if (isSuccess == false) { //permission denied
                    return;
                }
                // If ActionMgr.activeCamera is set, granting starts the camera and nothing else;
                // otherwise the actions held under "QR_SCANNER_HOLD" run.
                MobCamera2 camera = ActionMgr.activeCamera;
                // The camera opens with arguments 0, 0 and true when one is waiting; the QR hold
                // queue is then left untouched.
                if (camera != null) {
                    camera.openCamera(0, 0, true);
                    return;
                }

                ActionList iactions = null;
                JsonObject errorResponse = null;
                try {
                    EntryCache actionQueue = EntryCache.getInstance();
                    iactions = actionQueue.takeQueued("QR_SCANNER_HOLD");

                    if (iactions != null && iactions.size() > 0) {
                        if(((JsonObject) iactions.get(0)).containsKey("actions")) {
                            errorResponse = (JsonObject) (((JsonObject) iactions.get(0)).get("actions"));
                        }
                    }
                } catch (Exception e) {
                	LogUtil.debug("ERROR", e.getMessage());
				}
                if (isSuccess) {
                    if (iactions != null && iactions.size() > 0) {
                        (new ActionExecutor(iactions)).execute();
                    }
                } else {
                    if (errorResponse.containsKey("error")) {
                        ActionList errorActions = (ActionList) (errorResponse .get("error"));
                        ActionExecutor actions = new ActionExecutor(errorActions);
                        actions.execute();
                    }
                }
                return;
            }
        default:
            return;
        }
	}

	// ///////////////////////// NESTED CLASSES ///////////////////////////////////////////
	private class AuthCallback implements AuthenticationCallback {
		/**
		 * Pending Action to be performed after obtaining token
		 */
		JsonObject pendingAction;

		/**
		 * pendingAction holds the "success" and "error" lists run after auth; null runs neither.
		 */
		public AuthCallback(JsonObject pendingAction) {
			this.pendingAction = pendingAction;
		}

		/**
		 * Called when authentication is cancelled by user.
		 */
		@Override
		public void onCancel() {
			// The error list runs on whichever thread delivers the cancel callback, while onError
			// posts its list to the UI thread.
			showToastOnUi("User cancelled auth attempt");	
			if (pendingAction != null) {
				ActionList iactions = (ActionList) (pendingAction.get("error"));
				(new ActionExecutor(iactions)).execute();
			}
		}

		/**
		 * Called when authentication fails.
		 */
		@Override
		public void onError(MsalException exc) {
			LogUtil.error("INTUNE", "authentication failed", exc);
			// A required app protection policy stores the account data from the exception and
			// starts compliance remediation. The error actions below still run, because the
			// original request did not succeed.
			if (exc instanceof MsalIntuneAppProtectionPolicyRequiredException) {
				MsalIntuneAppProtectionPolicyRequiredException ex = (MsalIntuneAppProtectionPolicyRequiredException) exc;
				String upn = ex.getAccountUpn();
				String aadid = ex.getAccountUserId();
				String tenantId = ex.getTenantId();
				String authorityURL = ex.getAuthorityUrl();

				msalAccount = new MsalAccount(upn, aadid, tenantId, authorityURL);
				showToastOnUi("Intune App Protection Policy required.");
				LogUtil.info("INTUNE", "MsalIntuneAppProtectionPolicyRequiredException received.");
				LogUtil.info("INTUNE",String.format(
						"Data from broker: UPN: %s; AAD ID: %s; Tenant ID: %s; Authority: %s",
						upn, aadid, tenantId, authorityURL));

				// when remediateCompliance is called, the Company Portal will launch.
				MAMComponents.get(MAMComplianceManager.class).remediateCompliance(upn, aadid, tenantId,
						authorityURL, true);
			} else {
				showToastOnUi(exc instanceof MsalUserCancelException ? "User cancelled sign-in request"
						: "Exception occurred - check logcat");
			}

			// Attempt to run the error action
			if (pendingAction != null) {
				AppExeMain.getInstance().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						ActionList actions = (ActionList) (pendingAction.get("error"));
						(new ActionExecutor(actions)).execute();
					}
				});

			}
		}

		/**
		 * Called when authentication succeeds.
		 */
		@Override
		public void onSuccess(IAuthenticationResult result) {

			// Stores the access token and its expiry, as epoch milliseconds, in CommSettings for
			// ensureAccessToken to check. It then saves the account, registers it for MAM and runs
			// the success list.
			IAccount iacct = result.getAccount();
			String upn = iacct.getUsername();
			String aadId = iacct.getId();
			String tenantId = iacct.getTenantId();
			String authorityURL = iacct.getAuthority();
			LogUtil.info("INTUNE", "Authentication succeeded for user " + upn);

			String accessToken = result.getAccessToken();
			Date expires_date = result.getExpiresOn();
			AppMgr.getInstance().getContext().getSharedPreferences("CommSettings",Context.MODE_PRIVATE).edit().putString("__ACCESS_TOKEN__", "" + accessToken).commit();
			AppMgr.getInstance().getContext().getSharedPreferences("CommSettings",Context.MODE_PRIVATE).edit().putLong("__ACCESS_TOKEN_EXPIRES__", expires_date.getTime()).commit();
			msalAccount = new MsalAccount(upn, aadId, tenantId, authorityURL);
			IntuneAccountStore.saveAccount(getApplicationContext(), msalAccount);

			mamEnrollmentManager.registerAccountForMAM(upn, aadId, tenantId,
					authorityURL);
			if (pendingAction != null) {
				ActionList actions = (ActionList) (pendingAction.get("success"));
				(new ActionExecutor(actions)).execute();
			}
		}

	}

	public void startLocationUpdates() {
		// The client and request are rebuilt on every call. Updates proceed when either fine or
		// coarse location is granted, and otherwise the call returns without running any actions.
		init();
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return;
		}

        // Updates arrive on the calling thread's looper, so the caller must have one; the main
        // thread does.
        fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
        // Uses the previous fix straight away; with no earlier fix lastLocation is null and this
        // does nothing until the callback delivers one.
        updateLocation();
		
	}

	public void removeLocationUpdates() {
		fusedLocationClient.removeLocationUpdates(locationCallback).addOnCompleteListener(this, new OnCompleteListener<Void>() {
			@Override
			public void onComplete(Task<Void> task) {}
		});
	}

	/**
	 * Turns a fix into placeholder values in CommSettings: latitude, altitude, longitude, speed
	 * and a "yyyy-MM-dd HH:mm" time. Online, the first geocoder match fills the postcode and
	 * address; offline, both say not connected. Updates then stop and the success list runs, so
	 * each start yields one fix.
	 */
	public void updateLocation() {

		if (lastLocation != null) {
			
			LogUtil.debug("location", "Lat: " + lastLocation.getLatitude() + ", Lng: " + lastLocation.getLongitude());
			
			AppMgr.getInstance().getContext().getSharedPreferences("CommSettings", Context.MODE_PRIVATE)
			.edit().putString("__LAT__",
					Double.toString(lastLocation.getLatitude())).commit();
			
			AppMgr.getInstance().getContext().getSharedPreferences("CommSettings", Context.MODE_PRIVATE)
			.edit().putString("__ALT__",
					Double.toString(lastLocation.getAltitude())).commit();
	
			AppMgr.getInstance().getContext().getSharedPreferences("CommSettings", Context.MODE_PRIVATE)
					.edit().putString("__LONG__",
							Double.toString(lastLocation.getLongitude())).commit();

			AppMgr.getInstance().getContext().getSharedPreferences("CommSettings", Context.MODE_PRIVATE)
			.edit().putString("__GPSSPD__",
					Double.toString(lastLocation.getSpeed())).commit();

			String date = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new java.sql.Date(lastLocation.getTime()));

			AppMgr.getInstance().getContext().getSharedPreferences("CommSettings", Context.MODE_PRIVATE)
			.edit().putString("__GPSDATE__", date).commit();

			if (AppMgr.getInstance().isOnline()) {
				Geocoder geocoder = new Geocoder(AppMgr.getInstance().getContext(), AppMgr.getInstance()
						.getLocale());
				List<Address> addresses = null;
				try {
					addresses = geocoder.getFromLocation(
							lastLocation.getLatitude(),
							lastLocation.getLongitude(), 1);
				} catch (IOException e) {
					LogUtil.exception(e);
				}
				
				try {
				// addresses stays null after an IOException, and the resulting
				// NullPointerException is caught and logged like an empty-list miss.
				if (addresses.size() > 0) {
					String address = addresses.get(0).getAddressLine(0) + "," + addresses.get(0).getSubAdminArea();
					String postalCode = addresses.get(0).getPostalCode();
					
					AppMgr.getInstance().getContext().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).edit().putString("__PINCODE__", postalCode).commit();

					AppMgr.getInstance().getContext().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).edit().putString("__ADDRESS__", address).commit();
				}
				}catch (IndexOutOfBoundsException | NullPointerException e){
					LogUtil.exception(e);					
				}
			}else{
				AppMgr.getInstance()
				.getContext()
				.getSharedPreferences("CommSettings",Context.MODE_PRIVATE)
				.edit()
				.putString("__PINCODE__",
						"Not Available, Not Connected to internet").commit();
				AppMgr.getInstance()
				.getContext()
				.getSharedPreferences("CommSettings",Context.MODE_PRIVATE)
				.edit()
				.putString("__ADDRESS__",
						"Not Available, Not Connected to internet")
				.commit();
			}
			// Removing updates before running actions means the success list runs once per
			// startLocationUpdates call and not on every later fix.
			removeLocationUpdates();
			ActionList iactions = ((ActionList) ((JsonObject) ActionMgr.getInstance().locationData
					.get("actions")).get("success"));
			(new ActionExecutor(iactions)).execute();
		}
	}

	// Initializing all values
	public void init() {
		fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
		settingsClient = LocationServices.getSettingsClient(this);

		// location update call back
		locationCallback = new LocationCallback() {
			@Override
			public void onLocationResult(LocationResult locationResult) {
				super.onLocationResult(locationResult);
				// location is received
				lastLocation = locationResult.getLastLocation();
				lastUpdateTime = DateFormat.getTimeInstance().format(new Date());
				updateLocation();
			}
		};

		// location request builder
		locationRequest = new LocationRequest();
		
		// location update interval
		locationRequest.setInterval(10000L);

		// fastest update interval
		locationRequest.setFastestInterval(5000L);

		// request for high location update accuracy
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		
		LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
		builder.addLocationRequest(locationRequest);
		locationSettingsRequest = builder.build();

	}

	// Location Settings Methods for GPS
	@Override
        public void onConnected(Bundle bundle) {
            // setAlwaysShow(true) makes the settings dialog appear even when location is already
            // partly enabled, and the outcome comes back to onResult.
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                    .addLocationRequest(googleLocationRequest);
            builder.setAlwaysShow(true);
            LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build()).setResultCallback(this);
        }

        @Override
   	 public void onConnectionSuspended(int i) {
   	 }

   	 @Override
   	 public void onConnectionFailed(ConnectionResult connectionResult) {
   	 }

         @Override
        public void onResult(LocationSettingsResult locationSettingsResult) {
            com.google.android.gms.common.api.Status status = locationSettingsResult.getStatus();
            // Status 0 starts fused updates. Status 6 launches the status's resolution with
            // request code 115, which onMAMActivityResult handles. Any other status is ignored,
            // and a failure to start the resolution is swallowed.
            switch (status.getStatusCode()) {
                case 0:
                	AppExeMain.getInstance().startLocationUpdates();
                    break;
                case 6:
                    try {
                        status.startResolutionForResult(this, locationPermissionRequestCode);
                    } catch (IntentSender.SendIntentException e) {
                        // Could Not Start the Intent
                    }
                    break;
            }
        }

		public void startSignInThread(JsonObject actions) {
			// The account is captured now, so later changes to msalAccount do not change which
			// account this thread signs out.
			MsalAccount account = msalAccount;
			boolean[] success = new boolean[] { false };
			new Thread(() -> signOutAccount(account, success, actions)).start();
		}

		/**
		 * Sign-out the active user
		 * 
		 * @param account
		 *            Currently active user account.
		 * @param success
		 *            Indicates if we successfully signed-out this account's user.
		 */
		private void signOutAccount(final MsalAccount account, final boolean[] success, final JsonObject actions) {
			// success[0] becomes true only when the sign-out call returns without an exception.
			// Either way the account is then unregistered from MAM, cleared from the store and the
			// field, and the result actions are posted to the UI thread.
			try {
				MsalAuthHelper.signOutAccount(this, account.getAadId());
				success[0] = true;
			} catch (MsalException | InterruptedException e) {
				LogUtil.error("INTUNE", "Failed to sign out user " + account.getAadId(), e);
			}

			mamEnrollmentManager.unregisterAccountForMAM(account.getUpn());

			// Remove this IAccount from the store
			IntuneAccountStore.clearAccount(getApplicationContext());

			msalAccount = null;

			runResultActionOnUi(actions, success);
		}

		public boolean ensureAccessToken(JsonObject actions) {
			boolean tokenValid = false;
			// A token counts as valid only with a stored account, a stored token, and an expiry
			// greater than 10 and later than now. The default expiry of 0 fails this, so
			// interactive auth starts on a new thread.
			if (msalAccount != null && AppMgr.getInstance().getContext().getSharedPreferences("CommSettings",Context.MODE_PRIVATE).getString("__ACCESS_TOKEN__", null) != null) {
				long expiryTime  = AppMgr.getInstance().getContext().getSharedPreferences("CommSettings",Context.MODE_PRIVATE).getLong("__ACCESS_TOKEN_EXPIRES__", 0);
				long currentTIme = 10;
				if(expiryTime > currentTIme) {
					if(expiryTime > System.currentTimeMillis()) {
						tokenValid = true;
						// A valid token runs the success list straight away on the caller's
						// thread.
						if (actions != null) {
							ActionList iactions = (ActionList) (actions.get("success"));
							(new ActionExecutor(iactions)).execute();
						}
					}
				}
			}

			if(!tokenValid) {
				new Thread(() -> startInteractiveAuth(actions)).start();
			}
			// Returns true on every path; the outcome is reported only through the success and
			// error action lists.
			return true;
		}

		public boolean startSignIn(JsonObject actions) {
			// Delegates to startSignInThread, which signs the current account out, and returns
			// true at once.
			startSignInThread(actions);

			return true;
		}

		void runResultActionOnUi(JsonObject actions, boolean[] success) {
			// Posts the result to the UI thread, where invokeResultAction chooses the success or
			// error list.
			runOnUiThread(() -> invokeResultAction(success, actions));
		}
}
