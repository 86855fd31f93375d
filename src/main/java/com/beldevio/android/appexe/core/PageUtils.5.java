package com.beldevio.android.appexe.core;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.beldevio.android.appexe.UIParts.BaseProperties;
import com.beldevio.android.appexe.UIParts.MobButton;
import com.beldevio.android.appexe.UIParts.MobCalendarPicker;
import com.beldevio.android.appexe.UIParts.MobCheckboxButton;
import com.beldevio.android.appexe.UIParts.MobComboBox;
import com.beldevio.android.appexe.UIParts.MobEditText;
import com.beldevio.android.appexe.UIParts.MobEditableComboBox;
import com.beldevio.android.appexe.UIParts.MobLabelView;
import com.beldevio.android.appexe.UIParts.MobRadioButton;
import com.beldevio.android.appexe.UIParts.MobSearchBar;
import com.beldevio.android.appexe.UIParts.UIAttributes;
import com.beldevio.android.appexe.core.pages.PageLayout;
import com.beldevio.android.appexe.utils.LogUtil;
import com.beldevio.android.appexe.utils.TokenFetcher;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import pages.ScreenAdapter;
import resolver.ContactsResolver;
import data.JsonObject;
import data.NumberValue;
import data.StringValue;

public class PageUtils {
	//Variable declarations
	static String[] dateFormats = { "dd MMM yyyy HH:mm", "dd MMM yyyy", "dd MMM HH:mm", "dd MMM", "HH:mm" };
	/**
	 * Both lists share index order (longDayTime, longDay, shortDayTime, shortDay, Time), which
	 * formatDate reads by position.
	 */
	static String[] dateFormatsUS = { "MM/dd/yy hh:mm a", "MM/dd/yyyy", "MM-dd HH:mm", "MM-dd", "HH:mm" };
	private static String cachedValue;

	public static FileInputStream openDownloadedFile(Context context, JsonObject formData) throws FileNotFoundException {
		//Variable declarations
		FileInputStream fin;
		StringValue filename, url;
		
		String jwtToken;

		url = ((StringValue) formData.get("url"));
		jwtToken = TokenFetcher.getToken();
		// The token is added as a query parameter only when present, so /f becomes
		// /f?jwt-token=<token>.
		url = new StringValue(url.toString() + (jwtToken != null?"?jwt-token=" + jwtToken:""));
		
		filename = ((StringValue) formData.get("filename"));
		
		if(formData.containsKey("fileext") ){
			StringValue fileext = ((StringValue)formData.get("fileext"));
			// An extension is appended only when non-empty, straight onto the name, so "doc" and
			// ".pdf" give "doc.pdf".
			if ( fileext.toString().length() > 0 ){
				filename = new StringValue(filename.toString() + fileext.toString());
			}
		}
		String destinationfile = FileNameResolver.getInstance().loadImage(filename, url, true, null).toString();
		LogUtil.info("devlog", destinationfile);
		
		// Open failures are logged and return null instead of throwing, so callers must check for
		// null.
		try {
			fin = context.openFileInput(destinationfile);
		} catch(Exception e) {
			fin = null;
			LogUtil.logException(e);
		}
		
		return fin;
	}

	/**
	 * Joins every page field named prefix-... into one string stored under the result name;
	 * returns 1, or -1 when inputs, page or page data are missing.
	 */
	public static int collectPrefixedFields(JsonObject formData) {
		String prefix = PageUtils.getFormValue(formData,"prefix");
		String resultFieldName = PageUtils.getFormValue(formData,"result");
		int i;
		if (prefix == null || prefix.length() <= 0 || resultFieldName == null || resultFieldName.length() <= 0)
			return -1;
		PageLayout rootPage = PageUtils.getCurrentPage();
		if (rootPage == null)
			return -1;
		
		JsonObject pageData = rootPage.getPageData();
		if (pageData == null || pageData.count() <= 0)
			return -1;
		
		String names[] = pageData.allKeys();
		if ( names == null || names.length <= 0 )
			return -1;
		StringBuilder sb = new StringBuilder();
		for(i = 0; i < names.length; i++){
			String fname = names[i];
			// Compares the whole "prefix-" string, so with prefix "p" the key "p-1" matches but
			// "p1" and "pp-1" do not.
			if ( fname.regionMatches(0, prefix + "-", 0, prefix.length()+1) ){
				// Each value is quoted and comma-terminated; p-0="a" and p-1="b" give "a","b" in
				// allKeys order once the last comma is removed.
				sb.append("\""+PageUtils.getFormValue(pageData, fname)+"\",");
			}
		}
		// Returns -1 when nothing matched, yet the result field is still written as an empty
		// string.
		if ( sb.length() <= 0 )
			i = -1;
		else {
			sb.deleteCharAt(sb.length()-1);
			i = 1;
		}
		if ( pageData.containsKey(resultFieldName) )
			pageData.remove(resultFieldName);
		pageData.put(resultFieldName, new StringValue(sb.toString()));
		
		return i;
	}
	
