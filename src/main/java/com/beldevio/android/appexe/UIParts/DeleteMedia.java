/*
 * Asks the comm server to delete a media item, then runs the ActionList under
 * data["actions"]["success"] or data["actions"]["error"] according to the reply. The base URL is
 * built from the CommSettings preferences, and a Retrofit client is created for it on each call.
 * One of two endpoints is used: a video deletion that sends the project user id, or
 * findMediaByType for any other media type. The call is asynchronous, so deleteMedia returns
 * before the actions run.
 */
package com.beldevio.android.appexe.UIParts;

import retrofit2.converter.gson.GsonConverterFactory;
import android.content.Context;

import model.ActionList;
import model.JsonObject;
import com.beldevio.android.appexe.Actions.ActionExecutor;
import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.core.CommActionApi;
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

public class DeleteMedia {

    private static CommActionApi api;

    public static void deleteMedia(String isAzureMedia, final JsonObject data, String Id, JsonObject params, String methodName) {

        String baseAddress = null;

        try {
            baseAddress = AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("BaseURL", "");
            baseAddress = baseAddress.replace("http://", "https://");
            String baseAddressPort = AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("BaseURLPort", "");
            baseAddressPort = (!baseAddressPort.equalsIgnoreCase("")) ? ":" + baseAddressPort : baseAddressPort;

                    String folderName = (AppExeMain.hasExternalStorage) ? ConfigUtils.getValue("Comm","apiURL") : "commapi";
            baseAddress = baseAddress + baseAddressPort + "/" + folderName + "/";


        } catch (Exception ex) {
            // The actions live one level down, under data["actions"]. If reading the settings
            // throws, the error list runs and no request is made.
            JsonObject actions = (JsonObject) data.get("actions");
            ActionList errorAction = (ActionList) actions.get("error");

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
            // ak, projectid and projectuserid are read from the CommSettings preferences, and
            // every part is sent as text/plain.
            String ak = AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("ak", "");
            String projectId = AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("projectid", "");
            String projectuserid = AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("projectuserid", "");


            MediaType mediaType = MediaType.parse("text/plain");

            RequestBody paramak = RequestBody.create(mediaType, ak);
            RequestBody paramplatform = RequestBody.create(mediaType, "android");
            RequestBody paramvideoName = RequestBody.create(mediaType, isAzureMedia);
            RequestBody paramImageid = RequestBody.create(mediaType, Id);
            RequestBody paramprojectId = RequestBody.create(mediaType, projectId);
            RequestBody paramprojectUserId = RequestBody.create(mediaType, projectuserid);


            Call<ResponseBody> call;

            // "video" is matched ignoring case, and only that path sends projectId and
            // projectuserid. Every other type sends the platform "android" and the type string
            // itself.
            if (isAzureMedia.equalsIgnoreCase("video")) {
                call = api.deleteVideoFromAzure(paramak, paramImageid, paramprojectId, paramprojectUserId, methodName);
            } else {
                call = api.findMediaByType(paramak, paramplatform, paramvideoName, paramImageid, methodName);
            }


            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    String result = null;
                    try {

                        // A body that cannot be read leaves result null, which runs the error
                        // actions.
                        result = response.body().string();
                        LogUtil.debug("delete media Results:--> ", result);
                    } catch (Exception e) {

                    }
                    try {
                        if (result != null) {
                            JSONObject mainObject = new JSONObject(result);
                            // Text that is not JSON already fails in the JSONObject constructor
                            // and reaches the catch. This raw-text check for "ret" only decides
                            // whether getString is tried.
                            if (result.contains("ret") == true) {
                                String message = mainObject.getString("ret");
                                // Success needs ret ACK and a non-empty retdic. Any NACK or empty
                                // retdic runs the error list, with no separate handling of
                                // auth-key errors.
                                if (message.equalsIgnoreCase("ACK") && mainObject.getJSONObject("retdic").length() > 0) {
                                    JSONObject retdic = mainObject.getJSONObject("retdic");
                                    JsonObject actions = (JsonObject) data.get("actions");
                                    ActionList successAction = (ActionList) actions.get("success");

                                    new ActionExecutor(successAction).execute();
                                } else {
                                    JsonObject actions = (JsonObject) data.get("actions");
                                    ActionList errorAction = (ActionList) actions.get("error");

                                    new ActionExecutor(errorAction).execute();

                                }

                            } else {
                                JsonObject actions = (JsonObject) data.get("actions");
                                ActionList errorAction = (ActionList) actions.get("error");

                                new ActionExecutor(errorAction).execute();

                            }
                        } else {
                            JsonObject actions = (JsonObject) data.get("actions");
                            ActionList errorAction = (ActionList) actions.get("error");

                            new ActionExecutor(errorAction).execute();

                        }

                    } catch (Exception e) {
                        JsonObject actions = (JsonObject) data.get("actions");
                        ActionList errorAction = (ActionList) actions.get("error");
                        new ActionExecutor(errorAction).execute();
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    // Network failures run the error list first, then print the stack trace.
                    JsonObject actions = (JsonObject) data.get("actions");
                    ActionList errorAction = (ActionList) actions.get("error");
                    new ActionExecutor(errorAction).execute();
                    t.printStackTrace();

                }
            });


        } catch (Exception e) {
            // Setup errors are only printed and logged; no action list runs and no callback is
            // queued.
            System.out.println("MainActivity.multipartExcelUpload " + e);
            LogUtil.debug("Excel Upload", e.getMessage());
        }
    }
}
