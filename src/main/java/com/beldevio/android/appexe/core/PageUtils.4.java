package com.beldevio.android.appexe.core;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;
import com.beldevio.android.appexe.UIParts.MobEditText;
import com.beldevio.android.appexe.UIParts.MobLabelView;
import com.beldevio.android.appexe.UIParts.MobSwitchView;
import com.beldevio.android.appexe.UIParts.MobWebView;
import com.beldevio.android.appexe.core.pages.PageLayout;
import com.beldevio.android.appexe.utils.LogUtil;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import model.JsonObject;
import model.NumberValue;
import model.StringValue;
import model.Value;
import storage.ContactsResolver;
import text.StringUtils;

public class PageUtils {

    public static int primaryValue;
    public static int secondaryValue;
    public static boolean isQueryDone = false;

    public static JsonObject extractViewValue(View control, Value initialValue) {
        // The view's simple class name selects the ControlType, and the cases below are its
        // ordinals. Reordering that enum changes which key is written here. Types with no case
        // return an empty object.
        ControlType type = ControlType.fromLabel(control.getClass().getSimpleName());
        JsonObject viewData = new JsonObject();

        // the cases are ordinals of ControlType
        switch (type.ordinal()) {
            case 43:
            case 70:
            case 88:
                // These types always store initialValue, with no fallback read from the view.
                viewData.put("value", initialValue);
                break;
            case 44:
            case 49:
            case 93:
                viewData.put("title", initialValue != null ? initialValue : new StringValue(((TextView) control).getText().toString()));
                break;
            case 46:
            case 85:
                viewData.put("selected", initialValue != null ? initialValue : new NumberValue(((CompoundButton) control).isChecked()));
                break;
            case 58:
            case 65:
            case 79:
            case 84:
            case 96:
                viewData.put("text", initialValue != null ? initialValue : new StringValue(((MobEditText) control).getText()));
                break;
            case 62:
                viewData.put("value", initialValue != null ? initialValue : new NumberValue(false));
                break;
            case 63:
            case 64:
                viewData.put("image", initialValue);
                break;
            case 68:
                viewData.put("initialPosition", initialValue != null ? initialValue : new StringValue("tokyo"));
                break;
            case 71:
            case 77:
                viewData.put("value", initialValue != null ? initialValue : new NumberValue(((SeekBar) control).getProgress()));
                break;
            case 80:
                viewData.put("on", initialValue != null ? initialValue : new NumberValue(((MobSwitchView) control).getSwitchState()));
                break;
            case 89:
                viewData.put("web", initialValue != null ? initialValue : new StringValue(((MobWebView) control).getOriginalUrl()));
                break;
        }
        return viewData;
    }

