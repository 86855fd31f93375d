/*
 * Carries out actions on one view of a page: the constructor resolves the target name and finds
 * its view, then one public method applies the action described by the element dictionary. The
 * int-returning methods report 1 for success and -1 for failure. They move or rotate a view,
 * recolour it, set its frame, reformat its text as a date or number, show an image from a camera,
 * file, bundle or URL, change list row height, or set a value. Placeholders in the action data are
 * resolved against page data through PageUtils before use. setValue publishes its key and value
 * through the static sharedValues, and prepareImageData clears this instance's page, data and
 * view, so it must be the last call made on an instance.
 */
package com.beldevio.android.appexe.Actions;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.beldevio.android.appexe.UIParts.BaseProperties;
import com.beldevio.android.appexe.UIParts.ListFactory.ListBaseView;
import com.beldevio.android.appexe.UIParts.ListFactory.ListSectionView;
import com.beldevio.android.appexe.UIParts.MobButton;
import com.beldevio.android.appexe.UIParts.MobCamera;
import com.beldevio.android.appexe.UIParts.MobCamera2;
import com.beldevio.android.appexe.UIParts.MobCheckboxButton;
import com.beldevio.android.appexe.UIParts.MobEditText;
import com.beldevio.android.appexe.UIParts.MobImageButton;
import com.beldevio.android.appexe.UIParts.MobImageView;
import com.beldevio.android.appexe.UIParts.MobLabelView;
import com.beldevio.android.appexe.UIParts.MobPageOverlay;
import com.beldevio.android.appexe.UIParts.MobSeekBar;
import com.beldevio.android.appexe.UIParts.MobToggleButton;
import com.beldevio.android.appexe.UIParts.MobUIProperty;
import com.beldevio.android.appexe.UIParts.RecyclerView.MObDBRecyclerView;
import com.beldevio.android.appexe.UIParts.RecyclerView.MobRecycleView;
import com.beldevio.android.appexe.UIParts.RecyclerView.MyRecyclerViewAdapter;
import com.beldevio.android.appexe.UIParts.UIAttributes;
import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.pages.PageContext;
import com.bumptech.glide.Glide;
import com.beldevio.android.appexe.utils.LogUtil;

import java.io.File;

import model.ActionList;
import model.JsonObject;
import model.NumberValue;
import model.StringValue;
import model.Value;
import app.sound.ImageLoader;
import com.bumptech.glide.request.RequestOptions;
import app.state.PlaceholderResolver;
import pages.ScreenAdapter;
import settings.AppSettings;
import org.apache.commons.lang3.StringUtils;

@SuppressLint("NewApi")
public class ViewAction
{

	/**
	 * Image built up by setImage across its source branches; whether it is still null later
	 * decides whether the view is blanked or shown.
	 */
	Drawable drawable = null;
	/**
	 * Static, so every instance shares it: each setValue call replaces it with a new dictionary
	 * holding that call's key and value, and MobUIProperty.applyFirstProperty reads it from there.
	 */
	public static JsonObject sharedValues;
	PageContext page;
	JsonObject elementData;
	/**
	 * Null when the target isn't found on the page; setImage and setValue then retry the lookup in
	 * the page overlay keyed Dialog_0 before giving up.
	 */
	public View view;
	/**
	 * Target name after the constructor's placeholder resolution; setImage and setValue use it for
	 * page value writes and for matching list rows by name.
	 */
	String target;

	/**
	 * The target is resolved against this page's data before the view lookup, so a placeholder
	 * target finds the view named by its resolved value; if nothing matches, view stays null and
	 * most methods return -1.
	 */
	public ViewAction(PageContext page, JsonObject elementDict, String target)
	{
		this.page = page;
		if (PageUtils.containsDatePlaceholder(target))
			target = PageUtils.resolveValue(this.page.getPageData(), target, null);
		this.view = PageUtils.findViewOnPage(target, this.page);
		this.elementData = elementDict;
		this.target = target;
	}

	/**
	 * Builds a new bitmap from the whole source through a rotation matrix with filtering on; a 90
	 * or 270 degree turn swaps the sides, so 400x300 becomes 300x400.
	 */
	public static Bitmap rotateBitmap(Bitmap source, float angle)
	{
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
	}