	//find field in form data and return it as a string
	public static String getFormValue(JsonObject jobj, String key) {
		//Variable declarations
		String value;
		
		if(jobj == null)
			return null;

		value = null;
		
		// The class is matched exactly, so other value types, number types outside 0 to 2, and
		// missing keys all give null.
		if(jobj.containsKey(key)){
			if(jobj.get(key).getClass().equals(StringValue.class)){
				value =  jobj.get(key).toString();
			}else if(jobj.get(key).getClass().equals(NumberValue.class)){
				// number types: 2 = boolean, 0 = integer, 1 = real
				if(((NumberValue) jobj.get(key)).type() == 2){
					value = ((NumberValue) jobj.get(key)).boolValue()?"true":"false";

				}else if(((NumberValue) jobj.get(key)).type() == 0) {
					value = Integer.toString(((NumberValue) jobj.get(key)).intValue());

				}else if(((NumberValue) jobj.get(key)).type() == 1) {
					value = Double.toString(((NumberValue) jobj.get(key)).doubleValue());
				}
			}
		}
		
		return value;
	}

	public static void setCurrentPage(String pageJC) {
		cachedValue = pageJC;
	}

	public static int dpToPx(float dp) {
		DisplayMetrics metrics = AppMgr.getInstance().getContext().getResources().getDisplayMetrics();
		// The result is truncated: 10dp at density 1.5 gives 15px, and 1dp gives 1px.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
	}


	public static String fetchUrlContent(String url) {

		//Variable declarations
		URL new_url;
		BufferedReader in;
		String line;
		StringBuffer resultSet;
		String result;

		in = null;
		new_url = null;

		try {
			new_url = new URL(url);
		} catch (MalformedURLException mue) {
			mue.printStackTrace(); 
		}
		try {
			in = new BufferedReader(new InputStreamReader(new_url.openStream()));
		} catch (IOException ioe) {
			ioe.printStackTrace(); 
		}
		resultSet = new StringBuffer();

		try {
			while ((line = in.readLine()) != null) {
				// readLine strips line breaks and none are added back, so the lines run together.
				resultSet.append(line);
			}
		} catch (IOException e) {
			LogUtil.logException(e);
		}

		result = resultSet.toString();
		
		return result;
	}

	public static String formatDate(String str_date, String dateFormatString) {
		//Variable declarations
		SimpleDateFormat destDf;
		String result;
		String[] curDateFormats;

		// The locale is compared by reference, so the second list is used only when the default is
		// that exact Japanese constant.
		if(Locale.getDefault() == Locale.JAPANESE){
			curDateFormats = PageUtils.dateFormatsUS;
		} else {
			curDateFormats = PageUtils.dateFormats;
		}

		destDf = null;

		try {
			if (dateFormatString.equalsIgnoreCase("longDayTime")) {
				destDf = new SimpleDateFormat(curDateFormats[0]);
			} else if (dateFormatString.equalsIgnoreCase("longDay")) {
				destDf = new SimpleDateFormat(curDateFormats[1]);
			} else if (dateFormatString.equalsIgnoreCase("shortDayTime")) {
				destDf = new SimpleDateFormat(curDateFormats[2]);
			} else if (dateFormatString.equalsIgnoreCase("shortDay")) {
				destDf = new SimpleDateFormat(curDateFormats[3]);
			} else if (dateFormatString.equalsIgnoreCase("Time")) {
				destDf = new SimpleDateFormat(curDateFormats[4]);
			}

			// An unknown format name leaves destDf null and, like any other failure, yields an
			// empty string.
			result = destDf.format(str_date.trim());
		} catch (Exception e) {
			result = "";
		}
		
		return result;
	}