    public static String evalTrimFunction(String funStr1, String funStr2) {
        String result = "";
        String workStr = funStr1;
        String value = "";
        String[] sepa = {};
        // Only the first tag found is removed, tested in this order. funStr1 supplies the
        // arguments and funStr2 chooses which operation runs.
        if (funStr1.contains("@@RTRIM")) {
            workStr = funStr1.replaceFirst("@@RTRIM", "");
        } else if (funStr1.contains("@@LTRIM")) {
            workStr = funStr1.replaceFirst("@@LTRIM", "");
        } else if (funStr1.contains("@@TRIM")) {
            workStr = funStr1.replaceFirst("@@TRIM", "");
        } else if (funStr1.contains("@@LEFT")) {
            workStr = funStr1.replaceFirst("@@LEFT", "");
        } else if (funStr1.contains("@@RIGHT")) {
            workStr = funStr1.replaceFirst("@@RIGHT", "");
        }
        // This strips the first "(" and the first quote. The next line drops the closing ")", and
        // also the closing quote when one remains, then joins the quoted arguments. For example,
        // "('hello','3')" becomes "hello','3')", then "hello','3", then "hello,3".
        value = workStr.replaceFirst("@@RTRIM", "").replaceFirst("\\(", "").replaceFirst("\\'", "");
        value = value.substring(0, value.contains("'") ? value.length() - 2 : value.length() - 1).replace("','", ",");

        // Without a comma no operation runs, and the cleaned argument text is returned unchanged.
        // Only the first two comma-separated parts are used.
        if (value.contains(",")) {
            sepa = value.split(",");
            if (funStr2.contains("@@RTRIM")) {
                return StringUtils.rtrim(sepa[0], sepa[1]);
            } else if (funStr2.contains("@@LTRIM")) {
                return StringUtils.ltrim(sepa[0], sepa[1]);
            } else if (funStr2.contains("@@TRIM")) {
                return StringUtils.trim(sepa[0], sepa[1]);
            } else if (funStr2.contains("@@LEFT")) {
                try {
                    if (sepa[0].contains("\'")) sepa[0] = sepa[0].replace("\'", "");
                    if (sepa[1].contains("\'")) sepa[1] = sepa[1].replace("\'", "");
                    if (sepa[1].contains(" ")) sepa[1] = sepa[1].replace(" ", "");
                    // A count longer than the text, or a count that does not parse as a number,
                    // yields "". For example, "hello" with 3 gives "hel".
                    if (Integer.parseInt(sepa[1]) > sepa[0].length()
                            && Integer.parseInt(sepa[1]) > 0) return result;
                    value = sepa[0].substring(0, Math.min(sepa[0].length(), Integer.parseInt(sepa[1])));
                } catch (Exception e) {
                    return result;
                }
            } else if (funStr2.contains("@@RIGHT")) {
                try {
                    value = sepa[0].substring(0, Math.min(sepa[0].length(), Integer.parseInt(sepa[1]) - 1));
                    if (sepa[0].contains("\'")) sepa[0] = sepa[0].replace("\'", "");
                    if (sepa[1].contains("\'")) sepa[1] = sepa[1].replace("\'", "");
                    if (sepa[1].contains(" ")) sepa[1] = sepa[1].replace(" ", "");
                    if (Integer.parseInt(sepa[1]) > sepa[0].length()
                            && Integer.parseInt(sepa[1]) > 0) return result;
                    int startIndex;
                    String word = sepa[0];
                    // RIGHT keeps the last n characters. For example, "hello" with 3 gives "llo",
                    // and a count equal to the length returns the whole word.
                    if (word.length() == Integer.parseInt(sepa[1])) {
                        value = sepa[0];
                    } else if (word.length() > Integer.parseInt(sepa[1])) {
                        startIndex = Math.max(0, word.length() - Integer.parseInt(sepa[1]));
                        value = word.substring(startIndex);
                    } else {
                        throw new IllegalArgumentException("word has less than 3 characters!");
                    }
                } catch (Exception e) {
                    return result;
                }
            }
        }
        return value;
    }

    /**
     * Only MobEditText and MobLabelView get capitalization from getTextFormat. Other classes, and
     * any exception, return the text unchanged.
     */
    public static String resolveTextForView(Class instance, String text, PageLayout pageName) {
        try {
            PageLayout pageLayout;
            if (instance.equals(MobEditText.class)) {
                pageLayout = pageName != null ? pageName : PageUtils.getCurrentPage();
                return applyCapitalization(getTextFormat(), text);
            }
            if (instance.equals(MobLabelView.class)) {
                pageLayout = pageName != null ? pageName : PageUtils.getCurrentPage();
                return applyCapitalization(getTextFormat(), text);
            }
        } catch (Exception e) {
            LogUtil.logException(e);
        }
        return text;
    }

    public static String baseName(String fullPath) {
        if (fullPath == null) {
            return null;
        }
        int p = fullPath.lastIndexOf('/');
        return p >= 0 ? fullPath.substring(p + 1) : fullPath;
    }

    public static String toHex(byte[] array) {
        StringBuffer hex = new StringBuffer();
        for (byte b : array) {
            // Adding 256 forces three hex digits so that substring(1) always leaves a zero-padded
            // pair. For example, byte 0x0A gives 10 + 256 = 266, which is "10a", and "0a" is kept.
            // The 0xff mask first maps negative bytes into 0..255.
            hex.append(Integer.toString((b & 0xff) + 256, 16).substring(1));
        }
        return hex.toString();
    }

