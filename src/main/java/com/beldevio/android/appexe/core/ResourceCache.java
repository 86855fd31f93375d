/*
 * Keeps one shared instance that copies bundled assets into the app's private file storage, parses
 * one copied JSON file into data, downloads files into that storage and fetches images over HTTP
 * as drawables. load must run before the copy and download methods, because it stores the Context
 * they use to open assets and output files. Copy failures come back as the marker strings
 * "filenotfound" or "ioerror" in place of a file name rather than as exceptions, so callers must
 * compare the returned value.
 */
package com.beldevio.android.appexe.core;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.beldevio.android.appexe.core.pages.PageContext;
import com.beldevio.android.appexe.utils.LogUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import app.state.PlaceholderResolver;
import model.JsonObject;
import model.JsonParser;
import model.StringValue;

/**
 * Eager singleton; context and data are written by load and read by every caller of getInstance.
 */
public final class ResourceCache {
    private Context context;
    private JsonObject data;

    private static final ResourceCache instance = new ResourceCache();

    private ResourceCache()
    {

    }

    public static ResourceCache getInstance()
    {
        return instance;
    }

    /**
     * Joins name and extension with a dot, and defaults the extension to plist when it is null:
     * ("menu", "json") gives "menu.json" and ("menu", null) gives "menu.plist".
     */
    public StringValue buildPath ( StringValue fname, StringValue what )
    {
        StringValue ret;
        if ( what != null )
            ret = new StringValue( String.format( "%s.%s", fname.toString(),  what.toString() ) );
        else
            ret = new StringValue( String.format( "%s.plist", fname.toString() ) );
        return ret;
    }

    public JsonObject getData() {
        return data;
    }

    /**
     * Copies the asset over any local copy, then parses the copied file from private storage; if
     * parsing throws, data keeps its previous value because it is assigned only on success.
     */
    public void load(Context context, StringValue path )
    {
        // Stored first because copyAsset reads the context to reach the AssetManager and
        // openFileOutput.
        this.context = context;
        try {
            StringValue filename = copyAsset ( path, true );
            File file = context.getFileStreamPath( filename.toString() );
            data = (JsonObject) JsonParser.parse( file );
        } catch ( FileNotFoundException ex ) {
            LogUtil.logFileError( ex );
        } catch ( Exception e) {
            LogUtil.logException( e );
        }
    }

    public StringValue copyAssetToFile ( String filename, boolean override ) {
        File assetFile = new File( filename );
        // The copy runs when no file exists at that path or when override is set; otherwise the
        // name is returned without touching storage.
        if ( assetFile.isFile() == false || override == true ) {
            try {
                AssetManager am = context.getResources().getAssets();
                InputStream is;
                try {
                    is = am.open( filename );
                } catch ( FileNotFoundException ex ) {
                    // Open failures return a marker string in place of the file name instead of
                    // throwing.
                    return ( new StringValue( "filenotfound" ) );
                } catch ( IOException ex ) {
                    return ( new StringValue( "ioerror" ) );
                }
                // MODE_PRIVATE replaces any existing content of the output file rather than
                // appending to it.
                FileOutputStream fos = context.openFileOutput ( filename, Context.MODE_PRIVATE );
                int count;
                byte[] bytes = new byte[ 4096 ];
                // Copies in 4096-byte chunks until read returns -1 at end of stream.
                while ( -1 != ( count = is.read( bytes ) ) ) {
                    fos.write( bytes, 0, count);
                }
                is.close();
                fos.close();
            } catch ( Exception t ) {
                LogUtil.logException( t );
                // Any other failure, including write errors after the asset opened, is logged and
                // reported as "filenotfound", not "ioerror".
                return ( new StringValue("filenotfound") );
            }
        }
        return ( new StringValue( filename ) );
    }

    /**
     * Builds the name and copies it, e.g. ("home", "json", false) copies home.json only when no
     * file is found at that name.
     */
    public StringValue resolveAsset ( StringValue fname, StringValue what, boolean override )
    {
        return ( copyAsset ( buildPath( fname, what ), override ) );
    }

    public StringValue copyAsset ( StringValue pathVal,  boolean override )
    {
        String filename = new String ( pathVal.toString() );

        File assetFile = new File( filename );
        if ( assetFile.isFile() == false || override == true ) {
            try {
                AssetManager am = context.getResources().getAssets();
                InputStream is;
                try {
                    is = am.open(filename);
                } catch ( FileNotFoundException ex ) {
                    return ( new StringValue( "filenotfound" ) );
                } catch ( IOException ex ) {
                    return ( new StringValue( "ioerror" ) );
                }
                FileOutputStream fos = context.openFileOutput ( filename, Context.MODE_PRIVATE );
                int count;
                byte[] bytes = new byte[4096];
                while (-1 != (count = is.read(bytes))) {
                    fos.write(bytes, 0, count);
                }
                is.close();
                fos.close();
            } catch ( Exception t ) {
                LogUtil.logException( t );
                return ( new StringValue("filenotfound") );
            }
        }
        return ( new StringValue( filename ) );
    }

