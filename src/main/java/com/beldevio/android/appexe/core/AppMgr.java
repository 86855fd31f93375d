/*
 * Holds the app's process-wide state in one eagerly created instance. load takes the Activity
 * context and parses the app definition named by a key into a JsonObject. It then runs a fixed
 * chain of private loaders that fill fields and write settings into the "SytemSettings" and
 * "CommSettings" preference files. Later calls read those results back: getBaseUrl and isLoggedIn
 * read CommSettings, and openExternalApp builds a download address from the stored BaseURL,
 * BaseURLPort, projectid and versionApp. Order in load matters, for example the timer manager must
 * exist before loadDeviceDefs feeds it. The class also builds fallback views (error, unsupported
 * device, startup splash) and turns links into Android intents.
 */
package com.beldevio.android.appexe.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.sound.ImageLoader;
import app.state.LocationState;
import app.state.PlaceholderResolver;

import com.microsoft.intune.mam.client.app.MAMAlertDialogBuilder;
import com.microsoft.intune.mam.client.widget.MAMEditText;
import com.microsoft.intune.mam.client.widget.MAMRelativeLayout;
import com.microsoft.intune.mam.client.widget.MAMTextView;
import com.beldevio.android.appexe.copperpayroll.R;
import com.beldevio.android.appexe.core.CommServerProtocol.CommMgrUtil;
import com.beldevio.android.appexe.core.pages.PageContext;
import com.beldevio.android.appexe.utils.ConfigUtils;
import com.beldevio.android.appexe.utils.LogUtil;
import com.beldevio.android.appexe.utils.TokenFetcher;

import http.HttpClient;
import com.microsoft.intune.mam.client.content.pm.MAMPackageManagement;
import pages.ScreenAdapter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import model.ActionList;
import model.JsonObject;
import model.JsonParser;
import model.NumberValue;
import model.StringValue;
import model.Value;

/**
 *  Application Manager class 
 */
public final class AppMgr {
	
	/**
	 *  Member Variables 
	 */
	
	//Activity Context Object for the application.
	private Context appContext;

	//Application title.
	private String title;

    /**
     * Layout kind chosen by loadAppType: 0 tab-based, 1 view-based, 2 navigation-based, 3
     * split-view.
     */
    private int appType;
    /**
     * Set by loadDevStatus from the config "version" entry, or the literal "INVALID" when that key
     * is absent; it stays null if no config was parsed, because loadDevStatus returns before
     * reaching it.
     */
    private String appVersion;
	/**
	 * 1 for release or production, 0 for any other state, -1 while neither the stored setting nor
	 * the config gives one; getEnvironmentName maps every value except 1 to "development".
	 */
	private int devStatus;
	/**
	 * Becomes true when the config's "pushNotification" value equals "1", and false for any other
	 * value of that key.
	 */
	private boolean pushEnabled = false;
    /**
     * Taken from the config "devicetype" entry ("phone", "tablet" or "both" as compared in
     * isConfigLoaded). It stays null without that key, and isConfigLoaded and createPageView(1)
     * both call equalsIgnoreCase on it, so they rely on the key being present.
     */
    private String deviceType;
    /**
     * Filled from "ProjectName" in loadCommSettings; a null form value is stored as the
     * four-letter string "null".
     */
    private String projectName;
	//Flag to mark that app data has been loaded.
	public boolean started; 
	public boolean isLoading;
	public boolean paused;
	public boolean inBackground;
	public boolean overlayTappedMode;
	public boolean executionBlocked;
	
	//Orientation of the device.
	public int orientation;
	
	//Scale values to create relative dimension for UI elements.
	private float scaledDensity;
	/**
	 * Display density captured once in load and returned by getDensity; scaledDensity beside it is
	 * returned by getScaleFactor.
	 */
	private float density;
	
	//Device Model Phone or Tablet
	private boolean isPhone;
	
	//Application Configuration
	private JsonObject appConfig;
	/**
	 * 1 when no config was parsed or the config carries both "projectbuilder" and
	 * "availableScreens"; 0 otherwise.
	 */
	public  int builderMode;
	
	//Tab Index of current tab UIObject. 
	public int tabIndex;
	
	/**
	 * Read from defaultPageStyle.pageControl.tabbar in loadTabStyle; it stays false when that path
	 * is missing.
	 */
	private boolean tabBarEnabled;
	/**
	 * Tint parsed from defaultPageStyle.tabBar.tintColor, with Color.BLACK passed as the fallback;
	 * note the key is "tabBar" here but "tabbar" under pageControl.
	 */
	private int tabTint;
    /**
     * Replaced with a fresh manager on every load call, and loadDeviceDefs then loads the "Timer"
     * definition into it.
     */
    public TimerActionManager timerManager;
    
	//Localization Strings
	private JsonObject localization;
    /**
     * Configuration locale captured at load and returned by getLocale; setLocale changes
     * localeCode but never this field.
     */
    private Locale locale;
    