    public static File compressedPictureFile(String image) {
        File retVal;
        // Pictures are kept under a folder named after the app in the public Pictures directory.
        // Null is returned only when that folder cannot be created.
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), AppMgr.getInstance().getAppFolderName());
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return null;
            }
        }
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // The name is "COMPRESSED_" plus the given name, so saving the same name again overwrites
        // the earlier file.
        retVal = new File(mediaStorageDir.getPath() + File.separator + "COMPRESSED_" + image);
        return retVal;
    }

    public static String saveCompressedBitmap(Bitmap bitmap, String extension, String fileName) {
        File pictureFile = PageUtils.compressedPictureFile(fileName);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Any extension other than "png", compared ignoring case, is encoded as JPEG at
        // ActionMgr.imageQuality.
        bitmap.compress(extension.equalsIgnoreCase("png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, ActionMgr.imageQuality, bytes);
        byte[] byteArray = bytes.toByteArray();
        try {
            FileOutputStream fos = new FileOutputStream(pictureFile);
            fos.write(byteArray);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pictureFile.getAbsolutePath();
    }

    public static PageLayout findPageLayout(String pageName) {
        // This returns null when no view is registered under the page name.
        View view = (ViewGroup) ViewRegistry.getInstance().getViewMap().get(pageName);
        if (view == null) {
            return null;
        }
        // a tab host holds the page as its current view
        return (PageLayout) (view.getClass().equals(TabHost.class)
                ? ((TabHost) view).getCurrentView() : view);
    }

    public static void setPageValue(PageLayout page, String key, Value value) {
        // A null page, a null or empty key, or a null value stores nothing and gives no error.
        if (page == null || key == null || key.length() == 0 || value == null) {
            return;
        }
        page.putPageData(key, value);
    }

    public static String getPathFromUri(final Context context, final Uri uri) {
        // From Android 10 (Q) on, external paths cannot be read directly. In the branches that
        // check this flag, the content is copied into "user_files" and the copy's path is
        // returned.
        final boolean isQ = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;

        if (DocumentsContract.isDocumentUri(context, uri)) {
            // ExternalStorageProvider
            if (isExternalStorageDocument(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                // Document ids here have the form "volume:relative/path". Only the "primary"
                // volume is resolved, so other volumes end at the final return of null.
                final String[] split = docId.split(":");
                final String type = split[0];

                if ("primary".equalsIgnoreCase(type)) {
                    if (isQ) { // ✅ Android 10+ restriction (External files not accessible)
                        return copyUriToFile2(AppExeMain.getInstance().getApplicationContext(), uri, "user_files"); // copy file to user dir
                    } else {
                        return Environment.getExternalStorageDirectory() + "/" + split[1];
                    }
                }

                // TODO handle non-primary volumes
            }

            // DownloadsProvider
            else if (isDownloadsDocument(uri)) {
                String id = DocumentsContract.getDocumentId(uri);

                // Download ids may carry a "msf:" or "raw:" prefix. A "raw:" id holds a file path
                // after the prefix, and any other id is read as a numeric row id.
                if (id != null && id.startsWith("msf:")) {
                    id = id.substring(4); // strip the msf: prefix
                }

                if (id != null && id.startsWith("raw:")) {
                    if (isQ) {
                        return copyUriToFile2(AppExeMain.getInstance().getApplicationContext(), uri, "user_files");
                    }
                    return id.substring(4);
                } else {
                    String[] contentUriPrefixesToTry = new String[]{
                            "content://downloads/public_downloads",
                            "content://downloads/my_downloads",
                    };

                    // Each downloads prefix is tried in turn, and query errors are skipped. If
                    // neither yields a path, the content is copied into a unique file in the
                    // documents directory.
                    for (String contentUriPrefix : contentUriPrefixesToTry) {
                        Uri contentUri = ContentUris.withAppendedId(Uri.parse(contentUriPrefix), Long.valueOf(id));
                        try {
                            String path = getDataPath(context, contentUri, null, null);
                            if (path != null) {
                                return path;
                            }
                        } catch (Exception e) { // continue
                        }
                    }
                    // getPath if all else fails
                    File file = createUniqueFile(getFileName(context, uri), getDocumentsDir(context));
                    if (file != null) {
                        String path = file.getAbsolutePath();
                        copyUriToFile(context, uri, path);
                        return path;
                    }
                    return null;
                }
            }

            // MediaProvider
            else if (isMediaDocument(uri)) {
                String documentId = DocumentsContract.getDocumentId(uri);
                // Media ids are "type:rowId", and the row id becomes the _id selection argument.
                // Before Q, other types query the document uri itself with no selection.
                final String[] split = documentId.split(":");
                final String type = split[0];

                Uri mediaContentUri = null;
                String selection = "_id=?";
                String[] selectionArgs = null;

                if ("image".equals(type)) {
                    mediaContentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    mediaContentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    mediaContentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                } else {
                    // ✅ Android 10+: Cannot use direct path, use copy approach
                    if (isQ) {
                        return copyUriToFile2(AppExeMain.getInstance().getApplicationContext(), uri, "user_files");
                    }
                }

                selectionArgs = new String[]{split[1]};
                return mediaContentUri != null ? getDataPath(context, mediaContentUri, selection, selectionArgs) : getDataPath(context, uri, null, null);
            }

            // Google Drive.
            else if (isGoogleDriveDocument(uri)) {
                return getDriveDocumentPath(uri, context);
            }
        }

        // content:// scheme
        else if ("content".equalsIgnoreCase(uri.getScheme())) {
            // For these URIs the last path segment is returned, not a file path.
            if (isGooglePhotosUri(uri))
                return uri.getLastPathSegment();

            if (isQ) {
                return copyUriToFile2(AppExeMain.getInstance().getApplicationContext(), uri, "user_files");
            }
            return getDataPath(context, uri, null, null);
        }

        // file:// scheme
        else if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        return null;
    }

    public static void setPageValueUpdated(PageLayout page, String key, Value value) {

        // This has the same guards as setPageValue, but the value goes into the page's updated
        // data.
        if (page == null || key == null || key.length() == 0 || value == null) {
            return;
        }

        page.putUpdatedData(key, value);
    }

    public static String getUriPath(Uri uri, boolean isFilesUri) {
        // isFilesUri selects tree-URI resolution instead of single-document path resolution.
        return isFilesUri
                ? PageUtils.resolveTreeUriPath(AppExeMain.getInstance(), uri)
                : PageUtils.getRealPath(uri);
    }

    // Copies the content behind sourceUri into destinationFilePath
    private static void copyUriToFile(Context context, Uri sourceUri, String destinationFilePath) {
        // The destination is overwritten rather than appended, and the copy runs in 1 KB chunks.
        // Read and write errors are printed, not thrown, so a partially written file can remain.
        InputStream inputStream = null;
        BufferedOutputStream outputStream = null;
        try {
            inputStream = ContactsResolver
                    .openInputStream(context.getContentResolver(), sourceUri);

            outputStream = new BufferedOutputStream(
                    new FileOutputStream(destinationFilePath, false));

            byte[] buf = new byte[1024];

            int read;
            while ((read = inputStream.read(buf)) != -1) {
                outputStream.write(buf, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }  finally {
            try {
                if (inputStream != null) inputStream.close();
                if (outputStream != null) outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static boolean hasGarminWatches() {
        Cursor cursor = null;
        try {
            // If the database is not ready (IllegalStateException), it is initialised and the
            // query is retried once. Any matching row makes the result true.
            cursor = DbManager.getInstance().query("watcheslist", null,
                    "selection_status='1' AND manfacturer='Garmin'", null, null,
                    null, null);
        } catch (IllegalStateException ex) {
            try {
                DbManager.getInstance().init(AppMgr.getInstance().getContext());
                cursor = DbManager.getInstance().query("watcheslist", null,
                        "selection_status='1' AND manfacturer='Garmin'", null,
                        null, null, null);
            } catch (Exception e) {
                LogUtil.debug("localdb",
                        "localDatabaseSelect " + "SELECT * FROM "
                                + "watcheslist" + " WHERE " + "selection_status='1' AND manfacturer='Garmin'"
                                + " " + "' result CRASHED");
                LogUtil.logException(e);
            }
        } catch (SQLException ex) {

        }
        boolean hasWatches = false;
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            hasWatches = true;
        } else {
            LogUtil.debug("localdb",
                    "localDatabaseSelect " + "SELECT * FROM " + "watcheslist"
                            + " WHERE " + "selection_status='1' AND manfacturer='Garmin'"
                            + " " + "cursor is null");
        }
        try {
            cursor.close();
        } catch (Exception ex) {
            LogUtil.debug("Error in catch block", ex + "");
        }
        return hasWatches;
    }

    public static String buildFileUrl(Context ctx, JsonObject control) {
        try {
            // Non-attachments return the literal "file not found!", and any missing key or wrong
            // value type returns null. A "bundle" source gives the bare name. Otherwise the url is
            // joined directly to the name, so the url must end with its own separator.
            if (!PageUtils.isFileAttachment(control)) return "file not found!";
            StringValue ext = (StringValue) control.get("fileext");
            String name = control.get("filename").toString() + "." + ext.toString();
            StringValue source = (StringValue) control.get("srcLocation");
            if ("bundle".equalsIgnoreCase(source.toString())) {
                return name;
            } else {
                return ((StringValue) control.get("url")).toString() + name;
            }
        } catch (Exception e) {
        }
        return null;
    }

    public static Uri saveBitmapToGallery(Context context, Bitmap bitmap) {
        Uri imageUri = null;
        String imageFileName = "IMG_" + System.currentTimeMillis() + ".jpg";
        OutputStream outputStream;

        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, imageFileName);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpg");

            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
            // IS_PENDING set to 1 keeps the new entry hidden from other apps until it is cleared
            // after the JPEG is written at quality 70.
            values.put(MediaStore.Images.Media.IS_PENDING, 1);

            ContentResolver resolver = AppExeMain.getInstance().getContentResolver();
            imageUri = ContactsResolver.insertImage(resolver, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

            if (imageUri != null) {
                outputStream = ContactsResolver.openOutputStream(resolver, (Uri) imageUri);
                if (outputStream != null) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 70, outputStream);

                    values.clear();
                    values.put(MediaStore.Images.Media.IS_PENDING, 0);
                    ContactsResolver.updateImage(resolver, (Uri) imageUri, values, null, null);

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return imageUri;
    }

    private static String wrapNowToken(String input) {
        // Only the first bare __NOW__ is wrapped, and only when the text holds no "[__NOW__]"
        // already. A string with both forms is left as it is. For example, "x __NOW__ y" becomes
        // "x [__NOW__] y".
        if (!input.contains("[__NOW__]") && input.contains("__NOW__")) {
            int first = input.indexOf("__N");
            int second = input.indexOf("W__") + 3;

            char[] buffer = new char[second - first];
            input.getChars(first, second, buffer, 0);

            String token = "[" + new String(buffer) + "]";
            
            StringBuilder sb = new StringBuilder(input);
            sb.delete(first, second);
            sb.insert(first, token);

            input = sb.toString();
        }
        return input;
    }



    public static String buildFileName(Context ctx, JsonObject control) {
        // This builds the same "filename.fileext" name as buildFileUrl, without a location prefix.
        if (!isFileAttachment(control)) return "file not found!";

        StringValue ext = (StringValue) control.get("fileext");
        String name = ((StringValue) control.get("filename")).toString();
        String extStr = ext.toString();
        name = name + "." + extStr;
        return name;
    }

    public static void saveBitmapToPictures(Context context, Bitmap bitmap, String imageFileName) {
        try {
            File picturesDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            File imageFile = new File(picturesDirectory, imageFileName);
            FileOutputStream fos = new FileOutputStream(imageFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static int getWatermarkType(JsonObject control) {
        // This returns 0 for none, 1 for text and 2 for image. The match ignores case, and any
        // other value gives 0.
        int watermarkType = 0; // none

        // Parse the watermark types
        boolean hasTextWatermark = control.has("watermarkType")
                && getStringValue(control, "watermarkType").equalsIgnoreCase("text");
        boolean hasImageWatermark = control.has("watermarkType")
                && getStringValue(control, "watermarkType").equalsIgnoreCase("image");

        if (hasTextWatermark) {
            watermarkType = 1; // text
        } else if (hasImageWatermark) {
            watermarkType = 2; // image
        }

        return watermarkType;
    }

}
