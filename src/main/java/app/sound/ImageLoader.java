/*
 * Loads drawables for page elements described by JsonObject form values and applies them to views.
 * loadDrawable picks a source from srcLocation: remote and URL sources go through loadSync, which
 * runs an ImageFetchTask on a fresh thread pool and blocks until the task clears its loading flag,
 * while bundle, local, gallery and library sources are decoded from files, with EXIF rotation for
 * non-bundle files. getImage and getPropertyImage put a cache keyed by bundle file name in front
 * of loadDrawable. loadInto fetches in a ViewLoadTask and hands the result to showOnUiThread,
 * which runs applyDrawable on the UI thread.
 */
package app.sound;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import com.beldevio.android.appexe.Actions.ViewAction;
import com.beldevio.android.appexe.UIParts.MobImageView;
import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.utils.LogUtil;
import com.beldevio.android.appexe.utils.LruCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import model.JsonObject;
import model.NumberValue;

public final class ImageLoader {
	/**
	 * Values for ImageFetchTask.type; a task compares its type only against REMOTE_TYPE, so any
	 * other value takes the URL or file branch.
	 */
	public static int REMOTE_TYPE=0,URL_TYPE=1;
  private static final ImageLoader INSTANCE = new ImageLoader();
  /**
   * Shared by getImage and getPropertyImage; only elements with srcLocation bundle and a non-empty
   * filename are cached, under the file name or the file name plus size.
   */
  public LruCache<String,Drawable> cache = new LruCache<>(100);

  private ImageLoader() {}

  /**
   * @return the singleton instance
   */
  public static ImageLoader getInstance() {
    return INSTANCE;
  }
  
  
  /**
   * Can be called from any thread; the drawable is applied only when the UI thread runs the posted
   * Runnable, so this returns before the view changes.
   */
  public static void showOnUiThread(final View view, final Drawable result){
	  
		AppExeMain.getInstance().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				applyDrawable(view, result);
			}
		});
  }
  
  /**
   * Classes are compared exactly, so subclasses of ImageView or MobImageView fall through to the
   * plain setBackground at the end; the API 16 target covers View.setBackground.
   */
  @TargetApi(16)