    /**
     * Returns null when there is no current page, when the path is empty and forceOverwrite is
     * false, when a file exists at the path and forceOverwrite is false, or when the download or
     * decode throws; in every other case it fetches the image over HTTP.
     */
    public Drawable loadImage(StringValue imagePathSv, StringValue filePathSv, Boolean forceOverwrite, PageContext pageView ) {
        String imagePath = new String ( imagePathSv.toString() );

        PageContext pageLayout=PageUtils.getCurrentPage();

        if(pageLayout==null)
            return null;

        if(PageUtils.containsDatePlaceholder(imagePath))
            imagePath=PageUtils.resolveValue(pageView == null ? PageUtils.getCurrentPage().getPageData() :  pageView.getPageData(), imagePath,null);

        // Spaces become %20 so the path can serve as a URL.
        imagePath = imagePath.replaceAll(" ", "%20");

        Drawable myDrawable = null;
        File assetFile = new File( imagePath);

        if ( (imagePath.equalsIgnoreCase("")==false && assetFile.isFile() == false) || forceOverwrite == true) {

            String resolvedpath=null;
            // A given filePathSv replaces imagePath as the URL; it passes first through
            // PlaceholderResolver and then through the date placeholder pass.
            if(filePathSv!=null){
                resolvedpath= new String (filePathSv.toString());

                if(PlaceholderResolver.isSubstitutable(resolvedpath))
                    resolvedpath=PlaceholderResolver.resolve(resolvedpath, null);

                // Null-checked because the resolver's result feeds the date pass.
                if(resolvedpath!=null && PageUtils.containsDatePlaceholder(resolvedpath))
                    resolvedpath=PageUtils.resolveValue(pageView == null ? PageUtils.getCurrentPage().getPageData() :  pageView.getPageData(), resolvedpath,null);

            }

            URL aURL = null;
            try {
                if(resolvedpath!=null){
                    aURL=new URL(resolvedpath);

                }else
                    aURL = new URL(imagePath);

                URLConnection conn = aURL.openConnection();
                // The cast expects an http or https URL; other schemes throw ClassCastException,
                // which the outer catch logs.
                HttpURLConnection httpConn = (HttpURLConnection)conn;
                httpConn.setRequestMethod("GET");

                try (InputStream is = httpConn.getInputStream()) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // False means the full bitmap is decoded, not only its dimensions.
                    options.inJustDecodeBounds = false;
                    Bitmap bitmap=BitmapFactory.decodeStream(is, null, options);
                    myDrawable = new BitmapDrawable(AppExeMain.getInstance().getResources(), bitmap);
                } finally {
                    // Disconnects even when reading or decoding throws.
                    httpConn.disconnect();
                }

            }catch ( Exception t ) {
                LogUtil.logException( t );
            }
        }

        return myDrawable;
    }

    /**
     * The URL is urlVal with the encoded path appended: base "B" and path "a b.png" store to
     * "a%20b.png" and fetch "Ba%20b.png".
     */
    public StringValue downloadFile ( StringValue pathVal, StringValue urlVal, Boolean override )
    {
        String pathOfFile = new String ( pathVal.toString() );
        // The encoded form is used both as the local file name and in the URL.
        pathOfFile = pathOfFile.replaceAll(" ","%20");

        File assetFile = new File( pathOfFile );
        if ( assetFile.isFile() == false || override == true ) {
            String address = new String(urlVal.toString()).concat(pathOfFile);

            // Placeholders resolve with the current page's data when a page is shown, otherwise
            // with null.
            if(address!=null && PlaceholderResolver.isSubstitutable(address))
                address=PlaceholderResolver.resolve(address, PageUtils.getCurrentPage() == null ? null : PageUtils.getCurrentPage().getPageData());

            try {
                URL url = new URL(address);
                LogUtil.verbose("SASA", "Open Url " + url);
                InputStream is = url.openStream();
                FileOutputStream fos = context.openFileOutput ( pathOfFile, Context.MODE_PRIVATE );
                int count;
                byte[] bytes = new byte[4096];
                while (-1 != (count = is.read(bytes))) {
                    fos.write(bytes, 0, count);
                }
                is.close();
                fos.close();
            } catch ( Exception t ) {
                // Failures are only logged; the path is still returned, so the result does not
                // show whether the download succeeded.
                LogUtil.logException(t);
            }
        }
        return(new StringValue( pathOfFile ));
    }

}
