/*
 * Asks the comm server to clear the stored auth key, then runs the caller's "success" or "error"
 * ActionList from data depending on the reply. The base URL is assembled from the CommSettings
 * preferences, and a Retrofit client is built for it on every call. The request is queued
 * asynchronously, so clearAk returns before any action runs. On an ACK the stored key is emptied
 * and CommMgr is flagged to need a new one, while an AK_Error NACK ends the session instead of
 * running actions.
 */
package com.beldevio.android.appexe.UIParts;

import retrofit2.converter.gson.GsonConverterFactory;
import android.content.Context;

import model.ActionList;
import model.JsonObject;
import com.beldevio.android.appexe.Actions.ActionExecutor;
import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.CommActionApi;
import com.beldevio.android.appexe.core.CommServerProtocol.CommMgr;
import com.beldevio.android.appexe.core.CommServerProtocol.CommMgrUtil;
import com.beldevio.android.appexe.utils.ConfigUtils;
import com.beldevio.android.appexe.utils.LogUtil;

import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class ClearAK {

    private static CommActionApi api;

    /**
     * All paths read data["success"] and data["error"] directly.
     */
    public static void clearAk(final JsonObject data, String OnStartMethod, String macro) {

        String baseAddress = null;

        try {
            baseAddress = AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("BaseURL", "");
            baseAddress = baseAddress.replaceFirst("^http://", "https://");
            String baseAddressPort = AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("BaseURLPort", "");
            baseAddressPort = (!baseAddressPort.equalsIgnoreCase("")) ? ":" + baseAddressPort : baseAddressPort;

                    String folderName = (AppExeMain.hasExternalStorage) ? ConfigUtils.getValue("Comm","apiURL") : "commapi";
            baseAddress = baseAddress + baseAddressPort + "/" + folderName + "/";

        } catch (Exception ex) {
            // If reading the settings throws, the error actions run and no request is made.
            ActionList errorAction = (ActionList) data.get("error");

            new ActionExecutor(errorAction).execute();
            return;
        }

        OkHttpClient httpClient = new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.MINUTES)
                .readTimeout(5, TimeUnit.MINUTES)
                .writeTimeout(5, TimeUnit.MINUTES).build();

        Retrofit.Builder builder1 = new Retrofit.Builder()
                .baseUrl(baseAddress)
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create());

        Retrofit retrofit1 = builder1.build();

        // get client & call object for the request
        api = retrofit1.create(CommActionApi.class);
        try {

            // ak and projectid come from the CommSettings preferences and are sent as text/plain
            // parts with the platform fixed to "android"; a null OnStartMethod is sent as an empty
            // string.
            String ak = AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("ak", "");
            String projectId = AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("projectid", "");


            MediaType mediaType = MediaType.parse("text/plain");

            RequestBody paramak = RequestBody.create(mediaType, ak);
            RequestBody paramplatform = RequestBody.create(mediaType, "android");
            RequestBody paramprojectId = RequestBody.create(mediaType, projectId);
            RequestBody paramclientid = RequestBody.create(mediaType, (OnStartMethod == null) ? "" : OnStartMethod);

            Call<ResponseBody> call;


            // macro is passed to the API method as its own argument, separate from the multipart
            // parts.
            call = api.clearAK(paramak, paramplatform, paramprojectId, paramclientid, macro);

            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    String result = null;
                    try {

                        // If reading the body throws, for example because the body is null, result
                        // stays null and the error actions run below.
                        result = response.body().string();
                        LogUtil.debug("clearAK Results:--> ", result);
                    } catch (Exception e) {

                    }
                    try {
                        if (result != null) {
                            JSONObject mainObject = new JSONObject(result);
                            // contains("ret") tests the raw text, not the key. Text that is not
                            // JSON already fails in the JSONObject constructor, and a missing
                            // "ret" key makes getString throw; either way the catch runs the error
                            // actions.
                            if (result.contains("ret") == true) {
                                String message = mainObject.getString("ret");
                                // An ACK counts only with a non-empty retdic; an ACK with an empty
                                // retdic falls through to the error branch.
                                if (message.equalsIgnoreCase("ACK") && mainObject.getJSONObject("retdic").length() > 0) {
                                    try {
                                        // A failure while clearing the stored key is swallowed, so
                                        // the success actions still run.
                                        CommMgrUtil.getInstance().saveSetting("ak", "");
                                        CommMgr.getInstance().needAuthKey = true;
                                    }catch (Exception ex){

                                    }

                                    ActionList successAction = (ActionList) data.get("success");
                                    new ActionExecutor(successAction).execute();
                                } else if (message.equalsIgnoreCase("NACK")
                                        && mainObject.getJSONObject("retdic").optString("code").equalsIgnoreCase("AK_Error")) {
                                    // Any other NACK runs the error actions below.
                                    PageUtils.sendSessionExpire();
                                } else {
                                    ActionList errorAction = (ActionList) data.get("error");

                                    new ActionExecutor(errorAction).execute();

                                }

                            } else {
                                ActionList errorAction = (ActionList) data.get("error");

                                new ActionExecutor(errorAction).execute();

                            }
                        } else {
                            ActionList errorAction = (ActionList) data.get("error");

                            new ActionExecutor(errorAction).execute();

                        }

                    } catch (Exception e) {
                        ActionList errorAction = (ActionList) data.get("error");
                        new ActionExecutor(errorAction).execute();
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    // Network-level failures run the error actions before printing the stack
                    // trace.
                    ActionList errorAction = (ActionList) data.get("error");
                    new ActionExecutor(errorAction).execute();
                    t.printStackTrace();

                }
            });

        } catch (Exception e) {
            // Exceptions while building the request are only logged; in that case no action list
            // runs and no callback is queued.
            LogUtil.debug("ClearAK", e.getMessage());
        }


    }
}
