/*
 * Links the app to a wearable-activity account through a three-step OAuth flow and imports the
 * returned activities into a local table. The constructor reads the action inputs (device, start
 * time, table), resolving page placeholders, and builds the endpoint URLs from stored comm
 * settings. connect() reuses a user token kept in shared preferences; otherwise it posts for a
 * request token, shows a WebView dialog for the user to confirm, and on the callback URL trades
 * the verifier for a user token that it stores. With a user token, an AsyncTask reads the wellness
 * stream, keeps activities that started after the start time, and on the UI thread saves each one
 * and then runs the success actions. The steps share fields such as oauthToken, oauthSecret and
 * dialog, so exchangeUserToken relies on exchangeOauthToken having run first on the same instance.
 */
package com.beldevio.android.appexe.core;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.microsoft.intune.mam.client.app.MAMDialog;
import com.microsoft.intune.mam.client.widget.MAMWebView;
import com.beldevio.android.appexe.Actions.ActionExecutor;
import com.beldevio.android.appexe.MyApplication;
import com.beldevio.android.appexe.core.CommServerProtocol.CommMgrUtil;
import com.beldevio.android.appexe.core.pages.PageContext;
import com.beldevio.android.appexe.utils.ConfigUtils;
import com.beldevio.android.appexe.utils.LogUtil;
import com.beldevio.android.appexe.utils.TokenFetcher;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import model.ActionList;
import model.JsonObject;
import model.StringValue;

