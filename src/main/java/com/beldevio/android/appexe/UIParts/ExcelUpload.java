/*
 * Uploads a local file as a multipart form to the comm server's remote-database endpoint. It sends
 * the target table, field records, project identifiers and optional log details taken from params.
 * The base URL depends on the server release, a Retrofit client with two-minute timeouts is built
 * per call, and the request is queued asynchronously. The reply decides whether data["success"] or
 * data["error"] runs; on success, processResult first copies the first returned row into the
 * current page's data. Most exits also dismiss AppExeMain's progress dialog.
 */
package com.beldevio.android.appexe.UIParts;

import retrofit2.converter.gson.GsonConverterFactory;
import android.content.Context;
import android.widget.Toast;

import model.ActionList;
import model.JsonObject;
import model.NumberValue;
import model.StringValue;
import com.beldevio.android.appexe.Actions.ActionExecutor;
import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.CommActionApi;
import com.beldevio.android.appexe.core.CommServerProtocol.CommMgr;
import com.beldevio.android.appexe.core.CommServerProtocol.CommMgrUtil;
import com.beldevio.android.appexe.core.FileUploadBody;
import com.beldevio.android.appexe.utils.ConfigUtils;
import com.beldevio.android.appexe.utils.LogUtil;

import java.io.File;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class ExcelUpload {

    private static CommActionApi api;

    public static void uploadExcel(String fileName, final JsonObject data, String methodName, JsonObject params, String onStart) {

        String baseAddress = null;

        // Servers at release 4.0 or later use the stored base URL, port and API folder. Older
        // servers use llcommUrl's base (port 8080) up to the API folder.
        if (CommMgr.compareVersions(CommMgr.releaseVersion, "4.0") >= 0) {
            try {
                baseAddress = AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("BaseURL", "");
                baseAddress = baseAddress.replaceFirst("^http://", "https://");
                String baseAddressPort = AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("BaseURLPort", "");
                baseAddressPort = (!baseAddressPort.equalsIgnoreCase("")) ? ":" + baseAddressPort : baseAddressPort;

                String folderName = (AppExeMain.hasExternalStorage) ? ConfigUtils.getValue("Comm","apiURL") : "commapi";
                baseAddress = baseAddress + baseAddressPort + "/" + folderName + "/";


            } catch (Exception ex) {
                // Like the later paths, this path reads data["error"] directly.
                ActionList errorAction = (ActionList) data.get("error");

                new ActionExecutor(errorAction).execute();
                if (AppExeMain.getInstance().progressDialog != null && AppExeMain.getInstance().progressDialog.isShowing()) {
                    AppExeMain.getInstance().progressDialog.dismiss();
                }
                return;
            }

        } else {
            try {
                // Keeps everything before "comaction/llcomm"; for example, "X/comaction/llcomm"
                // yields "X/". If the marker is absent, indexOf returns -1 and substring throws,
                // and a null llcommUrl throws too. Both cases reach the catch, which runs the
                // error actions.
                baseAddress = CommMgr.getInstance().llcommUrl;
                baseAddress = baseAddress.substring(0, baseAddress.indexOf("comaction/llcomm"));
            } catch (Exception e) {
                LogUtil.debug("MalformedURLException", "" + e);

                ActionList errorAction = (ActionList) data.get("error");

                new ActionExecutor(errorAction).execute();
                if (AppExeMain.getInstance().progressDialog != null && AppExeMain.getInstance().progressDialog.isShowing()) {
                    AppExeMain.getInstance().progressDialog.dismiss();
                }
                return;
            }
        }

        OkHttpClient httpClient = new OkHttpClient.Builder()
                .connectTimeout(2, TimeUnit.MINUTES)
                .readTimeout(2, TimeUnit.MINUTES)
                .writeTimeout(2, TimeUnit.MINUTES).build();

        Retrofit.Builder builder1 = new Retrofit.Builder()
                .baseUrl(baseAddress)
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create());

        Retrofit retrofit1 = builder1.build();

        // get client & call object for the request
        api = retrofit1.create(CommActionApi.class);
        try {

            final File file = new File(fileName);

            // Every progress callback is empty, so upload progress is not reported anywhere.
            FileUploadBody fileUploadBody = new FileUploadBody(file, new FileUploadBody.ProgressListener() {

                @Override
                public void onProgress(int progress) {
                }

                @Override
                public void onStart() {
                }

                @Override
                public void onComplete() {
                }

                @Override
                public void onError() {
                }
            });

            // MultipartBody.Part is used to send also the actual file name
            MultipartBody.Part files = MultipartBody.Part.createFormData("file", file.getName(), fileUploadBody);

            AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("ak", "");
            AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("versionApp", "");
            String projectId = AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("projectid", "");
            // dbname comes from CommMgrUtil, while projectid and projectuserid come from the
            // CommSettings preferences.
            String dbname = CommMgrUtil.getInstance().getDbName();

            // The "table" param is required. When it is absent or empty, the error actions run and
            // the method returns before any request is built.
            String method = (params.containsKey("table")) ? params.get("table").toString() : "";
            String clientprojectid = AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("projectuserid", "");
            String fields = "[]";
            if (method.equalsIgnoreCase("")) {
                ActionList errorAction = (ActionList) data.get("error");

                new ActionExecutor(errorAction).execute();
                AppExeMain.getInstance().progressDialog.dismiss();

                return;
            } else {

                // Date placeholders are resolved against the current page's data, then single
                // quotes become double quotes and the text is wrapped in brackets. For example,
                // {'qty':2} becomes [{"qty":2}]. A missing or empty value leaves fields as "[]".
                if (params.containsKey("fieldrecords")) {
                    String str = params.get("fieldrecords").toString();
                    if (str != null && PageUtils.containsDatePlaceholder(str)) {
                        str = PageUtils.resolveValue(PageUtils.getCurrentPage().getPageData(), str, null);
                    }
                    if (str != null && !str.equalsIgnoreCase(""))
                        fields = "[" + str.replaceAll("'", "\"") + "]";
                }
            }

            String logUID = null;
            String loginfo = null;
            // Logs are sent only when getlogs is a true NumberValue; any other type makes the cast
            // throw. A blank loguid becomes null and is sent as an empty string.
            if (params.containsKey("getlogs") && ((NumberValue) params.get("getlogs")).boolValue()) {
                if (params.containsKey("loguid")) {
                    logUID = params.get("loguid").toString();
                    if (logUID != null && PageUtils.containsDatePlaceholder(logUID)) {
                        logUID = PageUtils.resolveValue(PageUtils.getCurrentPage().getPageData(), logUID, null);
                    }
                    if (logUID != null && logUID.equalsIgnoreCase(""))
                        logUID = null;
                }
                // loginfo is set to the app name whenever logs are requested, even when no loguid
                // is given.
                loginfo = AppMgr.getInstance().getAppName();
            }

            // Every text field uses the multipart/form-data media type.
            MediaType mediaType = MultipartBody.FORM;

            RequestBody paramdbname = RequestBody.create(mediaType, dbname);
            RequestBody parammethod = RequestBody.create(mediaType, method);
            RequestBody paramprojectid = RequestBody.create(mediaType, projectId);
            RequestBody clientProjectId = RequestBody.create(mediaType, clientprojectid);
            RequestBody paramfields = RequestBody.create(mediaType, fields);
            RequestBody paramLogInfo = RequestBody.create(mediaType, loginfo != null ? loginfo : "");
            RequestBody paramLogIdentifier = RequestBody.create(mediaType, logUID != null ? logUID : "");

            // onStart is passed to the API method as its own argument, beside the form parts.
            Call<ResponseBody> call = api.uploadFileToRemoteDB(paramdbname, parammethod, paramprojectid, clientProjectId, paramfields, paramLogInfo, paramLogIdentifier, files, onStart);

            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    String result = null;
                    try {

                        result = response.body().string();
                        LogUtil.debug("upload excel Results:--> ", result);
                    } catch (Exception e) {

                    }
                    try {
                        if (result != null) {
                            JSONObject mainObject = new JSONObject(result);
                            // Text that is not JSON already fails in the JSONObject constructor.
                            // This raw-text check only guards the getString call for "ret".
                            if (result.contains("ret") == true) {
                                String message = mainObject.getString("ret");
                                // The row is copied into page data before the success actions run,
                                // so those actions can read the returned values.
                                if (message.equalsIgnoreCase("ACK") && mainObject.getJSONObject("retdic").length() > 0) {
                                    JSONObject retdic = mainObject.getJSONObject("retdic");
                                    processResult(retdic);
                                    ActionList successAction = (ActionList) data.get("success");

                                    new ActionExecutor(successAction).execute();
                                } else {
                                    // Any other reply shows retdic.result as a short toast and
                                    // runs the error actions. If retdic or result is missing, the
                                    // lookup throws and the catch runs the error actions with no
                                    // toast.
                                    String res = mainObject.getJSONObject("retdic").getString("result");
                                    Toast.makeText(AppExeMain.getInstance().getApplicationContext(), res, Toast.LENGTH_SHORT).show();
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
                        // The dialog is dismissed after whichever branch ran. An exception before
                        // this point leaves dismissal to the catch, which checks for a showing
                        // dialog first.
                        AppExeMain.getInstance().progressDialog.dismiss();

                    } catch (Exception e) {
                        ActionList errorAction = (ActionList) data.get("error");
                        new ActionExecutor(errorAction).execute();
                        if (AppExeMain.getInstance().progressDialog != null && AppExeMain.getInstance().progressDialog.isShowing()) {
                            AppExeMain.getInstance().progressDialog.dismiss();
                        }
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {

                    // Network failures run the error actions, print the stack trace and dismiss
                    // the dialog if it is showing.
                    ActionList errorAction = (ActionList) data.get("error");

                    new ActionExecutor(errorAction).execute();
                    t.printStackTrace();
                    if (AppExeMain.getInstance().progressDialog != null && AppExeMain.getInstance().progressDialog.isShowing()) {
                        AppExeMain.getInstance().progressDialog.dismiss();
                    }
                }
            });
        } catch (Exception e) {
            // Setup errors are logged and the dialog is dismissed, but no action list runs.
            System.out.println("MainActivity.multipartExcelUpload " + e);
            LogUtil.debug("Excel Upload", e.getMessage());
            AppExeMain.getInstance().progressDialog.dismiss();
        }
    }

    /**
     * Copies each key of rows[0] into the current page's data as a StringValue holding the value's
     * text, replacing any value already stored under that key. Nested objects and arrays are
     * stored as JSON text, and a JSON null becomes the string "null". Only the first row is used.
     * A missing or empty rows array throws and is only logged, so nothing is copied.
     */
    static void processResult(JSONObject object) {
        try {
            JSONArray array = object.getJSONArray("rows");
            JSONObject obj = (JSONObject) array.get(0);
            Iterator<String> keys = obj.keys();

            while (keys.hasNext()) {
                String key = keys.next();
                String value;
                // A failure on one key is logged, and the loop continues with the next key.
                try {
                    value = obj.get(key).toString();
                    PageUtils.getCurrentPage().getPageData().put(key, new StringValue(value));

                } catch (JSONException e) {
                    LogUtil.debug("Inner ProcessResult", e.getMessage());
                }

            }
        } catch (Exception e) {
            LogUtil.debug("ProcessResult", e.getMessage());
        }
    }


}