	public static void copyFile(File sourceFile,File destFile,Context context) throws IOException {

		InputStream in = new FileInputStream(sourceFile);
		// An existing destination file is overwritten.
		OutputStream out = new FileOutputStream(destFile);

		// Transfer bytes from in to out
		byte[] buf = new byte[4096];
		int len;
		while ((len = in.read(buf)) != -1) {
			out.write(buf, 0, len);
		}
		in.close();
		out.close();
	}

	public static void applyScaledFont(View view, UIAttributes.Font font, int regionWidth, String textValue) {

		String viewName=view.getClass().getSimpleName();
		float fontsize=font.fontSize;
		int screenHeight = 0;
		int screenWidth = 0;
		double screenInches=0;


		screenWidth = ScreenAdapter.getInstance().getScreenWidth();
		screenHeight = ScreenAdapter.getInstance().getScreenHeight();


		float density  = AppMgr.getInstance().getContext().getResources().getDisplayMetrics().densityDpi;
		double widthInches = screenWidth/density;
		double heightInches = screenHeight/density;
		screenInches = Math.sqrt((Math.pow(widthInches, 2) + Math.pow(heightInches, 2)));
		Double inches = new Double(screenInches);

		// A 240x320 screen loses 6 points from sizes of 12 or more, so 14 becomes 8.
		if(screenWidth==240&&screenHeight==320&&fontsize>=12){
			fontsize=fontsize-6;
		}

		if(AppMgr.deviceType!=null){
			if(AppMgr.deviceType.equalsIgnoreCase("Android Tab")||(AppMgr.deviceType.equalsIgnoreCase("iOS Tablet"))){
				// The first matching width and height pair wins, so order matters: a 1080x1800
				// tablet takes the 0.75 factor and never reaches the 1200 branch.
				if (screenWidth <= 320 && screenHeight > 400) {
					fontsize=(float) (fontsize*1f);
				} else if ( screenWidth <= 480 && screenHeight > 750 ) {
					fontsize=(float) (fontsize*0.9f);
				} else if ( screenWidth <= 540 && screenHeight > 800 ) {
					fontsize=(float) (fontsize*1f);
				} else if ( screenWidth <= 720 && screenHeight > 1100 ) {
					fontsize=(float) (fontsize*0.8f);
				} else if ( screenWidth <= 1080 && screenHeight > 1700 ) {
					fontsize=(float) (fontsize*0.75f);
				} else if ( screenWidth <= 1200 && screenHeight > 1700 ) {
					if(view instanceof  MobLabelView && ((MobLabelView) view).partName.contains("_bracket")){
						fontsize=(float) (fontsize*0.93f);
					}else{
						fontsize=(float) (fontsize*0.95f);
					}
				} else if (screenWidth <= 1440 && screenHeight > 2050) {
					fontsize=(float) (fontsize*0.65f);
				}
			}else{
				// Only screens at most 240 wide and taller than 300 fall to the 0.75 factor below.
				if(screenWidth > 240 || screenHeight <= 300) {
					if (screenWidth <= 320 && screenHeight > 400) {
						fontsize = (float) (fontsize * 1f);
					} else if (screenWidth <= 480 && screenHeight > 750) {
						fontsize = (float) (fontsize * 1.05f);
					} else if (screenWidth <= 540 && screenHeight > 800) {
						fontsize = (float) (fontsize * 1f);
					} else if (screenWidth <= 720 && screenHeight > 1100) {
						fontsize = (float) (fontsize * 1.05f);
					} else if (screenWidth <= 1080 && screenHeight > 1700) {
						fontsize = (float) (fontsize * 1.01f);
					} else if (screenWidth <= 1440 && screenHeight > 2050) {
						fontsize = (float) (fontsize * 1.05f);
					}
				}else{
					fontsize=(float) (fontsize*0.75f);
				}
			}

		}else {
			// Any special cases for higher resolution
			if(screenWidth > 320 || screenHeight <= 400) {
				// For example, a 720x1280 screen skips the first two pairs and gets 0.85, so 20
				// becomes 17.
				if( screenWidth <= 480 &&  screenHeight > 750) {
					fontsize=(float) (fontsize*0.9f);
				}else if(screenWidth <= 540 && screenHeight > 800) {
					fontsize=(float) (fontsize*1.1f);
				}else if(screenWidth <= 720 && screenHeight > 1100) {
					fontsize=(float) (fontsize*0.85f);
				}else if(screenWidth <= 1080 && screenHeight > 1700) {
					fontsize=(float) (fontsize*0.95f);
				}else if( screenWidth <= 1440 && screenHeight > 2050 ) {
					fontsize=(float) (fontsize*0.85f);
				}
			}else{
				fontsize=(float) (fontsize*1f);
			}
		}

		if ( textValue != null && textValue.length() > 0 && PageUtils.containsCjk(textValue) ){
			font.fontSize = (int) (font.fontSize * 0.5f);
		}

		font.fontSize = fontsize;
		// Dispatch is by simple class name, so subclasses of these parts reach the final branch,
		// which requires a TextView.
		if (viewName.equalsIgnoreCase("MobEditText")){
			MobEditText edit = (MobEditText) view;
			edit.setFontSize(font.fontSize);
			edit.setFontColor(font.fontStyle);
			edit.setEllipsize(TextUtils.TruncateAt.END);
		} else if (viewName.equalsIgnoreCase("MobLabelView")){
			MobLabelView label = (MobLabelView) view;
			label.setFontSize(font.fontSize);
			label.setFontColor(font.fontStyle);
			label.setEllipsize(TextUtils.TruncateAt.END);
		} else if (viewName.equalsIgnoreCase("MobSearchBar")){
			MobSearchBar search= (MobSearchBar) view;
			search.setFontSize(font.fontSize);
			search.setFontColor(font.fontStyle);
		} else if (viewName.equalsIgnoreCase("MobButton")){
			MobButton button=(MobButton) view;
			button.setFontSize(font.fontSize);
			button.setFontColor(font.fontStyle);
			button.setEllipsizeBtn(TextUtils.TruncateAt.END);
		} else if (viewName.equalsIgnoreCase("MobRadioButton")){
			MobRadioButton radioButton=(MobRadioButton) view;
			radioButton.setFontSize(font.fontSize);
			radioButton.setFontColor(font.fontStyle);
		} else if (viewName.equalsIgnoreCase("MobCalendarPicker")){
			MobCalendarPicker calendarPick=(MobCalendarPicker) view;
			calendarPick.setFontSize(font.fontSize);
			calendarPick.setFontColor(font.fontStyle);
		} else if (viewName.equalsIgnoreCase("MobComboBox")) {
			MobComboBox mobComboBox = (MobComboBox) view;
			mobComboBox.setFontSize(font.fontSize);
		} else if (viewName.equalsIgnoreCase("MobEditableComboBox")) {
			MobEditableComboBox mobEditableComboBox = (MobEditableComboBox) view;
			mobEditableComboBox.setFontSize(font.fontSize);
		} else if (viewName.equalsIgnoreCase("MobCheckboxButton")) {
			MobCheckboxButton mobButtonCheck = (MobCheckboxButton) view;
			mobButtonCheck.setFontSize(font.fontSize);
			mobButtonCheck.setFontColor(font.fontStyle);
		}
		else {
			TextView text = (TextView) view;
			// The single-argument setTextSize takes scaled pixels (sp).
			text.setTextSize(font.fontSize);
			text.setTextColor(font.fontStyle);
			text.setEllipsize(TextUtils.TruncateAt.END);
		}


	}