public class GarminApiIntegration {
    private JsonObject inputs;
    private JsonObject outputs;
    private String appHost;
    private String serverUrl;
    private String requestTokenUrl = null;
    private String accessTokenUrl = null;
    private String authorizeUrl = null;
    private String wellnessUrl = null;
    private String oauthToken = null;
    /**
     * Placeholders stay inside the URL templates until String.replace swaps in the real request
     * token or user token.
     */
    private String oauthTokenPlaceholder = "__OAUTHTOKEN__";
    private String userTokenPlaceholder = "__USERTOKEN__";
    private String oauthSecret = null;
    private String userToken = null;
    private String userSecret = null;
    private Context context = null;
    private WebView webView = null;
    private GarminDialog dialog;
    private PageContext pageData;
    private String device;
    private String startDateTime;
    private String tableName;
    /**
     * Expects the inputs to carry "device", "startdatetime" and "table", and the outputs to carry
     * the "success" and "error" action lists used by runResultAction.
     */
    public GarminApiIntegration(JsonObject inputs, JsonObject outputs) {

        this.inputs = inputs;
        this.outputs = outputs;

        pageData = PageUtils.getCurrentPage();

        appHost = "https://app.example";
        serverUrl = AppExeMain.getInstance().getSharedPreferences("CommSettings", 0).getString("BaseURL", "") + (AppExeMain.hasExternalStorage ? "/" + ConfigUtils.getValue("MobServer", "apiURL") : "");
        if (serverUrl.startsWith("http:")) {
            serverUrl = serverUrl.replace("http", "https");
        }

        requestTokenUrl = serverUrl + "/garmin/requestToken";
        accessTokenUrl = serverUrl + "/garmin/accessToken";
        // The confirm page gets its request token later in exchangeOauthToken. Its callback points
        // at appHost, which is what isCallbackUrl matches when the WebView comes back.
        authorizeUrl = AppExeMain.getInstance().getSharedPreferences("CommSettings", 0).getString("garminConnectURL", "https://connect.garmin.com") + "/oauthConfirm?oauth_token=" + oauthTokenPlaceholder +
                "&oauth_callback=" + appHost + "/hnw/index.html";
        // This template already has a query string, which is why startEventStream appends its
        // token with "&" rather than "?".
        wellnessUrl = serverUrl + "/garmin/wellness?id=" + userTokenPlaceholder + "&type=activities";

        context = AppMgr.getInstance().getContext();

        // A value holding a placeholder is resolved against the current page's data; the same step
        // is repeated for the start time and the table name.
        device = inputs.get("device").toString();
        if (PageUtils.containsDatePlaceholder(device)) {
            device = PageUtils.resolveValue(pageData.getPageData(), device, null);
        }


        if (device == null || device.trim().equalsIgnoreCase("")) {
            // Nothing is done when no device is selected.
        }

        startDateTime = inputs.get("startdatetime").toString();
        if (PageUtils.containsDatePlaceholder(startDateTime)) {
            startDateTime = PageUtils.resolveValue(pageData.getPageData(), startDateTime, null);
        }
        tableName = inputs.get("table").toString();
        if (PageUtils.containsDatePlaceholder(tableName)) {
            tableName = PageUtils.resolveValue(pageData.getPageData(), tableName, null);
        }
    }
    /**
     * Returns epoch milliseconds, not seconds, because it returns Date.getTime() directly, and it
     * uses the device's default time zone. Any parse failure leaves 0, and readEventStream treats
     * 0 as "no start time", so it saves no activity at all.
     */
    private long parseStartTime(String dateTime){
        long startTimeInSec = 0;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        Date date = null;
        try {
            date = sdf.parse(dateTime);
            startTimeInSec = date.getTime();

        } catch (ParseException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return startTimeInSec;
    }

    /**
     * Compares only the scheme and host with appHost and ignores path and query, so any page on
     * that host counts as the callback.
     */
    private boolean isCallbackUrl(String url) {
        Uri page = Uri.parse(url);
        Uri callback = Uri.parse(appHost);
        return callback.getScheme() != null && callback.getScheme().equalsIgnoreCase(page.getScheme())
                && callback.getHost() != null && callback.getHost().equalsIgnoreCase(page.getHost());
    }

    /**
     * Picks the "success" or "error" action list from the outputs and runs it through an
     * ActionExecutor.
     */
    private void runResultAction(boolean isSuccess)
    {

        ActionExecutor actionExecutor = null;

        if (isSuccess)
        {
            ActionList successActions = (ActionList) this.outputs.get("success");
            actionExecutor = new ActionExecutor(successActions);
        }
        else
        {
            ActionList errorActions = (ActionList) this.outputs.get("error");
            actionExecutor = new ActionExecutor(errorActions);
        }
        actionExecutor.execute();
    }

    /**
     * Runs the blocking GET on the executor passed in by startEventStream. Parsing and the
     * UI-thread dispatch happen inside readEventStream, so the task returns the raw text, or null
     * when the connection fails.
     */
    public class SseFetchTask extends AsyncTask {

        String url;
        SseFetchTask(String url) {
            this.url = url;
        }
        @Override
        protected Object doInBackground(Object[] objects) {
            String message;
            try {
                URL url = new URL(this.url);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                // getResponseCode sends the request, so the status is logged before the body is
                // read.
                LogUtil.verbose("SSE","http response: " + urlConnection.getResponseCode());

                InputStream in = new BufferedInputStream(urlConnection.getInputStream());


                return readEventStream(in);

            }catch( MalformedURLException me ) {
                message = me.getMessage();
            }
            catch( IOException e ) {
                LogUtil.debug("SSE activity", "Error on url openConnection: " + e.getMessage());
                message = e.getMessage();
            }
            LogUtil.debug("ACTIVITIES-DATA-CALL", message);
            return null;
        }
    }

    /**
     * Turns epoch milliseconds into the same "yyyy-MM-dd HH:mm:ss" pattern that parseStartTime
     * reads.
     */
    private String formatTimestamp(long timestamp){
        Calendar cal = Calendar.getInstance(Locale.ENGLISH);
        cal.setTimeInMillis(timestamp);
        String date = DateFormat.format("yyyy-MM-dd HH:mm:ss", cal).toString();
        return date;
    }

    /**
     * Maps one activity onto the columns activity, activitydate, speed, activityduration,
     * caloriesburnt, stepswalked and distance. A missing or empty source field leaves its column
     * out, except stepswalked, which defaults to "0". Insert failures are only logged, so the
     * caller still runs the success actions.
     */
    private void saveActivity(JsonObject actity){

        JsonObject jsonObject1 = new JsonObject();


        if(actity.containsKey("activityType")) {
            if (!actity.get("activityType").toString().equalsIgnoreCase("")) {
                String value = actity.get("activityType").toString();
                // Known upper-case types become title case, and any other type is stored exactly
                // as received.
                if (value.equalsIgnoreCase("WALKING"))
                    value = "Walking";
                else if (value.equalsIgnoreCase("CYCLING"))
                    value = "Cycling";
                else if (value.equalsIgnoreCase("RUNNING"))
                    value = "Running";
                else if (value.equalsIgnoreCase("SWIMMING"))
                    value = "Swimming";
                else if (value.equalsIgnoreCase("GOLF"))
                    value = "Golf";
                else if (value.equalsIgnoreCase("TENNIS"))
                    value = "Tennis";

                jsonObject1.put("activity", new StringValue(value));
            }
        }


        if(actity.containsKey("startTimeInSeconds")) {
            if (!actity.get("startTimeInSeconds").toString().equalsIgnoreCase("")) {

                // Appends "000" to turn seconds into milliseconds, so "1500" becomes 1500000 ms
                // before formatting.
                String dateVal = formatTimestamp(Long.parseLong("" + actity.get("startTimeInSeconds").toString() + "000"));

                jsonObject1.put("activitydate", new StringValue(dateVal));
            }
        }

         if(actity.containsKey("avgSpeedInKmpH")) {
            if (!actity.get("avgSpeedInKmpH").toString().equalsIgnoreCase("")) {
                jsonObject1.put("speed", actity.get("avgSpeedInKmpH"));
            }


        }

        if(actity.containsKey("durationInMinutes")) {
            if (!actity.get("durationInMinutes").toString().equalsIgnoreCase("")) {
                // Parsing to float and back normalises the text, so "30" is stored as "30.0".
                float durationInMin = Float.parseFloat(actity.get("durationInMinutes").toString());

                jsonObject1.put("activityduration", new StringValue(String.valueOf(durationInMin)));
            }


        }

        if(actity.containsKey("kiloCalories")) {
            if (!actity.get("kiloCalories").toString().equalsIgnoreCase("")) {
                jsonObject1.put("caloriesburnt", actity.get("kiloCalories"));
                // This also removes kiloCalories from the caller's activity object.
                actity.remove("kiloCalories");
            }


        }

        // Reads "stepswalked" from the activity itself and stores "0" when it is absent or empty.
        if (actity.containsKey("stepswalked") == false || actity.get("stepswalked").toString().equalsIgnoreCase("")) {
            jsonObject1.put("stepswalked", new StringValue("0"));
        } else {
            jsonObject1.put("stepswalked", actity.get("stepswalked"));
        }


        if(actity.containsKey("distanceInMeters")) {
            if (!actity.get("distanceInMeters").toString().equalsIgnoreCase("")) {
                jsonObject1.put("distance", actity.get("distanceInMeters"));
            }
        }

        try {
            LogUtil.debug("DATA", jsonObject1.toString());
            DbManager.getInstance().insertRecord(tableName, jsonObject1);
        }
        catch (Exception e){
            LogUtil.debug("ACTIVITIES-DATA-CALL-INSERT", e.getMessage());
        }

    }

    /**
     * The comparison is strict, so an activity that starts exactly at the start time is not
     * counted as after it.
     */
    private boolean isAfter(long startTime, long activityTime) {
        Locale locale = Locale.ENGLISH;
        Calendar startCal, endCal = null;
        startCal = Calendar.getInstance(locale);
        startCal.setTimeInMillis(startTime);

        endCal = Calendar.getInstance(locale);
        endCal.setTimeInMillis(activityTime);
        return endCal.after(startCal);
    }

    /**
     * Casts the collected map back to HashMap and saves every entry. It then runs the success
     * actions whether or not anything was saved.
     */
    private void processActivities(Object data) {

        HashMap hashMap = (HashMap) data;
        if(hashMap.size() > 0) {

            Iterator it = hashMap.entrySet().iterator();
            JsonObject tlist = null;
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                tlist = (JsonObject) entry.getValue();
                LogUtil.debug("DEV-Record", tlist.toString());

                saveActivity(tlist);


            }

        }
        runResultAction(true);
    }

