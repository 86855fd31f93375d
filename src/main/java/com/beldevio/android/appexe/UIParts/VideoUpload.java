/*
 * Uploads a local video file as a multipart request to a server found from stored settings or from
 * CommMgr, with ":8080/" appended. The action lists under actionContext's "actions" entry are run
 * as "success" or "error" depending on the outcome. Upload progress can drive a progress bar named
 * in data. The URL returned by the server is written into a label or edit text named in data. The
 * static uploadService is rebuilt on every call from the URL resolved for that call.
 */
package com.beldevio.android.appexe.UIParts;

import retrofit2.converter.gson.GsonConverterFactory;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Toast;

import com.beldevio.android.appexe.Actions.ActionExecutor;
import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.core.CommActionApi;
import com.beldevio.android.appexe.core.CommServerProtocol.CommMgr;
import com.beldevio.android.appexe.core.FileUploadBody;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.pages.PageContext;
import com.beldevio.android.appexe.utils.LogUtil;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

import org.json.JSONObject;

import model.ActionList;
import model.JsonObject;

public class VideoUpload {

    /**
     * Replaced on every uploadVideo call, so it always uses the base URL from the most recent
     * call.
     */
    private static CommActionApi uploadService;

    public static void uploadVideo(String videoPath, JsonObject actionContext, final JsonObject data, String contentType) {

        String baseUrl = null;
        // Releases at version 4.0 or later read the base URL from shared preferences, and earlier
        // releases use CommMgr's llcommUrl.
        int comparedValue = CommMgr.compareVersions(CommMgr.releaseVersion, "4.0");
        if (comparedValue >= 0) {
            try {
                SharedPreferences sharedPreferences = AppExeMain.getInstance().getSharedPreferences(
                        "CommSettings", Context.MODE_PRIVATE);

                baseUrl = sharedPreferences.getString("BaseURL", "");
                // An empty stored URL is turned into an exception so that the catch runs the error
                // actions and returns before any request is built.
                if (baseUrl.isEmpty()) {
                    throw new IllegalStateException("BaseURL not set");
                }
                baseUrl = baseUrl.replace("http", "http");
                baseUrl = baseUrl + ":8080/";
            } catch (Exception e) {
                new ActionExecutor((ActionList) ((JsonObject) actionContext.get("actions"))
                        .get("error")).execute();
                return;
            }
        } else {
            try {
                baseUrl = CommMgr.getInstance().llcommUrl;
                baseUrl = baseUrl + ":8080/";
            } catch (Exception e) {
                LogUtil.debug("MalformedURLException", "" + e);
                new ActionExecutor((ActionList) ((JsonObject) actionContext.get("actions"))
                        .get("error")).execute();
                return;
            }
        }

        //adding client options
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.MINUTES)
                .readTimeout(5, TimeUnit.MINUTES)
                .writeTimeout(5, TimeUnit.MINUTES)
                .build();

        uploadService =
                new Retrofit.Builder()
                        .baseUrl(baseUrl)
                        .client(okHttpClient)
                        .addConverterFactory(GsonConverterFactory.create())
                        .build()
                        .create(CommActionApi.class);


