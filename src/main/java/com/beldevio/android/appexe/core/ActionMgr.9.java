package com.beldevio.android.appexe.core;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import binarizer.BitMatrix;
import com.beldevio.android.appexe.UIParts.MobCamera;
import com.beldevio.android.appexe.UIParts.MobCamera2;
import com.beldevio.android.appexe.UIParts.MobGadget;
import com.beldevio.android.appexe.UIParts.MobImageView;
import com.beldevio.android.appexe.UIParts.listeners.RemoteActionsCallback;
import com.beldevio.android.appexe.Actions.ActionExecutor;
import com.beldevio.android.appexe.copperpayroll.R;
import com.beldevio.android.appexe.core.CommServerProtocol.CommServerHandler.ResponseData;
import com.beldevio.android.appexe.core.pages.PageFileResolver;
import com.beldevio.android.appexe.core.pages.PageLayout;
import com.beldevio.android.appexe.utils.LogUtil;
import com.beldevio.android.appexe.utils.TokenFetcher;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import app.sync.DatabaseSynchronizer;
import cache.CachedResult;
import scanner.QrScanner;

import model.ActionList;
import model.JsonObject;
import model.StringValue;

/**
 * Routes a named action to its handler by the "category" in its params; handlers return 1 on
 * success and -1 for an unknown action or category.
 */
public final class ActionMgr {
    final Handler mainHandler = new Handler();
    public static ActionList currentActions;
    private ActionHost pageLoader;
    public boolean busy = false;
    public String mediaType = "image";
    public String fileType = "";
    Runnable pendingRunnable = null;
    public static DatabaseSynchronizer currentEvaluator = null;
    private HashMap<String, RemoteActionsCallback> remoteCallbacks;
    public ActionList dataList;
    public ArrayList<View> selectedMediaViews;
    PageLayout currentPage = null;
    public static View currentPageView, footerView, currentView;
    private HashMap<String, CachedResult> resultCache = new HashMap<String, CachedResult>();
    private boolean loading = false;
    private HashMap<String, JsonObject> actionDataMap;
    private ActionHandler actionQueue;
    public static QrScanner currentSession;
    private ProgressDialog progressDialog;
    private AnimationDrawable animation;
    private TextView statusLabel, infoLabel;
    public static String pdfName;
    public static JsonObject paramsOne, paramsTwo, cameraCallback;
    private String lastResponse, cameraSide;

    /**
     * Downloads the PDF at params[0] into a folder named after the app under the public Pictures
     * directory, then uploads it as multipart.
     */
    private class DownloadPdfTask extends AsyncTask<String, Void, File> {

        File outputFile = null;

        @Override
        protected File doInBackground(String... params) {
            try {
                File dir = new File(
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                        AppMgr.getInstance().getAppName());
                if (!dir.exists()) {
                    dir.mkdirs();
                }

                // Names the file "file_" plus a 15-character stamp of date and time to the second,
                // followed by ".pdf".
                SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss");
                Date today = new Date();
                String reportDate = df.format(today);

                outputFile = new File(dir.getPath() + File.separator + "file_"
                        + reportDate + ".pdf");

                URL url = new URL(params[0]);
                // Read the downloaded data
                InputStream input = url.openStream();
                // Write output to the created file
                FileOutputStream output = new FileOutputStream(outputFile);
                byte[] buffer = new byte[1024];
                int bytesRead = 0;
                // read() returns -1 only at end of stream, so every chunk including a short last
                // one is written.
                while ((bytesRead = input.read(buffer)) > -1) {
                    output.write(buffer, 0, bytesRead);
                }
                // Close resources
                output.close();
                input.close();
                return outputFile;
            } catch (Exception e) {
                LogUtil.debug("download file", e.getMessage());
                return outputFile;
            }
        }

        @Override
        protected void onPostExecute(File result) {
            super.onPostExecute(result);
            if (result != null) {
                String token = null;
                // The token is fetched only when external storage is flagged; otherwise the upload
                // gets a null token.
                if (AppExeMain.hasExternalStorage)
                    token = TokenFetcher.fetchCommToken();
                MobCamera2.uploadImageMultipart(result.getAbsolutePath(),
                        MobCamera.getInstance(), paramsOne, pdfName, paramsTwo, token);
            }
        }

    }


