/*
 * Keeps one shared resolver that picks screen-size variants of page files. loadAssetPages fills
 * assetPages from the root of the app's assets, then resolvePageName and resolveFile append "_"
 * and ScreenAdapter's current index to a base name, but only when a matching ".plist" asset was
 * found. Otherwise they fall back to the base name. Until loadAssetPages has run, the map is empty
 * and both methods leave names unchanged.
 */
package com.beldevio.android.appexe.core.pages;

import android.content.res.AssetManager;

import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.utils.LogUtil;

import java.io.IOException;

import pages.ScreenAdapter;
import model.JsonObject;
import model.StringValue;

public class PageFileResolver  {

    private static final PageFileResolver instance = new PageFileResolver();
    public static PageFileResolver getInstance() {
        return instance;
    }
    JsonObject assetPages = new JsonObject();

    JsonObject fileSpecs = new JsonObject();
    /*
    ensures that the file name resolved based on the screen size of
    device and the presence of a matching page asset.
    */
    public String resolvePageName(final String name) {
        // An index of 0 or below means no variant is tried. Example: name "page_7" with index 2
        // becomes "page_7_2" only if "page_7_2.plist" was loaded; otherwise "page_7" is returned.
        final int v = ScreenAdapter.getInstance().getCurrentIndex();

        if( v > 0) {
            String newName = name+"_"+v ;
            //get if the file is available...
            if(! this.assetPages.containsKey(newName+".plist")) {
                return name;
            } else {
                return newName;
            }
        } else {
            return name;
        }

    }

    /**
     * Edits the given fileSpec in place and returns the same object, so callers holding it see the
     * new filename.
     */
    public JsonObject resolveFile(JsonObject fileSpec) {
        int v = ScreenAdapter.getInstance().getCurrentIndex();
         // An app name containing this marker string, compared in lower case, always keeps the
         // base file.
         if(AppMgr.getInstance().getAppName().toLowerCase().contains("samplecorp")) {
             v = 0;
         }
        if(v > 0) {
            String filename = PageUtils.getFormValue(fileSpec,"filename");
            filename += "_" + v ;
            if (this.assetPages.containsKey(filename + ".plist")) {
                fileSpec.put("filename", new StringValue(filename));
            }
        }
        return fileSpec;
    }

    public JsonObject createFileSpec(String filename){
        JsonObject fileSpec = new JsonObject();

        LogUtil.verbose("filespec", "filename : " + filename);

        // The name must contain a dot, or tokens[1] throws ArrayIndexOutOfBoundsException. With
        // several dots, as in "a.b.c", only "a" and "b" are kept.
        String[] tokens = filename.split("\\.");
        String fname = tokens[0];
        String ext  = tokens[1];

        fileSpec.put("filename", new StringValue(fname));
        fileSpec.put("fileext", new StringValue(ext));
        fileSpec.put("srcLocation", new StringValue("bundle"));
        fileSpec.put("url", new StringValue("notused"));

        return fileSpec;

    }

    public void loadAssetPages() {
        AssetManager assetManager = AppMgr.getInstance().getContext().getResources().getAssets();
        try {
            String[] list = assetManager.list("");
            for (String asset : list) {
                // Matching is by substring anywhere in the name, not by prefix or suffix. On
                // IOException the map keeps whatever it held before.
                if (asset.contains("page_") && asset.contains(".plist")) {
                    assetPages.put(asset, new StringValue(asset));
                }
            }
        } catch (IOException e) {
            LogUtil.logException(e);
            return;
        }
    }
}
