/*
 * Builds an image element for a page from its JSON description: a LinearLayout wrapping a
 * FrameLayout that holds an ImageView and, on a few pages, a PaperDrawView overlay. The
 * constructor reads frame, border, rotation and scale settings. It then picks a source from the
 * image object's srcLocation: a QR bitmap, a Glide load for remoteFile and url, or a page value
 * naming a local or bundled file. A DownloadFilesTask then runs resolveAndLoadImage off the UI
 * thread, which stores its result in the drawable field, and onPostExecute applies the border and
 * bundle sizing on the UI thread. The needsRescale flag decides whether that post step touches the
 * image at all. Placeholder file names are re-resolved later through the PlaceholderResolver
 * callback built in bindImageSource.
 */
package com.beldevio.android.appexe.UIParts;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.beldevio.android.appexe.MyApplication;
import com.beldevio.android.appexe.Actions.ViewAction;
import com.beldevio.android.appexe.UIParts.keyboard.CanvasView;
import com.beldevio.android.appexe.UIParts.keyboard.InkData;
import com.beldevio.android.appexe.core.ActionMgr;
import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.CommServerProtocol.CommMgr;
import com.beldevio.android.appexe.core.PageNavigator;
import com.beldevio.android.appexe.core.pages.PageContext;
import com.beldevio.android.appexe.localdbredirector.LocalDamageRedirector;
import com.beldevio.android.appexe.localdbredirector.PaperDrawView;
import com.bumptech.glide.Glide;
import com.beldevio.android.appexe.utils.ConfigUtils;
import com.beldevio.android.appexe.utils.LogUtil;
import com.beldevio.android.appexe.utils.TokenFetcher;

import app.state.PlaceholderResolver;
import app.state.ValueCallback;
import app.sound.ImageLoader;
import pages.ScreenAdapter;
import properties.PropertyReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import model.ActionList;
import model.JsonObject;
import model.NumberValue;
import model.StringValue;

public class MobImageView extends LinearLayout {

	private CanvasView canvasView;
	/**
	 * Degrees read from frame.rotation in readBorderProperties and applied with setRotation at the
	 * end of the constructor; stays 0 when the key is absent.
	 */
	private float rotation;

	public BaseProperties baseProperties;
	public ImageView imageView;
	private String elementName;
	private PageContext pageContext;
	private String imageName;
	private String fileExt;
	private String srcLocation;
	public JsonObject elementProperties;
	public String elementId;
	public String scaleMode;
	/**
	 * Created only by setLocalDbRedirectorView on its listed pages; the redirect methods below
	 * dereference it, so they work only on those pages.
	 */
	private PaperDrawView localDbRedirectView;
	/**
	 * Sits between this layout and the image so that the paper overlay can be stacked above the
	 * ImageView.
	 */
	public FrameLayout container;