    /**
     * Joins the lines with no separators, then takes the text between the first and second "data:
     * " markers. For example, "event: adata: {...}" yields "{...}". Text without any marker is
     * returned without any action running.
     */
    private String readEventStream (InputStream in ) {
        Map testMap = new HashMap();
        JsonObject retData = null;
        StringBuffer garminData = new StringBuffer();
        BufferedReader reader = null;
        reader = new BufferedReader(new InputStreamReader(in));
        String line;
        try {
            while ((line = reader.readLine()) != null){
                LogUtil.verbose("ServerSentEvents", "SSE event: " + line);
                garminData.append(line);
            }
        } catch (EOFException e) {
            LogUtil.debug("ACTIVITIES-DATA-CALL-EOF", e.getMessage());
        }
        catch (IOException e) {
            LogUtil.debug("ACTIVITIES-DATA-CALL-IOEXCEP", e.getMessage());
            return null;
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            JSONArray jsonArray = null;
            if(garminData.toString().contains("data: ")) {

                String val = garminData.toString().split("data: ")[1];

                // "no data found" runs the success actions with nothing saved, while "no user
                // found" only shows a toast and runs neither action list.
                if(val.toLowerCase().trim().contains("no data found")){

                    AppExeMain.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            runResultAction(true);

                        }
                    });

                }
                else if(val.toLowerCase().trim().contains("no user found")){

                    AppExeMain.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, "NO user found case", Toast.LENGTH_SHORT).show();
                        }
                    });

                }
                else {
                    String tstVal = val.trim();
                    // The payload must be a JSON object. Only its "activities" array is read, and
                    // a JSON error is logged with no action run.
                    JSONObject jsonObject = new JSONObject(tstVal);
                    if (jsonObject.has("activities")) {
                        jsonArray = jsonObject.getJSONArray("activities");
                        if (jsonArray.length() > 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject actObj = jsonArray.getJSONObject(i);
                                retData = CommMgrUtil.toValueMap(actObj);
                                // parseStartTime is evaluated again for each activity, and
                                // activities without a start time are skipped.
                                if (actObj.has("startTimeInSeconds") && !actObj.getString("startTimeInSeconds").equalsIgnoreCase("")) {
                                    long setTime = parseStartTime(startDateTime);
                                    if (setTime > 0 && isAfter(setTime, Long.parseLong(actObj.getString("startTimeInSeconds") + "000"))) {
                                        // Keyed by the activity's place in the stream, so every
                                        // activity after the start is saved, in stream order.
                                        testMap.put(i, retData);
                                    }
                                }
                                LogUtil.verbose("TAG", actObj.toString());
                            }
                        }
                    }

                    // The saving and the actions run on the UI thread, even when the map is empty.
                    AppExeMain.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            processActivities(testMap);
                        }
                    });
                }

            }
        }
        catch (JSONException e){
            LogUtil.debug("ACTIVITIES-DATA-CALL-JSON-PARSE", e.getMessage());
        }
        // Returns the raw joined text even after a JSON error.
        return garminData.toString();
    }

    /**
     * Token requests run on a new thread because exchangeOauthToken blocks on the network; the
     * stream path uses its own executor.
     */
    public void connect() {

        String usertoken = getStoredUserToken();

        if (usertoken == null || usertoken.equalsIgnoreCase("")) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    exchangeOauthToken(requestTokenUrl);
                }
            }).start();
        } else {
            startEventStream(wellnessUrl.replace(userTokenPlaceholder,usertoken));
        }
    }

    /**
     * Returns null for both a missing and an empty stored token, so callers test only one case.
     */
    String getStoredUserToken()
    {
        String userToken = null;
        try {
            userToken = (AppMgr.getInstance().getContext()).getSharedPreferences("CommSettings", 0).getString("garminUserToken", "");
            if (userToken != null && !userToken.equalsIgnoreCase("")) {
                LogUtil.debug("USER-TOKEN", "stored token found");
            }
            else {
                userToken = null;
            }
        }
        catch ( Exception e) {
            LogUtil.debug("USER-TOKEN", "ISSUE IN READING");
        }
        return userToken;
    }
    /**
     * Appends the server token when hasExternalStorage is set, then starts SseFetchTask on the
     * shared application executor.
     */
    void startEventStream (String url) {
        String mobServerToken = null;

        if(AppExeMain.hasExternalStorage) {
            mobServerToken =  TokenFetcher.getToken();
        }
        String updatedUrl = url + ((mobServerToken != null)?"&jwt-token=" + mobServerToken: "");
        new SseFetchTask(updatedUrl).executeOnExecutor(MyApplication.getInstance().executor);
    }
    /**
     * Makes a blocking OkHttp call, so it must not run on the UI thread. It posts an empty body
     * and saves the returned oauthToken and oauthSecret in fields that the dialog callback later
     * reads. Failures are only printed, so neither action list runs.
     */
    void exchangeOauthToken(String url) {

        OkHttpClient client = new OkHttpClient();

        String mobServerToken = null;

        if(AppExeMain.hasExternalStorage) {
            mobServerToken =  TokenFetcher.getToken();
        }
        // "?" is used because requestTokenUrl has no query string of its own.
        String updatedUrl = url + ((mobServerToken != null)?"?jwt-token=" + mobServerToken: "");
        Request request = new Request.Builder()
                .url(updatedUrl)
                .post(RequestBody.create(null, new byte[0]))
                .build();

        try (Response response = client.newCall(request).execute()) {
            // A non-success status becomes an IOException, which the catch below handles like a
            // network failure.
            if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);

            // Get response body
            String responseString = response.body().string();
            JSONObject jsonObject = new JSONObject(responseString);
            oauthToken = jsonObject.getString("oauthtoken");
            oauthSecret = jsonObject.getString("oauthsecret");

            final String confirmUrl = authorizeUrl.replace(oauthTokenPlaceholder, oauthToken);
            // The dialog must be built on the UI thread, so control hops there with the confirm
            // URL.
            AppExeMain.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showAuthDialog(confirmUrl);
                }
            });

        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the request token, its secret and the verifier as form fields. It stores the returned
     * user token and secret under CommSettings so that connect() can skip OAuth next time, then
     * opens the activity stream.
     */
    void exchangeUserToken(String accessTokenUrl, String oauthToken, String oauthSecret, String oauthVerifier) {
        OkHttpClient client = new OkHttpClient();

        String mobServerToken = null;
        if(AppExeMain.hasExternalStorage) {
            mobServerToken =  TokenFetcher.getToken();
        }
        String url = accessTokenUrl + ((mobServerToken != null)?"?jwt-token=" + mobServerToken: "");
        RequestBody formBody = new FormBody.Builder()
                .add("k", oauthToken)
                .add("s", oauthSecret)
                .add("v", oauthVerifier)
                .build();

        Request request = new Request.Builder()
                .url(url)
                .post(formBody)
                .build();
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);
            String responseString = response.body().string();
            JSONObject jsonObject = new JSONObject(responseString);
            userToken = jsonObject.getString("usertoken");
            userSecret = jsonObject.getString("usersecret");

            // store it in shared prefs
            AppMgr.getInstance().getContext().getSharedPreferences("CommSettings", 0).edit().putString("garminUserToken", userToken).commit();
            AppMgr.getInstance().getContext().getSharedPreferences("CommSettings", 0).edit().putString("garminUserSecret", userSecret).commit();

            LogUtil.debug("AccessToken", "user token and secret received");

            // Closes the confirm dialog if it is still open; its dismiss listener clears
            // isGarminCalls.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            startEventStream(wellnessUrl.replace(userTokenPlaceholder, userToken));

        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Keeps the dialog in a field so that exchangeUserToken can close it once the token arrives.
     */
    void showAuthDialog(String url) {
        dialog = new GarminDialog(context, url);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.buildAndShow();
    }

    class GarminDialog extends MAMDialog {

        Context context;
        String url;

        public GarminDialog(Context context, String url) {
            super(context);
            this.context = context;
            this.url = url;
        }

        /**
         * Stacks the WebView and a Close button in a vertical layout. The WebView height is 700 dp
         * scaled to pixels, plus 5, minus 200; at density 2 that is 1400 + 5 − 200 = 1205 px.
         */
        void buildAndShow() {
            LinearLayout ll = new LinearLayout(context);
            ll.setOrientation(LinearLayout.VERTICAL);
            float scale = context.getResources().getDisplayMetrics().density;
            float[] dimensions = {350, 700};
            addContentView(ll, new FrameLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));

            FrameLayout.LayoutParams webvwParams = new FrameLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, // width
                    (int) (dimensions[1] * scale + 5f - 200f)); // height
            MAMWebView webview = new MAMWebView(context);
            webview.setVerticalScrollBarEnabled(false);
            webview.setHorizontalScrollBarEnabled(false);

            webview.setWebViewClient(new OAuthWebViewClient());
            webview.getSettings().setJavaScriptEnabled(true);
            webview.setInitialScale(1);
            webview.getSettings().setLoadWithOverviewMode(true);
            webview.getSettings().setUseWideViewPort(true);

            webview.getSettings().setAllowContentAccess(true);
            webview.getSettings().setDomStorageEnabled(true);

            webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            webview.getSettings().setDatabaseEnabled(true);

            webview.loadUrl(url);
            webview.setLayoutParams(webvwParams);
            ll.addView(webview);

            FrameLayout.LayoutParams borderParams = new FrameLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, // width
                    LinearLayout.LayoutParams.MATCH_PARENT);// height

            Button closeButton = new Button(context);
            closeButton.setText("Close");
            closeButton.setTextColor(Color.WHITE);
            closeButton.setTextSize(24);
            closeButton.setBackgroundColor(Color.TRANSPARENT);
            closeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    GarminDialog.this.dismiss();
                }
            });
            closeButton.setLayoutParams(borderParams);
            ll.addView(closeButton);

            // isGarminCalls stays true while the dialog is showing and is cleared by any
            // dismissal: Close, a successful exchange, or back.
            setCanceledOnTouchOutside(false);
            setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    AppExeMain.getInstance().isGarminCalls = false;
                }
            });
            this.show();
            AppExeMain.getInstance().isGarminCalls = true;
        }

        class OAuthWebViewClient extends WebViewClient {

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Scroll to the top of the page
                view.scrollTo(0, 0);
                // Acts only when both OAuth parameters are present and the page is on the callback
                // host.
                if (url.contains("oauth_token") && url.contains("oauth_verifier") && isCallbackUrl(url)) {
                    // parts[1] is everything after the marker, so "…&oauth_verifier=abc" yields
                    // "abc".
                    final String[] parts = url.split("oauth_verifier=");

                    // Wait briefly before requesting the access token
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    exchangeUserToken(accessTokenUrl, oauthToken, oauthSecret, parts[1]);
                                }
                            }).start();
                        }
                    }, 100);




                }
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }
        }
    }

    /**
     * A dialog button listener that only dismisses the dialog it belongs to.
     */
    static class DismissListener
    implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }
}
