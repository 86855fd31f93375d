/*
 * Runs a Camera2 preview on a TextureView, takes still photos through a focus and exposure state
 * machine, records video, post-processes photos and hands them to page actions or an upload. When
 * the texture becomes available the camera opens, and the device callback builds a preview session
 * whose outputs are the preview surface and a JPEG ImageReader. takePicture stores the request and
 * calls lockFocus; captureCallback then advances captureState until captureStillPicture targets
 * the reader. The reader's listener writes outputFile, optionally recompresses and watermarks it,
 * and onPictureSaved either runs local success actions or uploads through Volley. outputFile,
 * imageSaved, captureState and the camera semaphore are shared by these callbacks, and the static
 * multipart methods map a server reply onto page values and success or error actions.
 */
package com.beldevio.android.appexe.UIParts;

import androidx.core.content.ContextCompat;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.toolbox.Volley;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.converter.gson.GsonConverterFactory;
import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCaptureSession.CaptureCallback;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ExifInterface;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.beldevio.android.appexe.MyApplication;
import com.beldevio.android.appexe.Actions.ActionExecutor;
import com.beldevio.android.appexe.Actions.ViewAction;
import com.beldevio.android.appexe.core.ActionMgr;
import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.CommActionApi;
import com.beldevio.android.appexe.core.CommServerProtocol.CommMgr;
import com.beldevio.android.appexe.core.CommServerProtocol.CommMgrUtil;
import com.beldevio.android.appexe.core.CommServerProtocol.CommServerHandler;
import com.beldevio.android.appexe.core.FileUploadBody;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.pages.PageContext;
import com.beldevio.android.appexe.utils.ConfigUtils;
import com.beldevio.android.appexe.utils.LogUtil;

import app.sound.ImageLoader;
import app.state.PlaceholderResolver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import model.ActionList;
import model.JsonObject;
import model.StringValue;