	private static String copyUriToFile2(Context context,Uri uri, String filename){
		File outputDir = null;
		File outputFile=null;
		Cursor returnCursor =
	            ContactsResolver.query(context.getContentResolver(), uri, new String[] {
	                                    OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE }, null, null, null);
	    /*
	     * Get the column indexes of the data in the Cursor,
	     * move to the first row in the Cursor and get the data.
	     */
	    int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
	    int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
	    returnCursor.moveToFirst();
	    String name = (returnCursor.getString(nameIndex));
	    if (name != null) {
	    	// Keeps only the last path segment of the display name, so the copy lands directly in
	    	// the target folder.
	    	name = new File(name).getName();
	    }
	    String size = (Long.toString(returnCursor.getLong(sizeIndex)));
	    // A non-empty filename names a subfolder of the files directory; a single mkdir creates
	    // only one level.
	    if(!filename.equals("")){
	    	outputDir = new File(context.getFilesDir()+"/"+filename);
	    	if(!outputDir.exists()){
	    		outputDir.mkdir();
	    	}
	    	outputFile= new File(context.getFilesDir()+"/"+filename+"/" + name);

	    }
	    else{
	    	outputFile= new File(context.getFilesDir()+"/" + name);

	    }

	    InputStream input = null;
	    try {
			input = ContactsResolver.openInputStream(context.getContentResolver(), uri);

			FileOutputStream output = new FileOutputStream(outputFile);
	    	byte[] buffer = new byte[1024];
	    	int read;
	    	while ((read = input.read(buffer)) != -1) {
			  output.write(buffer, 0, read);
			}
	    	input.close();
	    	output.close();
		} catch (Exception e) {
			LogUtil.debug("Exception", e.getMessage());
		}

	    return outputFile.getPath();
	}
	