    /**
     * Called from dispatchAction as (action, params, z, actions), so y here is the caller's z and
     * z is its actions. Returns -2 for SpeechRecognition and -1 for an unknown action.
     */
    public int runSystemAction(StringValue aAction, JsonObject aParams, JsonObject y, JsonObject z) {
        if (aAction.toString().equalsIgnoreCase("CallExternalApp")) {
            return callExternalApp(aParams, z);
        } else if (aAction.toString().equalsIgnoreCase("loop")) {
            // Runs the success actions repeatedly, driven by the initial value, the "where" bound and the "next" step
            ActionList innerActions = (ActionList) ((JsonObject) y.get("actions")).get("success");
            JsonObject initial = (JsonObject) aParams.get("initial");
            String where = PageUtils.getString(aParams, "where");
            JsonObject next = (JsonObject) aParams.get("next");
            String iValue = null;
            // If both "i" and "j" are given, "j" wins, both for the start value and for the step.
            if (initial.containsKey("i"))
                iValue = PageUtils.getString(initial, "i");
            if (initial.containsKey("j"))
                iValue = PageUtils.getString(initial, "j");
            String increPlus = null;
            if (next.containsKey("i"))
                increPlus = PageUtils.getString(next, "i");
            if (next.containsKey("j"))
                increPlus = PageUtils.getString(next, "j");
            PageLayout p = PageUtils.getCurrentPage();
            try {
                // ">=" and "<=" must be tested before ">" and "<", because "i>=5" also contains
                // ">" and splitting it on ">" would leave "=5", which fails to parse.
                if (where.contains(">=") && increPlus.contains("+")) {
                    String[] nextArray = increPlus.split("\\+");
                    String[] hereArray = where.split(">=");
                    int iIntValue = Integer.parseInt(iValue.trim());
                    // The counter only counts runs; the inner actions never see it. The bound and
                    // step are parsed again on every pass.
                    for (int i = iIntValue; i <= Integer.parseInt(hereArray[1].trim()); i += Integer.parseInt(nextArray[1].trim())) {
                        new ActionExecutor(innerActions).execute();
                    }
                } else if (where.contains("<=") && increPlus.contains("+")) {
                    String[] nextArray = increPlus.split("\\+");
                    // Only this branch resolves a page variable as the start value; in the others
                    // a variable name fails to parse and the loop is skipped.
                    if (PageUtils.isVariable(iValue)) {
                        iValue = PageUtils.resolveVariable(p.getPageData(), iValue,
                                null);
                    }
                    String[] hereArray = where.split("<=");
                    int iIntValue = Integer.parseInt(iValue.trim());
                    // Example: start 1, where "i<=5", next "i+2" runs the success actions three
                    // times (i = 1, 3, 5).
                    for (int i = iIntValue; i <= Integer.parseInt(hereArray[1].trim()); i += Integer.parseInt(nextArray[1].trim())) {
                        new ActionExecutor(innerActions).execute();
                    }
                } else if (where.contains("==") && increPlus.contains("+")) {
                    String[] nextArray = increPlus.split("\\+");
                    String[] hereArray = where.split("==");
                    int iIntValue = Integer.parseInt(iValue.trim());
                    // This body runs only while the counter equals the bound. For example, start 4
                    // with where "i==4" and step 1 runs it once.
                    for (int i = iIntValue; i == Integer.parseInt(hereArray[1].trim()); i += Integer.parseInt(nextArray[1].trim())) {
                        new ActionExecutor(innerActions).execute();
                    }
                } else if (where.contains(">") && increPlus.contains("+")) {
                    String[] nextArray = increPlus.split("\\+");
                    String[] hereArray = where.split(">");
                    int iIntValue = Integer.parseInt(iValue.trim());
                    for (int i = iIntValue; i > Integer.parseInt(hereArray[1].trim()); i += Integer.parseInt(nextArray[1].trim())) {
                        new ActionExecutor(innerActions).execute();
                    }
                } else if (where.contains("<") && increPlus.contains("+")) {
                    String[] nextArray = increPlus.split("\\+");
                    String[] hereArray = where.split("<");
                    int ii = Integer.parseInt(iValue.trim());
                    for (int i = ii; i < Integer.parseInt(hereArray[1].trim()); i += Integer.parseInt(nextArray[1].trim())) {
                        new ActionExecutor(innerActions).execute();
                    }
                }
            } catch (Exception e) {
                LogUtil.logException(e);
            }

            return 1;
        } else if (aAction.toString().equalsIgnoreCase("NetworkAvailable")) {
            return executeHttpRequest(aParams, z);
        } else if (aAction.toString().equalsIgnoreCase("GenerateDeviceId")) {
            return generateDeviceId();
        } else if (aAction.toString().equalsIgnoreCase("UpdateAppVariables")) {
            return updateAppVariables(aParams);
        } else if (aAction.toString().equalsIgnoreCase("GenerateAccessToken")) {
            return generateAccessToken(aParams, z);
        } else if (aAction.toString().equalsIgnoreCase("RemoveAccessToken")) {
            return removeAccessToken(aParams, z);
        } else if (aAction.toString().equalsIgnoreCase("SpeechRecognition")) {
            executeSpeechRecognition(y, aParams, z);
            return -2;
        } else if (aAction.toString().equalsIgnoreCase("SetAppLocale")) {
            return setAppLocale(y, aParams, z);
        } else {
            return -1;
        }

    }

