package com.beldevio.android.appexe.core;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaActionSound;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.beldevio.android.appexe.Actions.ContRemoteServer;
import com.beldevio.android.appexe.UIParts.DeleteMedia;
import com.beldevio.android.appexe.UIParts.MobAlertDialog;
import com.beldevio.android.appexe.UIParts.MobAudioBox;
import com.beldevio.android.appexe.UIParts.MobCamera;
import com.beldevio.android.appexe.UIParts.MobCamera2;
import com.beldevio.android.appexe.UIParts.MobEditText;
import com.beldevio.android.appexe.UIParts.MobImageButton;
import com.beldevio.android.appexe.UIParts.MobImageView;
import com.beldevio.android.appexe.UIParts.MobLabelView;
import com.beldevio.android.appexe.UIParts.MobProgressBar;
import com.beldevio.android.appexe.UIParts.MobVideoBox;
import com.beldevio.android.appexe.UIParts.MobVideoView;
import com.beldevio.android.appexe.UIParts.VideoUpload;
import com.beldevio.android.appexe.UIParts.listeners.RemoteActionsCallback;
import com.beldevio.android.appexe.core.CommServerProtocol.CommMgr;
import com.beldevio.android.appexe.core.pages.PageLayout;
import com.beldevio.android.appexe.utils.ConfigUtils;
import com.beldevio.android.appexe.utils.GlideImageLoader;
import com.beldevio.android.appexe.utils.LogUtil;
import com.beldevio.android.appexe.utils.TokenFetcher;
import compat.ResourceUtils;
import mediapicker.ImagePickerBuilder;
import imagepicker.ImageTypes;
import model.ActionList;
import model.JsonObject;
import model.StringValue;
import qrcode.QrWriterException;
import qrscanner.QrScanner;
import app.sound.SoundManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Runs media, QR, sharing, sound and location actions by name. Most state lives in static fields,
 * so one action can leave a page, view or action list behind for a later call or for an activity
 * result to pick up.
 */
public final class ActionMgr {

    /**
     * Success and error action lists are taken from the caller's data by QRScanner and
     * OpenGallery. They stay set until the next such action overwrites them.
     */
    public static ActionList successActions;
    public static ActionList errorActions;
    // QR Scanner
    public static QrScanner qrScanner;
    public static String multiScan;
    public static View currentPageView;
    public static View targetView;
    public static View fileNameView;
    public static View fileSizeView;
    public static String mediaName;
    public static JsonObject actionData;
    public static JsonObject uploadFileParams;
    public static JsonObject videoUploadParams;
    /**
     * Held as a percentage. OpenGallery overwrites it from a 0..1 fraction, and the new value
     * carries over to all later calls.
     */
    public static int imageQuality = 60;
    /**
     * This is static and only sometimes reassigned. When a call does not set it, it still points
     * at the page the last QRScanner, QRGenerate, OpenGallery or ShareVia used.
     */
    public static PageLayout activePage = null;
    public ArrayList<View> mediaViews;
    public JsonObject locationData;
    private HashMap<String, RemoteActionsCallback> callbacks;
    private HashMap<String, JsonObject> callbackParams;
    private TextView statusText;
    private TextView messageText;
    /**
     * The side is kept on the instance after each SwitchCamera call. It defaults to "rear"
     * whenever the action gives no "side".
     */
    private String cameraSide;
    /**
     * These are instance fields and are only reassigned when their keys are present, so they can
     * keep values from an earlier OpenGallery call.
     */
    public String mediaType = "image";
    public String fileType = "";