	/**
	 * Decodes the file at imagepath and turns it upright by its EXIF orientation tag. Returns null
	 * when decoding fails; any EXIF read error is swallowed and the decoded bitmap is returned
	 * unrotated.
	 */
	Bitmap loadBitmap(String imagepath)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		Bitmap bitmap = BitmapFactory.decodeFile(imagepath, options);
		if (bitmap != null)
		{
			ExifInterface ei = null;
			File file;
			try
			{
				file = new File(imagepath);
			} catch (Exception e1)
			{
				// Size check by getByteCount: 24,000,000 bytes is 24,000,000 / 1024 / 1024 ≈ 22.9
				// MB, which is over 4, so each side is cut to a third; at 4 MB or less a same-size
				// bitmap is made.
				double byte_size = bitmap.getByteCount();
				double byte_to_kbyte = (byte_size / 1024);
				double kbyte_to_mbyte = (byte_to_kbyte / 1024);
				if (kbyte_to_mbyte > 4)
				{
					return Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 3, bitmap.getHeight() / 3, false);
				} else
				{
					return Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), false);
				}

			}
			try
			{
				ei = new ExifInterface(file.getPath());

				// A missing tag reads as ORIENTATION_UNDEFINED, which the switch handles on its
				// own; other values such as normal or flipped fall to default and leave the bitmap
				// as decoded.
				int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

				switch (orientation)
				{
					case ExifInterface.ORIENTATION_ROTATE_90:
						bitmap = rotateBitmap(bitmap, 90);
						break;
					case ExifInterface.ORIENTATION_ROTATE_180:
						bitmap = rotateBitmap(bitmap, 180);
						break;
					case ExifInterface.ORIENTATION_ROTATE_270:
						bitmap = rotateBitmap(bitmap, 270);
						break;
					// With no orientation tag, devices whose Build.MANUFACTURER matches this
					// string get a 180 degree turn; all others get a 0 degree pass through
					// rotateBitmap.
					case ExifInterface.ORIENTATION_UNDEFINED:
						if (Build.MANUFACTURER.equalsIgnoreCase("LGE"))
							bitmap = rotateBitmap(bitmap, 180);
						else
							bitmap = rotateBitmap(bitmap, 0);
						break;
					default:
						break;
				}
			} catch (Exception e)
			{
			}

		}
		return bitmap;
	}


	/**
	 * Returns a copy of the image dictionary with filename and url resolved, for use elsewhere.
	 * The "image" sub-dictionary is used when present, otherwise the element data itself.
	 */
	public JsonObject prepareImageData(boolean isRowItem)
	{
		String source;
		JsonObject imagedict = (JsonObject) elementData.get("image");
		if (imagedict == null)
		{
			imagedict = this.elementData;
		}
		String name = PageUtils.getFormValue(imagedict, "filename");
		source = PageUtils.getFormValue(imagedict, "srcLocation");
		String url = PageUtils.getFormValue(imagedict, "url");
		/*
		 * ************************Image V2************************************
		 */
		LogUtil.verbose("AppDebug", "setImageV2 filename : " + name);
		LogUtil.verbose("AppDebug", "setImageV2 source : " + source);
		LogUtil.verbose("AppDebug", "setImageV2 imagedict : " + imagedict.toString());

		final JsonObject newData = imagedict.copy();
		PlaceholderResolver.isSubstitutable(name);
		try
		{
			// For row items the current page's row-click data is used when there is any, so each
			// row resolves against its own values; otherwise this page's data. A null result is
			// stored as an empty string, and a failure is logged and leaves that key as copied.
			if (PageUtils.containsDatePlaceholder(name))
				name = PageUtils.resolveValue(name != null && isRowItem && PageUtils.getCurrentPage().getRowClickPageData() != null ? PageUtils.getCurrentPage().getRowClickPageData() : this.page.getPageData(), name, null);
			if (name == null)
				name = "";
			newData.put("filename", new StringValue(name));
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		try
		{
			if (PageUtils.containsDatePlaceholder(url))
				url = PageUtils.resolveValue(url != null && isRowItem && PageUtils.getCurrentPage().getRowClickPageData() != null ? PageUtils.getCurrentPage().getRowClickPageData() : this.page.getPageData(), url, null);
			if (url == null)
				url = "";
			newData.put("url", new StringValue(url));
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		LogUtil.verbose("AppDebug", "setImageV2 url : " + url);
		LogUtil.verbose("AppDebug", "setImageV2 filename : " + name);
		LogUtil.verbose("AppDebug", "setImageV2 source : " + source);
		LogUtil.verbose("AppDebug", "setImageV2 imagedict : " + newData.toString());

		// These fields are cleared after the copy is built, so the other methods can't be called
		// on this instance afterwards.
		this.page = null;
		elementData = null;
		view = null;
		return newData;
	}

	/**
	 * Shifts the view by x and y, scaled to the screen, and either animates it there or sets new
	 * layout params. Returns -1 when the view, its properties, the x or y keys, or a number parse
	 * fails.
	 */
	public int moveView()
	{
		int moveBy_x = 0;
		int moveBy_y = 0;
		if (view == null)
			return -1;
		BaseProperties properties = MobUIProperty.getViewProperties(view);
		if (properties == null)
			return -1;
		UIAttributes.Frame frame = properties.getFrame();
		String move_x_String;
		String move_y_String;
		String animation = "";
		int duration = 0;
		try
		{
			move_x_String = elementData.get("x").toString();
			move_y_String = elementData.get("y").toString();
			if (elementData.containsKey("duration"))
			{
				// Duration is given in seconds and turned into milliseconds, e.g. "2" gives 2000;
				// "animation" is only read when "duration" is present, so without it the move is
				// never animated.
				String durationString = elementData.get("duration").toString();
				animation = elementData.get("animation").toString();
				if (durationString != null)
					duration = Integer.parseInt(durationString) * 1000;
			}

			if (PageUtils.containsDatePlaceholder(move_x_String))
				move_x_String = PageUtils.resolveValue(page.getPageData(), move_x_String, null);
			if (PageUtils.containsDatePlaceholder(move_y_String))
				move_y_String = PageUtils.resolveValue(page.getPageData(), move_y_String, null);

			moveBy_x = Integer.parseInt(move_x_String);
			moveBy_y = Integer.parseInt(move_y_String);

			// Child pages of a split page scale by their own frame; full pages scale by frame name
			// and also take the nav bar and tab bar visibility into account for height.
			if (page.getSplitPageChild())
			{
				moveBy_x = ScreenAdapter.getInstance().scaleWidthToFrame(moveBy_x, page.getFrame());
				moveBy_y = ScreenAdapter.getInstance().scaleHeightByFrame(moveBy_y, page.getFrame());
			} else
			{
				moveBy_x = ScreenAdapter.getInstance().scaleWidth(moveBy_x, page.getFrame().name);
				moveBy_y = ScreenAdapter.getInstance().scaleHeight(moveBy_y, page.getFrame().name, page.navBarVisibility, page.tabBarVisibility);
			}
		} catch (Exception ex)
		{
			return -1;
		}

		// The move is relative: with posX 100 and a scaled moveBy_x of 20, the stored frame and
		// left margin become 120.
		frame.posX += moveBy_x;
		frame.posY += moveBy_y;
		properties.setFrame(frame);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(view.getWidth(), view.getHeight());
		layoutParams.leftMargin = (frame.posX);
		layoutParams.topMargin = PageUtils.floatToInt(frame.posY);
		// The top margin sits below the status bar when it is shown, while the stored frame keeps
		// the position without it.
		if (page.getSatusBarVisibility())
			layoutParams.topMargin += page.statusBarHeight;
		// In the animated path the layout params aren't applied; the view's x and y properties are
		// animated to the new frame position over the parsed duration.
		if (animation.equalsIgnoreCase("true"))
		{
			ObjectAnimator objAnimX = ObjectAnimator.ofFloat(view, "x", frame.posX);
			ObjectAnimator objAnimY = ObjectAnimator.ofFloat(view, "y", frame.posY);

			AnimatorSet animatorSet = new AnimatorSet();
			animatorSet.setDuration(duration);
			animatorSet.playTogether(objAnimX, objAnimY);
			animatorSet.start();
		} else
		{
			view.setLayoutParams(layoutParams);
		}
		return 1;
	}

	/**
	 * Rotates the view by "degree" with an ObjectAnimator and records the result in the view's
	 * rotate settings. centerX, centerY and degree keys must all be present, and each must parse
	 * as a float once resolved.
	 */
	public int rotateView()
	{
		int centreX = 0;
		int centreY = 0;
		float degree = 0;
		if (view == null)
			return -1;
		BaseProperties properties = MobUIProperty.getViewProperties(view);
		// Default centre is the middle of the view's frame; errors here, such as missing
		// properties, are ignored and the later parsed values replace these.
		try
		{
			int button_posX = properties.getFrame().posX;
			int button_posY = properties.getFrame().posY;
			centreX = button_posX + properties.getFrame().width / 2;
			centreY = button_posY + properties.getFrame().height / 2;

		} catch (Exception e)
		{
		}

		// The key check runs before any parsing, so a missing key returns -1 without touching the
		// rotate settings.
		if (!elementData.containsKey("centerX") || !elementData.containsKey("centerY") || !elementData.containsKey("degree"))
			return -1;
		try
		{
			String centreX_String = PageUtils.getFormValue(elementData, "centerX");
			String centreY_String = PageUtils.getFormValue(elementData, "centerY");
			String degree_String = PageUtils.getFormValue(elementData, "degree");
			String animation = "";
			String durationString = null;
			try
			{
				durationString = elementData.get("duration").toString();
				animation = elementData.get("animation").toString();
			} catch (Exception e)
			{
			}
			// Duration and animation are optional: if either read fails the duration stays at 0
			// and the rotation jumps at once; "3" gives 3000 ms.
			int duration = durationString != null ? Integer.parseInt(durationString) * 1000 : 0;

			if (PageUtils.containsDatePlaceholder(centreX_String))
				centreX_String = PageUtils.resolveReference(page.getPageData(), centreX_String);
			if (PageUtils.containsDatePlaceholder(centreY_String))
				centreY_String = PageUtils.resolveReference(page.getPageData(), centreY_String);
			if (PageUtils.containsDatePlaceholder(degree_String))
				degree_String = PageUtils.resolveReference(page.getPageData(), degree_String);
			LogUtil.verbose("AppDebug", "rotate centreX : " + centreX_String);
			LogUtil.verbose("AppDebug", "rotate centreY : " + centreY_String);
			LogUtil.verbose("AppDebug", "rotate degrees : " + degree_String);
			if (centreX_String == null || centreY_String == null || degree_String == null)
				return -1;
			// An empty centre string counts as 0, but an empty degree fails Float.parseFloat and
			// the catch returns -1.
			if (centreX_String.equalsIgnoreCase(""))
				centreX_String = "0";
			if (centreY_String.equalsIgnoreCase(""))
				centreY_String = "0";
			centreX = (int) Float.parseFloat(centreX_String);
			centreY = (int) Float.parseFloat(centreY_String);
			degree = Float.parseFloat(degree_String);
			// Centre values are always scaled by the page frame, whether or not the page is a
			// split-page child.
			centreX = ScreenAdapter.getInstance().scaleWidthToFrame(centreX, page.getFrame());
			centreY = ScreenAdapter.getInstance().scaleHeightByFrame(centreY, page.getFrame());
			float newRotation;
			// Rotation adds up only while the stored rotation is positive: stored 30 and degree 45
			// give 75, cut to a whole number; stored 0 or -30 gives just 45.
			if (properties.getRotateSettings().getRotation() > 0)
				newRotation = (int) (degree + properties.getRotateSettings().rotation);
			else
				newRotation = degree;
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(view.getWidth(), view.getHeight());
			layoutParams.leftMargin=properties.getFrame().posX+centreX;
			layoutParams.topMargin=properties.getFrame().posY+centreY;
			// The new absolute rotation is stored and counted before the animation starts, so the
			// next call builds on it even if the animation is still running.
			properties.getRotateSettings().rotation = newRotation;
			properties.getRotateSettings().rotationCount++;
			ObjectAnimator anim = ObjectAnimator.ofFloat(view, "rotation", properties.getRotateSettings().rotation);
			animation.equalsIgnoreCase("true");
			anim.setDuration(duration);
			anim.start();
		} catch (Exception ex)
		{
			return -1;
		}
		return 1;
	}

	/**
	 * Applies one colour to each UI property named in "uiproperty": font, BG Color or Border
	 * Color. Returns -1 for missing view or data, an empty property list, a missing colour or an
	 * unparsed colour.
	 */
	public int setColors()
	{
		if (view == null || elementData == null)
			return -1;
		ActionList uiProperties = (ActionList) elementData.get("uiproperty");
		Value[] arrUIProperties = uiProperties.toArray();
		if (arrUIProperties.length == 0)
			return -1;

		JsonObject getValueFor = (JsonObject) elementData.get("color");
		if (getValueFor == null || getValueFor.size() <= 0)
			return -1;

		// -999 is a sentinel: PageUtils.parseColor returns it back when no colour is found, which
		// ends the call with -1.
		int colorCode = -999;
		colorCode = PageUtils.parseColor(getValueFor, colorCode);

		if (colorCode == -999)
			return -1;
		int tempSuccess = 1;
		// All listed properties are tried; a property the view type can't take sets the result to
		// -1 but the loop carries on with the rest. Property names outside the three are skipped
		// without changing the result.
		for (int gvf = 0; gvf < arrUIProperties.length; gvf++)
		{
			Value uipVal = arrUIProperties[gvf];
			String uipStr = ((StringValue) uipVal).toString();
			// Matching uses the exact simple class name, so a subclass of a listed type falls to
			// the -1 branch.
			String classType = view.getClass().getSimpleName();
			if (uipStr.equalsIgnoreCase("font"))
			{
				int textColor = colorCode;

				if (classType.equalsIgnoreCase("MobButton"))
				{
					((MobButton) view).setFontColor(textColor);
				} else if (classType.equalsIgnoreCase("MobLabelView"))
				{
					((MobLabelView) view).setFontColor(textColor);
				} else if (classType.equalsIgnoreCase("MobCheckboxButton"))
				{
					((MobCheckboxButton) view).setFontColor(textColor);
				} else if (classType.equalsIgnoreCase("MobToggleButton"))
				{
					((MobToggleButton) view).setFontColor(textColor);
				} else if (classType.equalsIgnoreCase("MobEditText"))
				{
					((MobEditText) view).setFontColor(textColor);
				} else
				{
					tempSuccess = -1;
				}
			} else if (uipStr.equalsIgnoreCase("BG Color"))
			{
				int bgColor = colorCode;

				if (classType.equalsIgnoreCase("MobButton"))
				{
					((MobButton) view).setRoundBackgroundColor(bgColor);
				} else if (classType.equalsIgnoreCase("MobSeekBar"))
				{
					((MobSeekBar) view).setTrackBackground(bgColor);
				} else if (classType.equalsIgnoreCase("MobCheckboxButton"))
				{
					((MobCheckboxButton) view).setBgColor(bgColor);
				} else if (classType.equalsIgnoreCase("MobEditText"))
				{
					((MobEditText) view).setBackgroundColorValue(bgColor);
				} else if (classType.equalsIgnoreCase("MobLabelView"))
				{
					((MobLabelView) view).setBackgroundColorValue(bgColor);
				} else
				{
					tempSuccess = -1;
				}
			} else if (uipStr.equalsIgnoreCase("Border Color"))
			{
				int borderColor = colorCode;
				if (classType.equalsIgnoreCase("MobEditText"))
				{
					((MobEditText) view).applyBorderColor(borderColor);
				} else if (classType.equalsIgnoreCase("MobLabelView"))
				{
					((MobLabelView) view).setBorderColor(borderColor);
				} else if (classType.equalsIgnoreCase("MobButton"))
				{
					((MobButton) view).setBorderColor(borderColor);
				} else
				{
					tempSuccess = -1;
				}
			}
		}
		return tempSuccess;
	}

	/**
	 * Reformats the view's current text as a date with the "dateFormatText" pattern. The view is
	 * cast to TextView, so it must be one; empty text or an empty formatting result gives -1 and
	 * leaves the text unchanged.
	 */
	public int setDateFormat()
	{
		if (view == null)
			return -1;
		String dateFormat = PageUtils.getFormValue(elementData, "dateFormatText");

		if (dateFormat == null || dateFormat.length() <= 0)
			return -1;
		String dateString;
		dateString = ((TextView) view).getText().toString();
		if (dateString == null || dateString.length() <= 0)
			return -1;
		dateString = PageUtils.formatDate(dateString, dateFormat);
		if (dateString == null || dateString.length() <= 0)
			return -1;
		((TextView) view).setText(dateString);
		return 1;
	}

	/**
	 * All four values must parse as integers, so "12.5" gives -1. The frame goes through
	 * MobUIProperty.loadBaseProperties, and the layout params are then built from the frame that
	 * results.
	 */
	public int setFrame()
	{
		String width = PageUtils.getFormValue(elementData, "width");
		String height = PageUtils.getFormValue(elementData, "height");
		String x = PageUtils.getFormValue(elementData, "x");
		String y = PageUtils.getFormValue(elementData, "y");
		if (PageUtils.containsDatePlaceholder(width))
			width = PageUtils.resolveValue(page.getPageData(), width, null);
		if (PageUtils.containsDatePlaceholder(height))
			height = PageUtils.resolveValue(page.getPageData(), height, null);
		if (PageUtils.containsDatePlaceholder(x))
			x = PageUtils.resolveValue(page.getPageData(), x, null);
		if (PageUtils.containsDatePlaceholder(y))
			y = PageUtils.resolveValue(page.getPageData(), y, null);
		// A value whose placeholder resolves to null fails here, before any parse.
		if (width == null || height == null || x == null || y == null)
			return -1;
		int frameWidth;
		int frameHeight;
		int frameX;
		int frameY;
		try
		{
			frameWidth = Integer.parseInt(width);
			frameHeight = Integer.parseInt(height);
			frameX = Integer.parseInt(x);
			frameY = Integer.parseInt(y);
		} catch (NumberFormatException ex)
		{
			return -1;
		}
		UIAttributes.Frame frame = new UIAttributes.Frame();
		frame.width = frameWidth;
		frame.height = frameHeight;
		frame.posX = frameX;
		frame.posY = frameY;

		// The view check comes after parsing, so bad numbers and a missing view both give -1.
		if (view == null)
			return -1;

		JsonObject frameDict = new JsonObject();
		frameDict.put("width", new NumberValue(frame.width));
		frameDict.put("height", new NumberValue(frame.height));
		frameDict.put("x", new NumberValue(frame.posX));
		frameDict.put("y", new NumberValue(frame.posY));

		JsonObject uipropertiesDict = new JsonObject();
		uipropertiesDict.put("frame", frameDict);

		// The new frame is passed as a "frame" entry of a properties dictionary so the view's own
		// property loader updates its stored properties.
		MobUIProperty.loadBaseProperties(MobUIProperty.getViewProperties(view), uipropertiesDict, 1);
		BaseProperties properties = MobUIProperty.getViewProperties(view);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(properties.getFrame().width, properties.getFrame().height);
		layoutParams.leftMargin = (properties.getFrame().posX);
		layoutParams.topMargin = (properties.getFrame().posY);
		view.setLayoutParams(layoutParams);
		return 1;
	}

	/**
	 * Shows an image on the target view and then stores its name or URL in the page value for the
	 * target. Sources bundle, local, gallery and library read files or bundled images; remoteFile
	 * takes a camera picture or a resolved page value; url loads through Glide or ImageLoader.
	 */
	public int setImage()
	{
		JsonObject baseImageDict = (JsonObject) elementData.get("image");
		if (baseImageDict == null)
		{
			baseImageDict = elementData;
		}
		String filename = PageUtils.getFormValue(baseImageDict, "filename");
		String srcLocation = PageUtils.getFormValue(baseImageDict, "srcLocation");
		/*
		 * ************************Image V2************************************
		 */
		LogUtil.verbose("AppDebug", "setImageV2 filename : " + filename);
		LogUtil.verbose("AppDebug", "setImageV2 source : " + srcLocation);
		LogUtil.verbose("AppDebug", "setImageV2 imagedict : " + baseImageDict.toString());

		final JsonObject imagedict = baseImageDict.copy();
		// A substitutable filename clears the image and counts as success without any other work.
		if (PlaceholderResolver.isSubstitutable(filename))
		{
			ImageLoader.showOnUiThread(view, null);
			return 1;

		}
		boolean isReferedImage = false;
		// For a reference image, a non-empty refTargetObject replaces the filename, and the bundle
		// path later loads it with loadBitmap.
		if (elementData.containsKey("reference") && elementData.get("reference").toString().equalsIgnoreCase("true") && elementData.containsKey("refTargetObject"))
		{
			String refFileName = elementData.get("refTargetObject").toString();
			if (refFileName != null && !refFileName.equalsIgnoreCase(""))
				filename = refFileName;
			isReferedImage = true;
		}
		// imageSet: the image is taken from a resolved value; pageValueSet: the page value was already updated
		boolean imageSet = false, pageValueSet = false;
		String valuePath = null;
		boolean isURL = false;
		// Any srcLocation other than the four file sources goes here; values that are neither
		// remoteFile nor url fall through with no drawable, so the view is blanked and -1
		// returned.
		if (!srcLocation.equalsIgnoreCase("bundle") && !srcLocation.equalsIgnoreCase("local") && !srcLocation.equalsIgnoreCase("gallery") && !srcLocation.equalsIgnoreCase("library"))
		{
			if (srcLocation.equalsIgnoreCase("remoteFile"))
			{
				if (PageUtils.containsDatePlaceholder(target))
					target = PageUtils.resolveValue(page.getPageData(), target, null);
				// The target is first looked up on the page, then in the Dialog_0 overlay; if it
				// is a MobCamera its last picture is loaded.
				View viewImage = page.getPageView().findViewById(PageUtils.getViewId(target));
				if (viewImage == null)
				{
					if (page.pageOverlays != null && page.pageOverlays.size() > 0)
					{
						MobPageOverlay pageOverlay = page.pageOverlays.get("Dialog_0");
						viewImage = pageOverlay.findViewById(PageUtils.getViewId(target));
					}
				}
				if (viewImage != null)
				{
					if (viewImage.getClass().getSimpleName().equalsIgnoreCase("MobCamera"))
					{
						MobCamera camera = (MobCamera) viewImage;
						baseImageDict = camera.getLastTakenPictureDict();
						drawable = ImageLoader.getInstance().getImage(baseImageDict);
					}
				}
				// Next the filename, with its brackets removed, is taken as a camera name, e.g.
				// "[cam1]" gives "cam1"; it is searched on the page view, through the page, then
				// on the current page.
				if (drawable == null)
				{
					String camName = "";
					if (PageUtils.containsDatePlaceholder(filename))
						camName = filename.replace("[", "").replace("]", "");
					viewImage = page.getPageView().findViewById(PageUtils.getViewId(camName));
					if (viewImage == null)
					{
						try
						{
							viewImage = page.findViewById(PageUtils.getViewId(camName));
						} catch (Exception e)
						{
						}
					}
					if (viewImage != null)
					{
						if (viewImage.getClass().getSimpleName().equalsIgnoreCase("MobCamera"))
						{
							MobCamera camera = (MobCamera) viewImage;
							baseImageDict = camera.getLastTakenPictureDict();
							drawable = ImageLoader.getInstance().getImage(baseImageDict);
						}
					} else
					{
						if (PageUtils.containsDatePlaceholder(filename))
							camName = filename.replace("[", "").replace("]", "");
						View viewImage1 = PageUtils.getCurrentPage().getPageView().findViewById(PageUtils.getViewId(camName));
						if (viewImage1 != null)
						{
							if (viewImage1.getClass().getSimpleName().equalsIgnoreCase("MobCamera"))
							{
								MobCamera camera = (MobCamera) viewImage1;
								baseImageDict = camera.getLastTakenPictureDict();
								drawable = ImageLoader.getInstance().getImage(baseImageDict);
							}
						}

					}

				}
				if (drawable == null)
				{
					String filename1 = filename;
					String filename2 = PageUtils.resolveValue(page.getPageData(), filename1, null);
					if ((filename2 != null) && (!filename2.equalsIgnoreCase(filename1)) && (!filename2.equalsIgnoreCase("")))
					{
						PageUtils.setPageValue(page, target, new StringValue(filename2));
						pageValueSet = true;
						imagedict.put("filename", new StringValue(filename2));
					}
					// A resolved filename of null, "0" or "empty" means no image. Any other value
					// sets imageSet, and the image is later shown from imagedict through
					// ImageLoader.displayImage.
					if (filename2 == null || filename2.equalsIgnoreCase("0") || filename2.equalsIgnoreCase("empty"))
					{
						drawable = null;
					} else
					{
						imageSet = true;
					}
				}

				// No resolved value: the camera drawable is turned upright. A null drawable throws
				// inside the try, so the catch leaves bitmapImg null.
				if (!imageSet)
				{

							String isRotated = null;
							Bitmap bitmapImg = null;
							if (elementData != null && elementData.containsKey("isImageRotated"))
							{
								isRotated = PageUtils.getFormValue(elementData, "isImageRotated");
							}
							try
							{
								if (isRotated != null && isRotated.equalsIgnoreCase("true"))
								{
									bitmapImg = ((BitmapDrawable) drawable).getBitmap();
								} else
								{
									ExifInterface ei = null;
									// The EXIF orientation is read from MobCamera2.getLastPath(),
									// not from the file behind the drawable. If isImageRotated is
									// "true", this step is skipped and the bitmap is used as it
									// is.
									ei = new ExifInterface(MobCamera2.getLastPath());

									int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

									switch (orientation)
									{
										case ExifInterface.ORIENTATION_ROTATE_90:
											bitmapImg = rotateBitmap(((BitmapDrawable) drawable).getBitmap(), 90);
											break;
										case ExifInterface.ORIENTATION_ROTATE_180:
											bitmapImg = rotateBitmap(((BitmapDrawable) drawable).getBitmap(), 180);
											break;
										case ExifInterface.ORIENTATION_ROTATE_270:
											bitmapImg = rotateBitmap(((BitmapDrawable) drawable).getBitmap(), 270);
											break;
										case ExifInterface.ORIENTATION_UNDEFINED:
											bitmapImg = rotateBitmap(((BitmapDrawable) drawable).getBitmap(), 0);
											break;
										default:
											bitmapImg = ((BitmapDrawable) drawable).getBitmap();
											break;
									}
								}
							} catch (Exception e)
							{
								try
								{
									bitmapImg = drawable != null ? rotateBitmap(((BitmapDrawable) drawable).getBitmap(), 0) : null;
								} catch (Exception ex)
								{
									bitmapImg = null;
								}
							}

							// With no image an image button is given the filename and a null
							// drawable so it handles the missing picture itself, and -1 is
							// returned.
							if (drawable == null && view != null && view.getClass().equals(MobImageButton.class))
							{
								MobImageButton mobImageButton = (MobImageButton) view;
								mobImageButton.setImage(filename, drawable, PageUtils.getCurrentPage());
								return -1;
							}
							drawable = new BitmapDrawable(AppExeMain.getInstance().getResources(), bitmapImg);


				}
			} else if (srcLocation.equalsIgnoreCase("url"))
			{
				// A null filename becomes the marker "notused" and is passed to resolveBlobUrl
				// like any other value; only an empty one skips it and leaves valuePath null.
				if (PageUtils.containsDatePlaceholder(filename))
					filename = PageUtils.resolveValue(page.getPageData(), filename, null);
				valuePath = filename == null ? "notused" : filename;
				if (!(valuePath.equalsIgnoreCase("")))
				{
					filename = PageUtils.resolveBlobUrl(valuePath);
					imagedict.put("filename", new StringValue(filename));
				} else
				{
					filename = valuePath;
					valuePath = null;
				}

				String url = PageUtils.getFormValue(imagedict, "url");
				if (AppSettings.remoteEnabled)
				{
					if (PageUtils.containsDatePlaceholder(url))
					{
						String fURL;
						JsonObject pageDict = PageUtils.getCurrentPage().getPageData();
						fURL = PageUtils.resolveValue(pageDict, url, null);
						if (fURL != null)
						{
							url = fURL;
						}

					}
					// A relative URL gets the app's base URL in front when remote access is
					// enabled: "img/a.png" becomes the base URL, a slash and "img/a.png".
					if (url != null && !url.equalsIgnoreCase("") && !url.contains("http"))
					{
						String baseUrl = AppMgr.getInstance().getBaseUrl() + "/";
						url = baseUrl + url;
					}
				}
				// Any non-null URL, empty included, is shown through Glide later; only a null one
				// is loaded at once with ImageLoader.loadSync.
				if (url != null)
				{
					imagedict.put("url", new StringValue(url));
					isURL = true;
				} else
				{
					drawable = ImageLoader.getInstance().loadSync(imagedict, ImageLoader.URL_TYPE);
				}
			}
		} else
		{
			// File sources: bundle, local, gallery and library.
			if (filename == null)
				return -1;

			try
			{
				// Camera shortcut: when the filename contains the camera's configured name and a
				// photo path exists, that photo is loaded straight into the image view. If
				// targetPage names another page, the path is also stored there as its value. Any
				// failure here, such as a cast, is ignored and the normal file path runs.
				MobCamera camera = (MobCamera) PageUtils.findViewOnPage(filename, page);
				if (filename.contains(MobCamera.settingsDict.get("name").toString()))
				{
					if (!MobCamera2.getLastPath().equalsIgnoreCase(""))
					{

						if (elementData.containsKey("targetPage") && !elementData.get("targetPage").toString().equalsIgnoreCase(PageUtils.getCurrentPage().getPageID()))
						{
							PageContext target_page = PageUtils.findPageView(elementData.get("targetPage").toString());
							PageUtils.setPageValue(target_page, ((MobImageView) view).elementId, new StringValue(MobCamera2.getLastPath()));
							((MobImageView) view).setImageName(MobCamera2.getLastPath());
						}
						Glide.with(AppExeMain.getInstance()).load(new File(MobCamera2.getLastPath())).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL)).into(((MobImageView) view).imageView);
						return 1;
					}
				}
			} catch (Exception e)
			{

			}
			String keyValue = "";

			// Placeholder filenames are resolved against the current page first, then against this
			// page if that gives nothing.
			if (PageUtils.containsDatePlaceholder(filename))
			{
				JsonObject pageDict = PageUtils.getCurrentPage().getPageData();
				keyValue = PageUtils.resolveValue(pageDict, filename, null);
				if (keyValue == null || keyValue.equalsIgnoreCase(""))
					keyValue = PageUtils.resolveValue(page.getPageData(), filename, null);
				filename = keyValue;
			}

			// The drawable comes from the original image dictionary, while the resolved filename
			// is used only for the EXIF read below.
			drawable = ImageLoader.getInstance().getImage(baseImageDict);

			if (!srcLocation.equalsIgnoreCase("bundle"))
			{

				ExifInterface ei = null;
				Bitmap bitmap = null;
				try
				{
					// A failed EXIF read leaves bitmap null, so the drawable from ImageLoader is
					// kept unrotated.
					ei = new ExifInterface(filename);

					int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

					switch (orientation)
					{
						case ExifInterface.ORIENTATION_ROTATE_90:
							bitmap = rotateBitmap(((BitmapDrawable) drawable).getBitmap(), 90);
							break;
						case ExifInterface.ORIENTATION_ROTATE_180:
							bitmap = rotateBitmap(((BitmapDrawable) drawable).getBitmap(), 180);
							break;
						case ExifInterface.ORIENTATION_ROTATE_270:
							bitmap = rotateBitmap(((BitmapDrawable) drawable).getBitmap(), 270);
							break;
						case ExifInterface.ORIENTATION_UNDEFINED:
							bitmap = rotateBitmap(((BitmapDrawable) drawable).getBitmap(), 0);
							break;
						default:
							bitmap = ((BitmapDrawable) drawable).getBitmap();
							break;
					}
				} catch (Exception e)
				{
					LogUtil.debug("IMAGE-EXIF", "Error:" + e.getMessage());

				}
				if (bitmap != null)
					drawable = new BitmapDrawable(AppExeMain.getInstance().getResources(), bitmap);
			} else
			{
				if (srcLocation.equalsIgnoreCase("bundle"))
				{
					// Only reference images in a bundle are decoded here; for a MobImageView they
					// are applied at once and the shared display code below is skipped.
					if (isReferedImage)
					{
						Bitmap imgbitmap = loadBitmap(filename);
						drawable = new BitmapDrawable(AppExeMain.getInstance().getResources(), imgbitmap);

						if(view!=null&&view.getClass().getSimpleName().equalsIgnoreCase("MobImageView")){
							((MobImageView)view).applyImage(filename,drawable,this.page,true);
							return 1;
						}
					}
				}
			}
		}

		// Same Dialog_0 overlay fallback as setValue, so images can target views inside that
		// overlay.
		if (view == null)
		{
			if (page.pageOverlays != null && page.pageOverlays.size() > 0)
			{
				MobPageOverlay pageOverlay = page.pageOverlays.get("Dialog_0");
				view = pageOverlay.findViewById(PageUtils.getViewId(target));
			}
		}

		if (view == null)
		{
			return -1;
		}
		// Nothing to show: the view is cleared to a white background, the page name is recorded
		// for the target, and -1 is returned.
		if (drawable == null && !imageSet && !isURL)
		{
			ImageLoader.showOnUiThread(view, drawable);
			view.setBackgroundColor(AppExeMain.getInstance().getResources().getColor(android.R.color.white));
			PageUtils.setPageName(page, target);
			return -1;
		}

		// Only image views, image buttons and buttons, matched by exact simple name, go on to
		// display.
		if (view.getClass().getSimpleName().equalsIgnoreCase("MobImageView") || view.getClass().getSimpleName().equalsIgnoreCase("MobImageButton") || view.getClass().getSimpleName().equalsIgnoreCase("MobButton"))
		{
		} else
		{
			return -1;
		}

		if (!imageSet && !isURL)
		{

			// Each side is capped on its own, so the aspect ratio can change: 2160x1080 becomes
			// 1080x1080, and 1000x800 is copied at the same size.
			Bitmap bitmap = drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
			if (bitmap != null)
			{
				int height = bitmap.getHeight();
				int width = bitmap.getWidth();
				int newHeight = height, newWidth = width;
				if (width > 1080)
				{
					newWidth = 1080;
				}
				if (height > 1920)
				{
					newHeight = 1920;
				}
				Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);
				drawable = new BitmapDrawable(AppMgr.getInstance().getContext().getResources(), scaledBitmap);
			}

			ImageLoader.showOnUiThread(view, drawable);
		} else if (!isURL)
		{
			try
			{
				// Resolved-value images are loaded through ImageLoader.loadInto, posted to the
				// handler of the calling thread's looper so the load runs after this call returns.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						ImageLoader.getInstance().loadInto(view, imagedict);
					}
				}, 0);
			} catch (Exception ex)
			{
				LogUtil.debug("IMAGE-DISPLAY", "Error:" +ex.getMessage());
			}
		} else
		{
			// URL images are shown only on a MobImageView; other allowed types skip display but
			// still get their page value written below.
			if (view.getClass().getSimpleName().equalsIgnoreCase("MobImageView"))
			{
				MobImageView imageView = (MobImageView) view;
				String fUrl = imagedict.get("url").toString();
				Glide.with(AppExeMain.getInstance()).load(fUrl).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL)).into(imageView.imageView);
			}

		}
		String fValue = "";
		// Page value write-back: imageid wins unless it is "empty", then filename, then the url or
		// filename from the resolved copy. In simulated camera mode the filename is written as it
		// is.
		if (!MobCamera.simulated)
		{

			if (baseImageDict.containsKey("imageid") && !PageUtils.getFormValue(baseImageDict, "imageid").equalsIgnoreCase("empty"))
				PageUtils.setPageValue(page, target, baseImageDict.get("imageid"));
			else if (baseImageDict.containsKey("filename") && !PageUtils.getFormValue(baseImageDict, "filename").equalsIgnoreCase("empty"))
			{
				// Bundle images with an extension are stored with it: filename "logo" and fileext
				// "png" give "logo.png".
				if (baseImageDict.containsKey("fileext") && !baseImageDict.get("fileext").toString().equalsIgnoreCase("") && srcLocation.equalsIgnoreCase("bundle"))
				{
					String path = baseImageDict.get("filename").toString();
					String ext = baseImageDict.get("fileext").toString();
					path = path + "." + ext;
					PageUtils.setPageValue(page, target, new StringValue(path));
				} else if (pageValueSet)
				{
					return 1;
				} else if (PageUtils.containsDatePlaceholder(baseImageDict.get("filename").toString()))
				{
					if (valuePath != null && !valuePath.equalsIgnoreCase(""))
						PageUtils.setPageValue(page, target, new StringValue(valuePath));
					else
						PageUtils.setPageValue(page, target, imagedict.get(srcLocation.equalsIgnoreCase("url") ? "url" : "filename"));
				} else
					PageUtils.setPageValue(page, target, imagedict.get(srcLocation.equalsIgnoreCase("url") ? "url" : "filename"));
			} else
				PageUtils.setPageValue(page, target, imagedict.get(srcLocation.equalsIgnoreCase("url") ? "url" : "filename"));
		} else
		{

			fValue = filename;
			PageUtils.setPageValue(page, target, new StringValue(fValue));
		}

		return 1;
	}

	/**
	 * Reformats the view's text with "numberFormatText"; the view must be a TextView, and a null
	 * result from PageUtils.formatNumber leaves the text unchanged and returns -1.
	 */
	public int setNumberFormat()
	{

		if (view == null)
			return -1;
		String numberFormat = PageUtils.getFormValue(elementData, "numberFormatText");

		if (numberFormat != null && numberFormat.length() > 0)
		{

			String number = ((TextView) view).getText().toString();

			number = PageUtils.formatNumber(number, numberFormat);
			if (number == null)
				return -1;

			((TextView) view).setText(number);
		} else
			return -1;

		return 1;
	}

	/**
	 * Only pages of type RemoteTableViewList are handled: the MobRecycleView with id 255 takes the
	 * new cell height from the element data and the page data is refreshed. Other types and any
	 * exception give -1.
	 */
	public int setTableRowHeight()
	{
		try
		{
			if (page.getPageType().equalsIgnoreCase("RemoteTableViewList"))
			{
				//for Remote List view get recyclerview and Refresh UIPROPERTY
				MobRecycleView mobRecycleView = (MobRecycleView) page.findViewById(255);
				mobRecycleView.setTableCellHeight(this.elementData);
				page.refreshPageData(page.getPageID(), true);
				return 1;
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Resolves the value and either rebuilds a section list, updates a matching list row in place,
	 * or applies the key/value pair to the target view. Empty or missing key or value gives -1.
	 */
	public int setValue()
	{
		JsonObject newData;
		String clickedValue;
		String key = PageUtils.getFormValue(elementData, "key");
		clickedValue = PageUtils.getFormValue(elementData, "value");
		String cellID = PageUtils.getFormValue(elementData, "cellId");
		String groupID = PageUtils.getFormValue(elementData, "groupId");
		String textName = PageUtils.getFormValue(elementData, "textName");
		if (clickedValue == null || key == null || clickedValue.length() <= 0 || key.length() <= 0)
			return -1;
		else
		{
			// For "loadchart", a value with more than one "[" goes through expandBracketTokens;
			// with one, the brackets are removed and the rest is read as a key, so "[total]" reads
			// "total" from the current page data.
			if (key.equalsIgnoreCase("loadchart"))
			{
				if ((PageUtils.containsDatePlaceholder(clickedValue) || PlaceholderResolver.isSubstitutable(clickedValue)) && !clickedValue.contains("@@REGEXP_LIKE"))
				{
					if(StringUtils.countMatches(clickedValue, "[")>1)
					{
						clickedValue = PageUtils.expandBracketTokens(clickedValue);
					} else {
						JsonObject baseDict = PageUtils.getCurrentPage().getPageData();
						String keyString = clickedValue.replaceAll("\\[", "").replaceAll("\\]", "");
						clickedValue = PageUtils.getFormValue(baseDict, keyString);
					}
				} else
				{
					// A plain loadchart value is itself taken as a key into the current page data.
					JsonObject baseDict = PageUtils.getCurrentPage().getPageData();
					clickedValue = PageUtils.getFormValue(baseDict, clickedValue);
				}

			} else
			{
				// Values containing "@@REGEXP_LIKE" are kept as written in every path; others
				// resolve against the current page data or through PlaceholderResolver with this
				// page's data.
				if (PageUtils.containsDatePlaceholder(clickedValue) && !clickedValue.contains("@@REGEXP_LIKE"))
				{
					JsonObject baseDict = PageUtils.getCurrentPage().getPageData();
					clickedValue = PageUtils.resolveValue(baseDict, clickedValue, null);
				} else if (PlaceholderResolver.isSubstitutable(clickedValue) && !clickedValue.contains("@@REGEXP_LIKE"))
				{
					clickedValue = PlaceholderResolver.resolve(clickedValue, page.getPageData());
				}
			}
			LogUtil.verbose("AppDebug", "setValue V2 target : " + target);
			LogUtil.verbose("AppDebug", "setValue V2 : key " + key);
			LogUtil.verbose("AppDebug", "setValue V2 : value " + clickedValue);

			newData = new JsonObject();
			// If resolution gave null, sharedValues is left empty, and val below falls back to the
			// element data's own entry for the key.
			if (clickedValue != null)
			{
				newData.put(key, new StringValue(clickedValue));
			}
			sharedValues = newData;
			try
			{
				boolean isRowAdapted = false;
				// When cellId, groupId and textName are all given, the current page's views are
				// replaced by a section layout for that group; a non-numeric groupId throws, is
				// logged, and the view path below runs.
				if (cellID != null && groupID != null && textName != null)
				{
					sharedValues.put("cellId", new StringValue(cellID));
					sharedValues.put("groupId", new StringValue(groupID));
					sharedValues.put("textName", new StringValue(textName));

					// Rebuild the section list of the current page with the new values
					PageUtils.getCurrentPage().getPageView().removeAllViews();
					ListSectionView sectionListView = new ListSectionView(AppExeMain.getInstance(), ListBaseView.defaultPageData, PageUtils.getCurrentPage(), 0);
					PageUtils.getCurrentPage().getPageView().addView(sectionListView.createSectionLayout(Integer.parseInt(groupID)));
					return 1;
				} else if (page != null && (page.getPageType().equalsIgnoreCase("DbTableViewList") || page.getPageType().equalsIgnoreCase("RemoteTableViewList")))
				{
					// List rows are only updated when no view named target exists on the page.
					if (view == null)
					{
						if (page.findViewById(255) instanceof MObDBRecyclerView)
						{
							//for Database List view get recyclerview and Refresh UIPROPERTY
							MObDBRecyclerView mobRecycleView = (MObDBRecyclerView) page.findViewById(255);
							RecyclerView rv = mobRecycleView.recyclerView;
							if (rv != null)
							{
								MyRecyclerViewAdapter adapter = (MyRecyclerViewAdapter) rv.getAdapter();
								// The first field dictionary whose name equals the target,
								// ignoring case, and that already has the key is updated; keys are
								// never added.
								for (JsonObject dictObj : adapter.getFieldList())
								{
									if (dictObj.get("name").toString().equalsIgnoreCase(target))
									{
										if (dictObj.containsKey(key))
										{
											dictObj.put(key, new StringValue(clickedValue));
											isRowAdapted = true;
											break;
										}
									}
								}

								if (isRowAdapted)
								{
									// The refresh uses the targetPage entry of the element data as
									// the page id.
									String pageId = PageUtils.getFormValue(elementData, "targetPage");
									page.refreshPageData(pageId, true);
									LogUtil.debug("LIST_PAGE-Rows-Updated", target);
								}
							}

							if (isRowAdapted)
								return 1;
						} else if (page.findViewById(255) instanceof MobRecycleView)
						{

							//for Remote List view get recyclerview and Refresh UIPROPERTY
							MobRecycleView mobRecycleView = (MobRecycleView) page.findViewById(255);
							RecyclerView rv = mobRecycleView.recyclerView;
							if (rv != null && rv.getAdapter() != null)
							{
								MyRecyclerViewAdapter adapter = (MyRecyclerViewAdapter) rv.getAdapter();
								for (JsonObject dictObj : adapter.getFieldList())
								{
									if (dictObj.get("name").toString().equalsIgnoreCase(target))
									{
										if (dictObj.containsKey(key))
										{
											dictObj.put(key, new StringValue(clickedValue));
											isRowAdapted = true;
											break;
										}
									}
								}

								if (isRowAdapted)
								{
									String pageId = PageUtils.getFormValue(elementData, "targetPage");
									page.refreshPageData(pageId, true);
									LogUtil.debug("LIST_PAGE-Rows-Updated", target);
								}
							} else
							{

								// When the recycler view or its adapter is missing, the
								// MobRecycleView's own adapter field list is searched the same
								// way.
								if ((mobRecycleView.getMrecyclerViewAdapter() != null) && (mobRecycleView.getMrecyclerViewAdapter().getFieldList() != null))
								{
									for (JsonObject dictObj : mobRecycleView.getMrecyclerViewAdapter().getFieldList())
									{
										if (dictObj.get("name").toString().equalsIgnoreCase(target))
										{
											if (dictObj.containsKey(key))
											{
												dictObj.put(key, new StringValue(clickedValue));
												isRowAdapted = true;
												break;
											}
										}
									}

									if (isRowAdapted)
									{
										String pageId = PageUtils.getFormValue(elementData, "targetPage");
										page.refreshPageData(pageId, true);
										LogUtil.debug("LIST_PAGE-Rows-Updated", target);
									}
								}


							}
							// No matching row: the code goes on to the view path, where a missing
							// view ends in -1.
							if (isRowAdapted)
								return 1;
						}
					}

				}
			} catch (Exception e)
			{
				LogUtil.debug("SETVALUE", e.getMessage());
			}

			// val is only a null check here; applyFirstProperty takes the value from sharedValues.
			String val = clickedValue;

			if (val == null)
			{
				val = PageUtils.getFormValue(elementData, key);
			}

			if (view == null)
			{
				if (page.pageOverlays != null && page.pageOverlays.size() > 0)
				{
					MobPageOverlay pageOverlay = page.pageOverlays.get("Dialog_0");
					view = pageOverlay.findViewById(PageUtils.getViewId(target));
				}
			}

			if (view == null)
				return -1;
			if (val == null)
				return -1;

			// Passes the shared key/value dictionary and the "setValueV2" mode to
			// MobUIProperty.applyFirstProperty, whose result becomes this call's result.
			return MobUIProperty.applyFirstProperty(view, sharedValues, page, "setValueV2", target);

		}
	}
}
