package com.beldevio.android.appexe.core;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TabHost;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;
import com.beldevio.android.appexe.Actions.TransitionAction;
import com.beldevio.android.appexe.UIParts.MobComboBox;
import com.beldevio.android.appexe.UIParts.MobPageScrollView;
import com.beldevio.android.appexe.UIParts.MobScrollView;
import com.beldevio.android.appexe.UIParts.MobVideoBox;
import com.beldevio.android.appexe.UIParts.UIAttributes;
import com.beldevio.android.appexe.core.pages.PageLayout;
import com.beldevio.android.appexe.utils.ConfigUtils;
import com.beldevio.android.appexe.utils.LogUtils;
import com.beldevio.android.appexe.utils.TokenUtils;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import model.JsonObject;
import model.NumberValue;
import model.StringValue;
import pages.ScreenAdapter;
import resolver.ContactsResolver;
import util.StringUtils;

public class PageUtils {

    String defaultText = "";
    private View view = null;

    public static PageLayout getCurrentPage() {
        AppNavigator.getInstance().shouldTransferData(AppNavigator.getInstance().getCurrentNode().getPageId());
        ViewGroup view = (ViewGroup) AppNavigator.getInstance().getPageViews()
                .get(AppNavigator.getInstance().getCurrentNode().getPageId());
        if (view == null) {
            return null;
        }
        PageLayout page;
        if (view.getClass().equals(TabHost.class)) {
            TabHost host = (TabHost) view;
            page = (PageLayout) host.getCurrentView();
        } else {
            page = (PageLayout) view;
            if (page.getPageScrollView()) {
                // paged layouts show the page held by the pager's current item
                page = (PageLayout) ((MobPageScrollView.MyPagerAdapter) ((ViewPager) page.getParent()).getAdapter()).getPrimaryItem().getView();
            }
        }

        return page;
    }


    static long monthsBetween(Date startDate, Date endDate) {
        Calendar startCal = Calendar.getInstance();
        startCal.setTime(startDate);
        Calendar endCal = Calendar.getInstance();
        endCal.setTime(endDate);
        if (endCal.get(5) - startCal.get(5) < 0) {
            endCal.getActualMaximum(5);
            endCal.get(5);
            startCal.get(5);
        }

        return (long) (endCal.get(2) - startCal.get(2) + (endCal.get(1) - startCal.get(1)) * 12);
    }

