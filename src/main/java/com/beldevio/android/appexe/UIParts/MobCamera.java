/*
 * Shows a camera preview inside a page view. The constructor reads the page's JSON properties,
 * resolves the rear or front side, and adds a texture view created by a MobCamera2 controller,
 * which takes over capture, recording and facing changes. Captures start from takePictureLocal or
 * takePictureRemote. The picture callbacks write the file details into the shared imageDict,
 * refresh bound image views, store the file name in the CommSettings preferences and run the
 * configured actions. Settings, capture flags and the image and event dictionaries are static, so
 * the most recently built camera view owns them; the three build*Url methods derive upload
 * endpoints from the same preferences.
 */
package com.beldevio.android.appexe.UIParts;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.Size;
import android.media.MediaActionSound;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.microsoft.intune.mam.client.view.MAMViewGroup;
import com.microsoft.intune.mam.client.widget.MAMSurfaceView;
import app.sound.SoundManager;
import com.beldevio.android.appexe.Actions.ActionExecutor;
import com.beldevio.android.appexe.Actions.ViewAction;
import com.beldevio.android.appexe.core.ActionMgr;
import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.CommServerProtocol.CommMgr;
import com.beldevio.android.appexe.core.CommServerProtocol.CommMgrUtil;
import com.beldevio.android.appexe.core.CommServerProtocol.CommServerHandler;
import com.beldevio.android.appexe.core.pages.PageContext;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.utils.ConfigUtils;
import com.beldevio.android.appexe.utils.LogUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONException;

import model.ActionList;
import model.JsonObject;
import model.StringValue;

@SuppressLint("NewApi")
public class MobCamera extends MAMViewGroup {

    /**
     * Legacy Camera instance opened and released by CameraPreview; the picture callbacks restart
     * its preview through getCamera.
     */
    private Camera camera;
    MediaRecorder mediaRecorder;
    private String callbackId;
    private BaseProperties baseProperties;
    /**
     * Static copy of the last constructor's properties; decodeAndRotate reads its "cameraSide"
     * entry to pick a rotation.
     */
    public static JsonObject settingsDict;
    /**
     * Static flags shared by every camera view: isCapturing blocks a second capture until a
     * picture callback clears it, and isRecording blocks local captures and makes surfaceDestroyed
     * stop the recorder.
     */
    public static boolean isRecording;
    public static boolean isCapturing;
    /**
     * Static didFinishPickingMedia actions, run after a local picture and by setImageId.
     */
    public static ActionList pickedMediaAction;
    /**
     * Static description of the last picture (location, file name, path, extension, id, picture
     * file) that is pushed into bound page image views.
     */
    public static JsonObject imageDict;
    public static String cameraName;
    public static Bitmap rawImage;
    private SurfaceHolder surfaceHolder;
    private String cameraSide;
    private Context context;
    private ActionList cancelAction;
    /**
     * Id of the page that owns this view; setImageFilename and setImageId write to that page
     * rather than to the current one.
     */
    private final String pageId;
    /**
     * Stays null when a front camera is requested on a device without one; every capture and
     * recording call depends on it.
     */
    MobCamera2 cameraController;
    int i=0;
    /**
     * Static event of the last capture request; its "actions" object supplies the success actions
     * and, when URL building fails, the error actions.
     */
    public static JsonObject eventDict;
    public static boolean hasPendingEvent;
    public static boolean simulated;

    /**
     * Surface-backed preview for the legacy Camera API: it opens a camera when the surface
     * appears, resizes the preview when the surface changes, and releases the camera and recorder
     * when the surface goes away. It shares the outer camera field with the picture callbacks.
     */
    private class CameraPreview extends MAMSurfaceView implements SurfaceHolder.Callback {