	/**
	 * 
	 * @param formData
	 * @param fieldID
	 * @param fieldType
	 * @return Value of field matching type, returns empty string when field is not found
	 */
	public static String getFieldValueByType(JsonObject formData, String fieldID, String fieldType){
		//Variable declarations
		String result;

		result = null;
		
		if (formData.containsKey(fieldID)) {
			if (fieldType.equalsIgnoreCase("TEXT")) {
				result = PageUtils.getFormValue(formData,fieldID);
			} else if (fieldType.equalsIgnoreCase("DATE")) {
				result = PageUtils.getFormValue(formData,fieldID);
			} else if (fieldType.equalsIgnoreCase("INTEGER")){
				result = PageUtils.getFormValue(formData,fieldID);
			} else if (fieldType.equalsIgnoreCase("REAL")){
				result = PageUtils.getFormValue(formData,fieldID);
			} else if (fieldType.equalsIgnoreCase("BOOLEAN")){
				result = PageUtils.getFormValue(formData,fieldID);
				
				// Only "true" or "1", in any case, become "true"; anything else becomes "false".
				if (!result.equalsIgnoreCase("true") && !result.equalsIgnoreCase("1")) {
					result = "false";
				} else {
					result = "true";
				}
			} else {
				result = PageUtils.getFormValue(formData,fieldID);
			}
		}
		
		// A missing field gives an empty string, never null.
		if ( result == null )
			result = "";
		return result;
	}

	public static String formatNumber(String v, String format) {
        if (v.length() > 0)
        	try {
				// Decimal is tried before hex, so "10" stays ten; "ff" becomes 255, and "1.5"
				// reaches the float step.
				int value = Integer.parseInt(v);
				// The format must accept the parsed type, %d for the int steps and %f for the
				// float step; a mismatch throws an unchecked format exception that is not caught
				// here.
				return String.format(format, value);
        	}catch (NumberFormatException e){
        		try {
					int value = Integer.parseInt(v,16);
					return String.format(format, value);
        		}catch (NumberFormatException x) {
					try {
						float value = Float.parseFloat(v);
						return String.format(format, value);
					} catch (NumberFormatException ne) {

					}
				}
        	}
        // Empty or unparsable input returns null.
        return null;
    }

	public static RelativeLayout.LayoutParams createLayoutParams(UIAttributes.Frame frame) {
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(frame.width, frame.height);
    	// The frame position becomes margins, measured from the parent's top-left since no
    	// alignment rule is added.
    	layoutParams.leftMargin = frame.posX;
    	layoutParams.topMargin = frame.posY;
    	return layoutParams;
	}
	public static int parseGravity(String gravity){

		// "baseLine" maps to BOTTOM, unknown names fall back to LEFT, and a null name throws.
		if(gravity.equalsIgnoreCase("left")){
			return Gravity.LEFT;
		}
		else if(gravity.equalsIgnoreCase("top")) {
			return Gravity.TOP;
		}
		else if(gravity.equalsIgnoreCase("center")) {
			return Gravity.CENTER;
		}
		else if(gravity.equalsIgnoreCase("right")) {
			return Gravity.RIGHT;
		}
		else if(gravity.equalsIgnoreCase("baseLine")) {
			return Gravity.BOTTOM;
		}
		else{
			return Gravity.LEFT;
		}

	}

