/*
 * Sends the stored access key, project id, platform name and a device token to the comm API's
 * updateAk endpoint, then runs the action lists attached to the given JSON data depending on the
 * outcome. The base URL is assembled from the CommSettings shared preferences, and a new Retrofit
 * client with five-minute timeouts is built for each call. The request is enqueued asynchronously:
 * an ACK with a non-empty retdic runs the success actions, a NACK with code AK_Error triggers
 * session expiry, and other responses and transport failures run the error actions.
 */
package com.beldevio.android.appexe.UIParts;

import android.content.Context;

import com.beldevio.android.appexe.Actions.ActionExecutor;
import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.core.CommActionApi;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.utils.ConfigUtils;
import com.beldevio.android.appexe.utils.LogUtil;

import java.util.concurrent.TimeUnit;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

import org.json.JSONObject;

import retrofit2.converter.gson.GsonConverterFactory;
import model.ActionList;
import model.JsonObject;

public class UpdateAK {

    /**
     * Replaced on every sendAk call, so it holds the service built for the most recent base URL.
     */
    private static CommActionApi apiService;


    public static void sendAk(JsonObject data, String devicetoken, String errorMessage) {
        String baseUrl = null;
        try {
            baseUrl = AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("BaseURL", "");
            // An http: scheme becomes https:; with a stored port of 8443 and no external storage
            // the URL then gets ":8443" and "/commapi/" appended, ending in "/" as Retrofit
            // requires of a base URL.
            baseUrl = baseUrl.replaceFirst("^http:", "https:");
            String urlPort = AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("BaseURLPort", "");
            if (!urlPort.equalsIgnoreCase("")) {
                urlPort = ":" + urlPort;
            }
            baseUrl = baseUrl + urlPort + "/" + (AppExeMain.hasExternalStorage ? ConfigUtils.getValue("Comm", "apiURL") : "commapi") + "/";
        } catch (Exception e2) {
            // If the settings cannot be read, the error actions run and no request is made.
            ActionList _Erractions = (ActionList) data.get("error");
            new ActionExecutor(_Erractions).execute();
            return;
        }


        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.MINUTES)
                .readTimeout(5, TimeUnit.MINUTES)
                .writeTimeout(5, TimeUnit.MINUTES)
                .build();

        apiService = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(CommActionApi.class);

        try {

            String ak = AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("ak", "");
            String projectid = AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("projectid", "");
            // Each field is sent as a text/plain part; errorMessage is passed to updateAk as a
            // plain String.
            RequestBody akBody = RequestBody.create(MediaType.parse("text/plain"), ak);
            RequestBody platformBody = RequestBody.create(MediaType.parse("text/plain"), "android");
            RequestBody projectidBody = RequestBody.create(MediaType.parse("text/plain"), projectid);
            RequestBody devicetokenBody = RequestBody.create(MediaType.parse("text/plain"), devicetoken);

            Call<ResponseBody> call = apiService.updateAk(akBody, platformBody, projectidBody, devicetokenBody, errorMessage);
            call.enqueue(new Callback<ResponseBody>() {

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {

                    // Network failures run the error actions.
                    ActionList _Erractions = (ActionList) data.get("error");
                    new ActionExecutor(_Erractions).execute();
                    t.printStackTrace();

                }

                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                    String results = null;

                    // A missing or unreadable body leaves results null, which leads to the error
                    // actions below.
                    try {
                        results = response.body().string();
                        LogUtil.debug("updateAK Results:--> ", results);
                    } catch (Exception e1) {
                    }

                    try {
                        if (results != null) {
                            JSONObject resultStr = new JSONObject(results);
                            // The raw text is checked for "ret" first; if the text contains it but
                            // the key is absent, getString throws and the catch runs the error
                            // actions.
                            if (results.contains("ret")) {
                                String ret = resultStr.getString("ret");
                                // ACK counts as success only when retdic holds at least one entry;
                                // an ACK with an empty retdic falls through to the error actions,
                                // and a missing retdic throws into the catch.
                                if (ret.equalsIgnoreCase("ACK") && resultStr.getJSONObject("retdic").length() > 0) {

                                    ActionList _Sucessactions = (ActionList) data.get("success");
                                    new ActionExecutor(_Sucessactions).execute();

                                } else if (ret.equalsIgnoreCase("NACK")
                                        && resultStr.getJSONObject("retdic").optString("code").equalsIgnoreCase("AK_Error")) {
                                    // Any other NACK runs the error actions below.
                                    PageUtils.sendSessionExpire();

                                } else {
                                    ActionList _Erractions = (ActionList) data.get("error");
                                    new ActionExecutor(_Erractions).execute();
                                }
                            } else {
                                ActionList _Erractions = (ActionList) data.get("error");
                                new ActionExecutor(_Erractions).execute();
                            }


                        } else {
                            ActionList _Erractions = (ActionList) data.get("error");
                            new ActionExecutor(_Erractions).execute();
                        }

                    } catch (Exception e) {
                        ActionList _Erractions = (ActionList) data.get("error");
                        new ActionExecutor(_Erractions).execute();
                    }


                }
            });

        } catch (Exception ex) {
            // Failures while building or enqueuing the request are only logged; no action list
            // runs.
            LogUtil.debug("UpdateAK", ex.getMessage());
        }


    }
}