private static void applyDrawable(View view, Drawable result)
  {
	  if (view.getClass().equals(MobImageView.class))
	  {
		  MobImageView imageV= (MobImageView)view;
		  imageV.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		  // The drawable goes on the inner image view's background, so its bitmap is cleared first
		  // to keep it from drawing over that background.
		  imageV.imageView.setImageBitmap(null);
		  if (result instanceof BitmapDrawable)
		  imageV.setScaleMode(result);
		  
		  imageV.imageView.setBackground(result);
	  }
	  else
	  {
		  if (view.getClass().equals(ImageView.class))
		  {
			  try{
				  // A bare ImageView is expected to sit two levels inside a MobImageView; if the
				  // grandparent is some other type, the exception is swallowed and the view just
				  // gets the drawable as its background below.
				  MobImageView imageV= (MobImageView)view.getParent().getParent();
				  // Only an AspectFit scale mode changes handling: a bitmap drawable updates the
				  // scale mode and is still set on this view, while any other drawable goes on the
				  // MobImageView's inner image view instead.
				  if (imageV.getScaleMode()!=null && !imageV.getScaleMode().equalsIgnoreCase("") && imageV.getScaleMode().equalsIgnoreCase("AspectFit"))
				  {
					  if (result instanceof BitmapDrawable)
						  imageV.setScaleMode(result);
					  else
					  {
						  imageV.imageView.setBackground(result);
						  return;
					  }
					  
				  }
				  view.setBackground(result);
				  return;
			  }catch(Exception e){}
		  }
		  view.setBackground(result);
	  }

  }

  private Drawable loadDrawable(JsonObject element,JsonObject pageData) {
    Drawable drawable = null;
    String srcLocation = PageUtils.getFormValue(element,"srcLocation");
    // A missing srcLocation yields null without trying any source.
    if (srcLocation == null) {
      return null;
    }
    // remote and URL images are fetched first
    if (srcLocation.contains("remoteFile")) {
      // These are substring matches: any srcLocation containing remoteFile is a remote fetch, and
      // one containing url but not remoteFile uses URL_TYPE.
      drawable = loadSync(element,REMOTE_TYPE);
    }
    else if (srcLocation.contains("url")) {
       drawable = loadSync(element,URL_TYPE);
    }
    // The file branches run only when no fetch produced a drawable, so a failed remote or URL load
    // can still fall back to a file when srcLocation also names one of these sources.
    if (drawable == null && ((srcLocation.contains("bundle")) || (srcLocation.contains("local")) ||
    		srcLocation.equalsIgnoreCase("gallery")||srcLocation.equalsIgnoreCase("library"))) {

      // if loading from assets or local files
      try {
				String imageName = PageUtils.getFormValue(element, "filename");
				String extension = PageUtils.getFormValue(element,"fileext");

				if (PageUtils.containsDatePlaceholder(imageName)) {
					// pageData is read only when filename holds a date placeholder; null means the
					// current page's data is used.
					if (pageData == null)
						pageData = PageUtils.getCurrentPage().getPageData();
					imageName = PageUtils.resolveFormula(pageData, imageName, element, false);
				}
				String fileName = imageName;
				// Example: filename logo with fileext png gives logo.png, while logo.jpg is used
				// as is whatever fileext says.
				if (!imageName.contains("."))
					fileName = imageName + "." + extension;
				// Only an exact bundle value, ignoring case, reads through PageUtils.loadBitmap;
				// local, gallery, library and longer values containing bundle are decoded as file
				// paths.
				if (srcLocation
						.equalsIgnoreCase("bundle")) {
					Bitmap bitmap = PageUtils.loadBitmap(fileName);
					drawable = new BitmapDrawable(AppExeMain.getInstance()
							.getResources(), bitmap);
				} else {
					Bitmap bitmap = BitmapFactory.decodeFile(fileName);
					BitmapDrawable bitmapDrawable = new BitmapDrawable(AppExeMain.getInstance()
							.getResources(), bitmap);
					drawable = bitmapDrawable;
					
					ExifInterface ei;
					try {
						ei = new ExifInterface(fileName);
						int orientation = ei.getAttributeInt(
								ExifInterface.TAG_ORIENTATION,
								ExifInterface.ORIENTATION_UNDEFINED);

						Bitmap rotatedBitmap = null;
						// The 90, 180 and 270 degree tags are rotated; an undefined tag goes
						// through rotateBitmap with 0 degrees, and every other tag, including
						// normal and mirrored ones, keeps the decoded bitmap.
						switch (orientation) {

						case ExifInterface.ORIENTATION_ROTATE_90:
							rotatedBitmap = ViewAction.rotateBitmap(
									bitmapDrawable.getBitmap(), 90);
							break;

						case ExifInterface.ORIENTATION_ROTATE_180:
							rotatedBitmap = ViewAction.rotateBitmap(
									bitmapDrawable.getBitmap(), 180);
							break;

						case ExifInterface.ORIENTATION_ROTATE_270:
							rotatedBitmap = ViewAction.rotateBitmap(
									bitmapDrawable.getBitmap(), 270);
							break;

						case ExifInterface.ORIENTATION_UNDEFINED:
							rotatedBitmap = ViewAction.rotateBitmap(
									bitmapDrawable.getBitmap(), 0);
							break;
						default:
							rotatedBitmap = bitmapDrawable.getBitmap();
						}
						// If reading EXIF or rotating throws, drawable keeps the unrotated bitmap
						// set above.
						drawable = new BitmapDrawable(AppExeMain.getInstance()
								.getResources(), rotatedBitmap);
					} catch (Exception e) {
					
					}
				}

				// This check runs after every file branch, not only bundle, and replaces drawable
				// with the file at the element's url value when that file exists.
				if (PageUtils.loadBitmap(fileName) == null) {//if image not found in bundle take it from Library
					if (PageUtils.getFormValue(element, "url") != null) {
						File file = new File(PageUtils.getFormValue(element,"url"));
						if (file.exists()) {
							Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
							drawable = new BitmapDrawable(AppExeMain.getInstance().getResources(), bitmap);
						}
					}
				}
			} catch (Exception e) {
		}
    }

    // Exceptions in the file block are swallowed, so the result is whatever drawable held when one
    // was thrown, possibly null.
    return drawable;
  }

  /**
      * Opens the named file and decodes it as a Drawable.
      * @param fileName the name of the image file
      * @return a Drawable object representing the named image, or null if it could not be read
      */
     public Drawable loadBundleDrawable(String fileName) {
             Drawable rt_drawable = null;
             InputStream is = null;
             try {
                 is = PageUtils.openCachedFile(AppMgr.getInstance().getContext(), fileName,false);
                 rt_drawable = Drawable.createFromStream(is, "src");
             } catch (Exception e) {
                 LogUtil.logException(e);                
             }
             return rt_drawable;
     }


  public Drawable getImage(JsonObject element){
	    Drawable drawable = null;
	    String imageName =null;
	    try {
	    	// Only bundle images with a non-empty filename get a cache key; every other element is
	    	// loaded fresh on each call.
	    	if (element.containsKey("srcLocation") && element.get("srcLocation").toString().equalsIgnoreCase("bundle") && (element.containsKey("filename") && !element.get("filename").toString().equalsIgnoreCase(""))) {
	    		imageName = element.get("filename").toString();
				
	    	}
	    	if ((imageName != null && !imageName.equalsIgnoreCase("")) && cache.containsKey(imageName))
				return cache.get(imageName);
	    	// pageData is null here, so date placeholders resolve against the current page.
	    	drawable = loadDrawable(element,null);
			if ((imageName!=null && !imageName.equalsIgnoreCase(""))) {
				// The loadDrawable result is put under the key whether or not it is null, and the
				// value read back from the cache is returned.
				cache.put(imageName, drawable);
				return cache.get(imageName);
			}
		
	    } catch (Exception e) {
	    	// Any failure while reading element or loading is logged and reported as null.
	    	LogUtil.debug("Image process", e.getMessage());
	    	return null;
		}
	    return drawable;
}
  /**
   * Unlike getImage, skips the cache and lets the caller supply the page data used to resolve date
   * placeholders in filename.
   */
  public Drawable resolveImage(JsonObject element,JsonObject pageData) {
		return loadDrawable(element, pageData);
  }

  public Drawable downloadDrawable(String url) throws IOException{
	  Drawable drawable = null;
		  
	  // The http test is a substring match, so https addresses pass too; anything else returns
	  // null with no request, a stream that does not decode to a bitmap also gives null, and
	  // connection errors propagate as IOException.
	  if (url != null && url.contains("http")) {
          URL mURL = new URL(url);
          
          HttpURLConnection mHttpURL = (HttpURLConnection) mURL
                          .openConnection();
          
       mHttpURL.connect();
                    
         InputStream mInputStream = mHttpURL.getInputStream();
          
         Bitmap resource =  BitmapFactory.decodeStream(mInputStream);
          if(resource != null){
           
           drawable = new BitmapDrawable(AppExeMain.getInstance().getResources(), resource);
          }
  }
  return drawable;
  }
  
  