        protected CameraPreview() {
            super(null);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width,
                                   int height) {
            // If your preview can change or rotate, take care of those events here.
            // Make sure to stop the preview before resizing or reformatting it.
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display d = wm.getDefaultDisplay();
            // Only ROTATION_0 and ROTATION_270 change the display orientation, to 90 and 180
            // degrees; ROTATION_90 and ROTATION_180 keep whatever orientation the camera already
            // has.
            if(d.getRotation()==Surface.ROTATION_0)
            {
                camera.setDisplayOrientation(90);
            }
            if(d.getRotation()==Surface.ROTATION_90)
            {

            }
            if(d.getRotation()==Surface.ROTATION_180)
            {

            }
            if(d.getRotation()==Surface.ROTATION_270)
            {
                camera.setDisplayOrientation(180);
            }

            // The orientation above is set before this check, so it is applied even when there is
            // no surface to preview on yet.
            if (surfaceHolder.getSurface() == null){
                // preview surface does not exist
                return;
            }

            // stop preview before making changes
            try {
                // The preview has to be stopped before its size or display changes; an exception
                // here only means no preview was running.
                camera.stopPreview();
            } catch (Exception e){
                // ignore: tried to stop a non-existent preview

            }
            try{
                Parameters parameters = camera. getParameters();
                if (parameters != null) {
                    // Example: a 1080x1920 surface has a ratio of 0.5625, so supported sizes
                    // within 0.1 of that ratio are preferred, and among them the one whose height
                    // is closest to 1920.
                    List<Size> sizes = parameters.getSupportedPreviewSizes();
                    // width and height are the new surface size. The preview size is
                    // matched against them.
                    Size optimalSize = findBestPreviewSize(sizes, width, height);
                    parameters.setPreviewSize(optimalSize.width, optimalSize.height);
                    camera.setParameters(parameters);

                    camera.setPreviewDisplay(holder);
                }
                // A failed start is logged here and does not reach the outer catch, so the
                // parameters set above stay applied.
                try {
                    camera.startPreview();
                } catch (RuntimeException startException) {
                    LogUtil.logException(startException);
                }
            }
            catch(Exception ex){

                LogUtil.logException(ex);

            }
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {

            // Any camera already held is stopped and released before reopening, since the legacy
            // API throws when a camera id is still in use.
            PackageManager PM=context.getPackageManager();
            try {
                if(PM.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)){
                    if(camera!=null){
                        camera.setPreviewCallback(null);
                        camera.stopPreview();
                        camera.release();
                        camera = null;
                    }

                    // Id 1 is opened for the front side and id 0 otherwise; open is static, so
                    // calling it through the null field is valid.
                    if(cameraSide.equalsIgnoreCase("front"))
                        camera = camera.open(1);
                    else
                        camera =  camera.open(0);

                }
                else{
                    if(camera!=null){
                        camera.setPreviewCallback(null);
                        camera.stopPreview();
                        camera.release();
                        camera = null;
                    }
                    // Without a front camera feature, id 0 is opened whatever cameraSide says.
                    camera =  camera.open(0);
                }
            }
            catch(Exception ex){
                LogUtil.debug("error",ex.getMessage());
            }
            try {

                // If the first block threw before assigning a camera, opening is tried once more;
                // a failure here is not an IOException and propagates out of surfaceCreated.
                if (camera == null) {
                    if(cameraSide.equalsIgnoreCase("front"))
                        camera = camera.open(1);
                    else
                        camera =  camera.open(0);
                }

                Parameters params = camera.getParameters();
                params.set("orientation", "portrait");
                camera.setParameters(params);
                camera.setPreviewDisplay(holder);
                camera.startPreview();
            } catch (IOException exception) {
                // If the preview display cannot be attached, the camera is released so the id is
                // free for the next surfaceCreated.
                camera.release();
                camera = null;
            }

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Teardown runs camera first, then the recorder, which is stopped only while
            // isRecording because stop() on an idle MediaRecorder throws; the global mute is then
            // lifted and the didCancel actions run on every surface destruction.
            if(camera != null)
            {
                camera.stopPreview();
                camera.release();
                camera = null;
            }

            if(mediaRecorder!=null)
            {
                if(isRecording){
                    mediaRecorder.stop();
                    isRecording = false;
                }
                mediaRecorder.release();
                mediaRecorder=null;
            }
            SoundManager.setMuted(false);
            if(cancelAction!=null)
                ActionMgr.getInstance().runActions(cancelAction, 1);

        }

    }


    /**
     * Builds the view from page properties: base properties, view properties and hidden state are
     * applied, and the tag becomes the "name" property. The side is resolved before the controller
     * is created because it is passed to MobCamera2's constructor.
     */
    @SuppressLint("NewApi")
    public MobCamera(Context context, JsonObject properties, PageContext page)
    {
        super(context);
        baseProperties = new BaseProperties(page);
        this.context = context;
        // Overwrites the static settings, so decodeAndRotate follows the most recently built
        // camera from here on.
        settingsDict = properties;
        MobUIProperty.loadBaseProperties(baseProperties, properties, 1);

        MobUIProperty.applyViewProperties(this,properties, null);


        // pickedMediaAction and isCapturing are static, so they are reset here; otherwise a page
        // without these actions would inherit the previous camera's actions or a stuck capture
        // flag.
        pickedMediaAction = null;
        cancelAction = null;
        isCapturing = false;
        setActions(properties);

        baseProperties.applyHiddenState(this, properties);
        setTag(((StringValue) properties.get("name")).toString());
        // Side resolution order: default "rear", then the "cameraSide" property, then any matching
        // MobGadget override, so the override wins.
        cameraSide = "rear";
        if(properties.containsKey("cameraSide")){
            cameraSide=((StringValue) properties.get("cameraSide")).toString();
        }
        // objectNames, objectProperties and objectValues are read as parallel lists where entry i
        // names a view, a property and a value. Names containing a date placeholder are resolved
        // against the page data first, the match with this view's name ignores case, and when
        // several entries match, the last one wins.
        if(MobGadget.objectNames!=null){
            for(int i=0; i<MobGadget.objectNames.size(); i++)
            {
                String property_name = MobGadget.objectNames.get(i);

                if(PageUtils.containsDatePlaceholder(property_name))
                {
                    property_name = PageUtils.resolveValue(page.getPageData(), property_name, null);
                }

                if(((StringValue) properties.get("name")).toString().equalsIgnoreCase(property_name))
                {
                    if("cameraSide".equalsIgnoreCase(MobGadget.objectProperties.get(i)))
                        cameraSide=MobGadget.objectValues.get(i);
                }
            }
        }

        // Default picture description until a capture happens; the callbacks and
        // setImageFilename/setImageId overwrite these keys.
        imageDict = new JsonObject();
        imageDict.put("srcLocation", new StringValue("bundle"));
        imageDict.put("filename", new StringValue("systemdefault"));
        imageDict.put("url", new StringValue("none"));
        imageDict.put("fileext", new StringValue("png"));
        imageDict.put("imageid", new StringValue("empty"));
        imageDict.put("picturefile", new StringValue("empty"));
        cameraName = PageUtils.getFormValue(properties, "name");

        this.pageId = page.getPageID();

        // The page value under the camera name starts as an empty string; the picture callbacks
        // and setImageId replace it.
        PageUtils.setPageValue(page, cameraName, new StringValue(""));

        try{
            PackageManager PM=AppMgr.getInstance().getContext().getPackageManager();
                // A front controller is created only if the device reports a front camera;
                // otherwise an alert is shown and no child view is added. Any other side value
                // takes the else branch and always creates the controller.
                if(cameraSide.equalsIgnoreCase("front")){
                    if(PM.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)){
                        cameraController = new MobCamera2(context,properties, page, cameraSide, baseProperties);
                        MobCamera2.CameraView cameraView=cameraController.createTextureView(context);
                        // The texture view becomes child 0, which onLayout sizes to this view's
                        // bounds.
                        addView(cameraView);
                    }
                    else
                        new MobAlertDialog(AppMgr.getInstance().getContext(), "Error!!", "This device doesn't support front camera.").show();
                }else{

                    // add front camera
                    cameraController = new MobCamera2(context,properties, page, cameraSide, baseProperties);
                    MobCamera2.CameraView cameraView=cameraController.createTextureView(context);
                    addView(cameraView);

                }
        }
        catch(Exception ex){


            LogUtil.debug("error",ex.getMessage());

        }