    /**
     * Action names match case-insensitively. Results are 1 for done and -1 for failure. -2 means
     * the work was handed to a picker, camera, upload or callback that finishes later. 2 or 3
     * means the action was queued. An unrecognised name, and any branch that does not return
     * itself, ends at the final return of 1.
     */
    public int performAction(StringValue actionType, JsonObject actionParam, int actionid, JsonObject data) {
        if (actionType.toString().equalsIgnoreCase("SaveMedia")) {

            ActionMgr.getInstance().waitUntilReady(3);

            if (actionParam.containsKey("sourceUIPart")) {
                String name = AppUtils.getString(actionParam, "sourceUIPart");
                String targetpage = AppUtils.getString(actionParam, "targetPage");
                PageLayout page = AppUtils.getPage(targetpage);

                if (page == null)
                    return -1;
                if (AppUtils.isVariable(name))
                    name = AppUtils.resolveVariable(page.getPageData(), name, null);
                currentPageView = AppUtils.findUIPart(name, page);
                if (currentPageView == null)
                    return -1;
                Bitmap bm = null;
                // The test is exact class equality, not instanceof, so subclasses of MobImageView
                // or MobImageButton are not handled here.
                if (currentPageView.getClass().equals(MobImageView.class)) {
                    // The image view's background is checked before its drawable. When both hold
                    // bitmaps, the background is the one saved.
                    if (((MobImageView) currentPageView).imageView.getBackground() != null && ((MobImageView) currentPageView).imageView.getBackground() instanceof BitmapDrawable) {
                        bm = ((BitmapDrawable) ((MobImageView) currentPageView).imageView.getBackground()).getBitmap();
                    } else if (((MobImageView) currentPageView).imageView.getDrawable() != null && ((MobImageView) currentPageView).imageView.getDrawable() instanceof BitmapDrawable) {
                        bm = ((BitmapDrawable) ((MobImageView) currentPageView).imageView.getDrawable()).getBitmap();
                    }
                } else if (currentPageView.getClass().equals(MobImageButton.class)) {
                    // A state-list background keeps one drawable per state. Reaching those
                    // children needs the container's constant state.
                    if (((MobImageButton) currentPageView).getBackground() instanceof StateListDrawable) {
                        StateListDrawable drawable = (StateListDrawable) ((MobImageButton) currentPageView).getBackground();
                        drawable.mutate();
                        Drawable.ConstantState constantState = drawable.getConstantState();
                        // Without a DrawableContainerState the children cannot be listed, so the
                        // action fails rather than guessing a bitmap.
                        if (!(constantState instanceof DrawableContainer.DrawableContainerState))
                            return -1;
                        Drawable[] children = ((DrawableContainer.DrawableContainerState) constantState).getChildren();
                        bm = null;
                        // Every child is visited and each bitmap overwrites the last, so the
                        // bitmap of the last bitmap child in state order is saved.
                        for (Drawable child : children) {
                            if (child instanceof BitmapDrawable) {
                                bm = ((BitmapDrawable) child).getBitmap();
                            }
                        }
                    } else {
                        Drawable drawable = ((MobImageButton) currentPageView).getBackground();
                        bm = ((BitmapDrawable) drawable).getBitmap();
                    }
                }
                if (bm != null) {

                    // From Android 10 on, scoped storage limits direct writes to shared storage,
                    // so the image goes through the gallery. Older versions write to storage under
                    // the UI part's name.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                        AppUtils.saveBitmapToGallery(AppMgr.getInstance().getCurrentActivity(), bm);
                    else
                        AppUtils.saveBitmapToStorage(AppMgr.getInstance().getCurrentActivity(), bm, name);
                    return 1;
                } else
                    return -1;
            }
        }
        if (actionType.toString().equalsIgnoreCase("Record")) {
            // Recording is only accepted for action id 2. Any other id fails before the part is
            // looked up.
            if (actionid != 2)
                return -1;
            String cameraName = AppUtils.getString(actionParam, "name");
            if (cameraName == null) {
                return -1;
            } else {
                if (AppUtils.findUIPart(cameraName, null) == null)
                    return -1;
            }
            MobCamera mobCamera = null;
            String currentView = null;
            try {
                // This throws NullPointerException if there is no current page or the part is not
                // on it. Both cases become -1.
                currentView = AppUtils.getCurrentPage().findViewById(AppUtils.getId(cameraName)).getClass().getSimpleName();
            } catch (NullPointerException e) {
                return -1;
            }

            // Dispatch uses the simple class name, so a subclass with a different name matches
            // neither branch and returns -1.
            if (currentView.equalsIgnoreCase("MobCamera")) {
                if (actionid != 2)
                    return -1;
                mobCamera = (MobCamera) AppUtils.getCurrentPage().findViewById(AppUtils.getId(cameraName));
                if (mobCamera == null)
                    return -1;
                if (mobCamera.startRecording())
                    return 1;
                else
                    return -1;
            } else if (currentView.equalsIgnoreCase("MobAudioBox")) {
                MobAudioBox audioBox = (MobAudioBox) AppUtils.getCurrentPage().findViewById(AppUtils.getId(cameraName));
                if (audioBox == null)
                    return -1;
                // The audio box is driven through the same performRecordClick call as StopRecord.
                // A false result drops through to -1.
                if (audioBox.performRecordClick())
                    return 1;
            }
            return -1;
        }
        if (actionType.toString().equalsIgnoreCase("TakePhoto")) {
            ActionMgr.getInstance().waitUntilReady(3);
            // Here a missing camera permission fails at once. Unlike QRScanner, no permission
            // request is made.
            if (ResourceUtils.checkPermission(AppExeMain.getInstance(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                return -1;
            }
            String cameraName = AppUtils.getString(actionParam, "name");

            View partView = null;
            if (cameraName == null) {
                return -1;
            } else {
                partView = AppUtils.findUIPart(cameraName, null);
                if (partView == null)
                    return -1;
            }
            String libray = AppUtils.getString(actionParam, "library");
            if (libray == null)
                return -1;
            PageLayout page = AppUtils.getCurrentPage();
            if (page == null)
                return -1;
            // The part is looked for first in the page's view tree, then on the page itself.
            // Errors from the second lookup are ignored and leave the view null.
            View view = page.getPageView().findViewById(AppUtils.getId(cameraName));
            if (view == null) {
                try {
                    view = page.findViewById(AppUtils.getId(cameraName));
                } catch (Exception e) {
                }
            }
            if (view == null)
                return -1;
            MobCamera mobCamera = null;

            // A camera found on the current page takes precedence over the one returned by
            // findUIPart.
            if (view.getClass().equals(MobCamera.class))
                mobCamera = ((MobCamera) view);
            else if (partView.getClass().equals(MobCamera.class))
                mobCamera = ((MobCamera) partView);

            if (mobCamera != null) {
                if (libray.equalsIgnoreCase("RemoteDB")) {

                    // The callback and params are registered under the request id before capture
                    // starts. That way the server response for rid already has a handler and its
                    // data.
                    RemoteActionsCallback cbm = new ContRemoteServer().createCallback();
                    String rid = CommMgr.getInstance().getResponseHandler().createRequestId(1);
                    registerCallback(cbm, rid);
                    if (data != null)
                        registerParams(data, rid);

                    mobCamera.captureForServer(rid, data);
                    MediaActionSound sound = new MediaActionSound();
                    sound.play(MediaActionSound.SHUTTER_CLICK);

                    return -2;
                } else {
                    boolean isLocal = libray.equalsIgnoreCase("Local");
                    mobCamera.capture(data);

                    // Only the Local library plays the shutter sound after a plain capture. Other
                    // library names capture silently. Both paths return -2.
                    if (isLocal) {
                        MediaActionSound sound = new MediaActionSound();
                        sound.play(MediaActionSound.SHUTTER_CLICK);
                    }

                    return -2;
                }

            } else {
                LogUtil.debug("TakePhoto", "camera is NULL");
                return -1;
            }

        }
        if (actionType.toString().equalsIgnoreCase("SwitchCamera")) {
            String targetPartUI = AppUtils.getString(actionParam, "targetUIPart");
            PageLayout targetPage = AppUtils.getPage(AppUtils.getString(actionParam, "targetPage"));
            if (targetPage == null)
                return -1;
            MobCamera mCamera = null;
            try {
                boolean hasFrontCamera = AppMgr.getInstance().getCurrentActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
                if (hasFrontCamera) {
                    View view = AppUtils.findUIPart(targetPartUI, targetPage);

                    if (view == null)
                        return -1;

                    if (view.getClass().equals(MobCamera.class))
                        mCamera = ((MobCamera) view);
                    // An absent "side" resets the stored side to "rear". It does not keep the
                    // previous value.
                    if (actionParam.containsKey("side"))
                        this.cameraSide = ((StringValue) actionParam.get("side")).toString();
                    else
                        this.cameraSide = "rear";

                    return mCamera.switchCamera(this.cameraSide);
                } else {
                    new MobAlertDialog(AppMgr.getInstance().getCurrentActivity(), "Error!!", "This device doesn't support front camera.").show();
                    return -1;
                }

            } catch (Exception e) {
                LogUtil.log("error", e.getMessage());
            }
        }// end of SWITCH CAM
        else if (actionType.toString().equalsIgnoreCase("QRScanner")) {
            try {
                // Any earlier held request is dropped first, so at most one scanner request waits
                // on the camera permission.
                EntryCache.getInstance().removeQueued("QR_SCANNER_HOLD");
                if (ResourceUtils.checkPermission(AppExeMain.getInstance(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

                    // The scanner data is held under QR_SCANNER_HOLD while permission code 1 is
                    // requested, and the call reports -2.
                    EntryCache.getInstance().addQueued("QR_SCANNER_HOLD", data);

                    AppExeMain.getInstance().requestPermissionsFor(1);

                    return -2;
                }
                // This is reset on every scan so a multiScan value from a previous scan does not
                // carry over.
                multiScan = "";

                // A null data, or data without "actions", throws here. The outer catch turns that
                // into -1.
                successActions = (ActionList) ((JsonObject) data.get("actions")).get("success");
                errorActions = (ActionList) ((JsonObject) data.get("actions")).get("error");

                if (actionParam.containsKey("multiScan"))
                    multiScan = AppUtils.getString(actionParam, "multiScan");

                // A missing or unresolved target page falls back to the current page.
                if (actionParam.containsKey("targetPage"))
                    activePage = AppUtils.getPage(AppUtils.getString(actionParam, "targetPage"));
                else
                    activePage = AppUtils.getCurrentPage();

                if (activePage == null)
                    activePage = AppUtils.getCurrentPage();

                String varname = AppUtils.getString(actionParam, "variablename");
                int variablename = AppUtils.getId(varname);

                targetView = activePage.findViewById(variablename);

                qrScanner = new QrScanner(AppExeMain.getInstance());

                // The string "true" selects the custom multi-scan layout. Any other value uses the
                // single-scan setup below.
                if (multiScan.equalsIgnoreCase("true"))
                    qrScanner.setCustomLayout(com.beldevio.android.appexe.copperpayroll.R.layout.qrcustomlayout);
                else {
                    qrScanner.setDesiredFormats(QrScanner.QR_CODE_TYPES);
                    qrScanner.setTimeout(200L);
                    qrScanner.setPrompt("Scan QR Code");
                    qrScanner.setFrameSize(600, 600);
                }
                qrScanner.initiateScan();
                return -2;
            } catch (Exception e) {
                return -1;
            }
        }// end of QRScanner
        else if (actionType.toString().equalsIgnoreCase("QRGenerate")) {

            if (actionParam.containsKey("targetPage")) {
                String page = AppUtils.getString(actionParam, "targetPage");
                activePage = AppUtils.getPage(page);

            } else
                activePage = AppUtils.getCurrentPage();
            // When the page or the target view is not available yet, the data is queued under the
            // targetPage name and 2 is returned instead of failing.
            if (activePage == null) {
                String targetPage = AppUtils.getString(actionParam, "targetPage");
                EntryCache.getInstance().addQueued(targetPage, data);
                return 2;
            }
            targetView = activePage.findViewById(AppUtils.getId((AppUtils.getString(actionParam, "name"))));
            if (targetView == null) {

                // When the part is not on the page, only the overlay stored as "Dialog_0" is
                // searched.
                if (activePage.pageOverlays != null && activePage.pageOverlays.size() > 0) {
                    String str = "Dialog_0";
                    targetView = activePage.pageOverlays.get(str).findViewById(AppUtils.getId((AppUtils.getString(actionParam, "name"))));
                }
            }
            if (targetView == null) {
                String targetPage = AppUtils.getString(actionParam, "targetPage");
                EntryCache.getInstance().addQueued(targetPage, data);
                return 2;
            }
            // "value" is required. Once resolved, an empty string fails with -1 and generates no
            // code.
            String code = actionParam.get("value").toString();
            if (AppUtils.isVariable(code))
                code = AppUtils.resolveVariable(activePage.getPageData(), code, null);
            if (!code.equalsIgnoreCase("")) {
                if (targetView != null)
                    try {
                        // The target must be a MobImageView, because the bitmap is sized against
                        // it and then set on it.
                        Bitmap bmp = generateQrBitmap(code, (MobImageView) targetView);
                        ((MobImageView) targetView).setImageBitmap(bmp);
                        return 1;
                    } catch (QrWriterException e) {
                        LogUtil.log("QR Generator", e.getMessage());
                        return -1;
                    }
                else
                    return -1;
            } else
                return -1;
        }
        if (actionType.toString().equalsIgnoreCase("OpenGallery")) {
            // If the component is not ready, the data is queued under key 112 and 3 is returned.
            // UploadFile video does the same.
            if (ActionMgr.getInstance().isReady(3)) {

                try {
                    // The quality arrives as a fraction and is scaled to a percentage: "0.8" gives
                    // 80. A bad value is logged and the previous quality is kept.
                    if (actionParam.containsKey("imgquality"))
                        imageQuality = (int) (Float.parseFloat(AppUtils.getString(actionParam,
                                "imgquality")) * 100);
                } catch (Exception e2) {
                    LogUtil.printStackTrace(e2);
                }

                successActions = (ActionList) ((JsonObject) data.get("actions")).get("success");
                errorActions = (ActionList) ((JsonObject) data.get("actions"))
                        .get("error");

                // Without targetPage, activePage keeps whatever an earlier action stored. It fails
                // only if that is null.
                if (actionParam.containsKey("targetPage"))
                    activePage = AppUtils.getPage(AppUtils.getString(actionParam, "targetPage"));
                if (activePage == null)
                    return -1;
                mediaName = (AppUtils.getString(actionParam, "name"));
                if (AppUtils.isVariable(mediaName))
                    mediaName = AppUtils.resolveVariable(activePage.getPageData(), mediaName, null);
                targetView = (AppUtils.findUIPart(mediaName, activePage));

                String fileNameUI = AppUtils.getString(actionParam, "fileNameUI");
                // A bracketed reference loses its first and last characters, so "[lblName]"
                // becomes "lblName". The brackets are assumed to wrap the whole value.
                if (fileNameUI != null && fileNameUI.contains("["))
                    fileNameUI = fileNameUI.substring(1, fileNameUI.length() - 1);

                String fileSizeUI = AppUtils.getString(actionParam, "fileSizeUI");
                if (fileSizeUI != null && fileSizeUI.contains("["))
                    fileSizeUI = fileSizeUI.substring(1, fileSizeUI.length() - 1);

                fileNameView = AppUtils.findUIPart(fileNameUI, activePage);
                fileSizeView = AppUtils.findUIPart(fileSizeUI, activePage);
                // Both keys are read only when "mediatype" is present. Otherwise both fields keep
                // their previous values.
                if (actionParam.containsKey("mediatype"))
                    mediaType = AppUtils.getString(actionParam, "mediatype");
                if (actionParam.containsKey("mediatype"))
                    fileType = AppUtils.getString(actionParam, "filetype");

                // Each picker starts with its own request code so its result can be told apart:
                // 11198 video, 1202 document, 1200 excel, 1201 pdf, 1203 presentation, 1204 zip,
                // 11199 multi-image and 100 single image.
                if (mediaType.equalsIgnoreCase("video")) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_GET_CONTENT);

                    String[] mimetypes = {"video/mp4"};

                    intent.setType("video/*");
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);

                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    AppExeMain.getInstance().startActivityForResult(Intent.createChooser(intent, "Select Video"), 11198);
                } else if (mediaType.equalsIgnoreCase("file") && fileType.equalsIgnoreCase("document")) {
                    String[] mimeTypes = {"application/vnd.openxmlformats-officedocument.wordprocessingml.document", "application/msword"};

                    Intent intent = new Intent();
                    intent.setType("application/vnd.openxmlformats-officedocument.wordprocessingml.document|application/msword");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
                    AppExeMain.getInstance().startActivityForResult(Intent.createChooser(intent, "Select Document"), 1202);

                } else if (mediaType.equalsIgnoreCase("file") && fileType.equalsIgnoreCase("excel")) {
                    String[] mimeTypes = {"application/vnd.ms-excel", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"};

                    Intent intent = new Intent();
                    intent.setType("application/vnd.ms-excel|application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
                    AppExeMain.getInstance().startActivityForResult(Intent.createChooser(intent, "Select Excel"), 1200);
                } else if (mediaType.equalsIgnoreCase("file") && fileType.equalsIgnoreCase("pdf")) {
                    Intent intent = new Intent();
                    intent.setType("application/pdf");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    AppExeMain.getInstance().startActivityForResult(Intent.createChooser(intent, "Select pdf"), 1201);

                } else if (mediaType.equalsIgnoreCase("file") && fileType.equalsIgnoreCase("presentation")) {
                    String[] mimeTypes = {"application/vnd.openxmlformats-officedocument.presentationml.presentation", "application/vnd.ms-powerpoint"};

                    Intent intent = new Intent();
                    intent.setType("application/vnd.openxmlformats-officedocument.presentationml.presentation|application/vnd.ms-powerpoint");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
                    AppExeMain.getInstance().startActivityForResult(Intent.createChooser(intent, "Select Presentation"), 1203);
                } else if (mediaType.equalsIgnoreCase("file") && fileType.equalsIgnoreCase("zipped")) {
                    String[] mimeTypes = {"application/zip"};

                    Intent intent = new Intent();
                    intent.setType("application/zip");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
                    AppExeMain.getInstance().startActivityForResult(Intent.createChooser(intent, "Select ZIp File"), 1204);
                } else {
                    if (!actionParam.containsKey("multiple"))
                        return -2;
                    if (AppUtils.getString(actionParam, "multiple")
                            .equalsIgnoreCase("true")) {
                        // The limit must parse as an int. Otherwise parseInt throws out of this
                        // method.
                        String limit = AppUtils.getString(actionParam, "limit");
                        ActionList refMediaList = (ActionList) actionParam
                                .get("refMediaList");
                        mediaViews = new ArrayList<View>();

                        // Each view found in refMediaList is added in list order. Names that are
                        // not found on activePage are added as null, so positions still match the
                        // list.
                        for (int i = 0; i < refMediaList.size(); i++) {
                            JsonObject obj = (JsonObject) refMediaList.get(i);
                            String name = AppUtils.getString(obj, "value");
                            int var = AppUtils.getId(name);
                            View v = activePage.findViewById(var);
                            mediaViews.add(v);
                        }
                        ImagePickerBuilder.forActivity(AppExeMain.getInstance())
                                .chooseTypes(ImageTypes.of(ImageTypes.JPEG, ImageTypes.PNG))
                                .countable(true)
                                .capture(true)
                                .maxSelectable(Integer.parseInt(limit))
                                .restrictOrientation(-1)
                                .imageLoader(new GlideImageLoader())
                                .forResult(11199);
                        return -2;

                    }
                    Intent intent = new Intent();

                    String[] mimetypes = {"image/jpeg", "image/png", "image/jpg"};

                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    intent.setType("image/jpeg | image/png | image/jpg");
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);
                    AppExeMain.getInstance().startActivityForResult(intent, 100);
                }
                return -2;
            } else {
                // This queues the action under key 112 and asks the main activity to prepare
                // component 3. The action is not run now.
                EntryCache.getInstance().addQueued(String.valueOf(112), data);
                ActionMgr.getInstance().notifyAppMain(3);
                return 3;
            }
        }// end of OpenGallery
        else if (actionType.toString().equalsIgnoreCase("UploadMedia")) {
            ActionMgr.getInstance().waitUntilReady(3);

            // "true" is stored as "1". Any other value is saved unchanged in CommSettings with an
            // asynchronous apply.
            if (actionParam.containsKey("isThumbnail")) {
                String isThumbnail = actionParam.get("isThumbnail")
                        .toString();
                if (isThumbnail.equalsIgnoreCase("true"))
                    isThumbnail = "1";
                SharedPreferences settings = AppExeMain.getInstance()
                        .getSharedPreferences("CommSettings", 0);
                settings.edit().putString("isThumbnail", isThumbnail).apply();
            }

            // The upload data is handed to MobCamera statically and stays there until the next
            // upload overwrites it.
            MobCamera.uploadData = data;
            PageLayout targetPage = AppUtils.getPage(AppUtils.getString(actionParam, "targetPage"));
            if (AppUtils.getString(actionParam, "mediatype")
                    .equalsIgnoreCase("sound")) {
                String percents = AppUtils.getString(actionParam, "showprogress");
                if (percents != null && percents.equalsIgnoreCase("true"))
                    ((MobProgressBar) AppUtils.getCurrentPage().findViewById(
                            AppUtils.getId(AppUtils.getString(actionParam, "refProgressUI"))))
                            .setProgressValue(".2", activePage);
                // The recording is expected at the root of external storage, named by the
                // page-data value under sourceUIPart.
                String refname = AppUtils.getString(AppUtils.getCurrentPage().getPageData(), AppUtils.getString(actionParam, "sourceUIPart"));
                String filename = Environment.getExternalStorageDirectory()
                        .getPath() + "/" + refname;
                RemoteActionsCallback callback = new ContRemoteServer()
                        .createCallback();
                String rid = CommMgr.getInstance().getResponseHandler().createRequestId(1);
                registerCallback(callback, rid);
                if (percents != null && percents.equalsIgnoreCase("true"))
                    ((MobProgressBar) AppUtils.getCurrentPage().findViewById(
                            AppUtils.getId(AppUtils.getString(actionParam, "refProgressUI"))))
                            .setProgressValue(".4", activePage);
                MobAudioBox.uploadAudio(filename, MobCamera.getAudioUploadUrl(), data,
                        refname, actionParam);

            } else if (AppUtils.getString(actionParam, "mediatype").equalsIgnoreCase("video")) {
                String sourceUIPart = AppUtils.getString(actionParam, "sourceUIPart");
                View findViewById = targetPage.findViewById(AppUtils.getId(AppUtils.isVariable(sourceUIPart) ? AppUtils.resolveVariable(AppUtils.getCurrentPage().getPageData(), sourceUIPart, null) : sourceUIPart));
                String fileName = "";
                View mobView = null;
                // If the source part is not on the target page, the static targetView from an
                // earlier action is used instead.
                if (targetView != null && findViewById == null)
                    mobView = targetView;
                else
                    mobView = findViewById;
                if (mobView != null) {
                    if (mobView.getClass().equals(
                            MobVideoView.class)) {
                        try {
                            String percents = AppUtils.getString(actionParam, "showprogress");
                            if (percents.equalsIgnoreCase("true"))
                                ((MobProgressBar) AppUtils.getCurrentPage().findViewById(AppUtils.getId(AppUtils.getString(actionParam, "refProgressUI")))).setProgressValue(".3", activePage);

                            fileName = ((MobVideoView) mobView).getFileName();
                        } catch (Exception e) {
                            fileName = "";
                        }
                    } else if (mobView.getClass().equals(MobLabelView.class)) {
                        try {
                            fileName = ((MobLabelView) mobView).textView.getText().toString().trim();
                        } catch (Exception e) {
                            fileName = "";
                            LogUtil.printStackTrace(e);
                        }
                    } else if (mobView.getClass().equals(MobEditText.class)) {
                        try {
                            fileName = ((MobEditText) mobView).getText();
                        } catch (Exception e) {
                            fileName = "";
                            LogUtil.printStackTrace(e);
                        }
                    }
                }
                URL url = null;
                try {
                    String baseURL = AppExeMain.getInstance().getSharedPreferences(
                            "CommSettings", 0).getString("BaseURL", "");
                    baseURL = baseURL.replace("http:", "https:");
                    String baseurlport = AppExeMain.getInstance().getSharedPreferences(
                            "CommSettings", 0).getString("BaseURLPort", "");
                    baseurlport = (!baseurlport.equalsIgnoreCase("") ? ":" : "") + baseurlport;
                    baseURL = baseURL + baseurlport + "/";
                    String jwtToken = null;
                    // With external storage the configured Comm apiURL replaces baseURL +
                    // "commapi", and a token is fetched to add as the jwt-token query.
                    if (AppExeMain.hasExternalStorage) jwtToken = TokenFetcher.fetchCommToken();
                    url = new URL(
                            (AppExeMain.hasExternalStorage ?
                                    ConfigUtils.getValue("Comm", "apiURL") :
                                    baseURL + "commapi")
                                    + "/comaction/uploadVideoToAzure"
                                    + (jwtToken != null ? "?jwt-token=" + jwtToken : ""));
                } catch (MalformedURLException e) {
                    LogUtil.log("Video Error", e.getMessage());
                }


                // The upload name is the text after the last slash: "a/b/c.mp4" gives "c.mp4". A
                // name with no slash is used whole, since lastIndexOf gives -1 and +1 makes 0.
                AppUtils.uploadVideo(fileName, url.toString(), data, fileName.substring(fileName.lastIndexOf("/") + 1), actionParam);
                return -2;
            } else if (!AppUtils.getString(actionParam, "mediatype")
                    .equalsIgnoreCase("file")) {
                View v = null;
                String fileName = "";
                String sourceUIPart = AppUtils.getString(actionParam, "sourceUIPart");
                if (AppUtils.isVariable(sourceUIPart))
                    sourceUIPart = AppUtils.resolveVariable(AppUtils.getCurrentPage().getPageData(), sourceUIPart, null);

                if (targetPage == null) {
                    LogUtil.log("upload image ERROR: -->", "targetpage==null");
                    return -1;
                }
                v = AppUtils.findUIPart(sourceUIPart, targetPage);

                if (v == null)
                    return -1;
                // Only image views and image buttons can be uploaded as images. Any other part
                // type fails.
                boolean isMOBImageView = false;
                if (v.getClass().equals(MobImageView.class)) {
                    isMOBImageView = true;
                } else if (v.getClass().equals(MobImageButton.class)) {
                    isMOBImageView = false;
                } else {
                    return -1;
                }
                // The output file is created before the permission check, so it exists even when
                // that check then fails.
                File file = MobCamera.createOutputFile(1);

                if (!AppExeMain.getInstance().requestPermissionsFor(3))
                    return -1;
                // A missing showprogress or progress part is ignored here. The progress bar is
                // reset to "0" only when asked.
                try {
                    String percents = AppUtils.getString(actionParam, "showprogress");
                    if (percents.equalsIgnoreCase("true"))
                        ((MobProgressBar) AppUtils.getCurrentPage().findViewById(
                                AppUtils.getId(AppUtils.getString(actionParam, "refProgressUI"))))
                                .setProgressValue("0", activePage);
                } catch (Exception e) {
                }
                try {
                    Bitmap bm = null;
                    boolean isImageName = false;
                    if (isMOBImageView) {
                        MobImageView mobView = ((MobImageView) v);
                        String filename = mobView.getImageName();
                        try {
                            fileName = AppUtils.getFile(AppUtils.getFileName(filename))
                                    .getAbsolutePath();
                        } catch (Exception e) {
                            LogUtil.printStackTrace(e);
                            fileName = "";
                        }
                        // If the resolved file does not exist, the view's own image name is used.
                        File checkifExist = new File(fileName);
                        if (!checkifExist.exists())
                            fileName = mobView.getImageName();
                        // A name that contains neither a backslash nor "COMPR" is replaced by the
                        // page-data value stored under the view's element id.
                        if (fileName != null && !fileName.contains("\\")
                                && !fileName.contains("COMPR")) {
                            fileName = ((StringValue) targetPage
                                    .getPageData().get(
                                            mobView.elementId))
                                    .toString();
                        }

                        // For bundle images with no usable name, the bitmap is read from the inner
                        // image view first and then from the view itself. Any non-empty name is
                        // uploaded by name instead.
                        if (mobView.elementProperties.containsKey("image")
                                && ((JsonObject) mobView.elementProperties.get("image")).containsKey("srcLocation")
                                && ((JsonObject) mobView.elementProperties.get("image")).get("srcLocation").toString()
                                .equalsIgnoreCase("bundle")) {
                            if (fileName == null
                                    || fileName.trim()
                                    .equalsIgnoreCase("")) {
                                BitmapDrawable drawable = (BitmapDrawable) mobView.imageView
                                        .getDrawable();
                                if (drawable != null) {
                                    bm = drawable
                                            .getBitmap();
                                }
                                if (bm == null) {
                                    drawable = (BitmapDrawable) mobView
                                            .getDrawable();
                                    if (drawable != null) {
                                        bm = drawable
                                                .getBitmap();
                                    }
                                }
                            } else {
                                isImageName = true;
                            }
                        } else {
                            if (fileName == null
                                    || fileName.trim()
                                    .equalsIgnoreCase("")) {
                                bm = ((BitmapDrawable) mobView.imageView
                                        .getDrawable())
                                        .getBitmap();
                                if (bm == null)
                                    bm = ((BitmapDrawable) mobView
                                            .getDrawable())
                                            .getBitmap();

                            } else {
                                isImageName = true;
                            }
                        }
                    } else {
                        Drawable drawable = ((MobImageButton) v)
                                .getBackground().getCurrent();
                        bm = ((BitmapDrawable) drawable).getBitmap();
                    }

                    // A bitmap takes precedence over a file name. It is written to the output file
                    // and that file is uploaded.
                    if (bm != null) {
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        // PNG is lossless, so Android ignores the quality value of 25 here.
                        bm.compress(Bitmap.CompressFormat.PNG, 25, bos);
                        byte[] bitmapdata = bos.toByteArray();
                        FileOutputStream fos = new FileOutputStream(file);
                        fos.write(bitmapdata);
                        fos.flush();
                        fos.close();
                        LogUtil.log("path of upload image: -->",
                                file.getPath());

                        String mJwtToken = null;
                        if (AppExeMain.hasExternalStorage)
                            mJwtToken = TokenFetcher.fetchCommToken();
                        MobCamera2.uploadImageMultipart(file.getPath(), MobCamera.getImageUploadUrl(), data,
                                file.getName(), actionParam, mJwtToken);
                    } else if (isImageName) {
                        String mJwtToken = null;
                        if (AppExeMain.hasExternalStorage)
                            mJwtToken = TokenFetcher.fetchCommToken();
                        MobCamera2.uploadImageMultipart(fileName, MobCamera.getImageUploadUrl(), data, AppUtils.getFileName(fileName), actionParam, mJwtToken);
                    } else {
                        LogUtil.log("upload image ERROR: -->", "bitmap null");
                        return -1;
                    }

                } catch (Exception ex) {
                    LogUtil.log("upload image ERROR: -->",
                            ex.getMessage());
                    return -1;
                }
            } else {

                String sourceUIPart = AppUtils.getString(actionParam, "sourceUIPart");
                String refname = "";
                if (AppUtils.isVariable(sourceUIPart)) {
                    sourceUIPart = AppUtils.resolveVariable(AppUtils.getCurrentPage().getPageData(), sourceUIPart, null);
                }
                // For file uploads the path is the text shown in an edit text or label. Any other
                // part type, or no part, uploads an empty path.
                refname = AppUtils.getString(actionParam, "name");

                if (AppUtils.isVariable(refname))
                    refname = AppUtils.resolveVariable(AppUtils.getCurrentPage().getPageData(), refname, null);
                View findViewById1 = AppUtils.findUIPart(sourceUIPart, targetPage);
                AppUtils.findUIPart(refname, targetPage);
                String textVal = "";
                if (findViewById1 != null
                        && findViewById1 instanceof MobEditText) {
                    textVal = ((MobEditText) findViewById1).getText();
                } else {
                    if (findViewById1 != null
                            && findViewById1 instanceof MobLabelView) {
                        textVal = ((MobLabelView) findViewById1).textView
                                .getText().toString();
                    }
                }
                URL url = null;
                try {
                    String baseURL = AppExeMain.getInstance().getSharedPreferences(
                            "CommSettings", 0).getString("BaseURL", "");

                    baseURL = baseURL.replace("http:", "https:");
                    String baseurlport = AppExeMain.getInstance().getSharedPreferences(
                            "CommSettings", 0).getString("BaseURLPort", "");

                    baseurlport = (!baseurlport.equalsIgnoreCase("") ? ":"
                            : "") + baseurlport;
                    baseURL = baseURL + baseurlport + "/";
                    url = new URL(
                            (AppExeMain.hasExternalStorage ?
                                    ConfigUtils.getValue("Comm", "apiURL") :
                                    baseURL + "commapi")
                                    + "/commaction/llcommmedia");
                } catch (MalformedURLException e) {
                    LogUtil.log("Video Error", e.getMessage());
                }

                String mJwtToken = null;
                if (AppExeMain.hasExternalStorage) mJwtToken = TokenFetcher.fetchCommToken();
                // The token is appended after the URL is built, so the query follows
                // "/commaction/llcommmedia".
                AppUtils.uploadFile(textVal, url.toString() + (mJwtToken != null ? "?jwt-token=" + mJwtToken : ""), data, textVal.substring(textVal.lastIndexOf("/") + 1), actionParam);
                return -2;

            }
            return -2;

        } else if (actionType.toString().equalsIgnoreCase("DownloadMedia")) {
            ActionMgr.getInstance().waitUntilReady(3);

            View targetUIPartToFill = null;
            // "name" is optional. Without it the download has no part to fill.
            if (actionParam.containsKey("name")) {
                String name = AppUtils.getString(actionParam, "name");
                PageLayout targetPage = AppUtils.getPage(AppUtils.getString(actionParam, "targetPage"));
                if (targetPage == null)
                    return -1;
                targetUIPartToFill = (View)
                        targetPage.getPageView().findViewById(AppUtils.getId(name));

                if (targetUIPartToFill == null) {
                    return -1;
                }
            }
            String filePath = AppUtils.getString(actionParam, "source"); // filename
            String sourceUIPart = AppUtils.getString(actionParam, "sourceUIPart");

            // In a row-click action the row's data is tried first. If that resolves to blank, or
            // there is no row data, the raw parameter is re-read and resolved against the page
            // data.
            if (AppUtils.isVariable(sourceUIPart)) {
                boolean isRefreshPage = false;
                if (ActionMgr.getInstance().isRowClickAction()
                        && AppUtils.getCurrentPage().getRowClickPageData() != null) {
                    sourceUIPart = AppUtils.resolveVariable(AppUtils.getCurrentPage().getRowClickPageData(), sourceUIPart, null);
                    isRefreshPage = true;
                }
                // The parameter is re-read because the earlier resolve already overwrote
                // sourceUIPart.
                if ((isRefreshPage && sourceUIPart.trim().equalsIgnoreCase(""))
                        || !isRefreshPage) {
                    sourceUIPart = AppUtils.getString(actionParam, "sourceUIPart");
                    sourceUIPart = AppUtils.resolveVariable(AppUtils.getCurrentPage().getPageData(), sourceUIPart, null);
                }
            }
            if (AppUtils.isVariable(filePath)) {
                boolean isRefreshPage = false;
                if (ActionMgr.getInstance().isRowClickAction()
                        && AppUtils.getCurrentPage().getRowClickPageData() != null) {
                    filePath = AppUtils.resolveVariable(AppUtils.getCurrentPage().getRowClickPageData(), filePath, null);
                    isRefreshPage = true;
                }

                if ((isRefreshPage && filePath.trim().equalsIgnoreCase(""))
                        || !isRefreshPage) {
                    filePath = AppUtils.getString(actionParam, "source");
                    filePath = AppUtils.resolveVariable(AppUtils.getCurrentPage().getPageData(), filePath, null);
                }
            }

            if (!sourceUIPart.contains("http")) {
                String baseURL = AppExeMain.getInstance().getSharedPreferences("CommSettings", 0).getString("BaseURL", "");
                baseURL = baseURL + (AppExeMain.hasExternalStorage ? "/" + ConfigUtils.getServerValue("MobServer", "apiURL") : "") + "/images/";
                sourceUIPart = baseURL + sourceUIPart;
            }
            // Only a leading "http:" is upgraded here, unlike the upload branches, which replace
            // every occurrence.
            if (sourceUIPart.startsWith("http:"))
                sourceUIPart = sourceUIPart.replace("http:", "https:");
            // With external storage the MobServer token is used, not the Comm token used for
            // uploads.
            if (AppExeMain.hasExternalStorage) {
                String mJwtToken = TokenFetcher.fetchMobServerToken();
                sourceUIPart += mJwtToken != null ? "?jwt-token=" + mJwtToken : "";
            }
            AppUtils appUtils = new AppUtils();
            int code = appUtils.downloadMedia(sourceUIPart, targetUIPartToFill);
            return code;

        } else if (actionType.toString().equalsIgnoreCase("StopRecord")) {
            if (actionid != 2)
                return -1;
            String cameraName = AppUtils.getString(actionParam, "name");

            if (cameraName == null) {
                return -1;
            } else {
                if (AppUtils.findUIPart(cameraName, null) == null)
                    return -1;
            }
            MobCamera mobCamera = null;
            String currentView = null;
            try {
                currentView = AppUtils.getCurrentPage().findViewById(AppUtils.getId(cameraName)).getClass().getSimpleName();
            } catch (NullPointerException e) {
                return -1;
            }

            // Dispatch goes by simple class name, as in Record. Subclasses with other names fall
            // to -1.
            if (currentView.equalsIgnoreCase("MobCamera")) {

                mobCamera = (MobCamera) AppUtils.getCurrentPage().findViewById(AppUtils.getId(cameraName));
                if (mobCamera == null)
                    return -1;
                if (mobCamera.stopRecording())
                    return 1;
                else
                    return -1;
            } else if (currentView.equalsIgnoreCase("MobAudioBox")) {
                MobAudioBox audioBox = (MobAudioBox) AppUtils.getCurrentPage().findViewById(AppUtils.getId(cameraName));

                if (audioBox == null)
                    return -1;
                // This is the same performRecordClick call Record uses. A false result gives -1.
                if (audioBox.performRecordClick())
                    return 1;
            }
            return -1;

        } else if (actionType.toString().equalsIgnoreCase("Play")) {
            // actionData is set before the action id check, so even a rejected Play replaces the
            // stored data.
            actionData = data;
            if (actionid != 2)
                return -1;
            String mediaPlayerName = AppUtils.getString(actionParam, "name");

            if (mediaPlayerName == null) {
                return -1;
            } else {
                if (AppUtils.findUIPart(mediaPlayerName, null) == null)
                    return -1;
            }
            String currentView = null;
            try {
                currentView = AppUtils.getCurrentPage().findViewById(AppUtils.getId(mediaPlayerName)).getClass().getSimpleName();
            } catch (NullPointerException e) {
                return -1;
            }

            if (currentView.equalsIgnoreCase("MobVideoView")) {
                if (actionid != 2)
                    return -1;

                MobVideoView videPlayer = (MobVideoView) AppUtils.getCurrentPage().findViewById(AppUtils.getId(mediaPlayerName));
                if (videPlayer == null)
                    return -1;

                // A video view only resumes if it was paused. It does not start playback from
                // scratch.
                if (videPlayer.resumeIfPaused())
                    return 1;
                else
                    return -1;

            } else if (currentView.equalsIgnoreCase("MobVideoBox")) {
                if (actionid != 2)
                    return -1;
                MobVideoBox mobVideoBox = (MobVideoBox) AppUtils.getCurrentPage().findViewById(AppUtils.getId(mediaPlayerName));

                if (mobVideoBox == null)
                    return -1;
                if (mobVideoBox.tryPlay()) {
                    return 1;
                } else {
                    return -1;
                }

            } else if (currentView.equalsIgnoreCase("MobAudioBox")) {
                MobAudioBox audioBox = (MobAudioBox) AppUtils.getCurrentPage().findViewById(AppUtils.getId(mediaPlayerName));

                if (audioBox == null)
                    return -1;
                // The audio box toggles, so the same Play action also pauses a box that is already
                // playing.
                if (audioBox.togglePlayback())
                    return 1;
            }
            return -1;

        } else if (actionType.toString().equalsIgnoreCase("StopPlay")) {
            if (actionid != 2)
                return -1;
            String mediaPlayerName = AppUtils.getString(actionParam, "name");

            if (mediaPlayerName == null) {
                return -1;
            } else {
                if (AppUtils.findUIPart(mediaPlayerName, null) == null)
                    return -1;
            }
            String currentView = null;
            try {
                currentView = AppUtils.getCurrentPage().findViewById(AppUtils.getId(mediaPlayerName)).getClass().getSimpleName();
            } catch (NullPointerException e) {
                return -1;
            }

            if (currentView.equalsIgnoreCase("MobVideoBox")) {
                MobVideoBox mobVideoBox = (MobVideoBox) AppUtils.getCurrentPage().findViewById(AppUtils.getId(mediaPlayerName));

                if (mobVideoBox == null)
                    return -1;
                if (mobVideoBox.stop()) {

                    return 1;
                } else {
                    return -1;
                }

            } else if (currentView.equalsIgnoreCase("MobAudioBox")) {
                MobAudioBox audioBox = (MobAudioBox) AppUtils.getCurrentPage().findViewById(AppUtils.getId(mediaPlayerName));

                if (audioBox == null)
                    return -1;
                if (audioBox.stopPlayback())
                    return 1;
            } else if (currentView.equalsIgnoreCase("MobVideoView")) {
                MobVideoView mobView = (MobVideoView) AppUtils.getCurrentPage().findViewById(AppUtils.getId(mediaPlayerName));
                if (mobView == null)
                    return -1;
                else if (mobView.stopPlayback())
                    return 1;
            }
            return -1;

        } else if (actionType.toString().equalsIgnoreCase("Pause")) {
            if (actionid != 2)
                return -1;

            String mediaPlayerName = AppUtils.getString(actionParam, "name");

            if (mediaPlayerName == null) {
                return -1;
            } else {
                if (AppUtils.findUIPart(mediaPlayerName, null) == null)
                    return -1;
            }
            // Type codes: 1 audio box, 2 video box, 3 video view. Any other class leaves 0 and
            // returns -1.
            int type = 0;
            View currentView = null;

            if (AppUtils.findUIPart(mediaPlayerName, AppUtils.getCurrentPage()) != null) {
                if (AppUtils.findUIPart(mediaPlayerName, AppUtils.getCurrentPage()).getClass().equals(MobVideoBox.class)) {
                    currentView = AppUtils.findUIPart(mediaPlayerName, AppUtils.getCurrentPage());
                    type = 2;
                } else if (AppUtils.findUIPart(mediaPlayerName, AppUtils.getCurrentPage()).getClass().equals(MobAudioBox.class)) {
                    currentView = AppUtils.findUIPart(mediaPlayerName, AppUtils.getCurrentPage());
                    type = 1;
                } else if (AppUtils.findUIPart(mediaPlayerName, AppUtils.getCurrentPage()).getClass().equals(MobVideoView.class)) {

                    currentView = AppUtils.findUIPart(mediaPlayerName, AppUtils.getCurrentPage());
                    type = 3;
                }

                if (type == 3) {
                    MobVideoView mobVideoBox = ((MobVideoView) currentView);
                    if (mobVideoBox == null)
                        return -1;
                    if (mobVideoBox.pauseIfPlaying()) {
                        return 1;
                    } else {
                        return -1;
                    }

                } else if (type == 2) {
                    MobVideoBox mobVideoBox = ((MobVideoBox) currentView);
                    if (mobVideoBox == null)
                        return -1;
                    if (mobVideoBox.pause()) {
                        return 1;
                    } else {
                        return -1;
                    }

                } else if (type == 1) {
                    MobAudioBox audioBox = ((MobAudioBox) currentView);
                    if (audioBox == null)
                        return -1;
                    // After a successful pause, the audio box's play button state is reset to
                    // match.
                    if (audioBox.pausePlayback()) {
                        audioBox.setPlayBackButton(false);
                        return 1;
                    }
                }
            }
            return -1;
        } else if (actionType.toString().equalsIgnoreCase("ShareVia")) {
            // Only text sharing is handled. Like every other branch that does not return, it
            // reaches the final return of 1.
            if (actionParam.containsKey("name") && actionParam.containsKey("contenttype")) {
                String laveVal = AppUtils.getString(actionParam, "name");
                String contentType = AppUtils.getString(actionParam, "contenttype");
                String targetPage = AppUtils.getString(actionParam, "targetPage");
                if (contentType.equalsIgnoreCase("text")) {
                    activePage = AppUtils.getPage(targetPage);
                    String text = AppUtils.getString(activePage.getPageData(), laveVal);
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                    sendIntent.setType("text/plain");
                    AppMgr.getInstance().getCurrentActivity().startActivity(sendIntent);
                }
            }
        }
        if (actionType.toString().equalsIgnoreCase("PlaySE")) {

            actionData = data;
            // "filename" must be a JsonObject. Its absence fails with -1. Otherwise SoundManager's
            // result is returned.
            JsonObject actionObj = (JsonObject) actionParam.get("filename");
            if (actionObj != null) {
                int resultActionId = SoundManager.getInstance().playSound(actionObj);
                return resultActionId;
            }
            return -1;
        }

        if (actionType.toString().equalsIgnoreCase("UploadFile")) {
            MobCamera.uploadData = data;
            JsonObject fileDataObject = (JsonObject) actionParam.get("file");
            targetView = AppUtils.getCurrentPage().findViewById(AppUtils.getId(AppUtils.getString(actionParam, "name")));
            actionData = data;
            String fileLocation = "";
            if (fileDataObject.containsKey("filename")) {
                mediaName = AppUtils.getString(fileDataObject, "filename");
                if (AppUtils.isVariable(mediaName))
                    mediaName = AppUtils.resolveVariable(AppUtils.getCurrentPage().getPageData(), mediaName, null);
            }

            if (fileDataObject.containsKey("srcLocation"))
                fileLocation = AppUtils.getString(fileDataObject, "srcLocation");
            // This is set for every type. The video branch clears it and uses videoUploadParams
            // instead, so only one of the two holds the video params.
            uploadFileParams = actionParam;
            if (actionParam.containsKey("type")) {
                if (AppUtils.getString(actionParam, "type").equalsIgnoreCase("video")) {
                    // Video uploads need component 3 ready. Otherwise they are queued under key
                    // 112, the same way as OpenGallery.
                    if (!ActionMgr.getInstance().isReady(3)) {
                        EntryCache.getInstance().addQueued(String.valueOf(112), data);
                        ActionMgr.getInstance().notifyAppMain(3);
                        return 3;
                    }
                    uploadFileParams = null;
                    videoUploadParams = actionParam;
                    targetView = AppUtils.getCurrentPage().findViewById(AppUtils.getId((AppUtils.getString(actionParam, "name"))));
                    actionData = data;
                    if (fileLocation.equalsIgnoreCase("bundle")) {
                        String file = null;
                        File videoFile = null;
                        AssetManager assets;
                        // A bundled asset is copied to a file before it can be uploaded by path. A
                        // read failure skips the upload, but the call still returns -2.
                        try {
                            assets = AppExeMain.getInstance().getResources().getAssets();
                            InputStream input = assets.open(mediaName);
                            file = mediaName;
                            //get the path of the video from asset folder
                            videoFile = writeStreamToFile(input, file);
                        } catch (IOException e) {
                            //ignore
                        }

                        if (videoFile != null) {
                            String mJwtToken = null;
                            if (AppExeMain.hasExternalStorage)
                                mJwtToken = TokenFetcher.fetchCommToken();
                            VideoUpload.uploadVideo(videoFile.getAbsolutePath(), actionData, videoUploadParams, mJwtToken);
                        }

                    } else if (fileLocation.equalsIgnoreCase("device")) {

                        Intent videoUploadIntent = new Intent();
                        videoUploadIntent.setType("video/*");
                        videoUploadIntent.setAction(Intent.ACTION_GET_CONTENT);
                        AppExeMain.getInstance().startActivityForResult(Intent.createChooser(videoUploadIntent, "Select Video"), 11198);
                    }
                    return -2;
                } else if (AppUtils.getString(actionParam, "type").equalsIgnoreCase("pdf")) {
                    ActionMgr.getInstance().waitUntilReady(3);
                    uploadFileParams = actionParam;
                    targetView = AppUtils.getCurrentPage().findViewById(AppUtils.getId((AppUtils.getString(actionParam, "name"))));
                    actionData = data;
                    if (fileLocation.equalsIgnoreCase("bundle")) {
                        String file = null;
                        File uploadpdfFile = null;

                        try {
                            AssetManager assetManager = AppExeMain.getInstance().getResources().getAssets();
                            InputStream inputStream = assetManager.open(mediaName);
                            file = mediaName;
                            uploadpdfFile = writeStreamToFile(inputStream, file);
                        } catch (IOException e) {
                            //ignore
                        }
                        if (uploadpdfFile != null) {
                            String mJwtToken = null;
                            if (AppExeMain.hasExternalStorage) mJwtToken = TokenFetcher.fetchCommToken();
                            MobCamera2.uploadImageMultipart(uploadpdfFile.getAbsolutePath(), MobCamera.getPdfUploadUrl(), data, mediaName, actionParam, mJwtToken);
                        }
                    } else if (fileLocation.equalsIgnoreCase("device")) {
                        Intent intent = null;
                        // One manufacturer gets its own file-picker action with a CONTENT_TYPE
                        // extra. Other devices use ACTION_OPEN_DOCUMENT limited to openable PDFs.
                        // Both report under 41005.
                        if (Build.MANUFACTURER.equalsIgnoreCase("Samsung")) {
                            intent = new Intent("com.sec.android.app.myfiles.PIC" +
                                    "K_DATA");
                            intent.putExtra("CONTENT_TYPE", "application/pdf");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                        } else {
                            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                            intent.setType("application/pdf");
                        }
                        AppExeMain.getInstance().startActivityForResult(intent, 41005);
                    } else if (fileLocation.equalsIgnoreCase("url")) {
                        // Without a "url" key the download task is started with an empty string.
                        String pdfURL = "";
                        if (fileDataObject.containsKey("url")) {
                            pdfURL = AppUtils.getString(fileDataObject, "url");
                            if (AppUtils.isVariable(pdfURL))
                                pdfURL = AppUtils.resolveVariable(AppUtils.getCurrentPage().getPageData(), pdfURL, null);
                        }
                        new DownloadPdfTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pdfURL);
                    }
                    return -2;
                } else if (AppUtils.getString(actionParam, "type").equalsIgnoreCase("document")) {
                    String[] mimeTypes = {"application/vnd.openxmlformats-officedocument.wordprocessingml.document", "application/msword"};
                    Intent intent = new Intent();
                    intent.setType("application/vnd.openxmlformats-officedocument.wordprocessingml.document|application/msword");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
                    AppExeMain.getInstance().startActivityForResult(Intent.createChooser(intent, "Select Document"), 41003);

                } else if (AppUtils.getString(actionParam, "type").equalsIgnoreCase("excel") || AppUtils.getString(actionParam, "type").equalsIgnoreCase("others")) {
                    // Excel and others only open a picker for device files. It allows multiple
                    // selection and reports under 41001.
                    if (fileLocation.equalsIgnoreCase("device")) {
                        String[] mimeTypes = {"application/vnd.ms-excel", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"};
                        Intent intent = new Intent();
                        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        intent.setType("*/*");
                        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
                        AppExeMain.getInstance().startActivityForResult(Intent.createChooser(intent, "Select Excel"), 41001);
                    }
                } else if (AppUtils.getString(actionParam, "type").equalsIgnoreCase("presentation")) {
                    String[] mimeTypes = {"application/vnd.openxmlformats-officedocument.presentationml.presentation", "application/vnd.ms-powerpoint"};

                    Intent intent = new Intent();
                    intent.setType("application/vnd.openxmlformats-officedocument.presentationml.presentation|application/vnd.ms-powerpoint");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
                    AppExeMain.getInstance().startActivityForResult(Intent.createChooser(intent, "Select Presentation"), 41002);
                }
            }
            // Unknown types, and a missing "type", return -2 without starting anything.
            return -2;
        }
        if (actionType.toString().equalsIgnoreCase("DeleteMedia")) {
            PageLayout targetPage = null;
            boolean isProcess = false;
            if (actionParam.containsKey("targetPage")) {
                targetPage = AppUtils.getPage(AppUtils.getString(actionParam, "targetPage"));
            }
            String type = AppUtils.getString(actionParam, "mediatype");
            String source = AppUtils.getString(actionParam, "sourceUIPart");

            // If either field was a variable, isProcess is set, and the source is then used as
            // already resolved. A plain source name is wrapped as "[name]" so it is read from the
            // target page's data.
            if (source != null && AppUtils.isVariable(source)) {
                source = AppUtils.resolveVariable(AppUtils.getCurrentPage().getPageData(), source, null);
                isProcess = true;
            }
            if (type != null && AppUtils.isVariable(type)) {
                type = AppUtils.resolveVariable(AppUtils.getCurrentPage().getPageData(), type, null);
                isProcess = true;
            }
            if (targetPage == null)
                return -1;
            else {
                if (type != null && !type.equalsIgnoreCase("")) {
                    if (type.equalsIgnoreCase("video")) {
                        if (source != null) {
                            String sourceUIPart = AppUtils.resolveVariable(targetPage.getPageData(), !isProcess ? "[" + source + "]"
                                    : source, null);
                            String mJwtToken = null;
                            if (AppExeMain.hasExternalStorage)
                                mJwtToken = TokenFetcher.fetchCommToken();
                            if (sourceUIPart.contains("http")) {
                                String[] arr = sourceUIPart.split("/");//if source is url than it has / else it is just a file name
                                int sl = arr.length;
                                sourceUIPart = arr[sl - 1];

                            }

                            DeleteMedia.deleteMedia(type, data,
                                    sourceUIPart, actionParam, mJwtToken);
                        }
                    } else {
                        // Only image and others are accepted outside video. Any other type fails
                        // before deleting.
                        if (!type.equalsIgnoreCase("image") && !type.equalsIgnoreCase("others"))
                            return -1;
                        if (source != null) {
                            String sourceUIPart = AppUtils.resolveVariable(targetPage.getPageData(), !isProcess ? "[" + source + "]"
                                    : source, null);
                            String mJwtToken = null;
                            if (AppExeMain.hasExternalStorage)
                                mJwtToken = TokenFetcher.fetchCommToken();
                            DeleteMedia.deleteMedia(type, data,
                                    sourceUIPart, actionParam, mJwtToken);
                        }
                    }
                    // A null or empty type skips this block and returns -1.
                    return -2;
                }
            }
            return -1;
        }
        return 1;
    }

    /**
     * Unlike performAction, names match case-sensitively here. An unknown name returns -1.
     */
    public int handleLocationAction(StringValue actionType, JsonObject actionParam, JsonObject data) {

        int result = -1;
        if (actionType.toString().compareTo("StartGPS") == 0) {
            // the accuracy value is read but not applied
            if (actionParam.containsKey("accuracy")) {
                String acc = ((StringValue) actionParam.get("accuracy")).toString();
                if (!acc.equalsIgnoreCase("Best") && !acc.equalsIgnoreCase("10m") && !acc.equalsIgnoreCase("100m")
                        && !acc.equalsIgnoreCase("1km")) {
                    acc.equalsIgnoreCase("3km");
                }
            }
            // The helper is started and its state restored from data before the GPS check, so both
            // paths below run on a prepared helper.
            LocationHelper.getInstance().start(AppExeMain.getInstance());
            LocationHelper.getInstance().restoreState(data);
            boolean gpsEnabled = LocationHelper.getInstance().isGpsEnabled();
            locationData = data;
            // Both outcomes return -2. Location arrives later either from updates or once the
            // Google API client is set up.
            if (gpsEnabled) {
                AppExeMain.getInstance().startLocationUpdates();
                return -2;
            } else {
                AppExeMain.getInstance().initGoogleApi();
                return -2;
            }
        }
        if (actionType.toString().compareTo("StopGPS") == 0) {
            locationData = data;
            // Apps cannot switch the location provider off themselves, so the settings screen is
            // opened and its result comes back under 116. If GPS is already off, the action
            // succeeds at once.
            if (LocationHelper.getInstance().isGpsEnabled()) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                AppExeMain.getInstance().startActivityForResult(intent, 116);
                return -2;
            } else
                return 1;
        }
        if (actionType.toString().compareTo("StartRegionService") == 0) {
            result = LocationHelper.getInstance().startTracking();
        } else if (actionType.toString().compareTo("StopRegionService") == 0) {
            result = LocationHelper.getInstance().stopTracking();
        } else if (actionType.toString().compareTo("StartMotionService") == 0) {

            // Motion service needs data, because the config is loaded from it before the sensor
            // starts.
            if (data == null) {
                return -1;
            }
            MotionSensorManager.getInstance().loadConfig(data);
            result = MotionSensorManager.getInstance().startSensor(data);
        } else if (actionType.toString().compareTo("StopMotionService") == 0) {
            result = MotionSensorManager.getInstance().stopSensor();
        } else if (actionType.toString().compareTo("StartHeading") == 0) {
            MotionSensorManager.getInstance().startGyroscope();
            result = 1;
        } else if (actionType.toString().compareTo("StopHeading") == 0) {
            MotionSensorManager.getInstance().stopGyroscope();
            result = 1;
        } else if (actionType.toString().compareTo("StartGeoFencing") == 0) {
            GeoFenceManager.getInstance().start(actionParam, data);
            result = -2;
        } else if (actionType.toString().compareTo("StopGeoFencing") == 0) {
            result = GeoFenceManager.getInstance().stop();
        }
        return result;
    }

}