        try {

            File videoFile = new File(videoPath);

            FileUploadBody fileUploadBody = new FileUploadBody(videoFile, new FileUploadBody.ProgressListener() {
                @Override
                public void onStart() {

                }

                @Override
                public void onComplete() {

                }

                @Override
                public void onError() {

                }

                @Override
                public void onProgress(int percentage) {
                    Toast.makeText(AppExeMain.getInstance(), percentage + " ", Toast.LENGTH_SHORT).show();
                    final double progress = ((double) percentage) / 100;

                    try {
                        // Progress may be reported off the main thread, so the view update is
                        // posted to the UI thread.
                        AppExeMain.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(data != null){
                                    // The bar is updated only when data sets showprogress to
                                    // "true". refProgressUI names the progress view on the current
                                    // page.
                                    if (PageUtils.getFormValue(data, "showprogress").equalsIgnoreCase("true")) {
                                        ((MobProgressBar) PageUtils.getCurrentPage().findViewById(PageUtils.getViewId(PageUtils.getFormValue(data, "refProgressUI"))))
                                                .setProgressValue(String.valueOf(progress), PageUtils.getCurrentPage());
                                    }
                                }
                            }
                        });
                    }catch (Exception e){

                    }
                }
            });


            // MultipartBody.Part is used to send also the actual file name
            String filename = videoFile.getName();
            // The file goes in the "file" form field with its own file name, and the other form
            // fields travel as separate text parts.
            MultipartBody.Part vFile = MultipartBody.Part.createFormData("file", filename, fileUploadBody);

            // Credentials come from the CommSettings preferences and default to an empty string
            // when a key is absent.
            String mAppKey = AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("ak", "");
            String mProjectID = AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("projectid", "");
            String mProjectUserID = AppExeMain.getInstance().getSharedPreferences
                    ("CommSettings", Context.MODE_PRIVATE).getString("projectuserid", "");

            RequestBody videname = RequestBody.create(MultipartBody.FORM, filename);
            RequestBody appkey = RequestBody.create(MultipartBody.FORM, mAppKey);
            RequestBody projectID = RequestBody.create(MultipartBody.FORM, mProjectID);
            RequestBody projectUserID = RequestBody.create(MultipartBody.FORM, mProjectUserID);
            RequestBody receivedRequestID = RequestBody.create(MultipartBody.FORM, "1");


            final Call<ResponseBody> resultCall = uploadService.uploadVideoToAzure(appkey, videname, projectID, projectUserID, receivedRequestID, vFile, contentType);
            // enqueue sends the request asynchronously, so uploadVideo returns before any response
            // or failure callback runs.
            resultCall.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                    String contactServerReply = null;
                    try {
                        // If the body cannot be read, contactServerReply stays null and the later
                        // check sends the flow to the error actions.
                        contactServerReply = response.body().string();
                        LogUtil.debug("upload video Results:--> ", contactServerReply);
                    } catch (Exception e) {
                    }

                    try {
                        String generatedUrl = "";
                        // Failures while filling in the target view are only printed, so they
                        // never stop the success or error actions below.
                        try{
                            JSONObject jsonObject = new JSONObject(contactServerReply);

                            // The URL is taken only when ret is ACK and retdic has entries.
                            // Otherwise the target view receives an empty string.
                            if(contactServerReply.contains("ret")) {
                                if (jsonObject.getString("ret").equalsIgnoreCase("ACK") &&
                                        jsonObject.getJSONObject("retdic").length() > 0) {
                                    generatedUrl = jsonObject.getJSONObject("retdic").getString("url");
                                }
                            }
                            PageContext pageLayout = PageUtils.findPageView(PageUtils.getFormValue(data, "targetPage"));
                            View tempView = null;
                            if (data.containsKey("name")) {
                                String id = PageUtils.getFormValue(data, "name");
                                // The current page is used when targetPage names no page. tempView
                                // is looked up only when data has a name.
                                pageLayout = pageLayout == null ? PageUtils.getCurrentPage() : pageLayout;
                                tempView = pageLayout.getPageView().findViewById(PageUtils.getViewId(id));
                            }
                            // Exact class checks, so subclasses of these two views are not
                            // updated.
                            if(tempView.getClass().equals(MobLabelView.class)){
                                ((MobLabelView)tempView).applyValue(generatedUrl, PageUtils.getCurrentPage());
                            }
                            else if(tempView.getClass().equals(MobEditText.class)){
                                ((MobEditText)tempView).setTextFromData(generatedUrl, PageUtils.getCurrentPage());
                            }

                        } catch (Exception e){
                            e.printStackTrace();
                        }

                        // The reply is parsed a second time to choose the action list.
                        if (contactServerReply != null) {
                            JSONObject jsonObject = new JSONObject(contactServerReply);

                            if (contactServerReply.contains("ret")) {
                                // Success needs both an ACK and a non-empty retdic. Any other ret
                                // shows retdic's result text as a toast before the error actions
                                // run.
                                if (jsonObject.getString("ret").equalsIgnoreCase("ACK") &&
                                        jsonObject.getJSONObject("retdic").length() > 0) {
                                    new ActionExecutor((ActionList) ((JsonObject) actionContext.get("actions"))
                                            .get("success")).execute();

                                } else {

                                    String errorCodeMessage = jsonObject.getJSONObject("retdic").getString("result");
                                    Toast.makeText(AppExeMain.getInstance().getApplicationContext(), errorCodeMessage, Toast.LENGTH_SHORT).show();

                                    new ActionExecutor((ActionList) ((JsonObject) actionContext.get("actions"))
                                            .get("error")).execute();
                                }
                            } else {
                                new ActionExecutor((ActionList) ((JsonObject) actionContext.get("actions"))
                                        .get("error")).execute();
                            }
                        } else {
                            new ActionExecutor((ActionList) ((JsonObject) actionContext.get("actions"))
                                    .get("error")).execute();
                        }
                    } catch (Exception e) {

                        // A reply that is not valid JSON, or that lacks the keys read above, ends
                        // here and runs the error actions.
                        new ActionExecutor((ActionList) ((JsonObject) actionContext.get("actions"))
                                .get("error")).execute();
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    // Network or transport failures run the error actions before the stack trace
                    // is printed.
                    new ActionExecutor((ActionList) ((JsonObject) actionContext.get("actions"))
                            .get("error")).execute();
                    t.printStackTrace();
                }
            });

        } catch (Exception consumerListError) {
            // Failures while building the request are only logged here, and no error actions run.
            System.out.println("MainActivity.multipartVideoUpload " + consumerListError);
            consumerListError.printStackTrace();
        }
    }
}