/**
 * Camera2 based preview, photo capture, video recording and image upload.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class MobCamera2 {

	/**
	 * Texture view that shows the preview; its surface texture feeds every preview and recording
	 * session, and its width and height are reused when reopening or recording.
	 */
	private CameraView previewView;
	private CaptureRequest previewRequest;
	private CaptureRequest.Builder previewRequestBuilder;
	private CameraCaptureSession captureSession;
	private CameraDevice cameraDevice;
	private String cameraId;
	private Size previewSize;
	/**
	 * Thread and handler that camera and image-reader callbacks are posted to;
	 * stopBackgroundThread quits the thread and nulls both fields.
	 */
	private HandlerThread backgroundThread;
	private Handler backgroundHandler;
	private ImageReader imageReader;
	private MediaRecorder mediaRecorder;
	/**
	 * Set by createOutputFile to the same File it returns, so it tracks the most recent photo or
	 * video path chosen.
	 */
	File createdFile;
	/**
	 * Static, so every instance shares one facing; "front" selects camera id "1" and any other
	 * value selects "0".
	 */
	public static String cameraFacing;
	private BaseProperties properties;
	/**
	 * Static path of the file most recently answered by the server, written in each upload
	 * response handler.
	 */
	public static String lastUploadPath;
	private static String lastPath;
	private PageContext page;
	/**
	 * Static Retrofit service; each multipart upload rebuilds and overwrites it with the base URL
	 * worked out for that call.
	 */
	private static CommActionApi apiService;
	private boolean isRecording;
	private String videoFileName;
	private Surface recorderSurface;
	/**
	 * Refreshed from AppMgr in captureStillPicture before each still capture, then used by the
	 * image listener for dp conversion and by saveBitmapToFile to report the picture.
	 */
	Context appContext;
	/**
	 * Action description set by takePicture; its "params" object drives quality and watermark
	 * choices, and its "actions" object holds the success and error ActionLists.
	 */
	public JsonObject actionParams;
	/**
	 * Kept as a string and parsed to an int only when a remote capture fails and an error response
	 * must be sent.
	 */
	private String requestId;
	/**
	 * "local" or "remote" as passed to takePicture; onPictureSaved branches on it to choose
	 * between running page actions and uploading.
	 */
	private String sourceType;

	/**
	 * Maps a display rotation constant to a degree value for getJpegOrientation. For example,
	 * ROTATION_0 on a sensor mounted at 90 gives (90 + 90 + 270) % 360 = 90.
	 */
	private static final SparseIntArray ORIENTATIONS = new SparseIntArray();

	static {
		ORIENTATIONS.append(Surface.ROTATION_0, 90);
		ORIENTATIONS.append(Surface.ROTATION_90, 0);
		ORIENTATIONS.append(Surface.ROTATION_180, 270);
		ORIENTATIONS.append(Surface.ROTATION_270, 180);
	}

	/**
	 * Texture view that is also its own surface listener, so the camera's lifecycle follows the
	 * surface: opened when available, closed when destroyed.
	 */
	class CameraView extends TextureView implements TextureView.SurfaceTextureListener {
		@SuppressLint("NewApi")
		public CameraView(Context context) {
			super(context);
		}

		@SuppressLint("NewApi")
		@Override
		public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
			// Opens with the texture's size as the target for preview-size selection; false means
			// the view's size isn't re-read for recording.
			openCamera(width, height, false);
		}

		@Override
		public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
			// Returning true tells the view that the surface texture may be released now the
			// camera is closed.
			closeCamera();
			return true;
		}

		@Override
		public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
			// Only the preview matrix is rebuilt; the session and preview size stay as they are.
			configureTransform(width, height);
		}

		@Override
		public void onSurfaceTextureUpdated(SurfaceTexture surface) {
		}
	}

	/**
	 * Runs on the handler given to the ImageReader each time a JPEG arrives; saves, optionally
	 * recompresses and watermarks the file, then makes sure onPictureSaved is reached.
	 */
	private final ImageReader.OnImageAvailableListener imageListener = new ImageReader.OnImageAvailableListener() {

		// Doubles the factor while half the image still covers the request in both axes. For a
		// 4000x3000 photo and a 1000x750 frame, halves are 2000 and 1500: factor 1 passes, factor
		// 2 gives 1000 and 750 and passes, factor 4 gives 500 and fails, so it returns 4 and
		// decodes at 1000x750.
		private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
			// Raw height and width of image
			final int height = options.outHeight;
			final int width = options.outWidth;
			int inSampleSize = 1;

			if (height > reqHeight || width > reqWidth) {
				final int halfHeight = height / 2;
				final int halfWidth = width / 2;

				// Calculate the largest inSampleSize value that is a power of 2
				// and keeps both
				// height and width larger than the requested height and width.
				while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
					inSampleSize *= 2;
				}
			}
			return inSampleSize;
		}

		/* returns 0 - no compression, 1 medium, 2 low compression */

		int applyPhotoQuality() {
			// Status is 0 unless photoquality resolves to low (2) or medium (1). A status already
			// set is returned even if a later step throws.
			int status = 0;
			try {
				if (actionParams != null && actionParams.containsKey("params")) {
					JsonObject params = (JsonObject) actionParams.get("params");

					// Needs a non-null frame from the properties as well as the key; without a
					// frame the photo keeps its captured encoding.
					if (params.containsKey("photoquality") && properties.getFrame() != null) {
						String path = outputFile.getPath();
						// The EXIF rotation is read from the file before it is re-encoded, so the
						// pixels can be turned upright before the compressed JPEG replaces the
						// file.
						int rotationDegree = getExifOrientation();
						String photoQuality = PageUtils.getFormValue(params, "photoquality");
						if (PlaceholderResolver.isSubstitutable(photoQuality)) {
							photoQuality = PlaceholderResolver.resolve(photoQuality, null);
						}
						if (photoQuality != null && !photoQuality.equalsIgnoreCase("")) {
							if (photoQuality.equalsIgnoreCase("low") || photoQuality.equalsIgnoreCase("medium")) {
								Bitmap bm = BitmapFactory.decodeFile(path);

								// Rotation happens before the size check, so the allocation size
								// below is that of the rotated bitmap.
								bm = rotateBitmap(bm, rotationDegree);

								int quality = 100;
								if (photoQuality.equalsIgnoreCase("low")) {
									quality = 60;
									status = 2;

									// Quality falls as the decoded size grows. A 1000x750
									// ARGB_8888 bitmap is 3,000,000 bytes, above 2 MiB (2,097,152)
									// but not 3 MiB (3,145,728), so low picks 20 here and medium
									// would pick 60.
									int size = bm.getAllocationByteCount();
									if (size > 1024 * 1024 * 4) {
										quality = 10;
									} else if (size > 1024 * 1024 * 3) {
										quality = 15;
									} else if (size > 1024 * 1024 * 2) {
										quality = 20;
									} else if (size > 1024 * 1024) {
										quality = 25;
									} else if (size > 1024 * 1024 * .5) {
										quality = 60;
									} else {
										quality = 100;
									}
								} else if (photoQuality.equalsIgnoreCase("medium")) {

									status = 1;
									// Medium uses fewer steps: above 4 MiB gives 20, above 3 MiB
									// 25, above 2 MiB 60, anything smaller is kept at 100.
									int size = bm.getAllocationByteCount();
									if (size > 1024 * 1024 * 4) {
										quality = 20;
									} else if (size > 1024 * 1024 * 3) {
										quality = 25;
									} else if (size > 1024 * 1024 * 2) {
										quality = 60;
									} else {
										quality = 100;
									}
								}
								ByteArrayOutputStream out = new ByteArrayOutputStream();
								bm.compress(Bitmap.CompressFormat.JPEG, quality, out);
								out.reset();
								// The file write is done here; compressOnly true sets imageSaved
								// to false and does not report the picture, and the bitmap is
								// recycled inside.
								saveBitmapToFile(bm, appContext, quality, true);
							}
						}
					}

				}
			} catch (Exception ex) {
				// The photo on disk stays as savePhotoBytes wrote it unless the write in
				// saveBitmapToFile already happened.
				ex.printStackTrace();
			}
			return status;
		}

		void savePhotoBytes(byte[] bytes) {
			// Each capture gets a new file; if the folder can't be created, outputFile is null,
			// the stream constructor throws, the error is logged and onPictureSaved later takes
			// its null-file branch.
			outputFile = createOutputFile(1);

			FileOutputStream output = null;
			try {
				output = new FileOutputStream(outputFile);
				output.write(bytes);
			} catch (Exception e) {
				LogUtil.logException(e);
			} finally {
				if (null != output) {
					try {
						output.close();
					} catch (Exception e) {
						// ignore
					}
				}
			}
		}

		@SuppressLint("NewApi")
		@Override
		public void onImageAvailable(ImageReader reader) {
			Image image = null;
			try {
				// The latest image is taken and older queued frames are dropped; the reader holds
				// at most two.
				image = reader.acquireLatestImage();
				// For JPEG images the whole compressed file is in the first plane, so its bytes
				// are written to disk unchanged.
				ByteBuffer buffer = image.getPlanes()[0].getBuffer();
				pictureBytes = new byte[buffer.capacity()];
				buffer.get(pictureBytes);
				savePhotoBytes(pictureBytes);
				// Cleared before any watermarking so that only a watermark save in this call can
				// mark the picture as already reported.
				imageSaved = false;
				pictureBytes = null;
				// Photos that were recompressed (status 1 or 2) are later decoded at full size;
				// only untouched photos are downsampled for watermarking.
				int photoQualityStatus = applyPhotoQuality(); // -> capture status 0 normal, 1 medium, 2 low compression
				try {
					if (actionParams != null && actionParams.containsKey("params")) {
						JsonObject params = (JsonObject) actionParams.get("params");
						// The plain "watermark" key wins over the watermark settings checked in
						// the next branch; its text may contain a placeholder that is resolved
						// first.
						if (params.containsKey("watermark") && properties.getFrame() != null) {

							String watermarkText = PageUtils.getFormValue(params, "watermark");
							if (PlaceholderResolver.isSubstitutable(watermarkText)) {
								watermarkText = PlaceholderResolver.resolve(watermarkText, null);
							}

							String path = outputFile.getPath();

							BitmapFactory.Options options = new BitmapFactory.Options();
							// Bounds-only decode first, so the sample size can be worked out from
							// the stored dimensions without allocating pixels.
							if (photoQualityStatus == 0) {
								options.inJustDecodeBounds = true;
								BitmapFactory.decodeFile(path, options);
								options.inSampleSize = calculateInSampleSize(options, properties.getFrame().width,
										properties.getFrame().height);
							}
							options.inJustDecodeBounds = false;
							Bitmap original = BitmapFactory.decodeFile(path, options);

							Bitmap rotated = addCaptionWatermark(watermarkText,
									rotateBitmap(original, getExifOrientation())); // final image

							// The rotated, captioned bitmap is a separate object, so the decoded
							// bitmap can be recycled before saving.
							original.recycle();
							// compressOnly false sets imageSaved and calls onPictureSaved here, so
							// the end of onImageAvailable returns without reporting again.
							saveBitmapToFile(rotated, appContext, 100, false);
						}
						// V2 :-> added watermark photos
						else if (PageUtils.isWatermarkShown(params) && properties.getFrame() != null) {
							int watermarkType = PageUtils.getWatermarkType(params);
							if (watermarkType == 1 || watermarkType == 2) {
								String pos = PageUtils.getFormValue(params, "watermarkPosition");
								String path = outputFile.getPath();

								BitmapFactory.Options options = new BitmapFactory.Options();
								if (photoQualityStatus == 0) {
									options.inJustDecodeBounds = true;
									BitmapFactory.decodeFile(path, options);
									options.inSampleSize = calculateInSampleSize(options,
											properties.getFrame().width,
											properties.getFrame().height);
								}
								options.inJustDecodeBounds = false;
								Bitmap original = rotateBitmap(BitmapFactory.decodeFile(path, options), getExifOrientation());
								Bitmap watermarked = null;
								if (watermarkType == 1) {
									String text = PageUtils.getFormValue(params, "watermarkText");

									if (PlaceholderResolver.isSubstitutable(text)) {
										text = PlaceholderResolver.resolve(text, null);
									}
									// A missing or unparsable colour falls back to black.
									JsonObject colorObj = (JsonObject) params.get("watermarkTextColor");

									int color = PageUtils.parseColor(colorObj, Color.BLACK);

									watermarked = addTextWatermark(text, original, pos, color);
									original.recycle();
									saveBitmapToFile(watermarked, appContext, 100, false);
								} else if (watermarkType == 2) {
									// image watermark
									JsonObject watermarkImage = (JsonObject) params.get("watermarkImage");
									Drawable watermark = ImageLoader.getInstance().getImage(watermarkImage);

									// A non-numeric width or height makes parseInt throw into the
									// inner catch; imageSaved stays false and the picture is
									// reported without a watermark.
									int widthPer = Integer.parseInt(PageUtils.getFormValue(params, "watermarkImageWidth"));
									int heightPer = Integer.parseInt(PageUtils.getFormValue(params, "watermarkImageHeight"));

									watermarked = addImageWatermark(watermark, original, pos, widthPer, heightPer);
									original.recycle();
									saveBitmapToFile(watermarked, appContext, 100, false);
								}
							}
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}

			} catch (Exception e) {
				// Failures before or during saving still reach onPictureSaved, which handles a
				// null or partial output file, so the capture flow isn't left open.
				if (image != null) {
					image.close();
				}
				if (!imageSaved) {
					onPictureSaved(appContext);
				}
				return;
			} catch (Error e) {
				// Errors get the same image close and report as exceptions, but are then rethrown.
				if (image != null) {
					image.close();
				}
				if (!imageSaved) {
					onPictureSaved(appContext);
				}
				throw e;
			}

			// Closing the image returns its buffer to the reader; without it the reader runs out
			// after two images.
			image.close();
			// A watermark save has already called onPictureSaved, so this path must not call it a
			// second time.
			if (imageSaved) {
				return;
			}

			onPictureSaved(appContext);
		}
	};

	/**
	 * Draws a scaled image onto a mutable copy of the photo. The source bitmap is recycled here
	 * and the returned bitmap replaces it.
	 */
	Bitmap addImageWatermark(Drawable watermarkimage, Bitmap source, String position, int widthPer,
			int heightPer) {
		// The drawable must be a BitmapDrawable; any other type makes this cast throw.
		Bitmap watermarkBitmap = ((BitmapDrawable) watermarkimage).getBitmap();

		// Canvas drawing needs a mutable bitmap, so the photo is copied to ARGB_8888 and the
		// passed-in bitmap is recycled.
		Bitmap x = source.copy(Bitmap.Config.ARGB_8888, true);
		source.recycle();
		source = x;
		source = rotateBitmap(source, 0);

		int newWidth;
		int newHeight;

		Paint paint = new Paint();
		paint.setStyle(Style.FILL);
		Canvas canvas = new Canvas(source);

		int margin = dpToPx(appContext, 6);
		// Sizes are percentages of the photo. On a 3000x4000 photo, widthPer 20 and heightPer 10
		// give 600x400, and Top-Right then draws at x = 3000 - 600 - margin.
		newWidth = (canvas.getWidth() * widthPer) / 100;
		newHeight = (canvas.getHeight() * heightPer) / 100;

		Bitmap resized = Bitmap.createScaledBitmap(watermarkBitmap, newWidth, newHeight, false);
		// The drawable's own bitmap is recycled after scaling, so the drawable supplied by the
		// caller can't be drawn again afterwards.
		watermarkBitmap.recycle();

		int x_cor = 0;
		int y_cor = 0;
		if (position != null) {
			// Matching ignores case; null and any unrecognised text both fall to bottom-right.
			if (position.equalsIgnoreCase("Top-Left")) {
				x_cor = margin;
				y_cor = margin;
			} else if (position.equalsIgnoreCase("Top-Center")) {
				x_cor = canvas.getWidth() / 2 - newWidth / 2;
				y_cor = margin;
			} else if (position.equalsIgnoreCase("Top-Right")) {
				x_cor = canvas.getWidth() - newWidth - margin;
				y_cor = margin;
			} else if (position.equalsIgnoreCase("Bottom-Left")) {
				x_cor = margin;
				y_cor = canvas.getHeight() - newHeight - margin;
			} else if (position.equalsIgnoreCase("Bottom-Center")) {
				x_cor = canvas.getWidth() / 2 - newWidth / 2;
				y_cor = canvas.getHeight() - newHeight - margin;
			} else {
				// Bottom-Right and any other position
				x_cor = canvas.getWidth() - newWidth - margin;
				y_cor = canvas.getHeight() - newHeight - margin;
			}
		} else {
			x_cor = canvas.getWidth() - newWidth - margin;
			y_cor = canvas.getHeight() - newHeight - margin;
		}

		canvas.drawBitmap(resized, x_cor, y_cor, paint);
		return source;
	}

	/**
	 * Draws text onto a mutable copy of the photo at one of six anchor points; the passed-in
	 * bitmap is recycled and the copy is returned.
	 */
	Bitmap addTextWatermark(String watermarKText, Bitmap source, String position, int color) {
		// requires that newBitmap is a copy of source bitmap.

		Bitmap x = source.copy(Bitmap.Config.ARGB_8888, true);
		source.recycle();
		source = x;
		source = rotateBitmap(source, 0);

		Typeface tf = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
		Paint paint = new Paint();
		paint.setStyle(Style.FILL);
		paint.setColor(color);
		paint.setTypeface(tf);
		int x_cor = 0;
		int y_cor = 0;
		Canvas canvas = new Canvas(source);

		// At a density of 3.0, 24 dp is (int)(24 * 3 + 0.5) = 72 px from each edge.
		int margin = dpToPx(appContext, 24);
		if (position != null) {
			if (position.equalsIgnoreCase("Top-Left")) {
				x_cor = margin;
				y_cor = margin;
				paint.setTextAlign(Align.LEFT);
			} else if (position.equalsIgnoreCase("Top-Center")) {
				x_cor = canvas.getWidth() / 2;
				y_cor = margin;
				paint.setTextAlign(Align.CENTER);
			} else if (position.equalsIgnoreCase("Top-Right")) {
				x_cor = canvas.getWidth() - margin;
				y_cor = margin;
				paint.setTextAlign(Align.RIGHT);
			} else if (position.equalsIgnoreCase("Bottom-Left")) {
				x_cor = margin;
				y_cor = canvas.getHeight() - margin;
				paint.setTextAlign(Align.LEFT);
			} else if (position.equalsIgnoreCase("Bottom-Center")) {
				x_cor = canvas.getWidth() / 2;
				y_cor = canvas.getHeight() - margin;
				paint.setTextAlign(Align.CENTER);
			} else {
				// Bottom-Right and any other position
				x_cor = canvas.getWidth() - margin;
				y_cor = canvas.getHeight() - margin;
				paint.setTextAlign(Align.RIGHT);
			}
		} else {
			x_cor = canvas.getWidth() - margin;
			y_cor = canvas.getHeight() - margin;
			paint.setTextAlign(Align.RIGHT);
		}

		// Twice the margin in size, so at density 3.0 the text is 144 px tall.
		paint.setTextSize(dpToPx(appContext, 24) * 2);
		Rect watermarkbounds = new Rect();
		paint.getTextBounds(watermarKText, 0, watermarKText.length(), watermarkbounds);
		// The y coordinate is the text baseline and alignment sets which end of the text x marks,
		// so top anchors place the baseline at the margin.
		canvas.drawText(watermarKText, x_cor, y_cor, paint);
		return source;
	}

	/**
	 * Writes a small yellow caption near the bottom-left of a mutable copy. The passed-in bitmap
	 * is not recycled here; the caller does that.
	 */
	Bitmap addCaptionWatermark(String watermarKText, Bitmap source) {
		// works on a mutable copy of the source bitmap.
		source = rotateBitmap(source.copy(Bitmap.Config.ARGB_8888, true), 0);

		Typeface tf = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
		Paint paint = new Paint();
		paint.setStyle(Style.FILL);
		paint.setColor(Color.YELLOW);
		paint.setTypeface(tf);
		paint.setTextAlign(Align.LEFT);

		paint.setTextSize(dpToPx(appContext, 12));
		Rect watermarkbounds = new Rect();
		paint.getTextBounds(watermarKText, 0, watermarKText.length(), watermarkbounds);
		Canvas canvas = new Canvas(source);

		int x_cor = dpToPx(appContext, 5);
		// The baseline sits 12 raw pixels above the bottom edge, not 12 dp, so its distance from
		// the edge doesn't scale with density.
		int y_cor = canvas.getHeight() - 12;
		canvas.drawText(watermarKText, x_cor, y_cor, paint);
		return source;
	}

	/**
	 * Adding 0.5 before truncating rounds to the nearest pixel: 6 dp at density 2.625 is 15.75 +
	 * 0.5 = 16.25, giving 16.
	 */
	public static int dpToPx(Context context, int dp) {
		float density = context.getResources().getDisplayMetrics().density;
		return (int) (dp * density + 0.5f);
	}

	/**
	 * Written by lockFocus, runPrecaptureSequence and process; read on each capture result,
	 * including every repeating preview frame.
	 */
	private int captureState = STATE_PREVIEW;

	/**
	 * One permit, taken by openCamera and given back by the device state callback or closeCamera,
	 * so a second open waits until the first one settles.
	 */
	private Semaphore cameraLock = new Semaphore(1);
	/**
	 * True only after a watermark save reported the picture; it decides whether onImageAvailable
	 * still has to report, and it marks setImage actions as rotated.
	 */
	private boolean imageSaved = false;
	private byte[] pictureBytes;

	/**
	 * Receives preview and trigger results; it takes no action while previewing or once the
	 * picture is taken, so repeating frames are cheap.
	 */
	@SuppressLint("NewApi")
	private CaptureCallback captureCallback = new CaptureCallback() {
		@SuppressLint("NewApi")
		private void process(CaptureResult result) {
			// captureState is set to PICTURE_TAKEN before each still capture, so later results
			// that still carry the old state can't start a second capture.
			switch (captureState) {
				case STATE_PREVIEW: {
					// We have nothing to do when the camera preview is working
					// normally.
					break;
				}
				case STATE_WAITING_LOCK: {
					// Any non-null AF state captures right away unless AF is locked and AE is
					// reported and not yet converged, in which case the precapture trigger runs
					// first.
					Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
					if (afState == null) {
						// Devices that don't report AF state can't be waited on, so the still is
						// taken at once.
						captureState = STATE_PICTURE_TAKEN;
						captureStillPicture();
					} else {
						if (CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED == afState
								|| CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED == afState) {
							Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
							if (aeState != null && aeState != CaptureResult.CONTROL_AE_STATE_CONVERGED) {
								runPrecaptureSequence();
								break;
							}
						}
						captureState = STATE_PICTURE_TAKEN;
						captureStillPicture();
					}
					break;
				}
				case STATE_WAITING_PRECAPTURE: {
					// CONTROL_AE_STATE can be null on some devices
					Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
					// Waits for AE to enter precapture (or report a flash need) before the next
					// state waits for it to leave; a null state skips straight on.
					if (aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE
							|| aeState == CaptureRequest.CONTROL_AE_STATE_FLASH_REQUIRED) {
						captureState = STATE_WAITING_NON_PRECAPTURE;
					}
					break;
				}
				case STATE_WAITING_NON_PRECAPTURE: {
					// CONTROL_AE_STATE can be null on some devices
					Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
					// The still is taken once AE leaves precapture, or at once if no AE state is
					// reported.
					if (aeState == null || aeState != CaptureResult.CONTROL_AE_STATE_PRECAPTURE) {
						captureState = STATE_PICTURE_TAKEN;

						captureStillPicture();

					}
					break;
				}
			}
		}

		@Override
		public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request,
				CaptureResult partialResult) {
			// Partial results are processed too, so a lock or converge can be seen before the full
			// result arrives.
			process(partialResult);
		}

		@SuppressLint("NewApi")
		@Override
		public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
				TotalCaptureResult result) {
			process(result);
		}

	};

	/**
	 * {@link CameraDevice.StateCallback} is called when {@link CameraDevice} changes its state.
	 */
	@SuppressLint("NewApi")
	private final CameraDevice.StateCallback deviceStateCallback = new CameraDevice.StateCallback() {

		// Releases the permit that openCamera took before building the preview session, so a later
		// close and reopen can acquire it.
		@Override
		public void onOpened(CameraDevice cameraDevice) {
			// This method is called when the camera is opened. We start preview here.
			cameraLock.release();
			MobCamera2.this.cameraDevice = cameraDevice;
			createCameraPreviewSession();
		}

		@Override
		public void onDisconnected(CameraDevice cameraDevice) {
			// The device is cleared so later calls that check cameraDevice return early instead of
			// using a closed device.
			cameraLock.release();
			MobCamera2.this.cameraDevice = null;
			stopBackgroundThread();
		}

		@Override
		public void onError(CameraDevice cameraDevice, int error) {
			cameraLock.release();
			MobCamera2.this.cameraDevice = null;
			stopBackgroundThread();
		}

		@Override
		public void onClosed(CameraDevice camera) {
			// No permit is released here; closeCamera gives it back itself.
			stopBackgroundThread();
		}

	};

	/**
	 * Only facing, page and properties are kept; actionParams is assigned later by takePicture,
	 * and the camera isn't opened until the texture view is available.
	 */
	@SuppressLint("NewApi")
	public MobCamera2(Context context, JsonObject actionParams, PageContext activePage,
			String cameraFacing2, BaseProperties properties2) {
		MobCamera2.cameraFacing = cameraFacing2;
		page = activePage;
		properties = properties2;
	}

	/**
	 * Rotates a bitmap by the given angle.
	 */
	public static Bitmap rotateBitmap(Bitmap bitmap, float rotationAngleDegree) {
		Matrix matrix = new Matrix();
		matrix.postRotate(rotationAngleDegree);
		// The true flag filters while rotating; the input bitmap is not recycled here, so the
		// caller decides its lifetime.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * File the captured photo is written to.
	 */
	private File outputFile;

	/**
	 * Reads the whole file into an array sized from File.length. A missing file reports length 0,
	 * opening it throws, and the error is logged, so an empty array comes back.
	 */
	public static byte[] readFileBytes(String inputstr) {
		FileInputStream fileInputStream = null;
		byte[] bFile = null;
		try {
			// convert file into array of bytes
			File data = new File(inputstr);
			bFile = new byte[(int) data.length()];
			fileInputStream = new FileInputStream(data);
			// A single read call fills the buffer; the returned count isn't checked.
			fileInputStream.read(bFile);
		} catch (IOException e) {
			LogUtil.logException(e);
		} finally {
			if (fileInputStream != null) {
				try {
					fileInputStream.close();
				} catch (IOException ex) {
					LogUtil.logException(ex);
				}
			}
		}
		return bFile;
	}

	/**
	 * Starts a still capture by sending one AF trigger on the preview builder; the result flows
	 * into captureCallback, which drives the remaining states.
	 */
	@SuppressLint("NewApi")
	private void lockFocus() {
		try {
			previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
			// The state must be set before the capture is queued, or the first result would arrive
			// in the preview state and be ignored.
			captureState = STATE_WAITING_LOCK;
			captureSession.capture(previewRequestBuilder.build(), captureCallback, backgroundHandler);
		} catch (CameraAccessException e) {
			LogUtil.logException(e);
		} catch (Exception e) {
			LogUtil.logException(e);
		}
	}

	/**
	 * Sends one AE precapture trigger and moves to the state that waits for the precapture to
	 * begin.
	 */
	@SuppressLint("NewApi")
	private void runPrecaptureSequence() {
		try {
			previewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
					CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
			captureState = STATE_WAITING_PRECAPTURE;
			captureSession.capture(previewRequestBuilder.build(), captureCallback, backgroundHandler);
		} catch (CameraAccessException e) {
			LogUtil.logException(e);
		}
	}

	/**
	 * Issues the still request at the reader's surface; the JPEG itself is delivered to
	 * imageListener, not to the callback made here.
	 */
	@SuppressLint("NewApi")
	private void captureStillPicture() {
		try {
			// appContext is refreshed so the image listener that runs next converts dp and reports
			// with the current activity.
			appContext = AppMgr.getInstance().getContext();
			final Activity activity = (Activity) appContext;
			if (null == activity || null == cameraDevice) {
				return;
			}
			// This is the CaptureRequest.Builder that we use to take a picture.
			final CaptureRequest.Builder captureBuilder = cameraDevice.createCaptureRequest(
					CameraDevice.TEMPLATE_STILL_CAPTURE);
			// Only the reader is targeted, so the still frame doesn't go to the preview surface.
			captureBuilder.addTarget(imageReader.getSurface());

			// Use the same AE and AF modes as the preview.
			captureBuilder.set(CaptureRequest.CONTROL_AF_MODE,
					CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
			captureBuilder.set(CaptureRequest.CONTROL_AE_MODE,
					CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);

			// Orientation
			CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
			CameraCharacteristics characteristics = manager
					.getCameraCharacteristics(cameraId);
			int rotation = activity.getWindowManager()
					.getDefaultDisplay().getRotation();
			// The JPEG orientation is worked out from the current display rotation and the sensor
			// mounting; the saved file's EXIF orientation comes from this setting.
			captureBuilder.set(CaptureRequest.JPEG_ORIENTATION,
					getJpegOrientation(characteristics, rotation));

			// This callback only logs the result; state changes stay in captureCallback.
			CameraCaptureSession.CaptureCallback CaptureCallback = new CameraCaptureSession.CaptureCallback() {

				@Override
				public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
						TotalCaptureResult result) {
					LogUtil.debug("iNSIDE Capture Result", "" + result);
				}
			};

			captureSession.capture(captureBuilder.build(), CaptureCallback, null);
		} catch (CameraAccessException e) {
			LogUtil.logException(e);
		}
	}

	/**
	 * Picks the smallest size with the aspect ratio of {@code aspectRatio} that is at least
	 * {@code width} x {@code height}; falls back to the first choice.
	 */
	@SuppressLint("NewApi")
	private static Size chooseOptimalSize(Size[] choices, int width, int height, Size aspectRatio) {
		List<Size> bigEnough = new ArrayList<>();
		int w = aspectRatio.getWidth();
		int h = aspectRatio.getHeight();
		for (Size option : choices) {
			// Aspect is compared in integer arithmetic against the largest JPEG size. With
			// 4000x3000, a 1920x1440 option gives 1920 * 3000 / 4000 = 1440 and matches, while
			// 1920x1080 does not.
			if (option.getHeight() == option.getWidth() * h / w && option.getWidth() >= width
					&& option.getHeight() >= height) {
				bigEnough.add(option);
			}
		}
		if (bigEnough.size() > 0) {
			return Collections.min(bigEnough, new CompareSizesByArea());
		}
		LogUtil.debug("Camera2BasicFragment", "Couldn't find any suitable preview size");
		// With no match the first listed size is used whatever its shape.
		return choices[0];
	}

	/**
	 * Finishes a capture: reports failure when there is no file, otherwise fills
	 * MobCamera.imageDict and page data, then runs local actions or starts the upload, and finally
	 * clears MobCamera.isCapturing.
	 */
	private void onPictureSaved(Context context) {
		if (outputFile == null && sourceType.equalsIgnoreCase("remote")) {
			LogUtil.verbose("CameraDebug", "Error creating media file, check storage permissions: ");
			CommServerHandler.ResponseData response = new CommServerHandler().createResult();
			// requestId must be numeric here; parseInt throws on any other text before the
			// response is sent.
			response.requestId = Integer.parseInt(requestId);
			response.success = false;
			response.statusCode = -1;
			response.errorText = "camera takepicture error";
			ActionMgr.getInstance().onServerResponse(response);
			MobCamera.isCapturing = false;
			return;
		}
		if (outputFile == null && sourceType.equalsIgnoreCase("local")) {
			LogUtil.verbose("CameraDebug", "Error creating media file, check storage permissions: ");
			// Expects actionParams to contain "actions" with an "error" ActionList.
			ActionList errorList = (ActionList) ((JsonObject) actionParams.get("actions")).get("error");
			new ActionExecutor(errorList).execute();
			MobCamera.isCapturing = false;
			return;
		}
		// Only a bounds decode is done, so rawImage receives dimensions in options and no pixels.
		if (sourceType.equalsIgnoreCase("local") && pictureBytes != null) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			MobCamera.rawImage = BitmapFactory.decodeStream(new ByteArrayInputStream(pictureBytes), null,
					options);
		}
		try {
			String name = outputFile.getName();
			// The split uses the first dot: a name such as a.b.jpg gives base a and extension
			// b.jpg. Any failure in this block is swallowed and the flow continues.
			String baseName = name.substring(0, name.indexOf("."));
			String extension = name.substring(name.indexOf(".") + 1, name.length());
			StringValue srcLocation;
			if (sourceType.equalsIgnoreCase("local")) {
				srcLocation = new StringValue("bundle");
			} else {
				srcLocation = new StringValue("remoteFile");
			}
			MobCamera.imageDict.put("srcLocation", srcLocation);
			MobCamera.imageDict.put("filename", new StringValue(baseName));
			MobCamera.imageDict.put("url", new StringValue(outputFile.getAbsolutePath()));
			MobCamera.imageDict.put("fileext", new StringValue(extension));
			setLastPath(outputFile.getAbsolutePath());
			// commit writes synchronously, so the file name is stored before the actions or upload
			// below run.
			SharedPreferences.Editor editor = context.getSharedPreferences("CommSettings", Context.MODE_PRIVATE)
					.edit();
			editor.putString("fileName", outputFile.getName());
			editor.commit();
			PageUtils.setPageValue(page, MobCamera.cameraName, MobCamera.imageDict.get("url"));
		} catch (Exception e) {
		}
		if (sourceType.equalsIgnoreCase("local")) {
			// Success actions are posted 20 ms later on the calling thread's looper rather than
			// run inline.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					ActionList actionList = (ActionList) ((JsonObject) actionParams.get("actions")).get("success");
					// If a watermark save reported this picture, setImage actions are flagged as
					// rotated.
					ActionList toRun = imageSaved ? markImageRotated(actionList) : actionList;
					new ActionExecutor(toRun).execute();
				}
			}, 20L);
		} else if (sourceType.equalsIgnoreCase("remote")) {
			LogUtil.debug("URL UPLOAD IMAGE Name:under methods- ", MobCamera.buildImageUrl());
			// Remote photos not already re-saved by a watermark are turned upright and rewritten
			// before upload, since the server gets the file's bytes.
			int rotation = getExifOrientation();
			if (rotation > 0 && !imageSaved) {
				Bitmap bitmap = BitmapFactory.decodeFile(outputFile.getPath());
				Bitmap rotated = rotateBitmap(bitmap, rotation);
				bitmap.recycle();
				saveBitmapToFile(rotated, context, 100, true);
				rotated.recycle();
			}
			// params is passed as null, so the response handler's view lookup falls into its catch
			// and the progress-bar updates are skipped.
			uploadImageViaVolley(outputFile.getPath(), MobCamera.buildImageUrl(), actionParams,
					outputFile.getName(), null, imageSaved);
		}
		// The file is also written into the current page's data and updated data under the camera
		// name, and the media scanner is asked to index it.
		if (outputFile != null) {
			PageUtils.getCurrentPage().putPageData(MobCamera.cameraName,
					new StringValue(outputFile.getAbsolutePath()));
			PageUtils.getCurrentPage().putUpdatedData(MobCamera.cameraName,
					new StringValue(outputFile.getAbsolutePath()));
			AppExeMain.getInstance().sendBroadcast(
					new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(outputFile)));
		}
		// Remote captures run pickedMediaAction only after an ACK in the upload response, so it
		// isn't run here for them.
		if (MobCamera.pickedMediaAction != null && !sourceType.equalsIgnoreCase("remote")) {
			ActionMgr.getInstance().runActions(MobCamera.pickedMediaAction, 1);
		}
		MobCamera.isCapturing = false;
	}

	/**
	 * Builds the preview session once the device is open; it lists both the preview surface and
	 * the reader's surface, so later stills can run in the same session.
	 */
	@SuppressLint("NewApi")
	private void createCameraPreviewSession() {
		SurfaceTexture texture;
		try {
			texture = previewView.getSurfaceTexture();
			// A missing texture makes a fresh CameraView the preview view, but the texture
			// variable itself stays null for the rest of this call.
			if (texture == null) {
				previewView = new CameraView(AppExeMain.getInstance());
			}
		} catch (Exception e) {
			return;
		}
		try {
			texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
		} catch (Exception e) {
		}
		try {
			Surface surface = new Surface(texture);
			previewRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
			previewRequestBuilder.addTarget(surface);
			// Outputs must be fixed when the session is created; a request target not in this list
			// can't be used later.
			cameraDevice.createCaptureSession(Arrays.asList(surface, imageReader.getSurface()),
					new CameraCaptureSession.StateCallback() {

						@Override
						public void onConfigured(CameraCaptureSession cameraCaptureSession) {
							// The camera is already closed
							if (cameraDevice == null) {
								return;
							}
							captureSession = cameraCaptureSession;
							try {
								previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
										CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
								previewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE,
										CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
								previewRequest = previewRequestBuilder.build();
								// The repeating preview request uses captureCallback, so each
								// frame's result passes through process.
								captureSession.setRepeatingRequest(previewRequest, captureCallback,
										backgroundHandler);
							} catch (CameraAccessException e) {
								LogUtil.logException(e);
							}
						}

						@Override
						public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
							LogUtil.debug("Camera2BasicFragment", "Failed");
						}
					}, null);
		} catch (CameraAccessException e) {
			LogUtil.logException(e);
		} catch (Exception e) {
		}
	}

	private int getJpegOrientation(CameraCharacteristics characteristics, int rotation) {
		int sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
		// For ROTATION_90 on a 90-degree sensor, (0 + 90 + 270) % 360 = 0; for ROTATION_0 the same
		// sensor gives 90.
		return (ORIENTATIONS.get(rotation) + sensorOrientation + 270) % 360;
	}

	/**
	 * Creates the output file in the public pictures folder; type 1 is a photo, type 2 a video.
	 */
	private File createOutputFile(int type) {
		// Files go under a folder named after the app inside the public Pictures directory; null
		// is returned if that folder can't be created.
		File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				AppMgr.getInstance().getAppName());
		if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
			return null;
		}
		// The name has one-second resolution, so two captures in the same second use the same path
		// and the later write replaces the earlier.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		File mediaFile;
		if (type == 1) {
			mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
		} else if (type == 2) {
			mediaFile = new File(mediaStorageDir.getPath() + File.separator + "VID_" + timeStamp + ".mp4");
		} else {
			return null;
		}
		createdFile = mediaFile;
		return createdFile;
	}

	/**
	 * Picks the camera, sizes the JPEG ImageReader to the largest supported output, and picks a
	 * preview size with the same shape.
	 */
	@SuppressLint("NewApi")
	private void setUpCameraOutputs(int width, int height) {
		Activity activity = (Activity) AppMgr.getInstance().getContext();
		CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
		try {
			for (String cameraId : manager.getCameraIdList()) {
				String nameId;
				// The id comes from cameraFacing, not from the list being iterated, and the first
				// pass whose stream map is non-null returns.
				if (cameraFacing.equalsIgnoreCase("front")) {
					nameId = "1";
				} else {
					nameId = "0";
				}

				CameraCharacteristics characteristics = manager.getCameraCharacteristics(nameId);

				StreamConfigurationMap map = characteristics.get(
						CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
				if (map == null) {
					continue;
				}

				// For still image captures, we use the largest available size.
				Size largest = Collections.max(
						Arrays.asList(map.getOutputSizes(ImageFormat.JPEG)),
						new CompareSizesByArea());
				// Two buffers are enough as long as each acquired image is closed, which
				// onImageAvailable does on every path.
				imageReader = ImageReader.newInstance(largest.getWidth(), largest.getHeight(),
						ImageFormat.JPEG, /* maxImages */2);
				imageReader.setOnImageAvailableListener(imageListener, backgroundHandler);

				// The preview size must share the JPEG aspect ratio so the preview shows the same
				// framing as the still.
				previewSize = chooseOptimalSize(map.getOutputSizes(SurfaceTexture.class),
						width, height, largest);

				this.cameraId = nameId;
				// We've found a viable camera and finished setting up member variables,
				// so we don't need to iterate through other available cameras.
				return;
			}
		} catch (CameraAccessException e) {
			LogUtil.logException(e);
		} catch (NullPointerException e) {
			// Currently an NPE is thrown when the Camera2API is used but not supported on the
			// device this code runs.
		}
	}

	/**
	 * Capture state values read by process: 0 preview, 1 waiting for AF lock, 2 waiting for
	 * precapture to begin, 3 waiting for it to end, 4 picture taken.
	 */
	private static final int STATE_PREVIEW = 0;
	private static final int STATE_WAITING_LOCK = 1;

	private static final int STATE_WAITING_PRECAPTURE = 2;
	private static final int STATE_WAITING_NON_PRECAPTURE = 3;
	private static final int STATE_PICTURE_TAKEN = 4;

	/**
	 * Only sets the overall control mode to AUTO; no AE flash mode is set here.
	 */
	private void setAutoFlash(CaptureRequest.Builder requestBuilder) {
		requestBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
	}

	/**
	 * Orders sizes by pixel area; the long casts keep products such as 50000 x 50000 from
	 * overflowing, and signum turns the difference into -1, 0 or 1.
	 */
	static class CompareSizesByArea implements Comparator<Size> {

		@SuppressLint("NewApi")
		@Override
		public int compare(Size lhs, Size rhs) {
			// We cast here to ensure the multiplications won't overflow
			return Long.signum(
					(long) lhs.getWidth() * lhs.getHeight() - (long) rhs.getWidth() * rhs.getHeight());
		}

	}

	/**
	 * Uploads a file as multipart through a Retrofit client built for this call, updates page
	 * views from the reply and runs success or error actions.
	 */
	public static void uploadImageMultipart(final String path, String url, final JsonObject action,
			String fileName, final JsonObject params, String apiUrl) {
		String apiBase = null;
		if (CommMgr.compareVersions(CommMgr.releaseVersion, "4.0") >= 0) {
			try {
				apiBase = AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE)
						.getString("BaseURL", "").replace("http://", "https://");

				String port = AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE)
						.getString("BaseURLPort", "");
				if (!port.equalsIgnoreCase("")) {
					port = ":" + port;
				}
				apiBase = apiBase + port + "/";

				// "commapi" is the default folder; with external storage the folder comes from the
				// Comm apiURL config value.
				String env = "commapi";
				if (AppExeMain.hasExternalStorage) {
					env = ConfigUtils.getValue("Comm", "apiURL");
				}

				apiBase = apiBase + env + "/";
			} catch (Exception ex) {
				JsonObject actions = (JsonObject) action.get("actions");
				ActionList actionList = (ActionList) actions.get("error");
				ActionExecutor executor = new ActionExecutor(actionList);
				executor.execute();
			}
		} else {
			try {
				// If the marker isn't found indexOf returns -1, substring throws, and the catch
				// runs the error actions.
				apiBase = CommMgr.getInstance().llcommUrl;
				// Older releases post to llcommUrl's base (port 8080) up to the API folder.
				apiBase = apiBase.substring(0, apiBase.indexOf("comaction/llcomm"));
			} catch (Exception e1) {
				LogUtil.debug("MalformedURLException", "" + e1);
				JsonObject actions = (JsonObject) action.get("actions");
				ActionList actionList = (ActionList) actions.get("error");
				ActionExecutor executor = new ActionExecutor(actionList);
				executor.execute();
			}
		}

		// Connect, read and write each allow two minutes, so large uploads aren't cut off early.
		OkHttpClient client = new OkHttpClient.Builder().connectTimeout(2L, TimeUnit.MINUTES)
				.readTimeout(2L, TimeUnit.MINUTES).writeTimeout(2L, TimeUnit.MINUTES).build();

		Retrofit restadapter = new Retrofit.Builder().baseUrl(apiBase).client(client)
				.addConverterFactory(GsonConverterFactory.create()).build();
		apiService = restadapter.create(CommActionApi.class);

		try {
			File file = new File(path);
			FileUploadBody progressRequestBody = new FileUploadBody(file,
					new FileUploadBody.ProgressListener() {
						@Override
						public void onProgress(final int percentage) {
							// Percent becomes a fraction for the progress bar: 45 becomes 0.45,
							// sent as the string "0.45".
							final double progressValue = (double) percentage / 100;
							try {
								AppExeMain.getInstance().runOnUiThread(new Runnable() {
									public void run() {
										if (params != null) {
											if (PageUtils.getFormValue(params, "showprogress")
													.equalsIgnoreCase("true")) {
												String progressUI = PageUtils.getFormValue(params,
														"refProgressUI");
												View progress = PageUtils.getCurrentPage()
														.findViewById(PageUtils.getViewId(progressUI));
												((MobProgressBar) progress).setProgressValue(
														String.valueOf(progressValue),
														PageUtils.getCurrentPage());
											}
										}
									}
								});
							} catch (Exception e) {
							}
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
			// the multipart part also carries the actual file name
			MultipartBody.Part body = MultipartBody.Part.createFormData("upload", file.getName(),
					progressRequestBody);

			// The credentials and ids sent with the upload come from the CommSettings preferences;
			// missing entries are sent as empty strings.
			String ak = AppExeMain.getInstance()
					.getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("ak", "");
			String versionApp = AppExeMain.getInstance()
					.getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("versionApp", "");
			String projId = AppExeMain.getInstance()
					.getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("projectid", "");
			String userId = AppExeMain.getInstance()
					.getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("projectuserid", "");

			// finally, execute the request
			Call<ResponseBody> call = null;

			// params must be non-null when ActionMgr.paramsTwo is null, because its targetLocation
			// key is read here; one matching value picks the flagged media call, anything else the
			// thumbnail call.
			if (ActionMgr.paramsTwo == null) {
				String targetLocation = null;
				if (params.containsKey("targetLocation")) {
					targetLocation = PageUtils.getFormValue(params, "targetLocation");
				}
				if (targetLocation != null && targetLocation.equalsIgnoreCase("S3")) {
					call = apiService.postMediaWithFlags(ak, versionApp, "android", "1", "1", "0", projId,
							userId, body, apiUrl);
				} else {
					call = apiService.postMediaThumbnail(ak, versionApp, "android", "1", "1", body, apiUrl);
				}
			} else {
				call = apiService.postMediaFile(ak, versionApp, "android", body, apiUrl);
			}

			// Both callbacks run later; nothing after enqueue waits for the reply.
			call.enqueue(new Callback<ResponseBody>() {

				@Override
				public void onResponse(Call<ResponseBody> call,
						retrofit2.Response<ResponseBody> response) {
					String s = null;
					View imageUIId = null;
					View ThumbnailUIId = null;
					try {
						// A missing body leaves s null; the JSON parse below then throws and the
						// error actions run.
						s = response.body().string();
						LogUtil.debug("upload image Results:--> ", s);
					} catch (Exception e) {
					}
					try {
						// The target page falls back to the current page; a name with a date
						// placeholder is resolved against page data before its view id is looked
						// up.
						PageContext targetPV = PageUtils
								.findPageView(PageUtils.getFormValue(params, "targetPage"));

						if (params.containsKey("name")) {
							String name = PageUtils.getFormValue(params, "name");

							if (PageUtils.containsDatePlaceholder(name)) {
								name = PageUtils.resolveValue(PageUtils.getCurrentPage().getPageData(),
										name, null);
							}

							if (targetPV == null) {
								targetPV = PageUtils.getCurrentPage();
							}
							imageUIId = targetPV.getPageView()
									.findViewById(PageUtils.getViewId(name));
						}
						try {
							if (params.containsKey("refThumbnailUI")) {
								String name = PageUtils.getFormValue(params, "refThumbnailUI");

								if (targetPV == null) {
									targetPV = PageUtils.getCurrentPage();
								}
								ThumbnailUIId = targetPV.getPageView()
										.findViewById(PageUtils.getViewId(name));
							}
						} catch (Exception ex) {
						}
					} catch (Exception ex) {
						imageUIId = null;
					}

					lastUploadPath = path;
					try {
						JSONObject reply = new JSONObject(s);
						// fetch and update results
						JsonObject values = CommMgrUtil.toValueMap(reply);
						if (values != null) {
							String[] keys = values.keys();
							// Fields are read by position: the first entry's first value becomes
							// the id, and the third entry's first value becomes the thumbnail
							// path.
							JsonObject set = (JsonObject) values.get(keys[0]);
							String[] keys2 = set.keys();
							String dbid = PageUtils.getFormValue(set, keys2[0]);
							PageUtils.setPageValue(PageUtils.getCurrentPage(), MobCamera.cameraName,
									new StringValue(dbid));

							try {
								JsonObject set3 = (JsonObject) values.get(values.keys()[2]);
								String[] keys3 = set3.keys();
								final String thumbnailPathgot = PageUtils.getFormValue(set3, keys3[0]);

								if (ThumbnailUIId != null) {
									// Exact class equality is used, so subclasses of these view
									// types receive no update.
									if (ThumbnailUIId.getClass().equals(MobLabelView.class)) {
										((MobLabelView) ThumbnailUIId).applyValue(thumbnailPathgot,
												PageUtils.getCurrentPage());
									} else if (ThumbnailUIId.getClass().equals(MobEditText.class)) {
										((MobEditText) ThumbnailUIId).setTextFromData(thumbnailPathgot,
												PageUtils.getCurrentPage());
									} else if (ThumbnailUIId.getClass().equals(MobButton.class)) {
										((MobButton) ThumbnailUIId).setFormattedText(thumbnailPathgot,
												PageUtils.getCurrentPage());
									}
								}
							} catch (Exception ex) {
							}

							// With no target view, every page-data entry not starting with "__"
							// whose value contains cameraName gets setImage with imageDict.
							if (imageUIId == null) {
								// The id is stored in imageDict so setImage can show the uploaded
								// picture on each matching entry.
								MobCamera.imageDict.put("imageid", new StringValue(dbid));
								// reload the ui elements
								for (String key : PageUtils.getCurrentPage().getPageData()
										.keys()) {
									if (!key.startsWith("__")) {
										String value = PageUtils
												.getFormValue(PageUtils.getCurrentPage().getPageData(), key);
										if (value.contains(MobCamera.cameraName)) {
											JsonObject params = new JsonObject();
											params.put("image", MobCamera.imageDict);
											ViewAction viewAction = new ViewAction(
													PageUtils.getCurrentPage(), params, key);
											viewAction.setImage();
										}
									}
								}
							} else if (imageUIId.getClass().equals(MobLabelView.class)) {
								((MobLabelView) imageUIId).applyValue(dbid, PageUtils.getCurrentPage());
							} else if (imageUIId.getClass().equals(MobEditText.class)) {
								((MobEditText) imageUIId).setTextFromData(dbid,
										PageUtils.getCurrentPage());
							} else if (imageUIId.getClass().equals(MobButton.class)) {
								((MobButton) imageUIId).setFormattedText(dbid,
										PageUtils.getCurrentPage());
							}

						}
						// Only a substring test; a body containing "ret" without that key makes
						// getString throw and the error actions run.
						if (s.contains("ret")) {
							ActionExecutor executor;
							// Success needs both an ACK and a non-empty "file" object; the
							// progress bar is then set to 1 for either outcome.
							if (reply.getString("ret").equalsIgnoreCase("ACK")
									&& reply.getJSONObject("file").length() > 0) {

								JsonObject actions = (JsonObject) action.get("actions");
								ActionList actionList = (ActionList) actions.get("success");
								executor = new ActionExecutor(actionList);
							} else {
								JsonObject actions = (JsonObject) action.get("actions");
								ActionList actionList = (ActionList) actions.get("error");
								executor = new ActionExecutor(actionList);
							}
							executor.execute();
							if (params != null) {
								if (PageUtils.getFormValue(params, "showprogress")
										.equalsIgnoreCase("true")) {
									String progressUI = PageUtils.getFormValue(params, "refProgressUI");
									View progress = PageUtils.getCurrentPage()
											.findViewById(PageUtils.getViewId(progressUI));
									((MobProgressBar) progress).setProgressValue("1",
											PageUtils.getCurrentPage());
								}
							}
						} else {
							JsonObject actions = (JsonObject) action.get("actions");
							ActionList actionList = (ActionList) actions.get("error");
							ActionExecutor executor = new ActionExecutor(actionList);
							executor.execute();
						}
					} catch (Exception ex) {
						JsonObject actions = (JsonObject) action.get("actions");
						ActionList actionList = (ActionList) actions.get("error");
						ActionExecutor executor = new ActionExecutor(actionList);
						executor.execute();
					}
				}

				@Override
				public void onFailure(Call<ResponseBody> call, Throwable t) {
					if (params != null) {
						if (PageUtils.getFormValue(params, "showprogress").equalsIgnoreCase("true")) {
							String progressUI = PageUtils.getFormValue(params, "refProgressUI");
							View progress = PageUtils.getCurrentPage()
									.findViewById(PageUtils.getViewId(progressUI));
							((MobProgressBar) progress).setProgressValue("0",
									PageUtils.getCurrentPage());
						}
					}

					// Transport failures reset the progress bar to 0 before running the error
					// actions.
					JsonObject actions = (JsonObject) action.get("actions");
					ActionList actionList = (ActionList) actions.get("error");
					ActionExecutor executor = new ActionExecutor(actionList);
					executor.execute();
					t.printStackTrace();
				}
			});
		} catch (Exception e) {
			System.out.println("MainActivity.multipartImageUpload " + e);
			e.printStackTrace();
		}
	}

	/**
	 * Same flow as uploadImageMultipart, including base URL building, call choice and reply
	 * handling, but without a separate url argument.
	 */
	public static void uploadImageMultipartSecondary(final String path, final JsonObject action,
			String fileName, final JsonObject params, String apiUrl) {
		String apiBase = null;
		if (CommMgr.compareVersions(CommMgr.releaseVersion, "4.0") >= 0) {
			try {
				apiBase = AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE)
						.getString("BaseURL", "").replace("http://", "https://");

				String port = AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE)
						.getString("BaseURLPort", "");
				if (!port.equalsIgnoreCase("")) {
					port = ":" + port;
				}
				apiBase = apiBase + port + "/";

				String env = "commapi";
				if (AppExeMain.hasExternalStorage) {
					env = ConfigUtils.getValue("Comm", "apiURL");
				}

				apiBase = apiBase + env + "/";
			} catch (Exception ex) {
				JsonObject actions = (JsonObject) action.get("actions");
				ActionList actionList = (ActionList) actions.get("error");
				ActionExecutor executor = new ActionExecutor(actionList);
				executor.execute();
			}
		} else {
			try {
				apiBase = CommMgr.getInstance().llcommUrl;
				apiBase = apiBase.substring(0, apiBase.indexOf("comaction/llcomm"));
			} catch (Exception e1) {
				LogUtil.debug("MalformedURLException", "" + e1);
				JsonObject actions = (JsonObject) action.get("actions");
				ActionList actionList = (ActionList) actions.get("error");
				ActionExecutor executor = new ActionExecutor(actionList);
				executor.execute();
			}
		}

		OkHttpClient client = new OkHttpClient.Builder().connectTimeout(2L, TimeUnit.MINUTES)
				.readTimeout(2L, TimeUnit.MINUTES).writeTimeout(2L, TimeUnit.MINUTES).build();

		Retrofit restadapter = new Retrofit.Builder().baseUrl(apiBase).client(client)
				.addConverterFactory(GsonConverterFactory.create()).build();
		apiService = restadapter.create(CommActionApi.class);

		try {
			File file = new File(path);
			FileUploadBody progressRequestBody = new FileUploadBody(file,
					new FileUploadBody.ProgressListener() {
						@Override
						public void onProgress(final int percentage) {
							final double progressValue = (double) percentage / 100;
							try {
								AppExeMain.getInstance().runOnUiThread(new Runnable() {
									public void run() {
										if (params != null) {
											if (PageUtils.getFormValue(params, "showprogress")
													.equalsIgnoreCase("true")) {
												String progressUI = PageUtils.getFormValue(params,
														"refProgressUI");
												View progress = PageUtils.getCurrentPage()
														.findViewById(PageUtils.getViewId(progressUI));
												((MobProgressBar) progress).setProgressValue(
														String.valueOf(progressValue),
														PageUtils.getCurrentPage());
											}
										}
									}
								});
							} catch (Exception e) {
							}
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
			// the multipart part also carries the actual file name
			MultipartBody.Part body = MultipartBody.Part.createFormData("upload", file.getName(),
					progressRequestBody);

			String ak = AppExeMain.getInstance()
					.getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("ak", "");
			String versionApp = AppExeMain.getInstance()
					.getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("versionApp", "");
			String projId = AppExeMain.getInstance()
					.getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("projectid", "");
			String userId = AppExeMain.getInstance()
					.getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("projectuserid", "");

			// finally, execute the request
			Call<ResponseBody> call = null;

			if (ActionMgr.paramsTwo == null) {
				String targetLocation = null;
				// As in the other multipart upload, params must be non-null when
				// ActionMgr.paramsTwo is null.
				if (params.containsKey("targetLocation")) {
					targetLocation = PageUtils.getFormValue(params, "targetLocation");
				}
				if (targetLocation != null && targetLocation.equalsIgnoreCase("S3")) {
					call = apiService.postMediaWithFlags(ak, versionApp, "android", "1", "1", "0", projId,
							userId, body, apiUrl);
				} else {
					call = apiService.postMediaThumbnail(ak, versionApp, "android", "1", "1", body, apiUrl);
				}
			} else {
				call = apiService.postMediaFile(ak, versionApp, "android", body, apiUrl);
			}

			// Reply handling matches uploadImageMultipart: positional id and thumbnail fields,
			// exact view-class matches, and ACK plus a non-empty "file" for success.
			call.enqueue(new Callback<ResponseBody>() {

				@Override
				public void onResponse(Call<ResponseBody> call,
						retrofit2.Response<ResponseBody> response) {
					String s = null;
					View imageUIId = null;
					View ThumbnailUIId = null;
					try {
						s = response.body().string();
						LogUtil.debug("upload image Results:--> ", s);
					} catch (Exception e) {
					}
					try {
						PageContext targetPV = PageUtils
								.findPageView(PageUtils.getFormValue(params, "targetPage"));

						if (params.containsKey("name")) {
							String name = PageUtils.getFormValue(params, "name");

							if (PageUtils.containsDatePlaceholder(name)) {
								name = PageUtils.resolveValue(PageUtils.getCurrentPage().getPageData(),
										name, null);
							}

							if (targetPV == null) {
								targetPV = PageUtils.getCurrentPage();
							}
							imageUIId = targetPV.getPageView()
									.findViewById(PageUtils.getViewId(name));
						}
						try {
							if (params.containsKey("refThumbnailUI")) {
								String name = PageUtils.getFormValue(params, "refThumbnailUI");

								if (targetPV == null) {
									targetPV = PageUtils.getCurrentPage();
								}
								ThumbnailUIId = targetPV.getPageView()
										.findViewById(PageUtils.getViewId(name));
							}
						} catch (Exception ex) {
						}
					} catch (Exception ex) {
						imageUIId = null;
					}

					lastUploadPath = path;
					try {
						JSONObject reply = new JSONObject(s);
						// fetch and update results
						JsonObject values = CommMgrUtil.toValueMap(reply);
						if (values != null) {
							String[] keys = values.keys();
							JsonObject set = (JsonObject) values.get(keys[0]);
							String[] keys2 = set.keys();
							String dbid = PageUtils.getFormValue(set, keys2[0]);
							PageUtils.setPageValue(PageUtils.getCurrentPage(), MobCamera.cameraName,
									new StringValue(dbid));

							try {
								JsonObject set3 = (JsonObject) values.get(values.keys()[2]);
								String[] keys3 = set3.keys();
								final String thumbnailPathgot = PageUtils.getFormValue(set3, keys3[0]);

								if (ThumbnailUIId != null) {
									if (ThumbnailUIId.getClass().equals(MobLabelView.class)) {
										((MobLabelView) ThumbnailUIId).applyValue(thumbnailPathgot,
												PageUtils.getCurrentPage());
									} else if (ThumbnailUIId.getClass().equals(MobEditText.class)) {
										((MobEditText) ThumbnailUIId).setTextFromData(thumbnailPathgot,
												PageUtils.getCurrentPage());
									} else if (ThumbnailUIId.getClass().equals(MobButton.class)) {
										((MobButton) ThumbnailUIId).setFormattedText(thumbnailPathgot,
												PageUtils.getCurrentPage());
									}
								}
							} catch (Exception ex) {
							}

							if (imageUIId == null) {
								MobCamera.imageDict.put("imageid", new StringValue(dbid));
								// reload the ui elements
								for (String key : PageUtils.getCurrentPage().getPageData()
										.keys()) {
									if (!key.startsWith("__")) {
										String value = PageUtils
												.getFormValue(PageUtils.getCurrentPage().getPageData(), key);
										if (value.contains(MobCamera.cameraName)) {
											JsonObject params = new JsonObject();
											params.put("image", MobCamera.imageDict);
											ViewAction viewAction = new ViewAction(
													PageUtils.getCurrentPage(), params, key);
											viewAction.setImage();
										}
									}
								}
							} else if (imageUIId.getClass().equals(MobLabelView.class)) {
								((MobLabelView) imageUIId).applyValue(dbid, PageUtils.getCurrentPage());
							} else if (imageUIId.getClass().equals(MobEditText.class)) {
								((MobEditText) imageUIId).setTextFromData(dbid,
										PageUtils.getCurrentPage());
							} else if (imageUIId.getClass().equals(MobButton.class)) {
								((MobButton) imageUIId).setFormattedText(dbid,
										PageUtils.getCurrentPage());
							}

						}
						if (s.contains("ret")) {
							ActionExecutor executor;
							if (reply.getString("ret").equalsIgnoreCase("ACK")
									&& reply.getJSONObject("file").length() > 0) {

								JsonObject actions = (JsonObject) action.get("actions");
								ActionList actionList = (ActionList) actions.get("success");
								executor = new ActionExecutor(actionList);
							} else {
								JsonObject actions = (JsonObject) action.get("actions");
								ActionList actionList = (ActionList) actions.get("error");
								executor = new ActionExecutor(actionList);
							}
							executor.execute();
							if (params != null) {
								if (PageUtils.getFormValue(params, "showprogress")
										.equalsIgnoreCase("true")) {
									String progressUI = PageUtils.getFormValue(params, "refProgressUI");
									View progress = PageUtils.getCurrentPage()
											.findViewById(PageUtils.getViewId(progressUI));
									((MobProgressBar) progress).setProgressValue("1",
											PageUtils.getCurrentPage());
								}
							}
						} else {
							JsonObject actions = (JsonObject) action.get("actions");
							ActionList actionList = (ActionList) actions.get("error");
							ActionExecutor executor = new ActionExecutor(actionList);
							executor.execute();
						}
					} catch (Exception ex) {
						JsonObject actions = (JsonObject) action.get("actions");
						ActionList actionList = (ActionList) actions.get("error");
						ActionExecutor executor = new ActionExecutor(actionList);
						executor.execute();
					}
				}

				@Override
				public void onFailure(Call<ResponseBody> call, Throwable t) {
					if (params != null) {
						if (PageUtils.getFormValue(params, "showprogress").equalsIgnoreCase("true")) {
							String progressUI = PageUtils.getFormValue(params, "refProgressUI");
							View progress = PageUtils.getCurrentPage()
									.findViewById(PageUtils.getViewId(progressUI));
							((MobProgressBar) progress).setProgressValue("0",
									PageUtils.getCurrentPage());
						}
					}

					JsonObject actions = (JsonObject) action.get("actions");
					ActionList actionList = (ActionList) actions.get("error");
					ActionExecutor executor = new ActionExecutor(actionList);
					executor.execute();
					t.printStackTrace();
				}
			});
		} catch (Exception e) {
			System.out.println("MainActivity.multipartImageUpload " + e);
			e.printStackTrace();
		}
	}

	/**
	 * Posts the photo with Volley to multipartUrl; on an ACK it runs pickedMediaAction and the
	 * success actions, marking setImage actions rotated when isRotation is set.
	 */
	public static void uploadImageViaVolley(final String filePath, final String multipartUrl,
			final JsonObject action, final String fileName, final JsonObject params, final boolean isRotation) {
		Request<NetworkResponse> multipartRequest = new VolleyMultipartRequest(Request.Method.POST, multipartUrl,
				new Response.Listener<NetworkResponse>() {
					@Override
					public void onResponse(NetworkResponse response) {

						String s = new String(response.data);

						LogUtil.debug("upload image Results:--> ", s);

						View imageUIId = null;
						try {
							if (params.containsKey("name")) {
								String name = PageUtils.getFormValue(params, "name");
								// No fallback to the current page here: if the target page isn't
								// found the lookup throws, is swallowed, and imageUIId stays null.
								imageUIId = PageUtils.findPageView(PageUtils.getFormValue(params, "targetPage"))
										.getPageView().findViewById(PageUtils.getViewId(name));
							}
						} catch (Exception ex) {
						}

						lastUploadPath = filePath;
						try {
							JSONObject reply = new JSONObject(s);
							// fetch and update results
							JsonObject values = CommMgrUtil.toValueMap(reply);
							if (values != null) {
								String[] keys = values.keys();
								JsonObject set = (JsonObject) values.get(keys[0]);
								String[] keys2 = set.keys();
								String dbid = PageUtils.getFormValue(set, keys2[0]);
								PageUtils.setPageValue(PageUtils.getCurrentPage(), MobCamera.cameraName,
										new StringValue(dbid));
								// Besides the page value, the updated-data entry is set too, so
								// the id counts as changed page data.
								PageUtils.setPageValueUpdated(PageUtils.getCurrentPage(), MobCamera.cameraName,
										new StringValue(dbid));

								if (imageUIId == null) {
									MobCamera.imageDict.put("imageid", new StringValue(dbid));
									// reload the ui elements
									for (String key : PageUtils.getCurrentPage().getPageData().keys()) {
										if (!key.startsWith("__")) {
											// This loop tests the page-data key for cameraName,
											// whereas the multipart uploads test the value.
											if (key.contains(MobCamera.cameraName)) {
												JsonObject params = new JsonObject();
												params.put("image", MobCamera.imageDict);
												ViewAction viewAction = new ViewAction(PageUtils.getCurrentPage(),
														params, key);
												viewAction.setImage();
											}
										}
									}
								} else if (imageUIId.getClass().equals(MobLabelView.class)) {
									((MobLabelView) imageUIId).applyValue(dbid, PageUtils.getCurrentPage());
								} else if (imageUIId.getClass().equals(MobEditText.class)) {
									((MobEditText) imageUIId).setTextFromData(dbid, PageUtils.getCurrentPage());
								} else if (imageUIId.getClass().equals(MobButton.class)) {
									((MobButton) imageUIId).setFormattedText(dbid, PageUtils.getCurrentPage());
								}
							}
							if (s.contains("ret")) {
								ActionExecutor executor;
								if (reply.getString("ret").equalsIgnoreCase("ACK")
										&& reply.getJSONObject("file").length() > 0) {

									// pickedMediaAction runs before the success actions, which
									// matches onPictureSaved skipping it for remote captures.
									ActionMgr.getInstance().runActions(MobCamera.pickedMediaAction, 1);

									JsonObject actions = (JsonObject) action.get("actions");
									ActionList actionList = (ActionList) actions.get("success");

									if (isRotation) {
										actionList = markImageRotated(actionList);
									}

									executor = new ActionExecutor(actionList);
								} else {
									JsonObject actions = (JsonObject) action.get("actions");
									ActionList actionList = (ActionList) actions.get("error");
									executor = new ActionExecutor(actionList);
								}
								executor.execute();
								if (params != null) {
									if (PageUtils.getFormValue(params, "showprogress").equalsIgnoreCase("true")) {
										String progressUI = PageUtils.getFormValue(params, "refProgressUI");
										View progress = PageUtils.getCurrentPage()
												.findViewById(PageUtils.getViewId(progressUI));
										((MobProgressBar) progress).setProgressValue("1", PageUtils.getCurrentPage());
									}
								}
							} else {
								JsonObject actions = (JsonObject) action.get("actions");
								ActionList actionList = (ActionList) actions.get("error");
								ActionExecutor executor = new ActionExecutor(actionList);
								executor.execute();
							}

						} catch (Exception ex) {
							JsonObject actions = (JsonObject) action.get("actions");
							ActionList actionList = (ActionList) actions.get("error");
							ActionExecutor executor = new ActionExecutor(actionList);
							executor.execute();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// The error message is only logged; the same error actions run whatever
						// the cause.
						NetworkResponse networkResponse = error.networkResponse;
						String errorMessage = "Unknown error";
						if (networkResponse == null) {
							if (error.getClass().equals(TimeoutError.class)) {
								errorMessage = "Request timeout";
							} else if (error.getClass().equals(NoConnectionError.class)) {
								errorMessage = "Failed to connect server";
							}
						} else {
							String result = new String(networkResponse.data);
							try {
								JSONObject response = new JSONObject(result);
								String status = response.getString("status");
								String message = response.getString("message");

								LogUtil.debug("Error Status", status);
								LogUtil.debug("Error Message", message);

								// With a JSON body, a 400 whose message is "bad" logs "bad Check
								// your inputs"; other codes such as 403 keep "Unknown error", and
								// a body without status and message keeps it too.
								int i = networkResponse.statusCode;
								if (i == 404) {
									errorMessage = "Resource not found";
								} else if (i == 401) {
									errorMessage = message + " Please login again";
								} else if (i == 400) {
									errorMessage = message + " Check your inputs";
								} else if (i == 500) {
									errorMessage = message + " Something is getting wrong";
								}
							} catch (JSONException e) {
								LogUtil.logException(e);
							}
						}
						if (params != null) {
							if (PageUtils.getFormValue(params, "showprogress").equalsIgnoreCase("true")) {
								String progressUI = PageUtils.getFormValue(params, "refProgressUI");
								View progress = PageUtils.getCurrentPage()
										.findViewById(PageUtils.getViewId(progressUI));
								((MobProgressBar) progress).setProgressValue("0", PageUtils.getCurrentPage());
							}
						}
						LogUtil.info("Volley Error", errorMessage);
						error.printStackTrace();

						JsonObject actions = (JsonObject) action.get("actions");
						ActionList actionList = (ActionList) actions.get("error");
						ActionExecutor executor = new ActionExecutor(actionList);
						executor.execute();
					}
				}) {
			@Override
			protected Map<String, String> getParams() {
				return new HashMap<>();
			}

			@Override
			protected Map<String, DataPart> getByteData() {
				// The file is read into memory inside this method and sent as a part named
				// "filename" with type image/jpeg.
				Map<String, DataPart> params = new HashMap<>();
				byte[] byteArray = MobCamera2.readFileBytes(filePath);
				params.put("filename", new DataPart(fileName, byteArray, "image/jpeg"));
				return params;
			}
		};

		// Zero retries and zero backoff, so one failed attempt goes straight to the error
		// listener.
		DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(0, 0, 0.0F);

		multipartRequest.setRetryPolicy(retryPolicy);

		MyApplication.getInstance().enqueueRequest(multipartRequest);
	}

	/**
	 * Returns a new list holding the same action objects; setImage actions with params gain
	 * isImageRotated "true", and because params are changed in place the list passed in sees the
	 * flag too.
	 */
	static ActionList markImageRotated(ActionList actionList) {
		ActionList actionsListTemp = new ActionList();
		try {
			for (int u = 0; u < actionList.size(); u++) {
				JsonObject action = (JsonObject) actionList.get(u);
				if (action.containsKey("method")) {
					if (action.containsKey("params")) {
						String method = PageUtils.getFormValue(action, "method");

						JsonObject params = (JsonObject) action.get("params");
						if (method.equalsIgnoreCase("setImage")) {
							if (params != null) {
								params.put("isImageRotated", new StringValue("true"));
							}
						}
					}
				}
				actionsListTemp.add(action);
			}
			// If any entry throws, the list passed in is returned instead, though entries handled
			// before the failure are already flagged.
			actionList = actionsListTemp;
		} catch (Exception e) {
			LogUtil.logException(e);
		}

		return actionList;
	}

	/**
	 * Opens the selected camera asynchronously; the device callback then builds the preview. When
	 * recording, the preview view's size replaces the sizes passed in.
	 */
	@SuppressLint("NewApi")
	public void openCamera(int width, int height, boolean isRecording) {

		if (isRecording) {
			width = previewView.getWidth();
			height = previewView.getHeight();
		}

		Context context = AppMgr.getInstance().getContext();
		Activity activity = (Activity) context;

		// Any result other than 0 parks this instance in ActionMgr.activeCamera and requests permission.
		// The camera is not opened on this call.
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != 0) {
			ActionMgr.activeCamera = this;
			AppExeMain.getInstance().requestPermissionsFor(1);
			return;
		} else {
			ActionMgr.activeCamera = null;
		}

		// Outputs must be set first: the transform needs previewSize, and the reader must exist
		// before the preview session lists its surface.
		setUpCameraOutputs(width, height);
		configureTransform(width, height);
		CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);

		try {
			// Waits up to 2.5 s for the permit, which the device callback or closeCamera gives
			// back; a timeout is turned into a RuntimeException.
			if (!cameraLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
				throw new RuntimeException("Time out waiting to lock camera opening.");
			}
			// With no camera id chosen, no open is attempted and the permit taken above stays
			// held.
			if (cameraId != null) {
				manager.openCamera(cameraId, deviceStateCallback, backgroundHandler);
			}
		} catch (SecurityException e) {
			LogUtil.logException(e);
		} catch (CameraAccessException e) {
			LogUtil.logException(e);
		} catch (InterruptedException e) {
			throw new RuntimeException("Interrupted while trying to lock camera opening.", e);
		}
	}

	public void setLastPath(String str) {
		lastPath = str;
	}

	/**
	 * quitSafely lets queued camera callbacks finish, and join waits for the thread, before both
	 * fields are cleared.
	 */
	@SuppressLint("NewApi")
	public void stopBackgroundThread() {
		if (backgroundThread == null) {
			LogUtil.verbose("Camera Tread", "It is null you nincampopo");
		}
		try {
			if (backgroundThread != null) {
				backgroundThread.quitSafely();
				backgroundThread.join();
				backgroundThread = null;
				backgroundHandler = null;
			}
		} catch (Exception e) {
			LogUtil.logException(e);
		}
	}

	/**
	 * A new view is usually not yet available, so the camera normally opens later from the view's
	 * own surface listener.
	 */
	public CameraView createTextureView(Context context) {
		previewView = new CameraView(context);
		if (previewView.isAvailable()) {
			openCamera(previewView.getWidth(), previewView.getHeight(), false);
		} else {
			previewView.setSurfaceTextureListener(previewView);
		}
		return previewView;
	}

	/**
	 * Replaces the preview session with one that feeds both the preview and the recorder; needs an
	 * open device and a chosen preview size.
	 */
	public void startRecording() {
		if (cameraDevice == null || previewSize == null) {
			return;
		}
		try {
			// The old session is closed before the recorder is prepared; if preparation fails the
			// plain preview session is rebuilt.
			closeCaptureSession();
			if (!setUpMediaRecorder()) {
				restartPreviewSession();
				return;
			}
			SurfaceTexture texture = previewView.getSurfaceTexture();
			texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
			previewRequestBuilder = cameraDevice.createCaptureRequest(
					CameraDevice.TEMPLATE_RECORD);

			List<Surface> surfaces = new ArrayList<Surface>();

			// Set up Surface for the camera preview
			Surface previewSurface = new Surface(texture);
			surfaces.add(previewSurface);
			previewRequestBuilder.addTarget(previewSurface);

			// Set up Surface for the MediaRecorder
			recorderSurface = mediaRecorder.getSurface();
			// The reader's surface isn't among these outputs, so no still can be captured while
			// this session is active.
			surfaces.add(recorderSurface);
			previewRequestBuilder.addTarget(recorderSurface);

			cameraDevice.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {

				@Override
				public void onConfigured(CameraCaptureSession cameraCaptureSession) {
					captureSession = cameraCaptureSession;
					Context context = AppMgr.getInstance().getContext();
					Activity activity = (Activity) context;
					// The repeating request starts before the recorder; the recorder is started on
					// the UI thread, where isRecording is also set.
					startPreview();
					activity.runOnUiThread(new Runnable() {
						public void run() {
							isRecording = true;
							mediaRecorder.start();
						}
					});
				}

				@Override
				public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
				}
			}, backgroundHandler);
		} catch (CameraAccessException e) {
			LogUtil.logException(e);
		} catch (IOException e) {
			LogUtil.logException(e);
		}
	}

	/**
	 * Stops, resets and releases the recorder, then rebuilds the preview session with the reader;
	 * any failure, including no recorder, returns false.
	 */
	public boolean stopRecording() {
		boolean stopped = false;
		isRecording = false;

		// Stop recording
		try {
			mediaRecorder.stop();
			mediaRecorder.reset();
			mediaRecorder.release();
			restartPreviewSession();
			stopped = true;
		} catch (Exception e) {
		}
		return stopped;
	}

	/**
	 * Closes the current device, which gives back the permit, then reopens with id "1" for "front"
	 * and "0" otherwise; the return value is always 1.
	 */
	public int setCameraFacing(String str) {
		cameraFacing = str;

		closeCamera();
		cameraId = str.equalsIgnoreCase("front") ? "1" : "0";

		if (previewView.isAvailable()) {
			openCamera(previewView.getWidth(), previewView.getHeight(), false);
		} else {
			previewView.setSurfaceTextureListener(previewView);
		}
		return 1;
	}

	/**
	 * Prepares a recorder with microphone audio and surface video in MPEG-4; returns false if
	 * there is no activity or prepare fails.
	 */
	private boolean setUpMediaRecorder() throws IOException {
		Context context = AppMgr.getInstance().getContext();
		Activity activity = (Activity) context;
		if (null == activity) {
			return false;
		}
		// Sources are set before the output format and encoders after it, the order MediaRecorder
		// requires.
		mediaRecorder = new com.microsoft.intune.mam.client.media.MAMMediaRecorder();
		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
		mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		// The name is made once per instance, from the app name and a seconds timestamp, and then
		// reused, so later recordings on this instance write to the same path.
		if (this.videoFileName == null || this.videoFileName.isEmpty()) {
			this.videoFileName = AppMgr.getInstance().getAppName()
					+ new SimpleDateFormat("yyMMddHHmmss").format(new Date()) + ".mp4";
		}
		mediaRecorder.setOutputFile("/sdcard/" + videoFileName);
		// 10,000,000 bits per second at 30 frames per second, sized to the preview so the recorder
		// accepts frames from the shared session.
		mediaRecorder.setVideoEncodingBitRate(10000000);
		mediaRecorder.setVideoFrameRate(30);
		mediaRecorder.setVideoSize(previewSize.getWidth(), previewSize.getHeight());
		mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
		mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		// A fixed 270-degree hint is written into the file whatever the current display rotation.
		mediaRecorder.setOrientationHint(270);
		try {
			mediaRecorder.prepare();
			return true;
		} catch (IllegalStateException e) {
			return false;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Rebuilds the preview-only session after recording, or when recorder setup fails; it returns
	 * early without an open device, a preview size or a texture.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP) private void restartPreviewSession() {
		SurfaceTexture texture = previewView.getSurfaceTexture();
		if (cameraDevice == null || null == previewSize || texture == null) {
			return;
		}
		try {
			closeCaptureSession();

			texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
			previewRequestBuilder = cameraDevice.createCaptureRequest(
					CameraDevice.TEMPLATE_PREVIEW);

			List<Surface> surfaces = new ArrayList<Surface>();

			// Set up Surface for the camera preview
			Surface previewSurface = new Surface(texture);
			surfaces.add(previewSurface);
			previewRequestBuilder.addTarget(previewSurface);

			// The recorder surface is not an output here; the ImageReader surface is, so still
			// captures can target it.
			surfaces.add(imageReader.getSurface());
			cameraDevice.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {

				@Override
				public void onConfigured(CameraCaptureSession cameraCaptureSession) {
					captureSession = cameraCaptureSession;
					try {
						setAutoFlash(previewRequestBuilder);
						captureSession.setRepeatingRequest(previewRequestBuilder.build(), captureCallback,
								backgroundHandler);
					} catch (CameraAccessException e) {
						LogUtil.logException(e);
					}
				}

				@Override
				public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
				}
			}, backgroundHandler);
		} catch (CameraAccessException e) {
			LogUtil.logException(e);
		}
	}

	/**
	 * Starts the repeating request on the builder built in startRecording, which targets both
	 * preview and recorder surfaces.
	 */
	private void startPreview() {
		if (null == cameraDevice) {
			return;
		}
		try {
			setAutoFlash(previewRequestBuilder);

			HandlerThread thread = new HandlerThread("CameraPreview");

			thread.start();

			// No result callback is given, so captureCallback's state machine sees no frames while
			// recording.
			captureSession.setRepeatingRequest(previewRequestBuilder.build(), null, backgroundHandler);
		} catch (CameraAccessException e) {
			LogUtil.logException(e);
		}
	}

	/**
	 * Configures the necessary {@link android.graphics.Matrix} transformation
	 * to the preview view. This method should be called after the camera preview
	 * size is determined in setUpCameraOutputs and also the size of the preview view is
	 * fixed.
	 *
	 * @param viewWidth  The width of the preview view
	 * @param viewHeight The height of the preview view
	 */
	private void configureTransform(int viewWidth, int viewHeight) {
		Activity activity = (Activity) AppMgr.getInstance().getContext();
		if (null == previewView || null == previewSize || null == activity) {
			return;
		}
		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		Matrix matrix = new Matrix();
		RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
		// The buffer rectangle swaps width and height because the sensor output is rotated
		// relative to a portrait view.
		RectF bufferRect = new RectF(0, 0, previewSize.getHeight(), previewSize.getWidth());
		float centerX = viewRect.centerX();
		float centerY = viewRect.centerY();
		if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
			bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
			matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
			// The larger ratio fills the view and crops the overflow: a 1080x1920 view with a
			// 1920x1080 preview gives max(1920/1080, 1080/1920) = 1.78.
			float scale = Math
					.max(
							(float) viewHeight / previewSize.getHeight(),
							(float) viewWidth / previewSize.getWidth());
			matrix.postScale(scale, scale, centerX, centerY);
			// ROTATION_90 is 1 and ROTATION_270 is 3, so this rotates by -90 or +90 degrees about
			// the view's centre.
			matrix.postRotate(90 * (rotation - 2), centerX, centerY);
		} else if (Surface.ROTATION_180 == rotation) {
			matrix.postRotate(180, centerX, centerY);
		}
		previewView.setTransform(matrix);
	}

	/**
	 * Stores the request details read later by onPictureSaved, then starts the focus lock; the
	 * outcome arrives asynchronously through the image listener.
	 */
	@SuppressLint("NewApi")
	public void takePicture(String requestId, String tempLoc, JsonObject actionParams) {
		this.requestId = requestId;
		this.sourceType = tempLoc;
		this.actionParams = actionParams;

		lockFocus();
	}

	/**
	 * Closes only the session, keeping the device and reader, so a new session can be created on
	 * the same device.
	 */
	private void closeCaptureSession() {
		if (null != captureSession) {
			captureSession.close();
			captureSession = null;
		}
	}

	/**
	 * Closes in order session, device, reader, and always gives back the permit, so a following
	 * openCamera can acquire it.
	 */
	@SuppressLint("NewApi")
	public void closeCamera() {
		try {
			if (null != captureSession) {
				captureSession.close();
				captureSession = null;
			}
			if (null != cameraDevice) {
				cameraDevice.close();
				cameraDevice = null;
			}
			if (null != imageReader) {
				imageReader.close();
				imageReader = null;
			}
		} catch (Exception e) {
			throw new RuntimeException("Interrupted while trying to lock camera closing.", e);
		} finally {
			cameraLock.release();
		}
	}

	/**
	 * Returns the rotation in degrees stored in the EXIF data of the captured photo.
	 */
	int getExifOrientation() {
		// Maps the three rotation tags of outputFile's EXIF data to degrees; normal, flipped,
		// missing or unreadable orientations all give 0.
		int rotation = 0;
		try {
			InputStream input = com.microsoft.intune.mam.client.content.MAMContentResolverManagement.openInputStream(AppExeMain.getInstance().getContentResolver(), Uri.fromFile(outputFile));
			int orientation = new ExifInterface(input).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
			if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
				rotation = 180;
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
				rotation = 90;
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
				rotation = 270;
			}
		} catch (Exception e) {
		}
		return rotation;
	}

	/**
	 * Writes the bitmap as JPEG to the output file; unless {@code compressOnly} is set,
	 * the picture is then reported as saved.
	 */
	void saveBitmapToFile(Bitmap bitmap, Context context, int quality, boolean compressOnly) {
		// Encodes the bitmap as JPEG at the given quality and writes it over outputFile; the
		// bitmap is recycled here, so callers must not draw it afterwards.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bytes);
		bitmap.recycle();
		try {
			FileOutputStream output = new FileOutputStream(outputFile);
			output.write(bytes.toByteArray());
			output.flush();
			output.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reporting uses appContext rather than the context argument; compressOnly false marks the
		// picture saved so onImageAvailable won't report it twice.
		if (!compressOnly) {
			imageSaved = true;
			onPictureSaved(appContext);
		} else {
			imageSaved = false;
		}
	}

	/**
	 * lastPath is static, so it returns the path set by whichever instance reported a picture
	 * last.
	 */
	public static String getLastPath() {
		return lastPath;
	}
}