	public int borderColor;
	public int borderWeight;
	/**
	 * When true, onPostExecute skips both applyBorder and the bundle resize. The remoteFile and
	 * url branches and setScaleMode for AspectFit set it; the value listener clears it.
	 */
	private boolean needsRescale;
	public boolean fromCache = false;
	/**
	 * Alpha of the borderColor object; a border is drawn only when this and borderWeight are both
	 * above zero.
	 */
	public double borderAlpha;
	/**
	 * Resolver for a filename placeholder, built in bindImageSource only when the filename holds
	 * one; otherwise it stays null.
	 */
	private PlaceholderResolver variable;
	/**
	 * Result of resolveAndLoadImage, read later by applyBorder and by the bundle sizing in
	 * onPostExecute.
	 */
	private Drawable drawable;
	/**
	 * Order matters here. elementName must be set before setupImageView reads it. pageContext must
	 * be set before readBorderProperties scales the border. readBorderProperties must run before
	 * the scale type is chosen, because it fills scaleMode.
	 */
	public MobImageView(Context context, JsonObject jsonobject, PageContext pagelayout) {
		super(context);


		baseProperties = new BaseProperties(pagelayout);

		MobUIProperty.loadBaseProperties(baseProperties, jsonobject, 2);

		this.elementProperties = jsonobject;
		this.pageContext = pagelayout;


		elementName = PropertyReader.getName(jsonobject);
		elementId = elementName;
		setId(PageUtils.getViewId(elementName));


		// The container gets MATCH_PARENT params before it is added, so it fills this layout.
		container = new FrameLayout(AppExeMain.getInstance());
		LayoutParams fl = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		container.setLayoutParams(fl);


		setupImageView(pagelayout);
		// These are shared static fields: each constructed image overwrites them with its own
		// frame height and width, so they hold the values of the last image built.
		PageUtils.bufferOffset = baseProperties.getFrame().height;
		PageUtils.pendingCount = baseProperties.getFrame().width;

		// On 2074-pixel-high screens, Image_0 and Image_1 of the login page get a fixed frame height.
		try {
			// Any exception here, for example from a null page title, is swallowed and the frame
			// stays as loaded.
			if ((pagelayout.getPageTitle().equalsIgnoreCase("Login"))) {
				if (ScreenAdapter.getInstance().getScreenHeight() == 2074) {
					if(elementName.equalsIgnoreCase("Image_0") || elementName.equalsIgnoreCase("Image_1")) {
						baseProperties.getFrame().height = 2280;
					}
				}
			}
		} catch (Exception e) {}
		
		// Only registers a callback when the filename holds a placeholder; the callback does not
		// run now.
		bindImageSource(jsonobject, pagelayout);
		readBorderProperties(jsonobject, pagelayout);
		// ScaleToFill stretches to the frame; every other mode, including none, starts as
		// CENTER_INSIDE, which setScaleMode later checks for.
		if (scaleMode != null && scaleMode.equalsIgnoreCase("ScaleToFill")) {
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		}else {
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		}

		MobUIProperty.applyViewProperties(this, jsonobject, pagelayout);

        // The background load runs only while GridAdapter is not initialized, and
        // downloadFilesAsync also skips it during data transfer.
        if (!GridAdapter.initialized){
            downloadFilesAsync();
        }

		// The element must carry an image object, since containsKey below dereferences it.
		// srcLocation defaults to empty so the equalsIgnoreCase checks never see null.
		JsonObject  image = ((JsonObject) (jsonobject.get("image")));
         srcLocation = "";
        if (image.containsKey("srcLocation")) {
            srcLocation = image.get("srcLocation").toString();
        }
        if (srcLocation.equalsIgnoreCase("QRview")) {

            try {
                if (jsonobject.containsKey("encstring")) {

                    String qrencstring = jsonobject.get("encstring").toString();
                    // The encoded text is resolved against page data only when it holds a
                    // placeholder; any failure while generating the code leaves the view without a
                    // QR image.
                    if (PageUtils.containsDatePlaceholder(qrencstring)) {
                        qrencstring = PageUtils.resolveValue(pagelayout.getPageData(), qrencstring, null);
                    }
                    Bitmap qrCode = ActionMgr.getInstance().generateQrBitmap(qrencstring,this);
                    setImageBitmap(qrCode);
                }

            }catch (Exception e){

            }

        }else if (srcLocation.equalsIgnoreCase("remoteFile")){
            try {

                imageName = PageUtils.getFormValue(image, "filename");

                if (imageName != null && PageUtils.containsDatePlaceholder(imageName)) {
                    imageName = PageUtils.resolveValue(pagelayout.getPageData(), imageName, null);
                }
                String url;
                // remoteFile reads the filename key. A name that already contains http is used
                // whole; otherwise it goes under the base URL's images path, with the apiURL
                // segment inserted only when hasExternalStorage is set.
                if(imageName != null && imageName.contains("http")){
                    url = imageName;
                }else{
                    final String appurl = AppMgr.getInstance().getBaseUrl();
                    final StringBuilder imageurl = new StringBuilder();
                    if (AppExeMain.hasExternalStorage) {
                        imageurl.append(appurl).append("/").append(ConfigUtils.getValue("MobServer", "apiURL")).append("/images/").append(imageName);
                    } else {
                        imageurl.append(appurl).append("/images/").append(imageName);
                    }
                    url = imageurl.toString();
                }


                // Empty names and the literal text null are skipped, so no request is made for
                // them.
                if (imageName != null && !imageName.equalsIgnoreCase("") && !imageName.equalsIgnoreCase("null")) {
                    final SharedPreferences sharedPreferences = AppMgr.getInstance().getContext().getSharedPreferences("CommSettings", Context.MODE_PRIVATE);
                    String releaseversion = sharedPreferences.getString("releaseversion", "");
                    int compareversions = CommMgr.getInstance().compareVersions(releaseversion, "3.1.0");
                    // When compareVersions returns a positive result for the stored release
                    // against 3.1.0, an http: URL is upgraded. replace changes every occurrence of
                    // http, not only the scheme.
                    if (url.startsWith("http:") && compareversions > 0){
                        url = url.replace("http", "https");
                    }

                    // The comparison ignores case, so ScaleToFill also counts. Any other mode,
                    // data transfer or an initialized GridAdapter marks the view so that
                    // onPostExecute leaves the Glide image alone.
                    if (PageNavigator.dataTransferEnabled || GridAdapter.initialized || !"scaleTofill".equalsIgnoreCase(scaleMode)) {
                        needsRescale = true;
                    }


                    final String finalUrl = url;
                    // The token goes only to the app's own host. Relative names always qualify;
                    // full URLs qualify only when sharesAppHost matches their host to the base
                    // URL's.
                    final boolean sendToken = !imageName.contains("http") || sharesAppHost(url);

                    // Posting defers the Glide load until the current thread's queue runs it,
                    // after the constructor has returned.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            String finalUrl1 = finalUrl;
                            if (AppExeMain.hasExternalStorage) {
                                String jwtToken = sendToken ? TokenFetcher.getToken() : null;
                                // TokenFetcher may return null, and then the URL is requested
                                // without the jwt-token query.
                                String fullUrl = finalUrl1 + (jwtToken != null ? "?jwt-token=" + jwtToken : "");
                                Glide.with(AppExeMain.getInstance()).load(fullUrl).into(imageView);
                            }else {
                                Glide.with(AppExeMain.getInstance()).load(finalUrl1).into(imageView);
                            }

                        }
                    });

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else if (srcLocation.equalsIgnoreCase("url")) {

            // Mirrors the remoteFile branch, but it reads the imageName key and loads at once
            // instead of posting; nothing is loaded while data transfer is enabled.
            try {
                imageName = PageUtils.getFormValue(image, "imageName");
                if (imageName != null && PageUtils.containsDatePlaceholder(imageName)) {
                    imageName = PageUtils.resolveValue(pagelayout.getPageData(), imageName, null);
                }
                String url;
                if(imageName != null && imageName.contains("http")){
                    url = imageName;
                }else{
                    StringBuilder addreference = new StringBuilder();
                    addreference.append(AppMgr.getInstance().getBaseUrl());
                    if (AppExeMain.hasExternalStorage) {
                        addreference.append("/").append(ConfigUtils.getValue("MobServer", "apiURL"));
                    }
                    addreference.append("/images/").append(imageName);
                    url = addreference.toString();
                }
                if (imageName != null && !imageName.equalsIgnoreCase("") && !imageName.equalsIgnoreCase("null")) {

                    final SharedPreferences sharedPreferences = AppMgr.getInstance().getContext().getSharedPreferences("CommSettings", Context.MODE_PRIVATE);
                    String releaseversion = sharedPreferences.getString("releaseversion", "");
                    int compareversions = CommMgr.getInstance().compareVersions(releaseversion, "3.1.0");
                    if (url.startsWith("http:") && compareversions > 0){
                        url = url.replace("http", "https");
                    }

                    if (PageNavigator.dataTransferEnabled || GridAdapter.initialized || !"scaleTofill".equalsIgnoreCase(scaleMode)) {
                        needsRescale = true;
                    }

                    if (!PageNavigator.dataTransferEnabled) {
                        if (AppExeMain.hasExternalStorage) {
                            String jwtToken = (!imageName.contains("http") || sharesAppHost(url)) ? TokenFetcher.getToken() : null;
                            String fullUrl = url + (jwtToken != null ? "?jwt-token=" + jwtToken : "");
                            Glide.with(AppExeMain.getInstance()).load(fullUrl).into(imageView);
                        }else {
                            Glide.with(AppExeMain.getInstance()).load(url).into(imageView);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

		// For any other srcLocation, such as local or bundle, no image is loaded here. Instead the
		// file name is published as this element's page value, where other code can read it.
		if (!PageNavigator.dataTransferEnabled) {
			if (!srcLocation.equalsIgnoreCase("QRview") && !srcLocation.equalsIgnoreCase("remoteFile") && !srcLocation.equalsIgnoreCase("url")) {

				imageName = PageUtils.getFormValue(image, "filename");
				if (image.containsKey("fileext")) {
					fileExt = PageUtils.getFormValue(image, "fileext");
				} else {
					// Without a fileext key the extension defaults to png.
					fileExt = "png";
				}
				if (imageName != null && !imageName.equalsIgnoreCase("")) {
					if ((PageUtils.containsDatePlaceholder(imageName))) {
						imageName = PageUtils.resolveValue(pagelayout.getPageData(), imageName, null);
					}

					imageName.contains("auth?parameter");
					// An empty resolved name stores the raw, unresolved filename. A name with no
					// dot gets the extension appended, so logo with png becomes logo.png.
					if (imageName.equalsIgnoreCase("")) {
						PageUtils.setPageValue(pagelayout, elementName, new StringValue(PageUtils.getFormValue(image, "filename")));
					} else {
						if (!imageName.contains(".")) {
							PageUtils.setPageValue(pagelayout, elementName, new StringValue(imageName + "." + fileExt));
						} else {
							PageUtils.setPageValue(pagelayout, elementName, new StringValue(imageName));
						}
					}
				}
			}
		}



		registerValueListener();


		// The image goes in first, so a paper overlay added later by setLocalDbRedirectorView
		// draws above it.
		container.addView(imageView);

		addView(container);
		baseProperties.applyHiddenState(this, jsonobject);
		setRotation(rotation);

		// Must run after container.addView so that the overlay is stacked on the image.
		setLocalDbRedirectorView(pagelayout);
	}

	/**
	 * Shows the drawable field, bordered when borderAlpha and borderWeight are both positive. With
	 * a bitmap, it draws onto a new bitmap grown by borderWeight on each side and filled with
	 * borderColor: a 200x100 image with weight 4 becomes 208x108, with the image at offset (4,4).
	 * Without a bitmap it shows only a transparent rectangle stroked in borderColor. With no
	 * drawable it only clears the view's background.
	 */
	private void applyBorder() {
		if(drawable != null){
		try{

			if(borderAlpha > 0 && borderWeight > 0 && (((BitmapDrawable) drawable).getBitmap() != null)){

				// Initialize a new Bitmap object
				Bitmap dest = Bitmap.createBitmap(((BitmapDrawable)drawable).getBitmap().getWidth()+(2*borderWeight), ((BitmapDrawable)drawable).getBitmap().getHeight()+(2*borderWeight), ((BitmapDrawable)drawable).getBitmap().getConfig());
				Canvas canvas = new Canvas(dest);
				canvas.drawColor(borderColor);
				canvas.drawBitmap(((BitmapDrawable)drawable).getBitmap(), borderWeight, borderWeight, null);
				// The bordered copy replaces whatever Glide or an earlier call put into the view.
				ImageLoader.showOnUiThread(imageView,new BitmapDrawable(this.getResources(), dest));

			}else if(borderAlpha > 0 && borderWeight > 0){
				int[] colors = { 0x00000000, 0x00000000 };

				GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
				gradientDrawable.setCornerRadius(0);
				// Set stroke width and color
				gradientDrawable.setStroke(borderWeight, borderColor);
				// Clearing first drops the previous image, so only the stroke remains.
				imageView.setImageDrawable(null);
				ImageLoader.showOnUiThread(imageView,gradientDrawable);
			}else{
				imageView.setImageDrawable(null);
				ImageLoader.showOnUiThread(imageView,drawable);

			}

		}catch(Exception e){
			LogUtil.logException(e);
		}

		}else{
			imageView.setBackgroundColor(Color.TRANSPARENT);
		}
	}

	/**
	 * Reads border, rotation and scale settings into fields; a missing key leaves its field at the
	 * default of 0, 0.0 or null.
	 */
	private void readBorderProperties(JsonObject elementjson, PageContext pagelayout){
		if(elementjson.containsKey("borderWeight")) {

			try {
				borderWeight = PropertyReader.getInt(elementjson, "borderWeight");
				// The weight is scaled to the screen width for the page orientation, using the
				// pageContext field, so the constructor must set that field before calling this.
				borderWeight = ScreenAdapter.getInstance().scaleWidth(borderWeight, pageContext.getPageOrientation());
			}catch(Exception e){
				e.printStackTrace();
			}
		}

		if (elementjson.containsKey("borderColor")) {
			final JsonObject border = ((JsonObject)(elementjson.get("borderColor")));
			borderAlpha = PropertyReader.readDouble(border, "alpha");

			// The colour falls back to transparent when getBorderColor finds none.
			borderColor = PropertyReader.getBorderColor(elementjson, Color.TRANSPARENT);

		}

		if (elementjson.containsKey("frame")) {
			final JsonObject frame = ((JsonObject)(elementjson.get("frame")));
			if (frame.containsKey("rotation")) {
				// The rotation must be a NumberValue; any other type throws ClassCastException out
				// of this method and the constructor.
				final NumberValue rotationjson = (NumberValue)frame.get("rotation");
				rotation = (float) (rotationjson.doubleValue());
			}
		}



		if (elementjson.containsKey("scaleMode")) {
			scaleMode = elementjson.get("scaleMode").toString();
		}
	}


	/**
	 * Lets page values drive the image: the listener treats the value as a bundled file name and
	 * returns 1 only when it loaded and showed a drawable.
	 */
	private void registerValueListener(){
		baseProperties.setValueListener(new BaseProperties.mainValueListener() {

			@Override
			public int resolve(PageContext pageLayout, Object value) {
				// A result of -1 reports no change: a null value, a non-String value (the cast
				// throws and is caught) or a name the bundle cannot supply.
				if (value == null) {
					return -1;
				}
				String imageName;

				try {
					imageName = (String) value;
				} catch (Exception e) {
					return -1;
				}


				ImageLoader imageLoader = ImageLoader.getInstance();
				Drawable drawable = imageLoader.loadBundleDrawable(imageName);

				if (drawable == null) {
					return -1;
				}

				// Clearing needsRescale lets a later onPostExecute apply the border and bundle
				// sizing to this image.
				setNeedsRescale(MobImageView.this, false);


				// updateImage also stores the name as this element's page value.
				updateImage(imageName, drawable, pageLayout);
				return 1;
			}

		});
	}

	/**
	 * Creates the ImageView with MATCH_PARENT params. On the profile and myuploads pages, Image_0
	 * gets a 20 pixel bottom margin when the screen height is strictly between 1000 and 1300. Any
	 * exception in that check is ignored.
	 */
	private void setupImageView(PageContext pagelayout){

		setBackgroundColor(Color.TRANSPARENT);

		imageView = new ImageView(AppMgr.getInstance().getContext());
		LayoutParams layoutParams  = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		try {
			if ((pagelayout.getPageTitle().equalsIgnoreCase("profile")) || (pagelayout.getPageTitle().equalsIgnoreCase("myuploads"))) {
				if(elementName.equalsIgnoreCase("Image_0")) {
					if (ScreenAdapter.getInstance().getScreenHeight() > 1000 && ScreenAdapter.getInstance().getScreenHeight() < 1300) {
						layoutParams.setMargins(0,0,0,20);
					}
				}
			}
		} catch (Exception e) {}

		imageView.setLayoutParams(layoutParams);
	}


	/**
	 * Fetches the URL synchronously, so it has to run off the UI thread, as DownloadFilesTask
	 * does. The decoded bitmap is scaled to exactly width by height without keeping its aspect
	 * ratio. It is then written as PNG into imageDir by saveBitmapToFile and rotated by the EXIF
	 * orientation read back from that file. Returns null when the stream does not decode; I/O
	 * errors go to the caller.
	 */
	public static Drawable downloadBitmap(String url, int width, int height)  throws IOException {

		final URL uri = new URL(url);
		final HttpURLConnection urlConnection = (HttpURLConnection) uri.openConnection();

		urlConnection.connect();

		final Bitmap b = BitmapFactory.decodeStream(urlConnection.getInputStream());

		if( b != null ) {
			final Bitmap scaledBitmap = Bitmap.createScaledBitmap(b, width, height, false);

			// Save the Bitmap image
			String imagePath = saveBitmapToFile(scaledBitmap,url);

			ExifInterface ei = new ExifInterface(imagePath);
			final int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

			Bitmap rotatedImage = scaledBitmap;
			switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					rotatedImage = ViewAction.rotateBitmap(scaledBitmap, 90);
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					rotatedImage = ViewAction.rotateBitmap(scaledBitmap, 180);
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					rotatedImage = ViewAction.rotateBitmap(scaledBitmap, 270);
					break;
				// Undefined orientation still goes through rotateBitmap with 0 degrees; other
				// values, such as normal, keep the scaled bitmap.
				case ExifInterface.ORIENTATION_UNDEFINED:
					rotatedImage = ViewAction.rotateBitmap(scaledBitmap, 0);
					break;
				default:
			}

			return new BitmapDrawable(AppExeMain.getInstance().getResources(),rotatedImage);
		}
		return null;
	}

	/**
	 * Decodes a local file and rotates it by its EXIF orientation. If reading EXIF fails after
	 * decoding, the unrotated drawable is returned; if an earlier step fails, null is returned.
	 */
	private Drawable decodeFileDrawable(final File file) {
		BitmapDrawable d = null;

		try {
			Bitmap bitmap = null;

			final String absolutePath = file.getAbsolutePath();
			bitmap = BitmapFactory.decodeFile(absolutePath);
			d = new BitmapDrawable(AppExeMain.getInstance().getResources(), bitmap);

			final ExifInterface ei = new ExifInterface(absolutePath);
			int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
			Bitmap scaledBitmap = d.getBitmap();
			switch(orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					scaledBitmap=ViewAction.rotateBitmap(d.getBitmap(), 90);
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					scaledBitmap=ViewAction.rotateBitmap(d.getBitmap(), 180);
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					scaledBitmap=ViewAction.rotateBitmap(d.getBitmap(), 270);
					break;
				case ExifInterface.ORIENTATION_UNDEFINED:
					scaledBitmap=ViewAction.rotateBitmap(d.getBitmap(), 0);
					break;
				default:
			}
			d = new BitmapDrawable(AppExeMain.getInstance().getResources(),scaledBitmap);

		}catch(Exception e){}

		return d;
	}

	/**
	 * Acts only on a filename that contains a placeholder. It records the element-to-name mapping
	 * on the page and builds a PlaceholderResolver whose callback reloads the image each time a
	 * value s arrives. The callback branches on srcLocation, read fresh from elementProperties,
	 * and swallows every exception.
	 */
	private void bindImageSource(JsonObject elementjson, PageContext pagelayout) {


		JsonObject  image = (JsonObject)(elementjson.get("image"));
		String name = PageUtils.getFormValue(image, "filename");
		
		pagelayout.getPageData();

		if (name != null && PageUtils.containsDatePlaceholder(name)) {
				pagelayout.addVariableMapping(elementName, name);
				ValueCallback mCallback =  new ValueCallback() {
					
					@Override
					public void onValue(String s) {
						try {
							if (((JsonObject) elementProperties.get("image")).containsKey("srcLocation")) {
								String srcLocation = PageUtils
										.getFormValue(
												(JsonObject) elementProperties
														.get("image"),
												"srcLocation");

								if (srcLocation.contains("bundle")) {
									// A bundled name with exactly one dot is split into name and
									// extension, so cat.png gives filename cat and fileext png; a
									// name with more dots shows nothing.
									if (s.contains(".")) {
										String[] split = s.split("\\.");

										if (split.length == 2) {
											JsonObject temp = new JsonObject();
											temp.put("filename", new StringValue(split[0]));
											temp.put("fileext", new StringValue(split[1]));
											temp.put("srcLocation", new StringValue("bundle"));

											ImageLoader imageLoader = ImageLoader
													.getInstance();
											ImageLoader.showOnUiThread(imageView,
													imageLoader.getImage(temp));
										}

									} else {
										// Without a dot, the extension comes from the fileExt
										// field, which only the constructor's final block sets; on
										// other paths it is null.
										JsonObject temp = new JsonObject();
										temp.put("filename", new StringValue(s));
										temp.put("fileext", new StringValue(
												getFileExt(MobImageView.this)));
										temp.put("srcLocation", new StringValue("bundle"));

										ImageLoader imageLoader = ImageLoader
												.getInstance();
										ImageLoader.showOnUiThread(imageView,
												imageLoader.getImage(temp));
									}
								} else  if (srcLocation.contains("url")) {
									JsonObject temp = new JsonObject();
									temp.put("filename", new StringValue(s));
									temp.put("srcLocation", new StringValue(srcLocation));

									ImageLoader imageLoader = ImageLoader
											.getInstance();

									// URL images are forced to the frame's exact width and height,
									// ignoring their aspect ratio.
									Bitmap b = ((BitmapDrawable) imageLoader.getImage(temp)).getBitmap();
									b = Bitmap.createScaledBitmap(b, baseProperties.getFrame().width, baseProperties.getFrame().height, false);

									BitmapDrawable nd = new BitmapDrawable(AppMgr.getInstance().getContext().getResources(), b);

									ImageLoader.showOnUiThread(imageView,nd);
								} else  if (srcLocation.contains("remoteFile")) {

									// A value containing both storage and a dot is taken as a
									// local file path; anything else is treated as a name under
									// the server's images path.
									if(s.contains("storage") && s.contains(".")){
										File file = new File(s);
										if(file.exists()){
											Drawable fileDrawable = loadFileDrawableFor(MobImageView.this, file);
											if (fileDrawable != null) {
												imageView.setImageDrawable(fileDrawable);
											}
										}
									}else{
										final StringBuilder imageurl = new StringBuilder();
										imageurl.append(AppMgr.getInstance().getBaseUrl());
										if (AppExeMain.hasExternalStorage) {
											imageurl.append("/").append(ConfigUtils.getValue("MobServer", "apiURL"));
										}
										imageurl.append("/images/").append(s);
										String urlString = imageurl.toString();

										// Use https when the server release is newer than 3.1.0
										final SharedPreferences sharedPreferences = AppMgr.getInstance().getContext().getSharedPreferences("CommSettings", Context.MODE_PRIVATE);
										String releaseversion = sharedPreferences.getString("releaseversion", "");
										int compareversions = CommMgr.getInstance().compareVersions(releaseversion, "3.1.0");
										if (urlString.startsWith("http:") && compareversions > 0){
											urlString = urlString.replace("http", "https");
										}

										// Unlike the constructor, this path sends the token
										// whenever one is available, with no host check.
										if (AppExeMain.hasExternalStorage) {
											String jwtToken = TokenFetcher.getToken();
											String fullUrl = urlString + (jwtToken != null ? "?jwt-token=" + jwtToken : "");
											Glide.with(AppExeMain.getInstance()).load(fullUrl).into(imageView);
										}else {
											Glide.with(AppExeMain.getInstance()).load(urlString).into(imageView);
										}
									}

								} else {

									// Other sources go straight to ImageLoader.getImage with the
									// new filename and the same srcLocation.
									JsonObject temp = new JsonObject();
									temp.put("filename", new StringValue(s));
									temp.put("srcLocation", new StringValue(srcLocation));

									ImageLoader imageLoader = ImageLoader.getInstance();
									ImageLoader.showOnUiThread(imageView,
											imageLoader.getImage(temp));

								}
							}
						} catch (Exception e) {
							
						}
						
					}
				};			
				variable = new PlaceholderResolver(name, mCallback);
        }
		
	 }


	/**
	 * Returns the ImageView's background drawable, not the image it displays.
	 */
	public Drawable getDrawable() {

		return imageView.getBackground();
	}

	/**
	 * This and the redirect calls below forward to the paper overlay, so they need
	 * setLocalDbRedirectorView to have created it; on other pages the field is null.
	 */
	public void startRedirect() {
		localDbRedirectView.removeAllLabels();
    }

	public void stopRedirect() {
		localDbRedirectView.reloadStrokes();

	}

	public void clearRedirect() {
		localDbRedirectView.removeLabel(null);
	}

	public void pauseRedirect() {
		localDbRedirectView.reloadStrokes();

	}

	public void setDbData(ActionList actionList) {
		localDbRedirectView.loadLabels(actionList);

	}



	public void setKeyboardListener(InkData actionList) {
		localDbRedirectView.loadStrokes(actionList);

	}

	public void setCanvasData(CanvasView canvasView) {
		this.canvasView = canvasView;
	}


	public String getScaleMode() {
		return scaleMode;
	}

    public BaseProperties getBaseProperties() {
        return baseProperties;
    }



    public String getImageName() {
		return imageName;
	}

	public PlaceholderResolver getVariable() {
		return variable;
	}

	public String getimagename() {
		return imageName;
	}


	/**
	 * Runs resolveAndLoadImage on an executor thread, then finishes on the UI thread in
	 * onPostExecute. Load failures are logged, and the post step still runs with whatever drawable
	 * was stored.
	 */
	private class DownloadFilesTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... voids) {

			if (elementProperties.containsKey("image")) {
				try {
					// loadImageSourceFor rethrows checked exceptions unchecked, and this catch
					// logs them.
					loadImageSourceFor(MobImageView.this, elementProperties, getPageContext(MobImageView.this));
				} catch (Exception e) {
					LogUtil.logException(e);
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);

			// The border is drawn only when no Glide-based load has claimed the view.
			if(!getNeedsRescale(MobImageView.this)){

				refreshBorder(MobImageView.this);
			}

			// Bundle images then get their view resized to fit the frame while keeping aspect
			// ratio, unless the scale mode is ScaleToFill or not set.
			if (getSrcLocation(MobImageView.this).equalsIgnoreCase("bundle")) {
				if (!getNeedsRescale(MobImageView.this)) {
					if(scaleMode != null && (!scaleMode.equalsIgnoreCase("ScaleToFill"))){
						// A missing or non-bitmap drawable ends in the catch below and leaves the
						// layout unchanged.
						try {
							int imageWidth = ((BitmapDrawable)getStoredDrawable(MobImageView.this)).getBitmap().getWidth();
							int imageHeight = ((BitmapDrawable)getStoredDrawable(MobImageView.this)).getBitmap().getHeight();

							int width = baseProperties.getFrame().width;
							int height = baseProperties.getFrame().height;

							// Fit the bitmap into the frame while keeping its aspect ratio
							int scaledHeight;
							// For an 800x600 bitmap in a 400x400 frame, the height becomes
							// 400*600/800 = 300 and the view becomes 400x300. For a 300x900
							// bitmap, the width drops to 300; the height of 900 exceeds 400, so
							// the width becomes 300*400/900 = 133 and the height stays 400.
							if (imageWidth > width) {
								scaledHeight = width * imageHeight / imageWidth;
							} else {
								width = imageWidth;
								scaledHeight = imageHeight;
							}
							if (scaledHeight > height) {
								width = imageWidth * height / imageHeight;
							} else {
								height = scaledHeight;
							}

							// Only a height smaller than the frame, or a width no larger than it,
							// replaces the MATCH_PARENT values.
							if(height<(baseProperties.getFrame().height)){
								imageView.getLayoutParams().height=height;
							}
							if(width<=(baseProperties.getFrame().width)){
								imageView.getLayoutParams().width=width;
							}

							MobImageView.this.setGravity(Gravity.CENTER);
							// AspectFit swaps in FrameLayout params of the computed size, centred
							// in the container.
							if(scaleMode != null && scaleMode.equalsIgnoreCase("AspectFit")){
								FrameLayout.LayoutParams paramsnew = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					        	paramsnew.width = width;
					    		paramsnew.height = height;
					    		paramsnew.gravity = Gravity.CENTER;
								imageView.setLayoutParams(paramsnew);
							}
						}catch (Exception e){

						}


					}
				}


			}

		}
	}

	/**
	 * Skipped during data transfer; otherwise the task runs on the application's shared executor
	 * instead of AsyncTask's default serial one.
	 */
	private void downloadFilesAsync() {

		if (PageNavigator.dataTransferEnabled) {
			return;
		}
		DownloadFilesTask task = new DownloadFilesTask();
		task.executeOnExecutor(MyApplication.getInstance().executor);
	}

	/**
	 * Loads the image into the drawable field by source type, doing network and file I/O on the
	 * calling thread. The filename is resolved first. Only a name that still passes
	 * containsDatePlaceholder afterwards takes the bundle, url or remoteFile paths below; every
	 * other name goes to ImageLoader.resolveImage.
	 */
	private void resolveAndLoadImage(JsonObject elementjson, PageContext pagelayout) throws Exception {

		Drawable d = null;
		JsonObject  image = (JsonObject)(elementjson.get("image"));
		String name = PageUtils.getFormValue(image, "filename");
		if (PageUtils.containsDatePlaceholder(name)) {
			name = PageUtils.resolveValue(pagelayout.getPageData(), name, null);
		}

		// imageName comes from its own key and is resolved through both page data and
		// PlaceholderResolver; the url path uses it as the first download source.
		String imageName = null;
		if(image.containsKey("imageName")) {
			imageName = PageUtils.getFormValue(image, "imageName");
			if(PageUtils.containsDatePlaceholder(imageName)){
				imageName = PageUtils.resolveValue(pagelayout.getPageData(),imageName, null);
			}
			if(PlaceholderResolver.isSubstitutable(imageName)){
				imageName = PlaceholderResolver.resolve(imageName, null);
			}
		}

		String srcLocation = PageUtils.getFormValue(image, "srcLocation");
		if (PageUtils.containsDatePlaceholder(name)) {

			String fileName = PageUtils.resolveValue(pagelayout.getPageData(),name, null);
			
			
			if(PlaceholderResolver.isSubstitutable(name)){
				PlaceholderResolver.resolve(name, null);
			}
						
			// For bundle, the cached file is tried first. If it yields nothing, the name is tried
			// as a local file path; an empty name stops there.
			if (srcLocation.equalsIgnoreCase("bundle")) {
				InputStream inputStream = PageUtils.openCachedFile(AppMgr.getInstance().getContext(), elementjson, false, fileName);
				d = Drawable.createFromStream(inputStream, "src");
				drawable  = d;
				if(d != null){
					return;
				}else if(fileName.toString().equalsIgnoreCase("")){
					return;
				}else{
					File imgFile = new  File(fileName);
					if(imgFile.exists()){
						 Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
						  d =  new BitmapDrawable(AppExeMain.getInstance().getResources(),myBitmap);
						  drawable  = d;
					}
				}
			} else if (srcLocation.equalsIgnoreCase("url")) {
				// Full URLs are cut to their last path segment, so a name ending in
				// /images/cat.png becomes cat.png.
				if(fileName.contains("http") || fileName.contains("https")){
					try {
						StringBuilder strb = new StringBuilder(fileName);
						fileName = strb.delete(0, strb.lastIndexOf("/")+1).toString();
					}catch (Exception e){
						LogUtil.logException(e);
					}
				}
				try {

					// A saved copy that fails to decode is treated like a missing one and
					// downloaded at frame size; if the download fails too, drawable is left null.
					if ((!imageName.equalsIgnoreCase("")) && (imageName.contains("http"))) {
						ContextWrapper cw = null;

						try {
							cw = new ContextWrapper(AppExeMain.getInstance());
						} catch (Exception e) {
						}
						// Use the copy saved in imageDir when there is one, otherwise download the image
						try {
							File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
							final String filename = imageName.substring(imageName.lastIndexOf("/") + 1, imageName.length());
							final File myImageFile = new File(directory, filename);
							FileInputStream fileInputStream = new FileInputStream(myImageFile);

							Bitmap mBitmap = BitmapFactory.decodeStream(fileInputStream);

							if (mBitmap != null) {
								d = new BitmapDrawable(AppExeMain.getInstance().getResources(), mBitmap);
								this.drawable = d;
							} else {
								d = downloadBitmap(imageName, baseProperties.getFrame().width, baseProperties.getFrame().height);
								this.drawable = d;
							}
						} catch (Exception e) {
							try {
								d = downloadBitmap(imageName, baseProperties.getFrame().width, baseProperties.getFrame().height);
								this.drawable = d;
							} catch (Exception e1) {
								this.drawable  = null;
							}
						}
					}

				} catch (Exception e) {
					LogUtil.logException(e);
				}

				// Second fallback, used only when both the filename and url keys are present. The
				// resolved values are written back into the image object, which is the element's
				// own JSON, so later reads of those keys see them. The file is then opened through
				// PageUtils.openDownloadedFile.
				if(this.drawable == null){
					try {
						final String fileNameId = PageUtils.getFormValue(image, "filename");
						final String fileExtValue = PageUtils.getFormValue(image, "fileext");
						final String imageurlvalue = PageUtils.getFormValue(image, "url");

						if ((fileNameId != null) && (fileNameId.length() > 0) && ((imageurlvalue != null) && (imageurlvalue.length() > 0))) {

							String fileName_new = fileNameId;


							if (PageUtils.containsDatePlaceholder(fileName_new)) {
								fileName_new = PageUtils.resolveValue(elementjson, fileName_new, null);

							}

							if (PageUtils.containsDatePlaceholder(fileName_new) && fileName_new == null) {

								fileName_new = PageUtils.resolveValue(pagelayout.getPageData(), fileName_new, null);
							}
							// A placeholder in the url key replaces fileName_new with the resolved
							// url value.
							if (PageUtils.containsDatePlaceholder(imageurlvalue)) {

								fileName_new = PageUtils.resolveValue(pagelayout.getPageData(), imageurlvalue, null);
							}

							if ((fileName_new != null) && (fileName_new.length() > 0) &&  (imageurlvalue.length() > 0) || (fileName.contains("http") || fileName.contains("https"))) {
								if ((fileExtValue != null) && (fileExtValue.length() > 0)) {
									String fileExtValue_new = fileExtValue;

									if (PageUtils.containsDatePlaceholder(fileExtValue)) {
										fileExtValue_new = PageUtils.resolveValue(pagelayout.getPageData(), fileExtValue, null);
									}

									image.put("fileext", new StringValue(fileExtValue_new));
								}
								image.put("filename", new StringValue(fileName_new));
								image.put("url", new StringValue(imageurlvalue));
								final InputStream inputStream2 = PageUtils.openDownloadedFile(AppMgr.getInstance().getContext(), image);
								this.drawable = Drawable.createFromStream(inputStream2, "src");
							} else {
								this.drawable = null;
							}
						}
					}catch (Exception e){
						LogUtil.logException(e);
					}
				}
				
				if(this.drawable != null){
					return;
				}

					// Last fallback: the keys are resolved again through page data and
					// PlaceholderResolver, and the method returns when both name and url end up
					// empty.
					String fileName_new = PageUtils.getFormValue(image, "filename");
					String fileExtValue_new = PageUtils.getFormValue(image, "fileext");
					String imageurlvalue_new = PageUtils.getFormValue(image, "url");

					if (PageUtils.containsDatePlaceholder(fileName_new)) {

						fileName_new = PageUtils.resolveValue(pagelayout.getPageData(), fileName_new, null);
					}
					if (PageUtils.containsDatePlaceholder(imageurlvalue_new)) {

						imageurlvalue_new = PageUtils.resolveValue(pagelayout.getPageData(), imageurlvalue_new, null);
					}
					if ((fileExtValue_new != null) && (fileExtValue_new.length() > 0)) {

						if (PageUtils.containsDatePlaceholder(fileExtValue_new)) {
							fileExtValue_new = PageUtils.resolveValue(pagelayout.getPageData(), fileExtValue_new, null);
						}

						image.put("fileext", new StringValue(fileExtValue_new));
					}

					if (imageurlvalue_new != null) {
						if (PlaceholderResolver.isSubstitutable(imageurlvalue_new)) {
							imageurlvalue_new = PlaceholderResolver.resolve(imageurlvalue_new, pagelayout.getPageData());
						}
					}

					if (fileName_new != null) {

						if (PlaceholderResolver.isSubstitutable(fileName_new)) {
							fileName_new = PlaceholderResolver.resolve(fileName_new, pagelayout.getPageData());
						}
					}
					if (fileExtValue_new != null) {

						if (PlaceholderResolver.isSubstitutable(fileExtValue_new)) {
							fileExtValue_new = PlaceholderResolver.resolve(fileExtValue_new, pagelayout.getPageData());
						}
					}

					if ((fileName_new == null || fileName_new.length() <= 0) && (imageurlvalue_new == null || imageurlvalue_new.length() <=0)) {
						return;
					}

				try{
					final SharedPreferences sharedPreferences = AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE);
					final String appurl = sharedPreferences.getString("BaseURL", "");
					// A url without http is put under the BaseURL preference. Url, name and
					// extension are then joined with no separator, so url files/, name cat and
					// extension .png give BaseURL/files/cat.png. Any failure is logged and
					// drawable stays null.
					if (!imageurlvalue_new.contains("http")){
						imageurlvalue_new = appurl + "/" + imageurlvalue_new;
					}
					final URL aURL = new URL(((imageurlvalue_new == null) ? "" : imageurlvalue_new) + fileName_new + ((fileExtValue_new == null) ? "" : fileExtValue_new));

					final Object content = aURL.getContent();
					this.drawable = Drawable.createFromStream((InputStream) content, "");
				}catch (Exception e){
					LogUtil.logException(e);
				}

			} else if (srcLocation.equalsIgnoreCase("remoteFile")) {
				String urlString;
				String urlSuffix;
				// For remoteFile, relative names containing .png or .jpg go under /image/ on the
				// BaseURL preference; other names go under the optional apiURL segment and
				// /images/. Here http is upgraded to https with no version check. A full URL is
				// used as is.
				if (!fileName.contains("http")){
					final SharedPreferences sharedPreferences = AppMgr.getInstance().getContext().getSharedPreferences("CommSettings", Context.MODE_PRIVATE);
					final String appurl = sharedPreferences.getString("BaseURL", "");
					final StringBuilder imageurl = new StringBuilder();
					if (fileName.contains(".png") || fileName.contains(".jpg")) {
						imageurl.append(appurl).append("/image/");
					} else {
						imageurl.append(appurl);

						if (AppExeMain.hasExternalStorage) {
							imageurl.append("/").append(ConfigUtils.getValue("MobServer", "apiURL"));
						}

						imageurl.append("/images/");
					}
					urlString = imageurl.toString();
					if (urlString.startsWith("http:")) {
						urlString = urlString.replace("http", "https");
					}
					urlSuffix = fileName;
				}else{
					urlString = fileName;
					urlSuffix = "";
				}
				// Names without .png are downloaded and scaled through downloadBitmap, so cat.jpg
				// fetches BaseURL/image/cat.jpg. Names with .png are read from the cache and then
				// tried as a local path.
				if (!fileName.contains(".png")) {
					this.drawable = downloadBitmap(new StringValue(urlString).toString() + urlSuffix, baseProperties.getFrame().width, baseProperties.getFrame().height);
					return;
				} else{
					d = Drawable.createFromStream(PageUtils.openCachedFile(AppMgr.getInstance().getContext(), elementjson, false, fileName), "src");
					drawable = d;
					if (d != null || fileName.equalsIgnoreCase("")) {
						return;
					}

					File imgFile = new  File(fileName);
					 if(imgFile.exists()){
						  Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
						  d =  new BitmapDrawable(AppExeMain.getInstance().getResources(),myBitmap);
						  drawable  = d;
					}

				}
			
			}
		} else {	
			// Other names are left to ImageLoader.resolveImage. A local source whose name contains
			// storage falls back to decoding that file, scaling it to the frame and turning it 90
			// degrees, with any error ignored.
			drawable = ImageLoader.getInstance().resolveImage((JsonObject)elementjson.get("image"), pagelayout.getPageData());
            if ((drawable == null ) && (srcLocation.equalsIgnoreCase("local")) && (name != null && name.contains("storage"))){
                try {
                    File file = new File(name);
                    if(file.exists()){
                        Bitmap bitmap = BitmapFactory.decodeFile(name);
                        bitmap = Bitmap.createScaledBitmap(bitmap, baseProperties.getFrame().width, baseProperties.getFrame().height, false);
                        drawable = new BitmapDrawable(AppExeMain.getInstance().getResources(),ViewAction.rotateBitmap(bitmap,90));
                    }
                }catch (Exception e){

                }
            }

		}

		
		
	}

	public void setImageBitmap(Bitmap bitmap){
		this.imageView.setImageBitmap(bitmap);
	}

	/**
	 * Compares hosts without regard to case, so URLs on the same host match whatever their paths.
	 * A null argument, an empty base host or a malformed URL gives false, which withholds the
	 * token.
	 */
	private static boolean sharesAppHost(String url) {
		try {
			String appUrl = AppMgr.getInstance().getBaseUrl();
			if (appUrl == null || url == null) {
				return false;
			}
			String appHost = new URL(appUrl).getHost();
			return appHost != null && !appHost.isEmpty() && appHost.equalsIgnoreCase(new URL(url).getHost());
		} catch (Exception e) {
			return false;
		}
	}

	public void setImageName(String imageName) {
		this.imageName = imageName;
	}

	/**
	 * Adds a frame-sized paper overlay on the three listed pages, on the last one only for
	 * Image_0. Two of those pages get a read-only overlay; the other allows drawing.
	 */
	public void setLocalDbRedirectorView(PageContext pagelayout) {
		if (pagelayout.getPageName().equalsIgnoreCase("page_43929") || pagelayout.getPageName().equalsIgnoreCase("page_43875")
				|| (pagelayout.getPageName().equalsIgnoreCase("page_43931") && elementName.equalsIgnoreCase("Image_0"))) {
			FrameLayout.LayoutParams paper = new FrameLayout.LayoutParams(baseProperties.getFrame().width, baseProperties.getFrame().height);
			localDbRedirectView = new PaperDrawView(AppExeMain.getInstance());
			localDbRedirectView.setLayoutParams(paper);
			container.addView(localDbRedirectView);
			if (pagelayout.getPageName().equalsIgnoreCase("page_43875") || pagelayout.getPageName().equalsIgnoreCase("page_43931")) {
				localDbRedirectView.setReadOnly(true);
			} else {
				localDbRedirectView.setReadOnly(false);
			}
			// Once the page shows, the marks and strokes saved for its case are put back on the paper.
			post(() -> { LocalDamageRedirector saved = new LocalDamageRedirector(); saved.loadDamageDetails(); saved.loadPaperData(); });
		}
	}

	/**
	 * Passes the given view to the overlay's saveImage; the overlay must exist.
	 */
	public void setRedirectView(MobImageView v){
		localDbRedirectView.saveImage(v);

	}

	/**
	 * Resizes the image view so the drawable's intrinsic size fits the frame. This happens only
	 * when the scale type is CENTER_INSIDE and the mode is AspectFit; it also sets needsRescale,
	 * so onPostExecute leaves the view alone. Any exception, including one from a non-bitmap
	 * drawable, is swallowed.
	 */
	public void setScaleMode(Drawable drawable) {
		
		try {
			int imageWidth = ((BitmapDrawable)drawable).getIntrinsicWidth();
			int imageHeight = ((BitmapDrawable)drawable).getIntrinsicHeight();			
			if(imageView.getScaleType().toString().equalsIgnoreCase("CENTER_INSIDE")){
					
				int width = baseProperties.getFrame().width;
				int height = baseProperties.getFrame().height;
				
				LogUtil.warn("dimension", imageWidth+", "+imageHeight+", "+width+", "+height);
				if(width == 0) width = this.getBaseProperties().getFrame().width; 
				if(height == 0) height = this.getBaseProperties().getFrame().height; 

				int scaledHeight;
				// This branch runs whenever the frame width is nonzero. A 1000x500 drawable in a
				// 400x300 frame gets height 400*500/1000 = 200 and size 400x200. A 500x1000 one
				// gets height 800, which exceeds 300, so the width becomes 300*500/1000 = 150 at
				// height 300.
				if (imageWidth > width && width != 0 || width != 0) {
					scaledHeight = width * imageHeight / imageWidth;
				} else {
					scaledHeight = imageHeight;
					width = imageWidth;
				}
				if (scaledHeight > height && height != 0) {
					width = height * imageWidth / imageHeight;
				} else {
					height = scaledHeight;
				}
				this.setGravity(Gravity.CENTER);
				
				try{
                    if(scaleMode != null && scaleMode.equalsIgnoreCase("AspectFit")){
                        needsRescale = true;
                        LogUtil.warn("new-dimension", imageWidth+", "+imageHeight+", "+width+", "+height);
                        // The cast expects FrameLayout params; on failure the trace is printed and
                        // the view keeps its size.
                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) imageView.getLayoutParams();
                        params.width = width;
                        params.height = height;
                        params.gravity = Gravity.CENTER;
                        imageView.setLayoutParams(params);
                        imageView.invalidate();
                    }
				}catch(Exception e){
					e.printStackTrace();

				}
				
			}
			
		}catch(Exception e){
			
		}
	}

	/**
	 * Same as applyImage with isCacheImage false, so fromCache is reset.
	 */
	public void updateImage(final String imageName, Drawable d, PageContext pagelayout) {
		applyImage(imageName, d, pagelayout, false);
	}

	/**
	 * Records the name, publishes it as the element's page value unless it is empty, shows the
	 * drawable and notes whether it came from a cache.
	 */
	public void applyImage(String imageName, Drawable drawable, PageContext pagelayout, boolean isCacheImage) {
		this.imageName = imageName;

		if ((imageName != null) && !imageName.equalsIgnoreCase("")) {
			PageUtils.setPageValue(pagelayout, elementName, new StringValue(this.imageName));
		}
		ImageLoader.showOnUiThread(imageView, drawable);
		fromCache = isCacheImage;
	}

	/**
	 * Same name bookkeeping as applyImage, without touching the display.
	 */
	public void storeImageName(String imageName, PageContext pageLayout) {
		try {
			this.imageName = imageName;

			if ((imageName != null) && !imageName.equalsIgnoreCase("")) {
				PageUtils.setPageValue(pageLayout, elementName, new StringValue(this.imageName));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * These static accessors let the inner task and the callbacks reach private state through the
	 * view passed in.
	 */
	static PageContext getPageContext(final MobImageView view) {
		return view.pageContext;
	}

	static Drawable getStoredDrawable(final MobImageView view) {
		return view.drawable;
	}

    static String getFileExt(final MobImageView view) {
		return view.fileExt;
	}

	static boolean getNeedsRescale(final MobImageView view) {
		return view.needsRescale;
	}

	static String getSrcLocation(final MobImageView view) {
		return view.srcLocation;
	}

	static void setNeedsRescale(final MobImageView view, final boolean b) {
		view.needsRescale=b;
	}

	static void refreshBorder(final MobImageView view) {
		view.applyBorder();
	}

    static Drawable loadFileDrawableFor(final MobImageView view, final File file) {
		return view.decodeFileDrawable(file);
	}

    /**
     * Wraps resolveAndLoadImage so that its checked exception can leave a method that has no
     * throws clause.
     */
    static void loadImageSourceFor(final MobImageView view, final JsonObject jsonObject, final PageContext pageLayout) {
		try {
			view.resolveAndLoadImage(jsonObject, pageLayout);
		} catch (Exception ex) {
			throw rethrow(ex);
		}
	}

    /**
     * The unchecked cast to T is erased at runtime, so the original throwable, checked or not, is
     * thrown unchanged; the RuntimeException return type only lets callers write throw
     * rethrow(ex).
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable throwable) throws T {
		throw (T) throwable;
	}

    /**
     * Writes the bitmap as full-quality PNG into the app's private imageDir, named by the text
     * after the last slash, so a URL ending in /images/cat.jpg is saved as cat.jpg. A write
     * failure is logged, and the path is returned anyway.
     */
    static String saveBitmapToFile(final Bitmap bmp, final String s) {
		final ContextWrapper contextWrapper = new ContextWrapper(AppExeMain.getInstance());
		final File directory = contextWrapper.getDir("imageDir", Context.MODE_PRIVATE);
		int n = s.lastIndexOf("/");
		final String substring = s.substring(n + 1, s.length());
		File file = new File(directory, substring);
		try {
			final FileOutputStream fileOutputStream = new FileOutputStream(file);
			bmp.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
			fileOutputStream.close();
		} catch (Exception e) {
			LogUtil.logException(e);
		}

		return file.toString();
	}
	
}