        LogUtil.verbose("zedrin", "setCameraInstantiated called "+cameraName);

    }

    /**
     * Both recording calls delegate to the controller and always return true; they require the
     * controller to exist.
     */
    public boolean resumeCapture(){
        cameraController.startRecording();
        return true;
    }
    public boolean pauseCapture(){
        cameraController.stopRecording();
        return true;
    }

    /**
     * Passes the side to the controller when there is one and returns 1 in every case; this view's
     * own cameraSide field is left unchanged.
     */
    public int setCameraOption(String cameraSide){
        if(cameraController!=null){
            cameraController.setCameraFacing(cameraSide);
        }
        return 1;

    }
    /**
     * The event is stored and marked pending even while a capture is running, but capture starts
     * only when none is in progress and a controller exists. The callback id is kept because
     * savePictureCallback parses it into the request id of its error responses.
     */
    public void takePictureRemote(String callback, JsonObject eventDict){
        this.eventDict = eventDict;
        hasPendingEvent = true;
        if(!isCapturing && cameraController!=null)
        {
            isCapturing = true;
            this.callbackId=callback;
            cameraController.takePicture(callback,"remote",eventDict);
        }

    }

    /**
     * Local capture also refuses to start while recording. The shutter sound plays only after
     * takePicture returns; if it throws, for example because no controller was created,
     * isCapturing is cleared so the next request can run.
     */
    public void takePictureLocal(JsonObject eventDict)
    {
        hasPendingEvent = true;
        this.eventDict = eventDict;

        if(!isRecording && !isCapturing)
        {
            try {
                isCapturing = true;
                cameraController.takePicture(null,"local", MobCamera.eventDict);
                MediaActionSound sound = new MediaActionSound();
                sound.play(MediaActionSound.SHUTTER_CLICK);
            }
            catch(Exception e)
            {
                isCapturing = false;
            }
        }

    }


    /**
     * Both touch overrides defer to the default ViewGroup handling.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {

        return super.onInterceptTouchEvent(event);

    }

    /**
     * Decodes the encoded picture and shrinks each side to a seventh with integer division, so a
     * 4032x3024 frame becomes 576x432. It then rotates by camera side and manufacturer; a
     * 90-degree rotation turns 576x432 into 432x576.
     */
    public static Bitmap decodeAndRotate(byte[] data)
    {
        Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length);
        Bitmap cropImage = Bitmap.createScaledBitmap(b, b.getWidth()/7, b.getHeight()/7, false);

        Matrix m = new Matrix();
        try
        {
            // If settingsDict or its cameraSide entry is missing, the cast or toString throws and
            // the catch below applies the rear-camera rotations.
            if(((StringValue)MobCamera.settingsDict.get("cameraSide")).toString().equalsIgnoreCase("front"))
            {
                String manufacturer = android.os.Build.MANUFACTURER;
                if(manufacturer.equalsIgnoreCase("Samsung") || manufacturer.equalsIgnoreCase("covia"))
                {
                    // Front side: two named manufacturers get -90 degrees; names containing the
                    // third marker and all other manufacturers get 180. Rear side: 90 or 180 for
                    // the same two groups, and no rotation for the rest.
                    m.postRotate(-90);
                    cropImage = Bitmap.createBitmap(cropImage , 0 , 0,  cropImage.getWidth() ,cropImage.getHeight(), m, false);
                }
                else if(manufacturer.contains("LG")){
                    m.postRotate(180);
                    cropImage = Bitmap.createBitmap(cropImage , 0 , 0, cropImage.getWidth(), cropImage.getHeight(), m, false);

                }
                else
                {
                    m.postRotate(180);
                    cropImage = Bitmap.createBitmap(cropImage , 0 , 0,  cropImage.getWidth() ,cropImage.getHeight(), m, false);
                }
            }
            else
            {
                String manufacturer = android.os.Build.MANUFACTURER;
                if(manufacturer.equalsIgnoreCase("Samsung") || manufacturer.equalsIgnoreCase("covia"))
                {
                    m.postRotate(90);
                    cropImage = Bitmap.createBitmap(cropImage , 0 , 0,  cropImage.getWidth() ,cropImage.getHeight(), m, false);
                }
                else if(manufacturer.contains("LG")){
                    m.postRotate(180);
                    cropImage = Bitmap.createBitmap(cropImage , 0 , 0, cropImage.getWidth(), cropImage.getHeight(), m, false);

                }
            }

        }
        catch(Exception ex)
        {
            String manufacturer = android.os.Build.MANUFACTURER;
            if(manufacturer.equalsIgnoreCase("Samsung") || manufacturer.equalsIgnoreCase("covia"))
            {
                m.postRotate(90);
                cropImage = Bitmap.createBitmap(cropImage , 0 , 0, cropImage.getWidth(), cropImage.getHeight(), m, false);

            }
            else if(manufacturer.contains("LG")){
                m.postRotate(180);
                cropImage = Bitmap.createBitmap(cropImage , 0 , 0, cropImage.getWidth(), cropImage.getHeight(), m, false);

            }
        }
        return cropImage;

    }

    /**
     * Finds the preview size closest to the target height, preferring sizes
     * that match the target aspect ratio.
     */
    private Size findBestPreviewSize(List<Size> sizes, int targetWidth, int targetHeight) {
        final double ASPECT_TOLERANCE = 0.1;
        // A zero targetHeight makes targetRatio infinite, or NaN when the width is also zero, so
        // no size passes the ratio test and the fallback pass decides.
        final double targetRatio = (double) targetWidth / (double) targetHeight;

        if (sizes == null) {
            return null;
        }

        Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        int targetHeight2 = targetHeight;

        // Try to find an size match aspect ratio and size.
        for (Size size : sizes) {
            double ratio = (double) size.width / (double) size.height;

            // Example: a 1920x1080 target gives 1.778; a 1280x720 size (1.778) passes, while
            // 640x480 (1.333) differs by 0.444 and is skipped.
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) {
                continue;
            }

            // Strict less-than keeps the first of equally close sizes, in list order.
            if (Math.abs(size.height - targetHeight2) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - targetHeight2);
            }
        }

        // Cannot find a match - ignore the requirement that the aspect ratio must match.
        if (optimalSize == null) {
            // The fallback ignores the ratio and takes the height closest to the target; an empty
            // list still returns null.
            minDiff = Double.MAX_VALUE;

            for (Size size : sizes) {
                if (Math.abs(size.height - targetHeight2) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight2);
                }
            }
        }

        return optimalSize;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Runs only when the bounds changed and a child exists, and lays out child 0 alone.
        if (changed && getChildCount() > 0) {
            final View c = getChildAt(0);
            final int width = r - l;
            final int height = b - t;

            c.layout(0, 0, width, height);
            // For any positive width this works out to height: 1080 wide by 1920 high gives
            // 1080*1920/1080 = 1920, so the second layout spans 0..1920, as the first did.
            final int pickedHeight = width > 0 ? width * height / width : height;

            c.layout(0, (height - pickedHeight) / 2, width, (height + pickedHeight) / 2);
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize gives the spec size for EXACTLY, the smaller of the minimum and the spec
        // size for AT_MOST, and the suggested minimum for UNSPECIFIED; children are not measured
        // here.
        setMeasuredDimension(ViewGroup.resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                ViewGroup.resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    // mediaType: 1 = image, 2 = video
    public static File createMediaFile(int mediaType){
        // The folder is named after the app, sits under the shared public Pictures directory and
        // is created on first use; null is returned if it cannot be created or mediaType is
        // neither 1 nor 2.
        File mediaStorageDir= new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), AppMgr.getInstance().getAppName());
        if(!mediaStorageDir.exists()){
            if( !mediaStorageDir.mkdirs()){
                return null;
            }
        }
        // Names follow IMG_yyyyMMdd_HHmmss.png or VID_yyyyMMdd_HHmmss.mp4 in local time, so two
        // files made within the same second get the same path. Only a path is built; no file is
        // created here.
        String timeStamp=new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

        if(mediaType == 1){
            return new File(mediaStorageDir.getPath() + File.separator+"IMG_"+timeStamp+".png");
        }else if(mediaType == 2){
            return new File(mediaStorageDir.getPath() + File.separator+"VID_"+timeStamp+".mp4");
        }
        else{
            return null;
        }
    }

    /**
     * Callback for pictures kept on the device: it takes a new file path, records its name,
     * location and extension in imageDict, restarts the preview, updates bound views, and runs the
     * picked-media actions followed by the event's success actions.
     */
    private PictureCallback bundlePictureCallback = new PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            File pictureFile=createMediaFile(1);
            if(pictureFile==null){
                LogUtil.verbose("zedrin", "Error creating media file, check storage permissions: ");
                return;
            }

            String fileName = pictureFile.getName();
            // The name is split at its first dot, so IMG_yyyyMMdd_HHmmss.png gives filename
            // IMG_yyyyMMdd_HHmmss and fileext png.
            String uname=fileName.substring(0, fileName.indexOf("."));
            String ext=fileName.substring(fileName.indexOf(".")+1, fileName.length());
            imageDict.put("srcLocation", new StringValue("bundle"));
            imageDict.put("filename", new StringValue(uname));
            imageDict.put("url", new StringValue(pictureFile.getAbsolutePath()));
            imageDict.put("fileext", new StringValue(ext));
            // The last file name is also kept in the private CommSettings preferences; commit
            // writes it before returning.
            SharedPreferences prefs = context.getSharedPreferences("CommSettings", Context.MODE_PRIVATE);
            Editor editor = prefs.edit();
            editor.putString("fileName", pictureFile.getName());
            editor.commit();
            // The legacy camera stops its preview after a picture, so it is restarted here, after
            // isCapturing is cleared to allow the next capture.
            isCapturing = false;
            getCamera(MobCamera.this).startPreview();

            // Every page variable not starting with "__" whose value contains the camera name gets
            // the new imageDict as its image. The match is a substring test, so a camera named
            // cam1 also matches a value containing cam10.
            String[] pageVariables = PageUtils.getCurrentPage().getPageData().keys();
            for(String variable : pageVariables)
            {
                if(!variable.startsWith("__"))
                {
                    String value = PageUtils.getFormValue(PageUtils.getCurrentPage().getPageData(), variable);
                    if(value.contains(cameraName))
                    {
                        new ViewAction(PageUtils.getCurrentPage(), imageDict, variable).setImage();
                    }
                }
            }

            // The page value under the camera name becomes the file path, replacing the empty
            // string set in the constructor.
            PageUtils.setPageValue(PageUtils.getCurrentPage(), cameraName, imageDict.get("url"));

            if(pickedMediaAction!=null){
                ActionMgr.getInstance().runActions(pickedMediaAction, 1);
            }
            // Requires the static eventDict to hold actions.success; it comes from the last
            // takePicture request.
            ActionList success = (ActionList) ((JsonObject) eventDict.get("actions")).get("success");
            ActionExecutor ae = new ActionExecutor(success);
            ae.execute();
        }
    };

    /**
     * Callback for pictures that are saved and uploaded: the bytes are decoded, shrunk and
     * rotated, written as JPEG at quality 80, announced to the media scanner, bound into page
     * image views, then sent to the image endpoint.
     */
    private PictureCallback savePictureCallback = new PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera camera)
        {
            File pictureFile=createMediaFile(1);
            if(pictureFile==null){
                LogUtil.verbose("zedrin", "Error creating media file, check storage permissions: ");
                // callbackId must be a decimal integer string, since it becomes the request id;
                // accepted=false with statusCode -1 reports the failure to the action manager.
                CommServerHandler.ResponseData res = new CommServerHandler().createResult();
                res.requestId= Integer.parseInt(MobCamera.this.callbackId);
                res.accepted=false;
                res.statusCode=-1;
                res.errorText="camera takepicture error";
                ActionMgr.getInstance().onServerResponse(res);
                return;
            }
            try{
                // The compressed JPEG is built fully in memory, so the file receives bytes only
                // after compression succeeds.
                FileOutputStream fos=new FileOutputStream(pictureFile);
                Bitmap bmp_image = decodeAndRotate(data);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bmp_image.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                byte[] image_bytes = stream.toByteArray();
                fos.write(image_bytes);
                fos.close();

            } catch (FileNotFoundException e) {
                // A write failure sends the same failure response but does not return, so the
                // steps below still run for this path.
                CommServerHandler.ResponseData res = new CommServerHandler().createResult();
                res.requestId= Integer.parseInt(MobCamera.this.callbackId);
                res.accepted=false;
                res.statusCode=-1;
                res.errorText="camera takepicture error";
                ActionMgr.getInstance().onServerResponse(res);
            } catch (IOException e) {
                CommServerHandler.ResponseData res = new CommServerHandler().createResult();
                res.requestId= Integer.parseInt(MobCamera.this.callbackId);
                res.accepted=false;
                res.statusCode=-1;
                res.errorText="camera takepicture error";
                ActionMgr.getInstance().onServerResponse(res);
            }

            // Tell the media scanner about the new file so that it is
            // immediately available to the user.
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(pictureFile);
            mediaScanIntent.setData(contentUri);
            AppMgr.getInstance().getContext().sendBroadcast(mediaScanIntent);

            String fileName = pictureFile.getName();
            String uname=fileName.substring(0, fileName.indexOf("."));
            String ext=fileName.substring(fileName.indexOf(".")+1, fileName.length());
            // srcLocation becomes remoteFile here, the only imageDict value that differs from the
            // local callback's.
            imageDict.put("srcLocation", new StringValue("remoteFile"));
            imageDict.put("filename", new StringValue(uname));
            imageDict.put("url", new StringValue(pictureFile.getAbsolutePath()));
            imageDict.put("fileext", new StringValue(ext));
            SharedPreferences prefs = context.getSharedPreferences("CommSettings", Context.MODE_PRIVATE);
            Editor editor = prefs.edit();
            editor.putString("fileName", pictureFile.getName());
            editor.commit();
            isCapturing = false;
            getCamera(MobCamera.this).startPreview();

            String[] pageVariables = PageUtils.getCurrentPage().getPageData().keys();
            for(String variable : pageVariables)
            {
                if(!variable.startsWith("__"))
                {
                    String value = PageUtils.getFormValue(PageUtils.getCurrentPage().getPageData(), variable);
                    if(value.contains(cameraName))
                    {
                        new ViewAction(PageUtils.getCurrentPage(), imageDict, variable).setImage();
                    }
                }
            }

            // The upload receives the file path, the image endpoint, the static eventDict and the
            // file name; buildImageUrl is called a second time only for the log line.
            MobCamera2.uploadImageViaVolley(pictureFile.getPath(), buildImageUrl(), eventDict, pictureFile.getName(),null,false);
            LogUtil.debug("URL UPLOAD IMAGE Name:under methods- ", buildImageUrl());

            int inSampleSize = 8;
            if(data != null)
            {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = inSampleSize;
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(new ByteArrayInputStream(data), null, options);

            }
        }
    };


    /**
     * Package-level static accessors let other classes read this view's private camera, holder,
     * side, context, callback id and cancel actions, replace the camera, and reuse the
     * preview-size search.
     */
    static String getCallbackId(MobCamera mobCamera) {
        return mobCamera.callbackId;
    }

    static SurfaceHolder getSurfaceHolder(MobCamera mobCamera) {
        return mobCamera.surfaceHolder;
    }

    static Camera getCamera(MobCamera mobCamera) {
        return mobCamera.camera;
    }

    static void setCamera(MobCamera mobCamera, Camera camera) {
        mobCamera.camera = camera;
    }

    static Camera.Size findPreviewSize(MobCamera mobCamera, List<Size> sizes, int width, int height) {
        return mobCamera.findBestPreviewSize(sizes, width, height);
    }

    static String getCameraSide(MobCamera mobCamera) {
        return mobCamera.cameraSide;
    }

    static Context getContext(MobCamera mobCamera) {
        return mobCamera.context;
    }

    static ActionList getCancelAction(MobCamera mobCamera) {
        return mobCamera.cancelAction;
    }
    /**
     * Chooses the URL form by comm release. For 4.0 or later (compareVersions result >= 0) it
     * builds an https llcommmedia URL from the CommSettings preferences; older releases get a
     * query on the legacy llcommUrl. A malformed URL runs the static eventDict's error actions and
     * returns null.
     */
    public static String buildMediaUrl()
    {
        URL llUrl = null;
        int commversion = CommMgr.compareVersions(CommMgr.releaseVersion, "4.0");

        if(commversion >= 0)
        {
            try{
                // A leading http: in the saved BaseURL becomes https:, and BaseURLPort is added
                // only when non-empty, so a port of 8443 inserts :8443 before the trailing slash.
                String baseURL = AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("BaseURL", "").replaceFirst("^http:", "https:");
                String commPort = AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("BaseURLPort", "");
                commPort = commPort.equalsIgnoreCase("")?"":":"+commPort;
                String commurl = baseURL + commPort + "/";
                // With external storage, the API root comes from the Comm/apiURL config entry
                // instead of the base URL plus commapi.
                String llcommUrl=AppExeMain.hasExternalStorage? ConfigUtils.getValue("Comm", "apiURL"): (commurl+"commapi");
                llUrl= new URL(llcommUrl+"/commaction/llcommmedia?ak="+AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("ak", "")+"&version="+AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("versionApp", "")+"&os=android");
            }catch(MalformedURLException ex)
            {
                ActionList error = (ActionList) ((JsonObject) eventDict.get("actions")).get("error");
                ActionExecutor ae = new ActionExecutor(error);
                ae.execute();
                return null;
            }
        }
        else
        {
            // Legacy form: a remoteselect command on a fixed dataset is packed into query pairs
            // together with the stored access key.
            ContentValues pairs = null;
            JsonObject parameters = null;
            String dataString = "";
            String url = "";
            CommMgrUtil.getInstance().setContext(AppExeMain.getInstance());

            parameters = new JsonObject();
            parameters.put("command", new StringValue("remoteselect"));

            JsonObject dataset = new JsonObject();
            dataset.put("servicename", new StringValue("acme"));
            dataset.put("database", new StringValue("acmecomm"));
            dataset.put("table", new StringValue("apps_id_seq"));
            parameters.put("dataset", dataset);

            pairs = new ContentValues();
            pairs.put("llcommand", "sndmsg");
            pairs.put("ak", AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("ak", ""));
            pairs.put("command", ((StringValue)parameters.get("command")).toString());

            try {
                pairs.put("dataset", CommMgrUtil.getInstance().toJson(dataset).toString());
            } catch (JSONException e) {
                LogUtil.logException(e);
            }

            // Each pair is prefixed with "&" and appended unencoded; substring(1) below drops the
            // leading "&", so the query starts with the first key rather than a separator.
            for (Object pair : pairs.keySet()) {
                dataString += "&" + pair + "=" + pairs.get(pair.toString());
            }
            dataString += "&boundary=0xKhTmLbOuNdArY";

            try {
                url = CommMgr.getInstance().llcommUrl + "?" + dataString.substring(1,dataString.length());
                llUrl = new URL(url);
            }  catch (MalformedURLException e) {
                LogUtil.debug("MalformedURLException", "" + e);
                ActionList error = (ActionList) ((JsonObject) eventDict.get("actions")).get("error");
                ActionExecutor ae = new ActionExecutor(error);
                ae.execute();
                return null;
            }
        }
        return llUrl.toString();
    }
    /**
     * Same as buildMediaUrl, except that the 4.0+ form adds isthumbnail from the isThumbnail
     * preference, which defaults to 1; the legacy form is identical.
     */
    public static String buildThumbnailUrl()
    {
        URL llUrl = null;
        int commversion = CommMgr.compareVersions(CommMgr.releaseVersion, "4.0");

        if(commversion >= 0)
        {
            try{
                String baseURL = AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("BaseURL", "").replaceFirst("^http:", "https:");
                String commPort = AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("BaseURLPort", "");
                commPort = commPort.equalsIgnoreCase("")?"":":"+commPort;
                String commurl = baseURL + commPort + "/";
                String llcommUrl=AppExeMain.hasExternalStorage? ConfigUtils.getValue("Comm", "apiURL"): (commurl+"commapi");
                llUrl= new URL(llcommUrl+"/commaction/llcommmedia?ak="+AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("ak", "")+"&version="+AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("versionApp", "")+"&os=android&isthumbnail="+AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("isThumbnail", "1"));
            }catch(MalformedURLException ex)
            {
                ActionList error = (ActionList) ((JsonObject) eventDict.get("actions")).get("error");
                ActionExecutor ae = new ActionExecutor(error);
                ae.execute();
                return null;
            }
        }
        else
        {
            ContentValues pairs = null;
            JsonObject parameters = null;
            String dataString = "";
            String url = "";
            CommMgrUtil.getInstance().setContext(AppExeMain.getInstance());

            parameters = new JsonObject();
            parameters.put("command", new StringValue("remoteselect"));

            JsonObject dataset = new JsonObject();
            dataset.put("servicename", new StringValue("acme"));
            dataset.put("database", new StringValue("acmecomm"));
            dataset.put("table", new StringValue("apps_id_seq"));
            parameters.put("dataset", dataset);

            pairs = new ContentValues();
            pairs.put("llcommand", "sndmsg");
            pairs.put("ak", AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("ak", ""));
            pairs.put("command", ((StringValue)parameters.get("command")).toString());

            try {
                pairs.put("dataset", CommMgrUtil.getInstance().toJson(dataset).toString());
            } catch (JSONException e) {
                LogUtil.logException(e);
            }

            for (Object pair : pairs.keySet()) {
                dataString += "&" + pair + "=" + pairs.get(pair.toString());
            }
            dataString += "&boundary=0xKhTmLbOuNdArY";

            try {
                url = CommMgr.getInstance().llcommUrl + "?" + dataString.substring(1,dataString.length());
                llUrl = new URL(url);
            }  catch (MalformedURLException e) {
                LogUtil.debug("MalformedURLException", "" + e);
                ActionList error = (ActionList) ((JsonObject) eventDict.get("actions")).get("error");
                ActionExecutor ae = new ActionExecutor(error);
                ae.execute();
                return null;
            }
        }
        return llUrl.toString();
    }
    /**
     * Same as buildThumbnailUrl plus isimage=1 in the 4.0+ form; savePictureCallback uploads to
     * this URL.
     */
    public static String buildImageUrl()
    {
        URL llUrl = null;
        int commversion = CommMgr.compareVersions(CommMgr.releaseVersion, "4.0");

        if(commversion >= 0)
        {
            try{
                String baseURL = AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("BaseURL", "").replaceFirst("^http:", "https:");
                String commPort = AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("BaseURLPort", "");
                commPort = commPort.equalsIgnoreCase("")?"":":"+commPort;
                String commurl = baseURL + commPort + "/";
                String llcommUrl=AppExeMain.hasExternalStorage? ConfigUtils.getValue("Comm", "apiURL"): (commurl+"commapi");
                llUrl= new URL(llcommUrl+"/commaction/llcommmedia?ak="+AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("ak", "")+"&version="+AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("versionApp", "")+"&os=android&isimage=1&isthumbnail="+AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("isThumbnail", "1"));
            }catch(MalformedURLException ex)
            {
                ActionList error = (ActionList) ((JsonObject) eventDict.get("actions")).get("error");
                ActionExecutor ae = new ActionExecutor(error);
                ae.execute();
                return null;
            }
        }
        else
        {
            ContentValues pairs = null;
            JsonObject parameters = null;
            String dataString = "";
            String url = "";
            CommMgrUtil.getInstance().setContext(AppExeMain.getInstance());

            parameters = new JsonObject();
            parameters.put("command", new StringValue("remoteselect"));

            JsonObject dataset = new JsonObject();
            dataset.put("servicename", new StringValue("acme"));
            dataset.put("database", new StringValue("acmecomm"));
            dataset.put("table", new StringValue("apps_id_seq"));
            parameters.put("dataset", dataset);

            pairs = new ContentValues();
            pairs.put("llcommand", "sndmsg");
            pairs.put("ak", AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("ak", ""));
            pairs.put("command", ((StringValue)parameters.get("command")).toString());

            try {
                pairs.put("dataset", CommMgrUtil.getInstance().toJson(dataset).toString());
            } catch (JSONException e) {
                LogUtil.logException(e);
            }

            for (Object pair : pairs.keySet()) {
                dataString += "&" + pair + "=" + pairs.get(pair.toString());
            }
            dataString += "&boundary=0xKhTmLbOuNdArY";

            try {
                url = CommMgr.getInstance().llcommUrl + "?" + dataString.substring(1,dataString.length());
                llUrl = new URL(url);
            }  catch (MalformedURLException e) {
                LogUtil.debug("MalformedURLException", "" + e);
                ActionList error = (ActionList) ((JsonObject) eventDict.get("actions")).get("error");
                ActionExecutor ae = new ActionExecutor(error);
                ae.execute();
                return null;
            }
        }
        return llUrl.toString();
    }
    /**
     * Returns the static rawImage, which is shared by every camera view.
     */
    public Bitmap getrawImage(){
        return rawImage;
    }

    /**
     * Opens the default camera and returns null instead of throwing when it is unavailable or in
     * use.
     */
    private Camera getCameraInstance(){
        Camera c = null;
        try {
            c = Camera.open(); // attempt to get a Camera instance
        }
        catch (Exception e){
            // Camera is not available (in use or does not exist)
        }
        return c; // returns null if camera is unavailable
    }
    /**
     * didFinishPickingMedia goes into the static pickedMediaAction shared by every camera view,
     * and didCancel goes into this view's cancelAction, which surfaceDestroyed runs. Absent keys
     * leave the values the constructor reset.
     */
    private void setActions(JsonObject dict)
    {
        if(dict.containsKey("actions"))
        {
            JsonObject actions = (JsonObject) dict.get("actions");
            if(actions != null)
            {
                if(actions.containsKey("didFinishPickingMedia"))
                {
                    if(actions.get("didFinishPickingMedia") != null || ((ActionList)actions.get("`")).size() > 0)
                    {
                        pickedMediaAction = (ActionList) actions.get("didFinishPickingMedia");
                    }
                }
                if(actions.containsKey("didCancel"))
                {
                    if(actions.get("didCancel") != null || ((ActionList)actions.get("didCancel")).size() > 0)
                    {
                        cancelAction = (ActionList) actions.get("didCancel");
                    }
                }
            }
        }
    }

    public BaseProperties getBaseProperties() {
        return baseProperties;
    }

    public JsonObject getImageDict() {
        return imageDict;
    }

    /**
     * Returns the picturefile entry, which reads "empty" until setImageFilename runs.
     */
    public String getImageFilename() {
        String fname = PageUtils.getFormValue(imageDict, "picturefile");
        return fname==null?null:fname;
    }

    /**
     * Returns the imageid entry, which reads "empty" until setImageId runs.
     */
    public String getImageId() {
        String fid = PageUtils.getFormValue(imageDict, "imageid");
        return fid==null?null:fid;
    }

    /**
     * Same object as getImageDict, so callers share it and any change they make.
     */
    public JsonObject getLastTakenPictureDict() {
        return imageDict;
    }

    /**
     * The constructor set the tag to the name property, so the cast to String holds.
     */
    public String getName() {
        return (String) this.getTag();
    }

    public SurfaceHolder getmHolder() {
        return surfaceHolder;
    }


    /**
     * The whole imageDict is stored under the camera name on the page found by pageId, not on the
     * current page.
     */
    public void setImageFilename(String picturefile) {
        imageDict.put("picturefile", new StringValue(picturefile));
        PageUtils.setPageValue(PageUtils.findPageView(pageId), cameraName, imageDict);
    }

    /**
     * Unlike setImageFilename, only the id string is stored as the page value; the picked-media
     * actions then run, so setting the id finishes the pick.
     */
    public void setImageId(String imageid) {
        imageDict.put("imageid", new StringValue(imageid));
        PageUtils.setPageValue(PageUtils.findPageView(pageId), cameraName, new StringValue(imageid));
        if(pickedMediaAction!=null){
            LogUtil.info("zedrin","camera didFinishPickingMedia is not null ");
            ActionMgr.getInstance().runActions(pickedMediaAction, 1);
        }
        else{
            LogUtil.info("zedrin","camera didFinishPickingMedia is null ");
        }
    }

}