	/* Listener class for dev mode functionality.
     */
    View.OnClickListener devModeListener = new View.OnClickListener() {

        // The count lives in the single shared listener object, so taps on every icon that uses it
        // add to the same total.
        int clickCount = 0;
        @Override
        public void onClick(View v) {
            ++clickCount;
            // The tenth tap opens the prompt and the count goes back to zero, so the twentieth tap
            // opens it again, and taps 1 to 9 do nothing.
            if(clickCount == 10) {
                // The dialog is built on the singleton's stored context, so load must have run
                // before the icon can be tapped.
                final AlertDialog.Builder builder = new MAMAlertDialogBuilder(AppMgr.getInstance().getContext());
                builder.setTitle("DEVMODE");
                final EditText input = new MAMEditText(AppMgr.getInstance().getContext());
                input.setId(200);
                // The class and password variation flags together give a single-line text field
                // whose typed characters are masked.
                input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                input.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                builder.setView(input);
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only input whose PageUtils.getViewId result equals this number shows the
                        // startup view. Any other input just closes the dialog.
                        if(PageUtils.getViewId(input.getText().toString()) == 16544448) {
                            AppExeMain.getInstance().showStartupView();
                        }
                    }
                });
                builder.show();
                // Resetting after show restarts the count even if the dialog is dismissed without
                // entering anything.
                clickCount = 0;
                return;
            }
        }
    };

	//Static Instance Object
    private final static AppMgr instance;

    private static boolean debugEnabled = false;

    /**
     * Static, set from the current screen's "Platform" entry in createStartupView; it keeps its
     * earlier value, or null, when that entry is missing.
     */
    public static String platform;

    /**
     *  static reference
     */
    static {
    	// Created when the class initialises; with the private constructor, getInstance hands out
    	// this one object to every caller.
    	instance = new AppMgr();
    }
    
    /**
     *  Instance Accessor
     */
     public static AppMgr getInstance() {
    	 return instance;
    }

    /**
     * Constructor
     */
    private AppMgr(){ }

    /**
     * Accessors
     */
    public String getAppName() {
        // getAppName and getTitleText both return appTitle, which comes from localization
        // loading. getTitle returns title, which comes from the config "Title" key.
        return appTitle;
    }
    public int getAppType() 
    {
    	return appType;
    }
    public String getTitleText()
    {
    	return appTitle;
    }
    public int getBuilderMode() {
    	return this.builderMode;
    }
    /**
     * True exactly when builder mode is 1, the preview mode set by computeBuilderMode.
     */
    public boolean isRemoteSource() {
    	return this.builderMode == 1;
    }
    public float getScaleFactor() {
    	return this.scaledDensity;
    }
    /**
     * started is set at the very top of load, before the config is parsed, so this reports true
     * even when later loading steps failed.
     */
    public boolean isReady() {
    	return this.started;
    }
    /**
     * Logged in means a non-empty "ak" string in CommSettings; the "" default makes a missing key
     * count as logged out.
     */
    public boolean isLoggedIn() {
    	return !this.appContext.getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("ak", "").isEmpty();
    }
    public boolean canSendEmail() {
    	// Resolving a SENDTO intent for a bare mailto URI checks whether any installed activity
    	// can compose mail, without launching it.
    	return new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")).resolveActivity(this.appContext.getPackageManager()) != null;
    }
    public boolean isPhoneDevice() {
    	return isPhone;
    }
    
    public String getBaseUrl() {
    	// BaseURL is written by loadCommSettings, and this returns "" before it has run.
    	return this.appContext.getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("BaseURL", "");
    }

    public Context getContext() 
    {
    	return appContext;
    	
    }
    public int getProjectState() {
    	return this.devStatus;
    }

    /**
     * Returns the config's "Tabs" entry cast to ActionList; a non-list value there makes the cast
     * throw.
     */
    public ActionList getPreActions() {
        return (ActionList) this.appConfig.get("Tabs");
    }

    public TimerActionManager getTimerManager() {
        return this.timerManager;
    }

    public String getTitle() {
        return this.title;
    }
    
    /* 
     * Get Application default title.
     */
    private String appTitle;

    public String getVersion(){
        return this.appVersion;
    }

    
    /**
     * Each call refreshes the cached isOnline field from the live network state before returning
     * it.
     */
    public boolean isOnline() {
        this.isOnline = isNetworkConnected();
        return this.isOnline;
    }

    /**
     * Asks the system three times for the active network; no network, or one that is neither
     * connected nor connecting, gives false, otherwise the current isConnected result is returned.
     */
    public boolean isNetworkConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(connectivityManager.getActiveNetworkInfo() == null) {
            return false;
        } else if(connectivityManager.getActiveNetworkInfo().isConnectedOrConnecting()) {
            // A network that is still connecting passes the previous check but yields false here
            // until it is fully connected.
            return connectivityManager.getActiveNetworkInfo().isConnected();
        } else {
            return false;
        }
    }

    /*
     * Hides the soft keyboard and dismisses the main dialog when it is showing.
     */
    public void hideKeyboard() {
        // The cast to Activity and the view lookup can throw, for example when the context is not
        // an Activity or the main layout is absent; the catch logs it and lets the dialog step
        // below still run.
        try {
            ((InputMethodManager) ((Activity) appContext).getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(AppExeMain.getInstance().findViewById(PageContext.MAIN_LAYOUT_ID).getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            LogUtil.logException(e);
        }
        try {
            // The progress dialog is dismissed only when it exists and is showing; a failure here
            // is logged and not rethrown.
            if (AppExeMain.getInstance().progressDialog != null && AppExeMain.getInstance().progressDialog.isShowing()) {
                AppExeMain.getInstance().progressDialog.dismiss();
            }
        } catch (Exception e) {
            LogUtil.logException(e);
        }
    }



    /**
     * Cached connectivity flag, reset to false at the start of load and refreshed by load and
     * isOnline.
     */
    private boolean isOnline;
    /**
     * Two-letter language code used to name the localization file and checked by translate; it
     * comes from the saved "projectlocale" or the device language.
     */
    private String localeCode;

    /*
     * Utility method to load app type e.g TABBASED
     */
    private void loadAppType() {
        // The stored type wins over the config. Because tab-based is 0, the same as the default, a
        // stored 0 looks unset and the config is read again, while 1 to 3 stick: a first launch
        // with "ViewBase" stores 1 and later launches keep 1 even if the config changes.
        appType = (byte)appContext.getSharedPreferences("SytemSettings", Context.MODE_PRIVATE).getInt("APPTYPE", 0);
        if(appType == 0) {
            if(appConfig.containsKey("Type")) {
                String type =  ((StringValue) appConfig.get("Type")).toString();
            	if(type.equalsIgnoreCase("ViewBase")) {
                    appContext.getSharedPreferences("SytemSettings", Context.MODE_PRIVATE).edit().putInt("APPTYPE", 1).commit();
                    appType = 1;
                } else if(type.equalsIgnoreCase("TabBase")) {
                    appContext.getSharedPreferences("SytemSettings", Context.MODE_PRIVATE).edit().putInt("APPTYPE", 0).commit();
                    appType = 0;
                } else if(type.equalsIgnoreCase("NavigationBase")) {
                    appContext.getSharedPreferences("SytemSettings", Context.MODE_PRIVATE).edit().putInt("APPTYPE", 2).commit();
                    appType = 2;
                } else if(type.equalsIgnoreCase("SplitViewBase")) {
                    appContext.getSharedPreferences("SytemSettings", Context.MODE_PRIVATE).edit().putInt("APPTYPE", 3).commit();
                    appType = 3;
                } else if(type.equalsIgnoreCase("debugmode")) {
                	// "debugmode" leaves appType at 0 without writing anything to the preferences.
                	return;
                } else {
                	// An unknown type string falls back to tab-based and is not persisted, so it
                	// is re-read on the next launch.
                	appType = 0;		
                }
            } else {
            	appType = 0;
            }
        }
    }

    /*
     *Load builder mode  
     */
    private void computeBuilderMode() {
        // Builder mode 1 is used when no config loaded, or when both "projectbuilder" and
        // "availableScreens" are present. isConfigLoaded accepts every device in mode 1.
        if(appConfig == null) {
           builderMode = 1;
           return;
        } else {
            if(appConfig.containsKey("projectbuilder") && appConfig.containsKey("availableScreens")) {
               builderMode = 1;
            } else {
                builderMode = 0;
            }
        }
    }

    /**
     * Utility Method to load development status of the App.
     */
    private void loadDevStatus() {
        // A stored 0 or 1 is reused as is; the config's "projectstate" is consulted only while the
        // stored value is the -1 default, so a later change to that key has no effect once a
        // status is saved.
        this.devStatus = (byte)appContext.getSharedPreferences("SytemSettings", Context.MODE_PRIVATE).getInt("APPDEVSTATUS", -1);
        // When the config lacks "projectstate" nothing is stored and devStatus stays -1, so the
        // lookup repeats on the next launch.
        if(devStatus == -1) {
            if(appConfig == null) return;
            if(appConfig.containsKey("projectstate")) {
                String state = PageUtils.getFormValue(appConfig, "projectstate");
                if(state == null) {
                    state = "development";
                }
                // Both "release" and "production", in any letter case, count as released; any
                // other text, including the substituted "development", stores 0.
                if(state.equalsIgnoreCase("release") || state.equalsIgnoreCase("production")) {
                    appContext.getSharedPreferences("SytemSettings", Context.MODE_PRIVATE).edit().putInt("APPDEVSTATUS", 1).commit();
                    devStatus = 1;
                } else {
                    appContext.getSharedPreferences("SytemSettings", Context.MODE_PRIVATE).edit().putInt("APPDEVSTATUS", 0).commit();
                    devStatus = 0;
                }
            }
        }
        // The push, version and server key steps below run on every load, whatever the stored
        // status is.
        if(appConfig == null) return;
           //Load Push Notification Status
            
            if(appConfig.containsKey("pushNotification")) {
              	String pn = PageUtils.getFormValue(appConfig, "pushNotification");
                if(pn.equalsIgnoreCase("1")) {
                    pushEnabled = true;
                } else {
                   pushEnabled = false;
                }
            }
            //Load App Version
            this.appVersion = appConfig.containsKey("version")? PageUtils.getFormValue(appConfig, "version"): "INVALID";
            try {
            	// The server key is stored as "pushnotiserverkey" only when both keys exist;
            	// "projectNumber" acts purely as a gate, and a non-string key value makes the cast
            	// throw, which the catch swallows.
            	if(appConfig.containsKey("projectNumber")
                        && appConfig.containsKey("AndroidPNapiKey")) {
                     SharedPreferences.Editor pref = appContext.getSharedPreferences("CommSettings",Context.MODE_PRIVATE).edit();
                     pref.putString("pushnotiserverkey",((StringValue)appConfig.get("AndroidPNapiKey")).toString());
                     pref.commit();
               }
            } catch(Exception e) {
                //Ignore
            }
    }

    /**
     * isPhone is computed from the telephony phone type before the config check, so it is set even
     * without a config; any device reporting a phone type other than NONE counts as a phone.
     */
    private void loadDeviceType()
    {
        TelephonyManager telephonyManager = ( TelephonyManager ) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        isPhone =telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

         //Load device type from app config file.
         if(this.appConfig == null) return;
         if(appConfig.containsKey("devicetype")) {
            this.deviceType = ((StringValue) this.appConfig.get("devicetype")).toString();
        }
    }

    /**
     * Utility method to apply top status bar style defined inside plist
     */
    private void applyStatusBarStyle() {
        if(appConfig == null) return;
        // Each nested step is checked before it is read, so a missing "defaultPageStyle",
        // "pageControl" or "systemstatusbar" leaves the window flags unchanged; the casts assume
        // objects at the first two levels and a number at the last.
        if(appConfig.containsKey("defaultPageStyle")
                && ((JsonObject)appConfig.get("defaultPageStyle")).containsKey("pageControl")
                && ((JsonObject)((JsonObject)appConfig.get("defaultPageStyle")).get("pageControl")).containsKey("systemstatusbar")) {
            // A true value forces the status bar to stay visible; false makes the window full
            // screen. Both calls need the context to be an Activity.
            if(((NumberValue)((JsonObject)((JsonObject)appConfig.get("defaultPageStyle")).get("pageControl")).get("systemstatusbar")).boolValue()) {
                ((Activity)appContext).getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            } else {
                ((Activity)appContext).getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
    }

    /**
     * Utility method to load default tab style
     */
    private void loadTabStyle() {
       if(appConfig == null) return;
       if(appConfig.containsKey("defaultPageStyle")
                && ((JsonObject)appConfig.get("defaultPageStyle")).containsKey("pageControl")
                && ((JsonObject)((JsonObject)appConfig.get("defaultPageStyle")).get("pageControl")).containsKey("tabbar")) {
            // This reads "tabbar" under pageControl, a different entry from the "tabBar" object
            // read below.
            tabBarEnabled = ((NumberValue)((JsonObject)((JsonObject)appConfig.get("defaultPageStyle")).get("pageControl")).get("tabbar")).boolValue();
        }
       if(appConfig == null) return;
       if(appConfig.containsKey("defaultPageStyle")
               && ((JsonObject)appConfig.get("defaultPageStyle")).containsKey("tabBar")
               && ((JsonObject)((JsonObject)appConfig.get("defaultPageStyle")).get("tabBar")).containsKey("tintColor")) {
           // The tint is expected as a JsonObject colour description under
           // defaultPageStyle.tabBar, not as a string.
           JsonObject colorObject = (JsonObject)((JsonObject)((JsonObject)appConfig.get("defaultPageStyle")).get("tabBar")).get("tintColor");
           if(colorObject != null) {
               tabTint = PageUtils.parseColor(colorObject, Color.BLACK);
           }
       }
    }

    /**
     * Static so it can be used with any context, including before load has set up the singleton.
     * It builds a white full-screen layout with an empty icon (id 7) and an error message below
     * it, in Japanese when the default language is "ja", otherwise in English.
     */
    public static RelativeLayout createErrorView(Context context){
    	RelativeLayout mainLayout = new MAMRelativeLayout(context);
    	mainLayout. setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    	mainLayout.setBackgroundColor(Color.WHITE);
    	ImageView iconView = new ImageView(context);
        iconView.setId(7);
        iconView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        mainLayout.addView(iconView);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView textView = new MAMTextView(context);            

        if(Locale.getDefault().getLanguage().equalsIgnoreCase("ja")) {
            textView.setText("アプリケーションでは、エラーが発生しました。これはすべての時間を発生した場合は "
                    + "このアプリケーションを再インストールするか、または開発者に連絡してください。");
        } else {
            textView.setText("Application has encountered an error, If this happens all the time."
                    + "Please re-install this application or contact the developer.");
        }

        textView.setTextColor(Color.BLACK);
        textView.setTextSize(25.0f);
        params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
           
        // The BELOW rule needs the icon's id set earlier; without an id the text would not be
        // placed under it.
        params.addRule(RelativeLayout.BELOW, iconView.getId());
        mainLayout.addView(textView, params);
        mainLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
    	GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{Color.GRAY, Color.WHITE, Color.GRAY});
        g.setAlpha(255);
        // The gray-white-gray gradient is handed to ImageLoader.showOnUiThread together with the
        // layout.
        ImageLoader.showOnUiThread(mainLayout, g);
        return mainLayout;
}

    /*
     * Utility method to return default view used during missing devices Types.
     */
    public RelativeLayout createPageView(byte flags)
    {
           // Flag 1 shows a device-type mismatch message, flag 2 the unregistered development
           // device message; any other value leaves both text views empty, showing just the icon
           // and title.
           RelativeLayout mainLayout = new MAMRelativeLayout(appContext);
           mainLayout. setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                   ViewGroup.LayoutParams.MATCH_PARENT));
        mainLayout.setBackgroundColor(Color.WHITE);
           ImageView iconView = new ImageView(appContext);
           iconView.setId(7);
           // The app icon comes from the config "AppIcon" entry; a null drawable or a missing file
           // falls back to the launcher icon, and an OutOfMemoryError leaves the icon blank after
           // requesting a collection.
           try {
               Drawable d = Drawable.createFromStream(PageUtils.openFileStream(appContext,
                       (JsonObject)this.appConfig.get("AppIcon"), false), "src");
               if(d == null) {
                   iconView.setBackgroundResource(R.drawable.ic_launcher);
               } else {
                   iconView.setImageDrawable(d);
               }
           } catch(FileNotFoundException exp) {
               iconView.setBackgroundResource(R.drawable.ic_launcher);
           } catch(OutOfMemoryError error) {
               System.gc();
           }
           iconView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                   ViewGroup.LayoutParams.WRAP_CONTENT));
           mainLayout.addView(iconView);
           RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                   ViewGroup.LayoutParams.WRAP_CONTENT);
        // Attaching the shared tap counter here is what makes ten taps on this icon open the
        // hidden prompt.
        iconView.setOnClickListener(devModeListener);
        TextView textView = new MAMTextView(appContext);            
        // The title comes straight from the config "Title" entry, so this view expects a parsed
        // config with that key.
        textView.setText(((StringValue)this.appConfig.get("Title")).toString());
        textView.setTextSize(25.0f);
        textView.setTextColor(Color.BLACK);
        params.addRule(RelativeLayout.RIGHT_OF, iconView.getId());
           mainLayout.addView(textView, params);
           textView = new MAMTextView(appContext);
        // Id 8 lets the second text view be placed BELOW this one.
        textView.setId(8);
         TextView textView2 = new MAMTextView(appContext);

         // Flag 1 only sets text on a mismatch: a phone with deviceType "tablet", or a non-phone
         // with "phone"; a matching pair or "both" leaves the message empty.
         if(flags == 1)
         {
        	 if(isPhone) {
        		if (deviceType.equalsIgnoreCase("tablet"))
        			{
        			  String opr =  "This application cannot be run on phones";
        			  textView.setText(opr);
        			}
        		
        	}
        	else {
        		if (deviceType.equalsIgnoreCase("phone"))
        		{
        			String opr = "This application cannot be run on tablets";
        			textView.setText(opr);
        		}
        	}
         } else if(flags == 2) {
            String opm;
            if(Locale.getDefault().getLanguage().equalsIgnoreCase("ja")) {

                opm = "このアプリケーションはまだ開発途上であり、デバイス登録ができていないのでこのデバイスでは起動" +
                        "できません。\n \nテスト段階のアプリのテストをするには、コンソールからこの" +
                        "デバイスの MACアドレスを最初に登録してください。";
            } else {
                opm = "This Application is still on development state and cannot be run on this device." +
                                "\n \nFirst register this device on the console to use this device for your testing.";
            }
            textView.setText(opm);
            // With a MAC address the registration message stays and the address goes in the second
            // view; without one the message is replaced by a request to turn on Wi-Fi and restart.
            if(MacAddressHelper.getInstance().getMacAddress() != null
                    && MacAddressHelper.getInstance().getMacAddress().length() > 0) {

                textView2.setText("\n" + "MAC : " + MacAddressHelper.getInstance().getMacAddress());
            } else {
                if(Locale.getDefault().getLanguage().equalsIgnoreCase("ja")) {
                    textView.setText("テストアプリを動かすには WiFi(無線LAN) をオンにする必要があります。"
                            + "WiFi(無線LAN)を有効にし、このアプリケーションを再起動して下さい。");
                } else {
                    textView.setText("\n Please turn ON your device's WIFI and restart this application.");
                }

            }
            textView2.setTextColor(Color.BLACK);
            textView2.setTextSize(25.0f);
        }
        textView.setTextColor(Color.BLACK);
        textView.setTextSize(25.0f);

        params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.BELOW, iconView.getId());
        mainLayout.addView(textView, params);

        params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.BELOW, textView.getId());
        mainLayout.addView(textView2, params);

        params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.BELOW, textView.getId());

        mainLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{Color.GRAY, Color.WHITE, Color.GRAY});
        g.setAlpha(255);
        ImageLoader.showOnUiThread(mainLayout, g);
           return mainLayout;
    }
    /**
     * Returns true when the bundled "genappdb.db" asset can be opened and the database file is
     * copied into dataDir/databases/, and false on a missing asset or an I/O error. The
     * "is_previous_db_synch" flag it sets is what makes initDatabase start the old-to-new data
     * service.
     */
    public boolean migrateDatabase(Context context) {
    	
    	boolean migrate = false;
    	// The presence check is on the files-directory copy, but the backup below is taken from
    	// the databases-directory copy, and migrate turns true only when that one exists.
    	if (context.getFileStreamPath("genappdb.db").exists()) {
		try {
			String currDBPath = context.getApplicationInfo().dataDir + "/databases/genappdb.db";
			File currentDatabase = new File(currDBPath);

			File previousDatabaseFolder = new File(
					context.getApplicationInfo().dataDir + "/previousdatabase/");
			previousDatabaseFolder.mkdir();

			File previousDatabaseFile = new File(
					context.getApplicationInfo().dataDir + "/previousdatabase/genappdb.db");
			// Opening the writer with append false creates the backup file, or empties an existing
			// one, before the copy fills it.
			FileWriter prevDB_Writer = new FileWriter(previousDatabaseFile, false);

			PrintWriter prevDB_PW = new PrintWriter(prevDB_Writer, false);
			prevDB_PW.flush();
			prevDB_PW.close();
			prevDB_Writer.close();
			if (currentDatabase.exists()) {
				PageUtils.copyFile(currentDatabase, previousDatabaseFile, context);
				migrate = true;
			}

		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

    	}
		AssetManager mAssistManager = context.getResources().getAssets();
		InputStream in;
		// A missing bundled asset throws FileNotFoundException here and the method returns false
		// before anything under databases/ is touched.
		try {
			in = mAssistManager.open("genappdb.db");
			FileOutputStream out = context.openFileOutput("genappdb.db", Context.MODE_PRIVATE);
			
			in.close();
			out.close();

			// ResourceCache is then asked to resolve the "genappdb" "db" asset.
			ResourceCache.getInstance().resolveAsset(new StringValue("genappdb"), new StringValue("db"), false);
		} catch (FileNotFoundException e) {
			return false;
		} catch (IOException e) {
			return false;
		}
    		
    	// mkdir creates the databases folder if needed; it returns false without error when the
    	// folder already exists.
    	File file = new File(context.getApplicationInfo().dataDir + "/databases/");
		file.mkdir();
		
		File databaseAsset =context.getFileStreamPath("genappdb.db");
		
		File currentDatabase = new File(context.getApplicationInfo().dataDir + "/databases/genappdb.db");
		
		try {
			// The file in the app's files directory is copied over dataDir/databases/genappdb.db,
			// replacing any current database there.
			PageUtils.copyFile(databaseAsset, currentDatabase, context);
		} catch (IOException e) {
			return false;
		}
		
		// The flag is written through the singleton's context rather than the context argument, so
		// load must already have set it.
		if (migrate) {
			AppMgr.getInstance().getContext().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).edit()
			.putBoolean("is_previous_db_synch", true).commit();
		}
		
    	return true;
    }
    
    /*
     * Initialize Database Schema from the application configuration.
     */
    private void initDatabase() {

    	// The existing database is reused when the files-directory copy exists and the stored
    	// "lastmodifiedApp" equals AppExeMain.appLastModified; any mismatch, such as a stored
    	// default of 0, routes through migrateDatabase.
    	boolean newInit = false;
    	
    	File currentDatabaseFile = appContext.getFileStreamPath("genappdb.db");
    	SharedPreferences modifiedprefs = AppExeMain.getInstance().getPreferences(Context.MODE_PRIVATE);

    	long lastModifiedApp = modifiedprefs.getLong("lastmodifiedApp", 0);

    	//An up-to-date database is opened directly, otherwise it is migrated first.
    	if (currentDatabaseFile.exists() && lastModifiedApp == AppExeMain.appLastModified) {
    		newInit = true;
    	} else {
    		newInit = migrateDatabase(appContext);
    	}
    	
    	// If migration fails DbManager is not initialised, yet the schema setup below still
    	// runs.
    	if (newInit) {
    		DbManager.getInstance().init(appContext);
    	}
        //Load local tables.
        ActionList tableDefs = (ActionList)this.appConfig.get("TableDefs");
        
        if(tableDefs.size() > 0) {
             JsonObject tableFields = new JsonObject();
            JsonObject tableMap = new JsonObject();
            JsonObject tableNames = new JsonObject();
            // Each TableDefs entry with a "tablename" adds up to three maps keyed by that name:
            // its "fields" list, its "view" number and, when present, its "csvfilename"; entries
            // without a name are skipped.
            for(Value value: tableDefs.toArray()){
                JsonObject temp = (JsonObject) value;
                if(temp.containsKey("tablename")) {
                    tableFields.put(((StringValue)temp.get("tablename")).toString(),(ActionList)temp.get("fields"));
                    tableMap.put(((StringValue)temp.get("tablename")).toString(),(NumberValue)temp.get("view"));
                    if(temp.containsKey("csvfilename")) {
                        tableNames.put(((StringValue)temp.get("tablename")).toString(),(StringValue)temp.get("csvfilename"));
                    }

                }
            }
            // Each map reaches DbManager only when non-empty, so an empty map never overwrites
            // what DbManager already holds.
            if(tableFields.size() > 0) {
                DbManager.getInstance().setTableSchemas(tableFields);
            }
            if(tableMap.size() > 0){
                DbManager.getInstance().setFlags(tableMap);
            }
            if(tableNames.size() > 0) {
                DbManager.getInstance().setSettings(tableNames);
            }
        }

         // Like TableDefs, this entry must exist and be a list, since size is called on the cast
         // value without a check.
         ActionList remoteTableDefs = (ActionList)this.appConfig.get("RemoteTableDefs");
         if(remoteTableDefs.size() > 0) {
             JsonObject remoteTables = new JsonObject();
             JsonObject authTypes = new JsonObject();
             for(Value value: remoteTableDefs.toArray()){
                JsonObject temp = (JsonObject) value;
                if(temp.containsKey("tablename")) {
                    remoteTables.put(((StringValue)temp.get("tablename")).toString(),(ActionList)temp.get("fields"));
                    if(PageUtils.getFormValue(temp, "servicename") !=null ||
                    		PageUtils.getFormValue(temp, "servicename") !="Beldevio" ) {
                    	// The auth type defaults to "OAuth2" when an entry has no "auth_type"; the
                    	// map is keyed by service name, not by table name.
                    	if (temp.containsKey("auth_type")){
              				authTypes.put(PageUtils.getFormValue(temp, "servicename"),new StringValue(PageUtils.getFormValue(temp, "auth_type")));
              			}
              			else {
              				authTypes.put(PageUtils.getFormValue(temp, "servicename"),new StringValue("OAuth2"));
              			}
                    }
                }
            }
             // Auth types are handed over together with the remote view schemas, and neither is
             // set when no remote entry had a table name.
             if(remoteTables.size() > 0 ) {
                 DbManager.getInstance().setViewSchemas(remoteTables);
                 DbManager.getInstance().setAuthTypes(authTypes);
             }
         }
       
        // The flag set by a migration starts the background copy service; this method leaves the
        // flag set.
        if(AppMgr.getInstance().getContext().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getBoolean("is_previous_db_synch", false)) {
   		 Intent intent = new Intent(AppExeMain.getInstance(), DBPreviousToNewIntentService.class);
        
         AppExeMain.getInstance().startService(intent);
        }
        // Ending and then starting a session comes after every schema is registered, so the new
        // session uses them.
        DbManager.getInstance().onSessionEnd();
        DbManager.getInstance().onSessionStart();
    }
    
    /**
     * Returns a full-screen white layout holding a splash image chosen for the current screen, or
     * the built-in splashscreen drawable when no image is found.
     */
    public RelativeLayout createStartupView()
    {
    	  RelativeLayout mainLayout = new MAMRelativeLayout(appContext);
          mainLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
          mainLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                  ViewGroup.LayoutParams.MATCH_PARENT));
          mainLayout.setBackgroundColor(Color.WHITE);
          
    	LinearLayout.LayoutParams params;

        ImageView imageView = new ImageView(this.appContext);

        params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        imageView.setLayoutParams(params);
        imageView.setId(7);
        // availableScreens must exist in the config once screenIndex is not -1, since the entry is
        // taken from it without a check.
        ActionList availableScreens = (ActionList) this.appConfig.get("availableScreens");
        int screenIndex = ScreenAdapter.getInstance().getCurrentIndex();
        // Screen size here is height plus width, the same measure getImageSize returns for each
        // image, so they can be compared directly.
        int screenSize = ScreenAdapter.getInstance().getScreenHeight() + ScreenAdapter.getInstance().getScreenWidth();
        
        // An index of -1 means no current screen; nothing is loaded and the default splash
        // resource is used below.
        if (screenIndex != -1)
        {
        	JsonObject s = (JsonObject) availableScreens.get(screenIndex);
        	if(s.containsKey("Platform")){
        		platform = PageUtils.getFormValue(s, "Platform");
        	}
            if(s.containsKey("SplashIcon")) {
                // A list-valued SplashIcon picks among the screen's own images; a string value
                // instead compares every screen in availableScreens.
                if(s.get("SplashIcon").getClass().equals(ActionList.class)) {

                    Value[] values = ((ActionList)s.get("SplashIcon")).toArray();
                    if (values != null && values.length > 0) {
                        String fileName = "";
                        int index = 0;
                        int minImgSize = 0;
                        //Pick the splash image whose size is closest to the screen size.
                        for(int kz=0;kz<values.length;kz++){
                        	
                        	// Each list entry is either an object with a "filename" field or a
                        	// plain file name string.
                        	if(values[kz].getClass().equals(JsonObject.class)) {
                                fileName = PageUtils.getFormValue((JsonObject) values[kz], "filename");
                                
                            } else if(values[kz].getClass().equals(StringValue.class)) {
                                fileName = String.valueOf(((StringValue) values[kz]));
                            }
                                // Example with a 1080x1920 screen (size 3000) and images of size
                                // 2000, 2900 and 3100: the diffs are 1000, 100 and 100, so index
                                // moves to 1 and the tie at 2 does not replace it. A diff of 0
                                // stops the loop at once.
                                int imagesize = getImageSize(fileName);
                                int diff = 0;
                                if (screenSize > imagesize) {
                                	diff = screenSize - imagesize;
                                } else if (screenSize < imagesize) {
                                	diff = imagesize - screenSize;
                                }
                             
                                if (diff == 0) {
                                	index = kz;
                                	break;
                                }
                                
                                // The first diff only seeds minImgSize and leaves index at its
                                // starting 0, so the first entry wins when no later diff is
                                // smaller; a missing image gives size -1 and a diff larger than
                                // the screen size.
                                if (minImgSize != 0) {
                                	
                                	if (minImgSize > diff) {
                                		minImgSize = diff;
                                		index = kz;
                                	}
                                } else {
                                	minImgSize = diff;
                                }
                        }
                        if(values[index].getClass().equals(JsonObject.class)) {
                            fileName =  PageUtils.getFormValue((JsonObject)values[index], "filename");
                        } else if(values[index].getClass().equals(StringValue.class)) {
                            fileName = String.valueOf(((StringValue) values[index]));
                        }
                        if (!fileName.equalsIgnoreCase("")) {
                        	
                        	JsonObject fileNameObj = new JsonObject();
                        	
                        	// The name must contain a dot, since the text before it becomes
                        	// "filename" and the text after it "fileext"; with several dots only
                        	// the first two parts are used.
                        	String[] fileNameContent = fileName.split("\\.");
                        	
                        	fileNameObj.put("filename", new StringValue(fileNameContent[0]));
                        	fileNameObj.put("fileext", new StringValue(fileNameContent[1]));
                        	
                        	// Images chosen from the list are looked up with source "bundle",
                        	// while the string-valued branch below uses "local".
                        	fileNameObj.put("srcLocation", new StringValue("bundle"));
                        	
                            Drawable d = ImageLoader.getInstance().getImage(fileNameObj);

                            if (d != null){
                        		imageView.setBackgroundDrawable(d);
                            }
                        }
                    }
                }
                else if(s.get("SplashIcon").getClass().equals(StringValue.class)) {

                    List<SplashCandidate> splashCandidate = new LinkedList<SplashCandidate>();

                    int width = ScreenAdapter.getInstance().getScreenWidth();
                    int height = ScreenAdapter.getInstance().getScreenHeight();

                    int tmpheight = 0;
                    int tmpwidth = 0;

                    int diffArea = 0, diffWidth = 0, diffHeight = 0;
                    // Every screen entry with a SplashIcon becomes a candidate when its width and
                    // height both fit within the device's; the score is the unused width plus
                    // unused height.
                    for(int x = 0;x<availableScreens.size();x++){
                    	JsonObject tmp = (JsonObject) availableScreens.get(x);
                        if(tmp.containsKey("SplashIcon")){

                        String fileName = PageUtils.getFormValue(tmp, "SplashIcon");
                       
                        // Width and height are parsed as integers, so each screen entry with a
                        // SplashIcon needs numeric width and height values or parseInt throws.
                        tmpwidth = Integer.parseInt(PageUtils.getFormValue(tmp, "width")) ;
                        tmpheight = Integer.parseInt(PageUtils.getFormValue(tmp, "height")) ;
                        
                        if (tmpheight * tmpwidth <= height * width && tmpheight <= height && tmpwidth <= width) {
                        	diffWidth = width - tmpwidth;
                        	diffHeight = height - tmpheight;
                        	diffArea  = diffWidth + diffHeight;
                        	splashCandidate.add(new SplashCandidate(fileName, diffArea));
                        }
                        
                        // Screens examined before any candidate exists are skipped; once one
                        // exists, the image is reset on every later pass, so the last pass
                        // decides.
                        if (splashCandidate.isEmpty()) continue;
                        // A throwaway candidate serves only as the comparator; sorting puts the
                        // largest score first and the best fit last. Example on 1080x1920:
                        // candidates 720x1280 (score 1000) and 1080x1920 (score 0) sort as [1000,
                        // 0], and the last one is taken.
                        Collections.sort(splashCandidate, new SplashCandidate(fileName, diffArea));
                        
                        int size = splashCandidate.size();
                        fileName = splashCandidate.get(size -1).getName();
                        
                        JsonObject fileNameObj = new JsonObject();
                    	
                    	String[] fileNameContent = fileName.split("\\.");
                    	
                    	fileNameObj.put("filename", new StringValue(fileNameContent[0]));
                    	fileNameObj.put("fileext", new StringValue(fileNameContent[1]));
                    	
                    	fileNameObj.put("srcLocation", new StringValue("local"));
                    	
                    	imageView.setBackgroundDrawable(ImageLoader.getInstance().getImage(fileNameObj));
                    }
                    }
                }
            }
        }
        
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // The built-in splash drawable is used whenever no branch above set a background,
        // including when getImage returned null in the second branch.
        if (imageView.getBackground() == null) imageView.setBackground(AppExeMain.getInstance().getResources().getDrawable(R.drawable.splashscreen));
        mainLayout.addView(imageView);
        return mainLayout;
    }
    
    /**
     * Holds a file name with its fit score and also acts as the comparator that sorts candidates
     * by descending score.
     */
    public class SplashCandidate implements Comparator<SplashCandidate> {

		private String name;
		private int score;

		public SplashCandidate(String name,int score){
			this.name = name;
			this.score = score;
		}

		@Override
		public int compare(SplashCandidate o1, SplashCandidate o2) {
			// Never returns 0, so equal scores compare as -1 in both directions and their final
			// order is not fixed.
			if(o1.getScore() < o2.getScore()){
				return 1;
			} else {
				return -1;
			}

		}
		public String getName(){
			return name;
		}
		public int getScore(){
			return score;
		}
	}
    
    private int getImageSize(String fileName) {
  		int totalDimension = 0;
  		// An image missing from the files directory is first copied from assets; the copy results
  		// "filenotfound" and "ioerror" make the size -1.
  		if (!this.appContext.getFileStreamPath(fileName).exists()) {
  			String result = ResourceCache.getInstance().copyAssetToFile(fileName, true).toString();
  			if (result.equalsIgnoreCase("filenotfound")
  					|| result.equalsIgnoreCase("ioerror")) {
  				return -1;
  			}
  		}
  		String imageFilePath = this.appContext.getFileStreamPath(fileName).getAbsolutePath();
  		BitmapFactory.Options options = new BitmapFactory.Options();
  		// Decoding bounds only fills outWidth and outHeight without allocating pixels, so large
  		// images can be measured cheaply.
  		options.inJustDecodeBounds = true;
  		BitmapFactory.decodeFile(imageFilePath, options);
  		// The size is width plus height, for example 1080 + 1920 = 3000, matching the screen
  		// measure in createStartupView.
  		totalDimension = options.outWidth + options.outHeight;
  		return totalDimension;
  	}

    /*
     * Initialize Application.
     * @param context
     */
	public void load(Context context, StringValue key) {
         // These fields are reset on every call, and started turns true before any step that could
         // fail.
         this.appContext = context;
         this.timerManager = new TimerActionManager();
         this.started = true;
         LocationState.getInstance().reset();
         this.scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
         this.density = context.getResources().getDisplayMetrics().density;
         this.locale = context.getResources().getConfiguration().locale;
         this.orientation = context.getResources().getConfiguration().orientation;
         // Cleared here and set again near the end of load from the live network state.
         this.isOnline = false;

        try {
			// resolveAsset turns the key into a file name in the files directory, which is parsed
			// as the configuration. On a parse failure appConfig keeps its previous value, which
			// is null on a first load.
			this.appConfig =  (JsonObject)JsonParser.parse(context.getFileStreamPath(
					ResourceCache.getInstance().resolveAsset(key, new StringValue("plist"), false).toString()));
		} catch (Exception e) {
			//ignore unreadable config
		}
        //Load Development Status flag
        this.loadDevStatus();
        //Load App Type flag
        this.loadAppType();
        //Compute Builder mode to preview app.
        this.computeBuilderMode();
        //Initial Database.
        this.initDatabase();
        //Load Localization.
        this.loadLocalization();
        //Load Communication Settings.
        this.loadCommSettings();
        //Apply Status bar style.
        this.applyStatusBarStyle();
        //Load tab tint color.
        this.loadTabStyle();
        //Load device type.
        this.loadDeviceType();
        //Load online state on application start.
        this.isOnline = this.isNetworkConnected();
        //Initialize screen adapter.
        ScreenAdapter.getInstance().loadScreens(this.appConfig);
        //Motion sensors and device definitions (timer and accelerometer actions).
        MotionSensorManager.getInstance().initialize(context);
        // Runs last and needs a non-null config; the Timer definition goes into the manager
        // created at the top of this method.
        this.loadDeviceDefs();
            }

	
	/*
     * Load Server Communication Settings.
     */
    private void loadCommSettings() {
        // Without a config nothing is written and earlier preference values stay in place.
        if( appConfig == null) return;
        String appstate = null;
        String googleDevelopmentKey = null;
        String googleProductionKey = null;
        
        // When "projectid" is present, "projectstate" and "BaseURL" must be present too, since
        // toString is called on both without a check. appstate stays null otherwise, which also
        // skips the SSO scope block further down.
        if (appConfig.containsKey("projectid")) {
            SharedPreferences.Editor pref = appContext.getSharedPreferences("CommSettings",Context.MODE_PRIVATE).edit();
            pref.putString("projectid", ((NumberValue)this.appConfig.get("projectid")).toString());
            // The state is normalised to two values: "release" for release or production,
            // "development" for anything else.
            if(this.appConfig.get("projectstate").toString().equalsIgnoreCase("release")
                    || this.appConfig.get("projectstate").toString().equalsIgnoreCase("production")) {
                appstate = "release";
            } else {
                appstate = "development";
            }
            if(this.appConfig.get("releaseversion")!= null) {
            	pref.putString("releaseversion", this.appConfig.get("releaseversion").toString());
            }
            pref.putString("projectstate", appstate);
            // gBaseURL keeps the full configured address, while the BaseURL key below keeps only
            // the scheme and host.
            pref.putString("gBaseURL",appConfig.get("BaseURL").toString());
            if(this.appConfig.get("version")!= null) {
            	pref.putString("version", appConfig.get("version").toString());
            }
            try {
				// The pending token from AppExeMain is saved as "androidid" when one is already
				// available.
				if(AppExeMain.getInstance().pendingToken != null) {
					pref.putString("androidid", AppExeMain.getInstance().pendingToken);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
            pref.commit();
        }

        if (this.appConfig.containsKey("googleMapKeyDevelopment")) {
        	googleDevelopmentKey = this.appConfig.get("googleMapKeyDevelopment").toString();
        } else {
        	googleDevelopmentKey = "";
        }
        
        if (this.appConfig.containsKey("googleMapKeyProduction")) {
        	googleProductionKey = this.appConfig.get("googleMapKeyProduction").toString();
        } else {
        	googleProductionKey = "";
        }
        
        // The map key is chosen from the stored projectstate, which may date from an earlier
        // launch when this config has no "projectid"; a missing key selects the development key,
        // and an empty string is stored when the matching config key is absent.
        if(appContext.getSharedPreferences("CommSettings",Context.MODE_PRIVATE)
     		   .getString("projectstate", "").equalsIgnoreCase("release")) {
        	
        	SharedPreferences.Editor pref = appContext.getSharedPreferences("CommSettings",Context.MODE_PRIVATE).edit();
        	pref.putString("googleAppKey", googleProductionKey);
     		pref.commit();
        
        } else {
        	
        	SharedPreferences.Editor pref = appContext.getSharedPreferences("CommSettings",Context.MODE_PRIVATE).edit();
        	pref.putString("googleAppKey", googleDevelopmentKey);
     		pref.commit();
        }
        // A definition may point the map web services and the Garmin sign-in at another host;
        // their callers fall back to Google's and Garmin's own hosts.
        for (String host : new String[] {"googleMapsURL", "garminConnectURL"}) {
        	if (this.appConfig.containsKey(host)) {
        		appContext.getSharedPreferences("CommSettings",Context.MODE_PRIVATE).edit().putString(host, this.appConfig.get(host).toString()).commit();
        	}
        }
        	   // The version is stored a second time as "versionApp", which openExternalApp sends
        	   // with download requests.
        	   if (this.appConfig.containsKey("version")) {
        		   SharedPreferences.Editor pref = appContext.getSharedPreferences("CommSettings",Context.MODE_PRIVATE).edit();
        		   pref.putString("versionApp", this.appConfig.get("version").toString());
        		   pref.commit();
        	   } 

        	   if (this.appConfig.containsKey("BaseURL")) {	
        	   SharedPreferences.Editor pref = appContext.getSharedPreferences("CommSettings",Context.MODE_PRIVATE).edit();
        	   String appBaseURL = ((StringValue)this.appConfig.get("BaseURL")).toString();
        	   StringBuilder oauthBaseURL = new StringBuilder(appBaseURL);
        	   
        	   URI uri = null;

        	   try {

        	    uri = new URI(oauthBaseURL.toString());

        	   } catch (URISyntaxException e) {

        	    LogUtil.logException(e);

        	   }
        	   
        	   String hostURL;

        	   // Only the host survives, always with http; path, port and original scheme are
        	   // dropped. openExternalApp later swaps in https and appends BaseURLPort.
        	   hostURL = "http://" +  uri.getHost();

        	   //Extracting projectuserid 

        	   String baseURLPassed =  ((StringValue)this.appConfig.get("BaseURL")).toString();
        	   StringBuilder oauthUserBaseURL = new StringBuilder(baseURLPassed);
        	   String projectUserID = null;
        	   
        	   try {

             	  // The user id is the path segment right after "appexe/", and only when another
             	  // "/" follows it: a path of /appexe/abc/page yields "abc", while /appexe/abc
             	  // yields none.
             	  if (oauthUserBaseURL.toString().contains("appexe/")) {

             		 if (oauthUserBaseURL.toString().split("appexe/").length > 1) {

	        		     String baseURL[] = oauthUserBaseURL.toString().split("appexe/");

	        		     if (baseURL[1].contains("/")) {

	        			     if (baseURL[1].split("/").length > 1) {

	        				     String userID[] = baseURL[1].split("/");

	        				    projectUserID = userID[0];

	        			     }

	        		     }
        		     }

        	      }

        	  } catch (Exception e) {

        		   LogUtil.info("USERID", e.getMessage());

        	  }
        	  
        	   // With external storage the address from AppExeMain.serverUrl replaces the host
        	   // derived above.
        	   if (AppExeMain.hasExternalStorage) {
        		   pref.putString("BaseURL", AppExeMain.serverUrl);
        	   } else {
        		   pref.putString("BaseURL", hostURL);
        	   }
        	   if (projectUserID != null && !projectUserID.equalsIgnoreCase("")) {
        		   pref.putString("projectuserid", projectUserID);
               }
        	   
               pref.commit();
        	}
        	
        	
        	// A non-empty "UserName" is committed after the BaseURL block, so it overwrites any
        	// projectuserid taken from the path.
        	if (this.appConfig.containsKey("UserName")) {	

               	String userID = PageUtils.getFormValue(appConfig, "UserName");

               	SharedPreferences.Editor pref = appContext.getSharedPreferences("CommSettings",Context.MODE_PRIVATE).edit();

                 if (userID != null && !userID.equalsIgnoreCase("")) {

               	  pref.putString("projectuserid", userID);

               	  	pref.commit();

            	  }

            	}
        	
            String baseURLPort;
            String ssoEnable;
            
            // The port defaults to "443" and SSO to "false"; both are stored only when the port
            // value is non-empty.
            if (this.appConfig.containsKey("port")) {	
            	
            	baseURLPort = PageUtils.getFormValue(appConfig, "port");
            	
            } else {
            	
            	baseURLPort = "443";
            }
            
            if (this.appConfig.containsKey("ssoEnable")) {	
            	
            	ssoEnable = PageUtils.getFormValue(appConfig, "ssoEnable");
            	
            } else {
            	
            	ssoEnable = "false";
            }
            
          	SharedPreferences.Editor pref = appContext.getSharedPreferences("CommSettings",Context.MODE_PRIVATE).edit();

            if (baseURLPort != null && !baseURLPort.equalsIgnoreCase("")) {

          	  pref.putString("BaseURLPort", baseURLPort);
          	  if (ssoEnable != null && !ssoEnable.equalsIgnoreCase("")) {
          		  pref.putString("ssoEnable", ssoEnable);
              }
          	  
          	  pref.commit();
          	  
        	}
            
            
            if (ssoEnable.equalsIgnoreCase("true")) {

          	  String oauthConfig = null, scope = "";

          	  // appstate picks the config block holding the scope: development reads
          	  // "AdidStagingDetails", release reads "AdidProductionDetails".
          	  if (appstate != null && appstate.equalsIgnoreCase("development")) {

          		  oauthConfig = "AdidStagingDetails";

          	  } else if (appstate != null && appstate.equalsIgnoreCase("release")) {

          		  oauthConfig = "AdidProductionDetails";

          	  } 

          	  if (oauthConfig != null) {
          		  
          		 if (this.appConfig.containsKey(oauthConfig)) {
          			 
          			  JsonObject details = (JsonObject)this.appConfig.get(oauthConfig);
          			  
          			  if (details.containsKey("scope")) {
          				  
                  		scope = details.get("scope").toString();
                  		
                  		String ch = " "; 
	    			   	
	    			   	if (!scope.contains(" ")) {
	    			   		if (scope.contains(" ")) {
	    			   			ch = ",";
	    			   		} else {
	    			   			ch = "";
	    			   		}
	    			   	}
	    			  
	    			   	if (!ch.equalsIgnoreCase("")) {
	    			   		
			    			String[] scopes = scope.trim().split(ch);

			    			String[] fullScopes = new String[scopes.length];

			    			for (int i = 0; i < scopes.length; i++) {

								String fullScope = "https://graph.microsoft.com/" + scopes[i].trim();

								fullScopes[i] = fullScope;

				    		}
	    			   	}
          			  }
                  	
          		 }
            } 

          }

               // The value goes under "DbId", a key spelled differently from the config's "DBId",
               // and only when non-empty.
               if (this.appConfig.containsKey("DBId")) {	
              	String dbId = PageUtils.getFormValue(appConfig, "DBId");

             	SharedPreferences.Editor dbIdPref = appContext.getSharedPreferences("CommSettings",Context.MODE_PRIVATE).edit();

               if (dbId != null && !dbId.equalsIgnoreCase("")) {

              	  dbIdPref.putString("DbId", dbId);

              	dbIdPref.commit();

            	}

             }
               // A null form value becomes the string "null", matching how title is handled below.
               if (this.appConfig.containsKey("ProjectName")) {
               	String projectName = PageUtils.getFormValue(appConfig, "ProjectName");
               	this.projectName = projectName;
               	this.projectName = projectName == null ? "null": projectName;

               }
           	  
               // This title is what getTitle returns; getAppName returns appTitle from
               // localization loading instead.
               if (this.appConfig.containsKey("Title")) {
               	String appTitle = PageUtils.getFormValue(appConfig, "Title");
               	this.title = appTitle;
               	this.title = appTitle == null ? "null": appTitle;

               }
            // Each entry with a "key" adds a placeholder variable, with "" when "value" is
            // missing; an exception stops at that entry, and entries already added stay.
            if(appConfig.get("appVariables") != null) {
                try {                    
                    ActionList actionList = (ActionList)appConfig.get("appVariables");
                    if(actionList.size() > 0) {
                        for(int i = 0; i < actionList.size();i++) {
                            JsonObject temp =(JsonObject) actionList.get(i);
                            if(temp.containsKey("key")) {
                                if(temp.containsKey("value")){
                                    PlaceholderResolver.variables.put(temp.get("key").toString(),temp.get("value").toString());
                                }
                                else
                                {
                                	PlaceholderResolver.variables.put(temp.get("key").toString(),"");
                                }
                            }
                        }
                    }
                } catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
	  }
    
    	/*
    	 * Load default localization.
    	 */
    	private void loadLocalization() {
    		// The saved choice from setLocale wins; with no saved value the device's language code
    		// is used.
    		this.localeCode = AppExeMain.getInstance()
            		.getSharedPreferences("CommSettings",Context.MODE_PRIVATE)
            		.getString("projectlocale", null);
            this.localeCode = this.localeCode == null ? Locale.getDefault().getLanguage() : this.localeCode;
            
            // appTitle comes from the ResourceCache data "apptitle" and also names the
            // localization file, for example "Demo" with "fr" gives "Demo_fr.plist".
            String appTitle = PageUtils.getFormValue(ResourceCache.getInstance().getData(), "apptitle");
    		this.appTitle = appTitle;
    		this.appTitle = appTitle == null ? "null" : appTitle;

            StringValue resolvedName = null;
            try {
            	resolvedName = ResourceCache.getInstance().copyAsset(new StringValue(this.appTitle + "_" + this.localeCode+".plist"), true);
            } catch(Exception exp) {
                //ignore plist not available
            }
            // A missing or unreadable file leaves localization as it was, null on a first load,
            // and translate then passes keys through.
            if(resolvedName != null) {
              try {
            	  localization = (JsonObject)JsonParser.parse(this.appContext.getFileStreamPath(resolvedName.toString()));
              } catch(Exception e) {
            	  //ignore plist not available
              }
            }
    	}

        /**
         * Returns the localized text for a key, or the key itself when no localization applies.
         */
        public String translate(String key) {
            if(localization == null) return key;
            // English returns keys unchanged even when an English file was loaded.
            if(localeCode.equalsIgnoreCase("en")) return key;
            // Example: with localeCode "fr" and a table holding "Save", its form value is
            // returned; an absent key comes back as itself.
            return localization.containsKey(key) ? PageUtils.getFormValue(localization, key) : key;
        }
    	
        /**
         * Accessor for Application Configuration.
         * @return Application Configuration Object.
         */
        public JsonObject getConfig() {
            return this.appConfig;
        }

        /**
         * Accessor for Project Name defined as ID by developer.
         * @return Project Name defined as Id by developer.
         */
        public String getProjectName() { return this.projectName; }

        /**
         * Accessor for display density.
         * @return Display density of Device.
         */
	    public float getDensity() {
	    	return density;
	    }
        
        /**
         * Accessor for Current Tab index.
         * @return Current Tab Index in UI View.
         */
        public int getTabIndex() {
            return tabIndex;
        }
        
    /*
     * Utility Method to check whether the app supports this device type.
     */
	public boolean isConfigLoaded() {
        // Builder mode 1 accepts every device; otherwise deviceType must be "both", or "phone" on
        // a phone, or "tablet" on a device without a phone type.
        if(AppMgr.getInstance().getBuilderMode() == 1) return true;
        if(deviceType.equalsIgnoreCase("both")) return true;
        if (deviceType.equalsIgnoreCase("phone") && isPhone) return true ;
        if(deviceType.equalsIgnoreCase("tablet") && !isPhone) return true;
        return false;
    }
	
	/*
     * Accessor for determining push as enabled or disabled.
     * @return true -> enabled, false ->disabled.
     */
    public boolean isPushNotificationEnabled() {
        // Reflects the last load; it stays false when the config has no "pushNotification" key.
        return pushEnabled;
    }
	
    /*
     * Utility method to open link in third party App or Chrome. Exe links are resolved into a download request first.
     * @param link  link to open.
     * @param isExe attempt to resolve link as download request. 
     * @return 1 when the link was opened, -1 otherwise.
     * @throws Exception
     */
	public int openExternalApp(String link, boolean isExe) throws Exception {
		// Links are matched by substring in a fixed order, and the first match wins: "youtube",
		// "skype", "calshow", "facebook", "sms", then a "tel:" prefix and "mailto". Any other link
		// goes through the browser path at the end.
		if(link.contains("youtube")) {
        	Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(link));
            intent.setPackage("com.google.android.youtube");
            Intent intentChooser = Intent.createChooser(intent, "select an application");
    		try {
    			// A failure to start the chooser returns -1 rather than throwing.
    			AppExeMain.getInstance().startActivityForResult(intentChooser, 1);
    		} catch(Exception exp) {
    			return -1;
    		}
    		return 1;
        } else if(link.contains("skype")) {
	            Intent intentSkype = new Intent(Intent.ACTION_VIEW);
		        intentSkype.setClassName("com.skype.raider","com.skype.raider.Main");
                intentSkype.setData(Uri.parse(link));
                intentSkype = Intent.createChooser(intentSkype, "select an application");
                try {
        			AppExeMain.getInstance().startActivityForResult(intentSkype, 1);
        		} catch(Exception exp) {
        			return -1;
        		}
               return 1;
        } else if(link.contains("calshow")) {
            // The calendar branch ignores the link's content and opens a chooser for an event edit
            // with fixed title, description and times.
            Intent intentCal = new Intent(Intent.ACTION_EDIT);
            intentCal.setType("vnd.android.cursor.item/event");
            intentCal.putExtra("title", "Check Time");
            intentCal.putExtra("description", "Some description");
                Calendar beginCal = new GregorianCalendar(2013, 0, 31 , 13, 30);
        Calendar endCal = new GregorianCalendar(2013, 0, 31 , 14, 30);
            intentCal.putExtra("beginTime", beginCal.getTimeInMillis());
                intentCal.putExtra("endTime", endCal.getTimeInMillis());
            intentCal = Intent.createChooser(intentCal, "select an application");
                try {
        			AppExeMain.getInstance().startActivityForResult(intentCal, 1);
        		} catch(Exception exp) {
        			return -1;
        		}
               return 1;
        } else if(link.contains("facebook")) {
        	   Intent intentFB = new Intent(Intent.ACTION_VIEW);
               // The bare "fb:" scheme is tried first; when no activity resolves it, a thrown
               // ActivityNotFoundException drops into the retry that uses the original link.
               intentFB.setData(Uri.parse("fb:"));
               Intent chooserFB = Intent.createChooser(intentFB, "select an application");
               try {
                    if (intentFB.resolveActivity(AppExeMain.getInstance().getPackageManager()) == null) {
                        throw new ActivityNotFoundException();
                    }
           		    AppExeMain.getInstance().startActivityForResult(chooserFB, 1);
                  } catch(ActivityNotFoundException exp) {
                        intentFB.setData(Uri.parse(link));
                        chooserFB = Intent.createChooser(intentFB, "select an application");
                        try {
           		             AppExeMain.getInstance().startActivityForResult(chooserFB, 1);
                        } catch(Exception exp1) {
                             return -1;
                        }
                       return 1;
                    } catch(Exception exp) {
           		      return -1;
          		    }
               return 1;
        } else if(link.contains("sms")) {
            Intent intentSMS = new Intent(Intent.ACTION_VIEW);
                intentSMS.setData(Uri.parse(link));
                Intent chooserSMS = Intent.createChooser(intentSMS, "select an application");
                try {
        			AppExeMain.getInstance().startActivityForResult(chooserSMS, 1);
        		  } catch(ActivityNotFoundException exp) {
                      // The retry uses the same link as the first attempt.
                      intentSMS.setData(Uri.parse(link));
                      chooserSMS = Intent.createChooser(intentSMS, "select an application");
                      try {
         		             AppExeMain.getInstance().startActivityForResult(chooserSMS, 1);
                      } catch(Exception exp1) {
                           return -1;
                      }
                     return 1;
                  }
  		              catch(Exception exp) {
    			              return -1;
    		           }
            return 1;
        } else if(link.trim().startsWith("tel:")) {
            // ACTION_DIAL opens the dialer with the number filled in and places no call; a failure
            // here propagates to the caller.
            Intent intent_call = new Intent(Intent.ACTION_DIAL);
            intent_call.setData(Uri.parse(link.trim()));
            AppExeMain.getInstance().startActivity(intent_call);
        	return 1;
        } else if(link.contains("mailto"))
        {
        	AppExeMain.getInstance().startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(link.trim())));
        	return 1;
        }
        // Without isExe, or without a "?" in the link, the link is opened unchanged.
        String copylink = link;
        if(isExe) {
	        if(link.contains("?")) {
	      	 String queryParams ="";
	      	 // Only the text between the first and second "?" is used as the query.
	      	 queryParams =  link.split("\\?")[1];
	      	 try {
	      		String[] queries = queryParams.split("&");
	      		JSONObject control = new JSONObject();
	      		for(int i = 0; i<queries.length;i++) {
	      			// "where" is cut out after "where=", so any "=" inside the condition survives;
	      			// other parameters keep only the text between their first and second "=", and
	      			// one with no "=" throws, which sends the outer catch back to the raw link.
	      			if(queries[i].indexOf("where") == 0) {
	      				String temp = queries[i];
	      				temp = temp.replace("where=","");
	      				control.put("where",temp);
	      			} else {
	      			String[] keyValue = queries[i].split("=");
	      			control.put(keyValue[0], keyValue[1]);
	      			}
	      		}
	      		String dataset;
        		String projectCode = "";
        		String projectId = "";
        		String reqdata = "";
        		JsonObject reqdataJT = new JsonObject();
                HashMap<String, String> parameters = new HashMap<String, String>();
        		// The "dbname" value only acts as a switch: the database name comes from the
        		// stored project id and state, for example id 12 in release gives "db_12_release".
        		if(control.has("dbname")) {
        	               	
        	         projectId =AppExeMain.getInstance()
        	        		.getSharedPreferences("CommSettings",Context.MODE_PRIVATE)
           			       .getString("projectid", "");
        	         
	             if(AppExeMain.getInstance().getSharedPreferences("CommSettings",Context.MODE_PRIVATE)
	            		 .getString("projectstate", "").equalsIgnoreCase("release")) {
	            		 projectCode = "_release";
	            	 } else {
	            		 projectCode = "";
	            	 }

	             reqdataJT.put("database",new StringValue("db_" + projectId + projectCode));
        		}
        		// The service name is fixed to "Beldevio" whatever the link says.
        		reqdataJT.put("servicename",new StringValue("Beldevio"));
        		if(control.has("tablename")) {
        			reqdataJT.put("table",new StringValue(control.get("tablename").toString()));
        		}
        		if(control.has("filename")) {
        			reqdataJT.put("filename",new StringValue(control.get("filename").toString()));
        		}
        		if(control.has("fields")) {
        		    reqdataJT.put("fields",new StringValue(control.get("fields").toString()));
        		}
        		if(control.has("where")) {
        			reqdataJT.put("where",new StringValue(control.get("where").toString()));
        		}
        		// The parameter map is only input to encryptParams; of its result just the
        		// "dataset" entry is used below.
        		parameters.put("llcommand", "sndmsg");
        		parameters.put("ak",
        				AppExeMain.getInstance().
        				getSharedPreferences("CommSettings", Context.MODE_PRIVATE).
        				getString("ak", ""));
        		parameters.put(
        				"command",
        				"remoteselect");
        		parameters.put("version",
        				AppExeMain.getInstance().
        				getSharedPreferences("CommSettings", Context.MODE_PRIVATE).
        				getString("versionApp", ""));
        		parameters.put("os",
                        "android");
        		try {
                    reqdata = CommMgrUtil.getInstance().toJson(reqdataJT).toString();
                    parameters.put("dataset",reqdata);
        		} catch(Exception exp){
        			LogUtil.logException(exp);
        		}
                parameters.put("project_id",AppExeMain.getInstance().getSharedPreferences("CommSettings",Context.MODE_PRIVATE)
         			       .getString("projectid", ""));

        		dataset = HttpClient.getInstance().encryptParams(parameters).get("dataset");
        		// The encrypted dataset is URL-encoded as UTF-8 so it can go into the query
        		// string.
        		dataset = URLEncoder.encode(dataset, "UTF-8");
	      		String jwt_Token = null;
	      		if (AppExeMain.hasExternalStorage) {
	    			jwt_Token = TokenFetcher.getToken();
	    		}
	      		    String commUrl = AppExeMain.getInstance().getSharedPreferences("CommSettings",Context.MODE_PRIVATE).getString("BaseURL","").replace("http:","https:");
	      		    String baseURLPort = AppExeMain.getInstance().getSharedPreferences("CommSettings",Context.MODE_PRIVATE).getString("BaseURLPort", "");
	    	    	if (!baseURLPort.equalsIgnoreCase("")) {
	    	    		 commUrl += ":" + baseURLPort;
	    	    	}
	      		    String commonUrl = commUrl + "/" + "commapi";
	      		
	      		    // With external storage the API address from ConfigUtils replaces the one
	      		    // built from BaseURL.
	      		    if (AppExeMain.hasExternalStorage) {
	      		    	commonUrl = ConfigUtils.getValue("Comm", "apiURL");
	      		    }
	      		    
	      		    StringBuffer commQuery = new StringBuffer(commonUrl);
	    		    commQuery.append("/comaction/downloadCSVFile?");
	    		    commQuery.append("llcommand=sndmsg");
	    		    commQuery.append("&command=remoteselect");
	    		    commQuery.append("&ak="+AppExeMain.getInstance().getSharedPreferences("CommSettings",Context.MODE_PRIVATE).getString("ak", ""));
	    		    commQuery.append("&dataset="+ dataset);
	    		    commQuery.append("&project_id="+AppExeMain.getInstance().getSharedPreferences("CommSettings",Context.MODE_PRIVATE).getString("projectid", ""));
	    		    commQuery.append("&version="+AppExeMain.getInstance().getSharedPreferences("CommSettings",Context.MODE_PRIVATE).getString("versionApp", ""));
	    		    commQuery.append("&os=android");

	    				// The JWT is appended only with external storage, the same condition under
	    				// which it was fetched.
	    				if (AppExeMain.hasExternalStorage) {
	    					commQuery.append("&jwt-token=" + jwt_Token);
	    				}

	    		    copylink = commQuery.toString();
	      	   } catch(Exception exp) {
	      		exp.printStackTrace();
	      		// Any failure while building the request falls back to opening the original link.
	      		copylink = link;
	      	   }
	      	 	
	        }
        }
       	  Intent intent = new Intent(Intent.ACTION_VIEW);
          intent.setData(Uri.parse(copylink));
         
          // The intent is restricted to the browser package checked just below, so it is not
          // offered to other browsers.
          intent.setPackage("com.android.chrome");
          boolean isAppInstalled;
          try {
              MAMPackageManagement.getPackageInfo(AppExeMain.getInstance().getPackageManager(), "com.android.chrome", 0);
              isAppInstalled = true;
          } catch (PackageManager.NameNotFoundException e) {
              isAppInstalled = false;
          }
          // When that package is missing, an info dialog offers its store page and the method
          // returns -1.
          if (isAppInstalled) {
          AppExeMain.getInstance().startActivity(intent);
          
          // A link carrying the logout redirect parameter also starts a new sign-in thread once
          // the browser is launched.
          if(copylink.contains("post_logout_redirect_uri=https://portal.example/auth/logout.html")) {
        	  AppExeMain.getInstance().startSignInThread(null);	  
          }
          } else {
            
            AlertDialog alertView = new MAMAlertDialogBuilder(AppExeMain.getInstance()).create();
	        	          
	        alertView.setTitle("Info");
	        
	        alertView.setMessage("Please download chrome to download the file");
	        alertView.setButton("OK", new DialogInterface.OnClickListener() {
	        	    @Override
	        	    public void onClick(DialogInterface dialog, int which) {
	        	        AppExeMain.getInstance().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.android.chrome")));
	        	    }
	        	});
	        
	        alertView.show();
            
            
            return -1;
	    }

          return 1;
    }
     
    /**
     * Method for laoding device definitions,declared inside plist inside DeviceDefs node.
     */
    public void loadDeviceDefs(  )
    {
    	// Both entries are optional; accelerometer settings go to MotionSensorManager and the
    	// timer definition to the manager created in load.
    	if(!this.appConfig.containsKey("DeviceDefs")) return;
    	JsonObject deviceDefs = (JsonObject)this.appConfig.get("DeviceDefs");
    	if(deviceDefs.containsKey("Accelerometer")) {
    		JsonObject accerlerometer = (JsonObject)deviceDefs.get("Accelerometer");
    		MotionSensorManager.getInstance().loadConfig(accerlerometer);
    	}
    	if(deviceDefs.containsKey("Timer"))
    	{
    		JsonObject timerDefinition = (JsonObject)deviceDefs.get("Timer");
    		timerManager.loadActions(timerDefinition);
    	}
    }

    /**
     * Expects "pnEvents" to be an object holding a "clicked" list; a missing "pnEvents" makes the
     * call throw.
     */
    public ActionList getNotificationActions() {
    	return (ActionList)((JsonObject)this.appConfig.get("pnEvents")).get("clicked");
    }

    
    public Locale getLocale() {
        return this.locale;
    }

    /**
     * Returns 1 when the locale's file is found and parsed, and -1 otherwise. On success the code
     * is saved as "projectlocale" so the next load uses it.
     */
    public int setLocale(String lCode) {
    	// localeCode changes before the load is tried, so a failed switch to "en" still makes
    	// translate return keys unchanged.
    	this.localeCode = lCode;
        int code = 1;
        String appTitle = PageUtils.getFormValue(ResourceCache.getInstance().getData(), "apptitle");
		this.appTitle = appTitle;
		this.appTitle = appTitle == null ? "null" : appTitle;

    	StringValue resolvedName = null;
        try {
        	resolvedName = ResourceCache.getInstance().copyAsset(new StringValue(this.appTitle + "_" + this.localeCode+".plist"), true);
        } catch(Exception exp) {
        	LogUtil.debug("No-plist-available", this.appTitle + "_" + this.localeCode+".plist " +exp.getMessage());
        }
        if(resolvedName != null) {
          try {
        	  localization = (JsonObject)JsonParser.parse(this.appContext.getFileStreamPath(resolvedName.toString()));
        	  SharedPreferences.Editor pref = this.appContext
        		.getSharedPreferences("CommSettings",Context.MODE_PRIVATE).edit();
                pref.putString("projectlocale", lCode);
                pref.commit();
                pref.apply();
          } catch(Exception e) {
        	   LogUtil.debug("localization-error",this.appTitle + "_" + this.localeCode+".plist " +e.getMessage());
        	  return -1;
          }
        } else {
        	// A null resolved name, from a missing file or a caught exception, leaves the previous
        	// table in place and reports -1.
        	return -1;
        }
    	return code;
    } 
    
    /**
     * Creates the private folders under dataDir that page files and the database are read from.
     */
    public void createDirectories() {
        new File(this.appContext.getApplicationInfo().dataDir + "/pages/").mkdir();
        new File(this.appContext.getApplicationInfo().dataDir + "/databases/").mkdir();
    }

    /**
     * Copies the given file into dataDir/pages/ under its own name; returns true on success, and
     * false after logging an IOException.
     */
    public  boolean loadDefFile(File assetLocation )
    {
        File file = new File(this.appContext.getApplicationInfo().dataDir + "/pages/");

            file.mkdir();

        File currentDatabase = null;
         currentDatabase = new File(this.appContext.getApplicationInfo().dataDir + "/pages/"+assetLocation.getName());
        try {
                PageUtils.copyFile(assetLocation, currentDatabase, this.appContext);
                return true;
            } catch (IOException e) {

                LogUtil.logException(e);
                return false;

            }
    }

    /**
     * Each element must be an ActionList; each goes to ActionMgr's handler as its own message with
     * arg1 set to 1, so they run later in queue order.
     */
    public void setPendingActions(ActionList  actionList) {
    	Value[] values = actionList.toArray();
    	for (int i = 0; i < values.length; i++) {
    		Message msg = Message.obtain();
			msg.obj = (ActionList)values[i];
			msg.arg1 = 1;
			ActionMgr.getInstance().getActionHandler().sendMessage(msg);
    	}
    }

    /**
     * Posts the lists exactly as setPendingActions does, one message per element with arg1 1,
     * without waiting for them to run.
     */
    public void runActions(ActionList  actionList) {
    	Value[] values = actionList.toArray();
    	for (int i = 0; i < values.length; i++) {
    		Message msg = Message.obtain();
			msg.obj = (ActionList)values[i];
			msg.arg1 = 1;
			ActionMgr.getInstance().getActionHandler().sendMessage(msg);
    	}
    }
    
    /**
     * Only status 1 is "release"; 0 and the unknown -1 both count as development.
     */
    public String getEnvironmentName()
    {
    	if(devStatus == 1)
    	{
    		return "release";
    	}
    	else
    	{
    		return "development";
    	}
    }
}