    /**
     * The QR code is sized to the image view's frame. Set modules use R.color.black and the rest
     * use R.color.toolbar_fg. An unsupported input gives null, while a WriterException goes to the
     * caller.
     */
    public Bitmap generateQrBitmap(String contents, MobImageView imgView)
            throws WriterException {
        BitMatrix result;
        try {
            result = new MultiFormatWriter().encode(contents,
                    BarcodeFormat.QR_CODE, imgView.baseProperties.getFrame().width, imgView.baseProperties.getFrame().height, null);
        } catch (IllegalArgumentException iae) {
            // Unsupported format
            return null;
        }
        int w = result.getWidth();
        int h = result.getHeight();
        // One int per pixel, filled row by row: index = y * w + x.
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            int offset = y * w;
            for (int x = 0; x < w; x++) {
                pixels[offset + x] = result.get(x, y) ? AppExeMain
                        .getInstance().getResources()
                        .getColor(R.color.black)
                        : AppExeMain
                        .getInstance()
                        .getResources()
                        .getColor(R.color.toolbar_fg);
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * Responses are matched to pending actions by the request id as a decimal string; an id with
     * no pending entry is ignored.
     */
    public void onServerResponse(ResponseData er) {
        if (this.actionDataMap != null && !this.actionDataMap.isEmpty()) {
            if (this.actionDataMap.containsKey(Integer
                    .toString(er.requestId))) {
                JsonObject data = this.actionDataMap.get(Integer
                        .toString(er.requestId));
                if (er.accepted) {
                    LogUtil.verbose("dev",
                            "actionManagerCallBack performing action");

                    ActionList tmpActions;
                    if ((ActionList) data.get("success") != null) {
                        tmpActions = (ActionList) data.get(
                                "success");
                        this.executeActions(tmpActions, 1);
                    }

                } else {
                    LogUtil.verbose("dev",
                            "actionManagerCallBack performing error action");
                    if (data
                            .containsKey("error")) {
                        ActionList tmpActions = (ActionList) data
                                .get("error");
                        if (tmpActions != null && tmpActions.size() > 0) {
                            // Every status except 201 runs the error actions; 201 suppresses them.
                            switch (er.statusCode) {
                                case 100:
                                case 101:
                                case 102:
                                    this.executeActions(tmpActions, 1);
                                    break;
                                case 201:
                                    break;
                                case 300:
                                    this.executeActions(tmpActions, 1);
                                    break;
                                default:
                                    this.executeActions(tmpActions, 1);
                                    break;
                            }
                        }
                    }
                }
                // The entry is dropped after handling, so a second response with the same id does
                // nothing. remoteCallbacks must be non-null whenever actionDataMap holds the id.
                this.actionDataMap.remove(Integer.toString(er.requestId));
                this.remoteCallbacks.remove(Integer.toString(er.requestId));
            }
        }

    }

    /**
     * With page naming mode 1, targetPage is rewritten to its resolved name before dispatch.
     * aParams must be non-null, since it is read before the null check on aAction.
     */
    public int dispatchAction(StringValue aAction, JsonObject aParams, JsonObject actions, JsonObject z, ActionList list, boolean multiThreaded) {
        if (AppMgr.getInstance().getPageNamingMode() == 1) {
            String targetPage = PageUtils.getString(aParams,
                    "targetPage");
            if (targetPage != null && targetPage.length() > 0) {
                String resolvedName = PageFileResolver
                        .getInstance().resolvePageName(targetPage);
                aParams.put("targetPage", new StringValue(
                        resolvedName));
            }

        }
        try {
            // An action aimed at the current gadget by name is redirected to the gadget's main
            // object and the "gadget_" page. Any failure here is logged and dispatch goes on.
            if (MobGadget.gadgetName != null && PageUtils.getString(aParams, "name") != null
                    && !PageUtils.getString(aParams, "name").equalsIgnoreCase("")
                    && PageUtils.getString(aParams, "name")
                    .equalsIgnoreCase(MobGadget.gadgetName)) {
                aParams.set(new StringValue(MobGadget.mainObjectName),
                        "name");
                aParams.set(new StringValue("gadget_"
                                + MobGadget.gadgetName),
                        "targetPage");
            }
        } catch (Exception e) {
            LogUtil.logException(e);
        }

        if (aAction == null || aAction.toString().length() <= 0)
            return -1;
        // Params without a category count as handled and return 1.
        if (aParams.get("category") == null) {
            return 1;
        }

        String category = PageUtils.getString(aParams, "category");
        // Some categories match ignoring case and others need an exact match.
        if (category.equalsIgnoreCase("ViewAction")) {
            return handleAction(aAction.toString(), aParams, z);
        } else if (category.equalsIgnoreCase("ControlAction")) {
            return runPageAction(aAction, aParams, z);
        } else if (category.equalsIgnoreCase("ComAction")) {
            return executeAccountAction(aAction, aParams, actions, z);
        } else if (category.compareTo("DbAction") == 0) {
            return runDbAction(aAction, aParams, actions, z);
        } else if (category.equalsIgnoreCase("MediaAction")) {

            return performAction(aAction, aParams, 2, z);
        } else if (category.compareTo("GoogleMapAction") == 0) {
            return executeMapAction(aAction, aParams, z, list,
                    actions);
        } else if (category.equalsIgnoreCase("AlertAction")) {
            // Alert actions receive their follow-up actions inside the params, so the dialog
            // handler can run them.
            if (actions != null && actions.count() > 0) {
                aParams.put("actions", actions);
            }

            return executeDialogAction(aAction, aParams);
        } else if (category.equalsIgnoreCase("SensorAction")) {
            return handleTimerAction(aAction, aParams, z);
        } else if (category.compareTo("MotionAction") == 0) {
            return handleLocationAction(aAction, aParams, z);
        } else if (category.compareTo("EmailAction") == 0) {
            return executeEmailAction(aAction, aParams);
        } else if (category.compareTo("ContactAction") == 0) {
            return handleContactAction(aAction, aParams, actions);
        } else if (category.compareTo("CalendarAction") == 0) {
            return executeEventAction(aAction, aParams);
        } else if (category.compareTo("MotionAction") == 0) {
            return 1;
        } else if (category.equalsIgnoreCase("SystemControlAction")) {
            // The argument order here (z before actions) is what runSystemAction expects.
            return runSystemAction(aAction, aParams, z, actions);
        } else if (category
                .equalsIgnoreCase("SendPushNotificationAction")) {
            return handlePushAction(aAction, aParams, actions);

        } else if (category.equalsIgnoreCase("GadgetAction")) {
            return MobGadget.handleVisibilityAction(aAction);
        } else if (category.equalsIgnoreCase("LogsAnalyticsAction")) {
            return MobGadget.dispatchAnalyticsAction(aAction, aParams, actions);
        } else {
            return -1;
        }
    }

    /**
     * Requests the permissions, then polls for up to 3000 ms on the calling thread. It returns
     * silently whether or not they were granted, so callers must check isReady afterwards.
     * Exceptions are swallowed.
     */
    public void waitUntilReady(int permissionCode) {
        // Polls for up to three seconds until the permissions are granted
        try {
            boolean areReady = AppExeMain.getInstance().requestPermissionsFor(
                    permissionCode);
            long maxWait = System.currentTimeMillis() + 3000;
            do {
                if (areReady)
                    return;
                areReady = AppExeMain.getInstance().hasPermissionsFor(
                        permissionCode);
            } while (System.currentTimeMillis() <= maxWait
                    && !areReady);
        } catch (Exception e) {
        }
    }

    /**
     * Any exception while checking counts as not granted.
     */
    public boolean isReady(int permissionCode) {
        try {
            return AppExeMain.getInstance().hasPermissionsFor(permissionCode);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Synchronized so that lists started through this instance run one at a time. The index
     * argument is not used.
     */
    public synchronized void runAction(final ActionList actionList,
                                       final int i) {
        this.runActions(actionList);

    }

}