/**
 * Blocks the calling thread until the fetch ends and returns its drawable, or null if nothing
 * could be loaded.
 */
public Drawable loadSync(JsonObject element,int type){
    	 
	ImageFetchTask task = new ImageFetchTask(element);
	task.setType(type);
    // queue for the download task
    LinkedBlockingQueue<Runnable> blockingTaskQueue = new LinkedBlockingQueue<Runnable>(80);
    
    // Each call builds its own pool; shutdown right after submitting lets the one task finish and
    // then lets the pool's threads end.
    ThreadPoolExecutor executor =  new ThreadPoolExecutor(60, 80, 20, TimeUnit.SECONDS, blockingTaskQueue);
	// executeOnExecutor runs onPreExecute before returning, so loading is already true when the
	// wait loop starts.
	task.executeOnExecutor(executor, new JsonObject[0]);
	executor.shutdown();
	
	// wait until the task has finished
	while(task.loading){
		try {
			Thread.sleep(100);
		} catch (InterruptedException e1) {
			
			LogUtil.logException(e1);
		}
	}
	return task.drawable;
	    	
}


/**
 * Waits like loadSync, but the drawable reaches the view only when onPostExecute calls
 * showOnUiThread.
 */
public void loadInto(View view, JsonObject element) {
	  ViewLoadTask task = new ViewLoadTask(view,element);
	    // queue for the download task
	    LinkedBlockingQueue<Runnable> blockingTaskQueue = new LinkedBlockingQueue<Runnable>(80);
	    
	    ThreadPoolExecutor executor =  new ThreadPoolExecutor(60, 80, 20, TimeUnit.SECONDS, blockingTaskQueue);
		task.executeOnExecutor(executor, new JsonObject[0]);
		executor.shutdown();
		
		// wait until the task has finished
		while(task.loading){
			try {
				Thread.sleep(100);
			} catch (InterruptedException e1) {
				
				LogUtil.logException(e1);
			}
		}
		    	
	}


private class ViewLoadTask extends AsyncTask<JsonObject, Void, Void> {
	public boolean loading;
	View view;
	JsonObject params;
	Drawable drawable;
	public ViewLoadTask(View view, JsonObject params) {
		this.params = params;
		this.view = view;
		}