    public static String getDataPath(Context context, Uri uri, String selection,
                                     String[] selectionArgs) {

        Cursor cursor = null;
        final String column = "_data";
        final String[] projection = {
                column
        };


        try {
            cursor = ContactsResolver.query(context.getContentResolver(), uri, projection, selection, selectionArgs,
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                final int column_index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(column_index);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    public static String getContainerName(String pathName) {
        String path = null;
        try {
            String tempName = StringUtils.substringBeforeLast(pathName, "/");
            path = StringUtils.substringAfterLast(tempName, "/");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return path;
    }

    public static String getFileNameFromPath(String pathName) {
        String path = null;
        try {
            path = StringUtils.substringAfterLast(pathName, "/");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return path;
    }


    public static UIAttributes.Font parseFont(JsonObject desc) {
        UIAttributes.Font dest = new UIAttributes.Font();
        dest.fontName = desc.containsKey("fontName") ? ((StringValue) desc.get("fontName")).toString() : "system";
        dest.fontSize = desc.containsKey("fontSize") ? ((NumberValue) desc.get("fontSize")).floatValue() : -1;
        if (desc.containsKey("textColor")) {
            dest.textColor = parseColor((JsonObject) desc.get("textColor"), Color.BLACK);
        } else {
            dest.textColor = Color.BLACK;
        }
        dest.textAlignment = desc.containsKey("textAlignment") ? ((StringValue) desc.get("textAlignment")).toString() : "center";
        dest.lineBreakMode = desc.containsKey("lineBreakMode") ? ((StringValue) desc.get("lineBreakMode")).toString() : "";
        dest.fontStyle = 0;
        return dest;
    }

    public static File getDownloadFile(Context pAct, JsonObject dataObject) throws FileNotFoundException {
        AppMgr.getInstance().prepareStorage();
        StringValue fileName;
        final String filName = getFormValue(dataObject, "filename");
        String ext = getFormValue(dataObject, "fileext");
        fileName = new StringValue(filName + "." + ext);
        try {
            final String image1;
            String url = getFormValue(dataObject, "url");
            if (url == null) {
                return null;
            }
            image1 = url.replace("https", "http");

            StringValue dataUrl = new StringValue(image1);
            return pAct.getFileStreamPath(
                    FileNameResolver.getInstance().downloadFile(fileName, dataUrl, Boolean.TRUE).toString());
        } catch (Exception e) {
            LogUtils.logException(e);
        }
        return null;
    }

    public static boolean isWatermarkShown(JsonObject dataObject) {
        boolean showMark = false;
        if (dataObject.containsKey("showWatermark")) {
            String operator = getFormValue(dataObject, "showWatermark");
            showMark = operator.equalsIgnoreCase("true");
        }
        return showMark;
    }

    public static FileInputStream openCachedFile(Context pAct, String filepath, boolean cachescreen) {
        FileInputStream cachedFile;
        try {
            cachedFile = pAct.openFileInput(filepath.toString());
            return cachedFile;
        } catch (Exception e2) {
        }
        try {
            cachedFile = pAct.openFileInput(
                    FileNameResolver.getInstance().copyAssetToFile(filepath.toString(), cachescreen).toString());
            return cachedFile;
        } catch (Exception e2) {
            return null;
        }
    }

    public static File resolveFilePath(Context pAct, JsonObject dataObject, boolean cachescreen) throws FileNotFoundException {
        String filName = getFormValue(dataObject, "filename");
        String ext = getFormValue(dataObject, "fileext");
        StringBuilder sb = new StringBuilder();
        File file = null;
        if (ScreenAdapter.getInstance().getScreenCount() > 1) {
            if (ScreenAdapter.selectedIndex == 0
                    || (!filName.equalsIgnoreCase("page_1") && filName.endsWith("_1"))) {
                sb.append(filName);
            } else {
                sb.append(filName + "_" + ScreenAdapter.selectedIndex);
            }
            sb.append(".").append(ext);
            LogUtils.debug("AppDebug", "filename : " + sb.toString());
            try {
                File file2 = pAct.getFileStreamPath(
                        FileNameResolver.getInstance().copyAssetToFile(sb.toString(), true).toString());
                if (file2 != null && file2.exists()) {
                    return file2;
                }
                sb = new StringBuilder();
                if (ScreenAdapter.selectedIndex == 0) {
                    sb.append(filName);
                } else {
                    sb.append(filName + "_" + ScreenAdapter.selectedIndex);
                }
                sb.append(".").append(ext);
                file = pAct.getFileStreamPath(
                        FileNameResolver.getInstance().copyAssetToFile(sb.toString(), true).toString());
            } catch (Exception e2) {
                return null;
            }
        } else {
            file = pAct.getFileStreamPath(
                    FileNameResolver.getInstance().copyAssetToFile(filName + "." + ext,
                            true).toString());
        }
        return file;
    }

    public static FileInputStream openFileStream(Context pAct, JsonObject dataObject, boolean cachescreen) throws FileNotFoundException {
        String fileName = getFormValue(dataObject, "filename");
        String ext = getFormValue(dataObject, "fileext");
        StringValue fName;
        if (fileName == null) {
            return null;
        }
        StringValue imgpath = (StringValue) dataObject.get("url");
        StringBuilder sb;
        if (containsDatePlaceholder(fileName)) {
            fileName = resolveValue(dataObject, fileName, null);
        }
        if (fileName.equalsIgnoreCase("notused")) {
            String filePath = getFormValue(dataObject, "url");
            if (!filePath.contains(".")) {
                return null;
            }
            sb = new StringBuilder(filePath);
            StringBuilder urlBuilder = new StringBuilder(filePath);
            String fileurl = sb.delete(0, filePath.lastIndexOf("/") + 1).toString();
            String urlPath = urlBuilder.delete(filePath.lastIndexOf("/") + 1, filePath.length()).toString();
            LogUtils.debug("AppDebug", "newUrl :" + urlPath + " file :" + fileurl);
            fName = new StringValue(fileurl);
            imgpath = new StringValue(urlPath);
        } else if (fileName.contains(".") || ext == null) {
            fName = new StringValue(fileName);
        } else {
            fName = new StringValue(new StringBuilder(fileName).append(".").append(ext).toString());
        }
        if (cachescreen) {
            try {
                return pAct.openFileInput(FileNameResolver.getInstance().downloadFile(fName, imgpath, cachescreen).toString());
            } catch (Exception e2) {

                try {
                    return pAct.openFileInput(FileNameResolver.getInstance().copyAsset(fName, cachescreen).toString());
                } catch (Exception e22) {
                    LogUtils.debug("setimage", "error 1");
                    LogUtils.logException(e22);
                    return null;
                }
            }
        }
        try {
            File storagePath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), AppMgr.getInstance().getAppName());
            File file = new File(storagePath + File.separator + fName);
            return new FileInputStream(file);
        } catch (Exception e222) {
            try {
                return pAct.openFileInput(FileNameResolver.getInstance().copyAsset(fName, cachescreen).toString());
            } catch (Exception e2222) {
                try {
                    return pAct.openFileInput(FileNameResolver.getInstance().downloadFile(fName, imgpath, cachescreen).toString());
                } catch (Exception e3) {
                    LogUtils.logException(e3);
                    return null;
                }
            }
        }
    }

    public static File getPageFile(Context pAct, JsonObject dataObject, boolean cachescreen) throws FileNotFoundException {
        String filName = getFormValue(dataObject, "filename");
        String ext = getFormValue(dataObject, "fileext");
        StringBuilder sb2;
        File file = null;
        if (ScreenAdapter.getInstance().getScreenCount() > 1) {
            StringBuilder sb = new StringBuilder();
            sb.append(filName);
            sb2 = sb.append(".").append(ext);

            try {
                File pageFile = new File(pAct.getApplicationInfo().dataDir + "/pages/" + sb2.toString());
                if (!pageFile.exists()) {
                    pageFile = new File(pAct.getApplicationInfo().dataDir + "/pages/" + filName + "." + ext);
                    if (!pageFile.exists()) {
                        return null;
                    }
                }
                file = pageFile;
            } catch (Exception e2) {
                sb2 = new StringBuilder();
                sb2.append(filName.toString()).append(".").append(ext);
                try {
                    file = new File(pAct.getApplicationInfo().dataDir + "/pages/" + sb2.toString());
                } catch (Exception e3) {
                    return null;
                }
            }
        } else {
            sb2 = new StringBuilder();
            sb2.append(filName.toString())
                    .append(".")
                    .append(ext.toString());
            try {
                file = new File(pAct.getApplicationInfo().dataDir + "/pages/" + sb2.toString());
            } catch (Exception e4) {
            }
        }
        return file;
    }

    public static String getFileName(Context context, Uri uri) {
        String fileName = null;
        if (ContactsResolver.getType(context.getContentResolver(), uri) == null) {
            String path = getPathFromUri(context, uri);
            if (path == null) {
                fileName = baseName(uri.toString());
            } else {
                File file = new File(path);
                fileName = file.getName();
            }
        } else {
            Cursor cursor = ContactsResolver.query(context.getContentResolver(), uri,
                    null, null, null, null);

            if (cursor != null) {
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                cursor.moveToFirst();
                fileName = cursor.getString(nameIndex);

                cursor.close();
            }
        }
        return fileName;

    }

    public static Drawable loadImageDrawable(Context pAct, JsonObject dataObject, boolean cachescreen, PageLayout pPage) throws FileNotFoundException {
        String imageId;
        String image1;
        if (dataObject.containsKey("imageid")) {
            imageId = "imageid";
        } else {
            imageId = "filename";
        }
        String filName = getFormValue(dataObject, imageId);

        LogUtils.debug("AppDebug", "filename : " + filName);

        StringBuilder sb2 = new StringBuilder();
        SharedPreferences settings = pAct.getSharedPreferences("CommSettings", 0);
        image1 = sb2.append(settings.getString("BaseURL", ""))
                .append(AppExeMain.hasExternalStorage ? "/" + ConfigUtils.getValue("MobServer", "apiURL") : "")
                .append("/images/")
                .toString();
        if (image1.startsWith("http:")) {
            image1 = image1.replace("http", "https");
        }
        StringValue imageURL = new StringValue(image1);
        imageURL = new StringValue(imageURL + filName);
        String pToken = null;
        if (AppExeMain.hasExternalStorage) {
            pToken = TokenUtils.getToken();
        }
        StringValue dataUrl = new StringValue(imageURL + (pToken != null ? "?jwt-token=" + pToken : ""));
        return FileNameResolver.getInstance().loadImage(new StringValue(filName), dataUrl, cachescreen, pPage);
    }

    public static int parseColor(JsonObject desc, int dfl) {
        if (desc != null && desc.count() > 0) {
            if (!desc.containsKey("alpha") || !desc.containsKey("red") || !desc.containsKey("green") || !desc.containsKey("blue")) {
                return dfl;
            }
            int alpha = (int) Math.round(255.0D * ((NumberValue) desc.get("alpha")).doubleValue());
            try {
                return Color.argb(alpha, (int) Math.round(255.0D * ((NumberValue) desc.get("red")).doubleValue()), (int) Math.round(255.0D * ((NumberValue) desc.get("green")).doubleValue()), (int) Math.round(255.0D * ((NumberValue) desc.get("blue")).doubleValue()));
            } catch (Exception e) {
                LogUtils.error("AppDebug", "parsecolor error");
                LogUtils.logException(e);
                if (desc.containsKey("hue") && desc.containsKey("saturation") && desc.containsKey("brightness")) {
                    float hue = (float) (360.0D * ((NumberValue) desc.get("hue")).doubleValue());
                    float sat = (float) ((NumberValue) desc.get("saturation")).doubleValue();
                    float bri = (float) ((NumberValue) desc.get("brightness")).doubleValue();
                    return Color.HSVToColor(alpha, new float[]{hue, sat, bri});
                }
            }
        }
        return dfl;
    }

    public static String getBaseName(String path) {
        File file = new File(path);
        return file.getName();
    }

    public static void setPageName(PageLayout page, String str) {
        if (page != null && str != null && str.length() > 0) {
            page.removePageData(str);
        }
    }

    private static String getRealPath(Uri uri) {
        String realPath = "";
        try {
            realPath = getPathFromUri(AppExeMain.getInstance(), uri);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return realPath;
    }

    public static int getFileSizeKb(String filePath) {
        int finalfileSize = 0;
        if (filePath == null || filePath.equalsIgnoreCase(""))
            return finalfileSize;
        File ffile = new File(filePath);
        long bytesize = ffile.length();
        finalfileSize = Integer.parseInt(String.valueOf(bytesize / 1024));
        return finalfileSize;
    }

    public static void removeVideoBoxes(ArrayList<Object> dataArray, PageLayout boundView) {
        MobScrollView scrollView = null;
        int childCount;
        RelativeLayout rLayout = null;
        RelativeLayout scrlVL = null;
        if (boundView.getChildAt(0).getClass().equals(ScrollView.class)) {
            ScrollView sv = (ScrollView) boundView.getChildAt(0);
            scrlVL = (RelativeLayout) sv.getChildAt(0);
        } else {
            if (boundView.getPageType().equalsIgnoreCase("ScrollView")) {
                for (int i = 0; i < boundView.getChildCount(); i++) {
                    if (boundView.getChildAt(i).getClass().equals(MobScrollView.class)) {
                        scrollView = (MobScrollView) boundView.getChildAt(i);
                        break;
                    }
                }
                if (scrollView != null) {
                    scrlVL = scrollView.getScrollLayout();
                }
            } else {
                DrawerLayout dl = (DrawerLayout) boundView.getChildAt(0);
                scrlVL = (RelativeLayout) dl.getChildAt(0);
            }
        }
        try {
            childCount = ((RelativeLayout) ((RelativeLayout) scrlVL.getChildAt(1)).getChildAt(0)).getChildCount();
        } catch (Exception e) {
            // no content container: nothing to remove
            childCount = 0;
        }
        for (int currentCount = 0; currentCount < childCount; currentCount++) {
            try {
                if (((RelativeLayout) ((RelativeLayout) scrlVL.getChildAt(1)).getChildAt(0)).getChildAt(currentCount).getClass().equals(MobVideoBox.class)) {
                    rLayout = ((RelativeLayout) ((RelativeLayout) scrlVL.getChildAt(1)).getChildAt(0));
                    rLayout.removeView(((RelativeLayout) ((RelativeLayout) scrlVL.getChildAt(1)).getChildAt(0)).getChildAt(currentCount));
                }
            } catch (Exception e) {
                try {
                    LogUtils.logException(e);
                } catch (Exception ex) {
                    break;
                }
            }
        }
        if (rLayout != null) {
            addViewsToLayout(dataArray, scrlVL);
        }
    }

    public static String getLastSegment(String uri) {
        String[] imgsplits;
        if (uri.contains("?")) {
            imgsplits = uri.split("\\?");
            uri = imgsplits[0];
        }
        if (uri.contains("/")) {
            String[] splits = uri.split("/");
            uri = splits[splits.length - 1];
        }
        return uri;
    }

    public static String stripFirstAndLastChar(String str) {
        StringBuilder sb = new StringBuilder(str);
        sb.deleteCharAt(str.length() - 1);
        sb.deleteCharAt(0);
        return sb.toString();
    }

    public static File getDocumentsDir(Context pAct) {
        File mEmbeddedDocsDirectory = new File(pAct.getCacheDir(), "documents");

        if (!mEmbeddedDocsDirectory.exists()) {
            mEmbeddedDocsDirectory.mkdirs();
        }
        return mEmbeddedDocsDirectory;
    }

    private static String copyToCache(Uri uri, Context context) {
        Cursor returnCursor =
                ContactsResolver.query(context.getContentResolver(), uri, null, null, null, null);
        int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);

        returnCursor.moveToFirst();
        String name = (returnCursor.getString(nameIndex));

        File file = new File(context.getCacheDir(), new File(name).getName());
        try {
            InputStream inputStream = ContactsResolver.openInputStream(context.getContentResolver(), uri);
            FileOutputStream outputStream = new FileOutputStream(file);
            int read = 0;
            int bufferSize = 1024 * 1024;
            int available = Math.min(inputStream.available(), bufferSize);
            // available() may report 0; a zero-length buffer would never reach end of stream
            byte[] buffers = new byte[available > 0 ? available : bufferSize];
            while ((read = inputStream.read(buffers)) != -1) {
                outputStream.write(buffers, 0, read);
            }
            inputStream.close();
            outputStream.close();
        } catch (Exception e) {
            LogUtils.error("Exception", e.getMessage());
        }
        return file.getPath();
    }

    public static boolean containsDatePlaceholder(String str) {
        if (str == null)
            return false;

        if ((str.contains("[") && str.contains("]"))
                || str.contains("@@YEAR") || str.contains("@@year")
                || str.contains("@@MONTH") || str.contains("@@month")
                || str.contains("@@DAY") || str.contains("@@day")
                || str.contains("@@HOUR") || str.contains("@@hour")
                || str.contains("@@MINUTE") || str.contains("@@minute")
                || str.contains("@@SECOND") || str.contains("@@second")
                || str.contains("@@WEEK")
                || str.contains("@@DOW")
                || str.contains("@@WOM")
                || str.contains("@@DATEADD")
                || str.contains("@@ENDOFMONTH"))
            return true;

        return false;
    }

    public static void sendSessionExpire() {
        String strPageId = AppNavigator.getInstance().findSessionExpiredPage();
        if (strPageId != null && !strPageId.equalsIgnoreCase("") && strPageId.startsWith("page_")) {
            JsonObject params = new JsonObject();
            params.put("animationType", new StringValue("none"));
            params.put("category", new StringValue("ViewAction"));
            params.put("clearData", new StringValue("false"));
            params.put("pageTitle", new StringValue("sessionexpire"));
            params.put("resetEvent", new StringValue("true"));
            params.put("tab", new StringValue("6"));
            params.put("tabPageid", new StringValue((strPageId.split("page_"))[1]));
            TransitionAction action = new TransitionAction(params);
            action.switchTab();
        }
    }

    public static void addDialogCombo(PageLayout page, String id, MobComboBox view) {
        try {
            if (!page.getPageDialogCombo().containsKey(id)) {
                page.getPageDialogCombo().put(id, view);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