	/**
	 * Returns 1 once fields are stored, or -1 when prefix or csv is missing.
	 */
	public static int splitCsvIntoFields(JsonObject formData) {
		String prefix = PageUtils.getFormValue(formData,"prefix");
		String csv = PageUtils.getFormValue(formData,"csvRowData");
		if ( prefix == null )
			return -1;
		if ( csv == null )
			return -1;
		if ( containsDatePlaceholder(csv)) {
			PageLayout thisPage = getCurrentPage();
			if(thisPage!=null){
				csv = resolveValue(thisPage.getPageData(), csv, null);
			}
		}

		LogUtil.trace("devlog", "splitCSV csvRowData " + csv + "prefix " + prefix);
		if ( csv == null )
			return -1;
		// Without commas, every character becomes its own field
		if(!csv.contains(",")){
			StringBuilder sb = new StringBuilder();
			for (char ch: csv.toCharArray()) {
				if (sb.length() > 0) {
					sb.append(",");
				}
				sb.append(ch);
			}
			csv = sb.toString();
		}

		// Quotes and backslashes are removed before splitting, so a quoted comma still splits: "x,
		// y",z gives x, y and z.
		if(csv.contains("\"")){
			csv=csv.replace("\"","");
		}
		if(csv.contains("\\")){
			csv=csv.replace("\\","");
		}

		LogUtil.trace("devlog", "splitCSV after replace csvRowData " + csv + "prefix " + prefix);

		// split drops trailing empty fields, so "a,b,," yields two fields; an empty csv still
		// yields one empty field.
		List<String> fields = new ArrayList<>(Arrays.asList(csv.split(",")));
		int i = 0;
		JsonObject pData = new JsonObject();

		for ( String s : fields) {
			String fname = s;
			if (fname != null) fname = fname.trim();
			pData.put(prefix + "-" + i, new StringValue(fname));
			// Views are found by the hashed name; a missing view, or one of another class, is
			// skipped, and failures are swallowed so the remaining fields are still stored.
			try {
				int id = getViewId(prefix + "-" + i);

				View obj = getCurrentPage().findViewById(id);
				BaseProperties props;
				if ( obj.getClass().equals(MobEditText.class) ){
					props = ((MobEditText)obj).getBaseProperties();
					props.resolveValue(getCurrentPage(), fname);
				} else if ( obj.getClass().equals(MobLabelView.class) ){
					props = ((MobLabelView)obj).getBaseProperties();
					props.resolveValue(getCurrentPage(), fname);
				}
			} catch (Exception e) {

			}
			i++;
		}
		getCurrentPage().putData(prefix, pData);
		LogUtil.verbose("devlog","split csv : "+getCurrentPage().getPageData().toDebugString());

		return 1;
	}

	// Hashes a key into a view id
	public static int getViewId(String uniqueKey) {
		// The same key always yields the same id and null yields 0; splitCsvIntoFields depends on
		// this to find views named prefix-index.
		int i, sum = 0;
		if(uniqueKey != null){
			// Each step stays below 16908799, and 16908798 * 127 + 65535 still fits in an int, so
			// the sum never overflows; "a-0" gives 97, then 12364, then 1570276.
			for (i = 0; i < uniqueKey.length(); i++)
				sum = (sum * 127 + uniqueKey.charAt(i)) % 16908799;
		}
		return sum;
	}

	/**
	 * Builds the document URI for the root of the picked tree before resolving it to a path.
	 */
	private static String resolveTreeUriPath(Context context, Uri uri) {
		// Get the directory URI from the tree URI
		Uri docUri = DocumentsContract.buildDocumentUriUsingTree(uri, DocumentsContract.getTreeDocumentId(uri));

		// Convert the document URI to a file path
		return getPathFromUri(context, docUri);
	}
}