	@Override
	protected Void doInBackground(JsonObject... args) {
		// Without a filename key nothing is loaded, yet onPostExecute still applies the null
		// drawable, which clears the view's background.
		if (!params.containsKey("filename")) {
			loading = false;
			return null;
		}

		try {			
			drawable = PageUtils.loadImageDrawable(
					AppMgr.getInstance().getContext(), params,false,null);
		} catch (Exception e) {
			LogUtil.logException(e);
		}

		loading = false;
		return null;
	}

	@Override
	protected void onPostExecute(Void output) {
		loading = false;
		showOnUiThread(view, drawable);
	}

	@Override
	protected void onPreExecute() {
		loading = true;
	}
}




 /**
  * Does the work for loadSync, which reads drawable once loading turns false; onPostExecute only
  * clears the flag again.
  */
 private class ImageFetchTask extends AsyncTask<JsonObject, Void, Void> {
    	public boolean loading;
    	JsonObject params;
    	Drawable drawable;
    	/**
    	 * Defaults to REMOTE_TYPE, which is 0.
    	 */
    	int type=0;
    	public ImageFetchTask(JsonObject params) { 
    		 this.params = params;
    		}
    	
   

		@Override
		protected Void doInBackground(JsonObject... args) {
			  if (!params.containsKey("filename"))
			    {
				  loading = false; 
				  return null;
				  }
						  try{
				    	   
						  if (type==ImageLoader.REMOTE_TYPE)
						  drawable =  PageUtils.loadImageDrawable(AppMgr.getInstance().getContext(), params, false,null);
						  else
	    	  if (PageUtils.getFormValue(params,"srcLocation").equalsIgnoreCase("url"))
	    	  {
	    		  // Candidates are tried in the order filename, imageName, url, and the first
	    		  // containing http is downloaded; if none does, drawable stays null.
	    		  if (PageUtils.getFormValue(params, "filename").contains("http"))
	    			  drawable = downloadDrawable(PageUtils.getFormValue(params, "filename"));
	    		  else if (PageUtils.getFormValue(params, "imageName")!=null && PageUtils.getFormValue(params, "imageName").contains("http"))
		    			  drawable = downloadDrawable(PageUtils.getFormValue(params, "imageName"));
	    		  else
	    		  if (PageUtils.getFormValue(params, "url")!=null && PageUtils.getFormValue(params, "url").contains("http"))
	    			  {
	    			  LogUtil.debug("IMAGE-URL", PageUtils.getFormValue(params, "url"));
	    			  drawable = downloadDrawable(PageUtils.getFormValue(params, "url"));
	    			  }
	    	  }
	    	  else
	    	  drawable = Drawable.createFromStream(PageUtils.openFileStream(AppMgr.getInstance().getContext(), params, true),"src");    
	    	  }
	     catch (Exception e) {
	    	// A failed download or stream read is logged and leaves drawable null.
	    	LogUtil.logException(e);
	    	
		}
			  loading = false;
		 return null;
		}
		
		 @Override
		 protected void onPostExecute(Void output){
			 loading = false; 
			
		 }

		@Override
		protected void onPreExecute() {
			loading = true;
		}
		
		public void setType(int t)
		{
			type = t;
			
		}
    }


 /**
  * Like getImage, but when props has both width and height the cache key gains the sizes: icon.png
  * with width 48 and height 32 gives icon.png_48_32.
  */
 public Drawable getPropertyImage(JsonObject props,JsonObject element){
	    Drawable drawable = null;
	    String imageName =null;
	    try {
	    	if (element.containsKey("srcLocation") && element.get("srcLocation").toString().equalsIgnoreCase("bundle") && (element.containsKey("filename") && !element.get("filename").toString().equalsIgnoreCase(""))) {
	    		imageName = element.get("filename").toString();
				if (props.containsKey("width")&&props.containsKey("height"))
					imageName = imageName+"_"+(props.containsKey("width") ? ((NumberValue)props.get("width")).intValue() : -2)+"_"+(props.containsKey("height") ? ((NumberValue)props.get("height")).intValue() : -2);
	    	}
	    	if ((imageName != null && !imageName.equalsIgnoreCase("")) && cache.containsKey(imageName))
				return cache.get(imageName);
	    	// props is not passed to loadDrawable, so the size only separates cache entries; the
	    	// loaded image is the same.
	    	drawable = loadDrawable(element,null);
			if ((imageName!=null && !imageName.equalsIgnoreCase(""))) {
				cache.put(imageName, drawable);
				return cache.get(imageName);
			}
		
	    } catch (Exception e) {
	    	// A width or height that is not a NumberValue throws in the key step and ends here
	    	// with null.
	    	LogUtil.debug("propertyGetImage process", e.getMessage());
	    	return null;
		}
	    return drawable;
}


}
