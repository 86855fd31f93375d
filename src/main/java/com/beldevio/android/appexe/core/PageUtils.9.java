package com.beldevio.android.appexe.core;

import app.state.PlaceholderResolver;
import com.beldevio.android.appexe.utils.LogUtil;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;

public class PageUtils {

	/**
	 * ControlType enum, stores type of the control
	 *
	 */
	public static enum ControlType {
		ALERTDIALOG("AlertDialog"),
		BUTTON("Button"),
		CAMERA("Camera"),
		CONTACT("contact"),
		DATEPICKER("DatePicker"),
		DBTABLEVIEW("DBTableView"),
		DBTABLEVIEWLIST("DBTableViewList"),
		DRAW("Draw"),
		EMAIL("Email"),
	    FILESELECTORVIEW("FileSelectorView"),
		MOBGADGET("GadgetUI"),
		GOOGLEMAP("GoogleMap"),
		INDICATOR("Indicator"),
		IMAGE("Image"),
		MOBQRCODE("Mobqrcode"),
		LABEL("Label"),
		LINKLABEL("LinkLabel"),
		CALENDAR("Calendar"),
		PAGECONTROL("PageControl"),
		PROGRESSBAR("ProgressBar"),
		PICKER("Picker"),
		REMOTELISTVIEW("RemoteTableViewList"),
		REMOTETABLEVIEW("RemoteTableView"),
		RSSTABLELIST("RSSTableList"),
		SEARCHBAR("SearchBar"),
		SEGMENT("Segment"),
		SCROLLVIEW("Scrollview"),
		SOUNDBOX("SoundBox"),
		SWITCH("Switch"),
		SYSTEM("System"),
		SLIDER("Slider"),
		TABLEVIEWLIST("TableViewList"),
		TABLEVIEW("TableView"),
		TEXTFIELD("TextField"),
		TEXTVIEW("TextView"),
		NUMERICFIELD("NumericField"),
		TOOLBAR("ToolBar"),
		VIDEOBOX("VideoBox"),
		WEBVIEW("WebView"),
		CANVAS("CANVAS"),
		MOBCANVAS("MobCanvas"),
		MOBDRAWUI("MobDrawUI"),
		MOBALERTDIALOG("MobAlertDialog"),
		MOBAUDIOBOX("MobAudioBox"),
		MOBBUTTON("MobButton"),
		MOBCAMERA("MobCamera"),
		MOBCHECKBOXBUTTON("MobCheckboxButton"),
		MOBCONTACT("MobContact"),
		MOBCUSTOMSEGMENT("MobCustomSegment"),
		MOBSEGMENT("MobSegment"),
		CHART("Chart"),
		MOBCHART("MobChartView"),
		MOBTIMEPICKER("MobTimePicker"),
		MOBDATETIMEPICKER("MobDateTimePicker"),
		MOBDBLISTVIEW("MobDBListView"),
		MOBDBLISTVIEWV2("MObDBRecyclerView"),
		MOBDBTABLEVIEW("MobDBTableView"),
		MOBDBTABLEVIEWV2("MobDBTableViewV2"),
		MOBEDITTEXT("MobEditText"),
		MOBEMAILVIEW("MobEmailView"),
		MOBFILESELECTORVIEW("MobFileSelectorView"),
		GADGET("MobGadget"),
		MOBINDICATOR("MobIndicator"),
		MOBIMAGEBUTTON("MobImageButton"),
		MOBIMAGEVIEW("MobImageView"),
		MOBLABELVIEW("MobLabelView"),
		MOBLISTVIEW("MobListView"),
		MOBLISTVIEWV2("MobListViewV2"),
		MOBMAPVIEW("MobMap2"),
		MOBPAGECONTROL("MobPageControl"),
		MOBPICKER("MobPicker"),
		MOBPROGRESSBAR("MobProgressBar"),
		MOBREMOTEDBTABLEVIEWLIST("MobRemoteDBTableViewList"),
		MOBREMOTEDBTABLEVIEW("MobRemoteDBTableView"),
		MOBREMOTEDBTABLEVIEWLISTV2("MobRecycleView"),
		MOBREMOTEDBTABLEVIEWV2("MobRemoteDBTableViewV2"),
		MOBRSSTABLELIST("MobRssReader"),
		MOBSEEKBAR("MobSeekBar"),
		MOBSCROLLVIEW("MobScrollView"),
		MOBSEARCHBAR("MobSearchBar"),
		MOBSWITCHVIEW("MobSwitchView"),
		MOBSYSTEMBUTTON("MobSystemButton"),
		MOBTABLEVIEW("MobTableView"),
		MOBTABLEVIEWV2("MobTableViewV2"),
		MOBTEXTVIEW("MobTextView"),
		MOBTOGGLEBUTTON("MobToggleButton"),
		MOBTOOLBAR("MobToolBar"),
		MOBVIDEOBOX("MobVideoBox"),
		MOBVIDEOVIEW("MobVideoView"),
		MOBWEBVIEW("MobWebView"),
		COMBOBOX("ComboBox"),
		MOBCOMBOBOX("MobComboBox"),
		TABS("Tabs"),
		MOBTABS("MobTabs"),
		MOBEDITABLECOMBOBOX("MobEditableComboBox"),
		MOBRADIOBUTTON("MobRadioButton"),
		MOBCALENDARPICKER("MobCalendarPicker"),
		RADIOGROUP("RadioButtonGroup"),
		MOBRADIOGROUP("MobRadioButtonGroup"),
		TITLELIST("TileList"),
		MOBTITLELIST("MobTileList"),
		_notsupported("not supported");

		private String label;

		ControlType(String label) {

			this.label = label;
		}

		/**
		 * Matching ignores case and returns the first constant in declaration order. Null or
		 * unknown labels map to _notsupported, never to null.
		 */
		public static ControlType fromLabel(String label) {
			if (label != null) {
				ControlType[] controlTypeArray = values();
				for (ControlType type : controlTypeArray) {
					if (label.equalsIgnoreCase(type.label)) {
						return type;
					}
				}
			}
			return _notsupported;
		}

	}

	/**
	 * Shared by all instances. formatTemplate and expandTokens replace it on every call.
	 */
	public static StringBuffer buffer;
	public static int bufferOffset;
	
	
	public String getNextDay(String expr){

		String valToBeProcessed = expr.split("\\(")[1].split("\\)")[0].replaceAll("'", "");
		Date date = null;
		SimpleDateFormat sdf=null;
		try {
			// The pattern is chosen from the whole expression, not just the argument. The result
			// is formatted back in that same pattern, so a date-only input stays date-only.
			if(expr.contains("-")&&expr.contains(" ")&&expr.contains(":"))
			{
			 sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm",Locale.ENGLISH);
			}else{
			 sdf = new SimpleDateFormat("yyyy-MM-dd",Locale.ENGLISH);
			}
			 date = sdf.parse(valToBeProcessed);
		} catch (Exception e) {
			LogUtil.logException(e);
		}
	
		Calendar cal = Calendar.getInstance();
	    cal.setTime(date);
	    // Calendar.add rolls over month and year boundaries, so the last day of a month becomes
	    // the first of the next.
	    cal.add(Calendar.DATE, 1);
		return sdf.format(cal.getTime()); 
	}

	public String getPreviousDay(String expr){

		String valToBeProcessed = expr.split("\\(")[1].split("\\)")[0].replaceAll("'", "");
		Date date = null;
		SimpleDateFormat sdf=null;
		try {
			if(expr.contains("-")&&expr.contains(" ")&&expr.contains(":"))
			{
			 sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm",Locale.ENGLISH);
			}else{
			 sdf = new SimpleDateFormat("yyyy-MM-dd",Locale.ENGLISH);
			}
			 date = sdf.parse(valToBeProcessed);
		} catch (Exception e) {
			LogUtil.logException(e);
		}

		Calendar cal = Calendar.getInstance();
	    cal.setTime(date);
	    cal.add(Calendar.DATE, -1);
		return  sdf.format(cal.getTime()); 
	}

	/**
	 * Rebuilds the static buffer from an '@'-separated template and returns it. Each call assigns
	 * a new buffer to the field, so a buffer returned earlier keeps its contents, but the field no
	 * longer refers to it.
	 */
	public StringBuffer formatTemplate(String aCDataStr) {
		buffer = new StringBuffer("");
		// StringTokenizer treats each '@' as its own delimiter and skips empty tokens, so "a@@b"
		// and "a@b" both give the tokens "a" and "b". A template can never yield an empty token
		// here.
		StringTokenizer st = new StringTokenizer(aCDataStr, "@@");
		int numTokens = st.countTokens();
		String[] tokens = new String[numTokens];
		for (int i = 0; i < numTokens; i++) {// in stringtokenizer token are
											// being removed sequentially, so
											// they are collected first
			tokens[i] = st.nextToken();
		}
		boolean isSpecial = false;
		for (int i = 0; i < numTokens; i++) {
			isSpecial = false;
			// Generic placeholders are substituted first, so the date-placeholder check below sees
			// already-substituted text.
			if(PlaceholderResolver.isSubstitutable(tokens[i]))
			{
				tokens[i] = PlaceholderResolver.resolve(tokens[i],null);
			}
			if (containsDatePlaceholder(tokens[i]))
			tokens[i] = resolveValue(PageUtils.getCurrentPage().getPageData(), tokens[i],null);
			
			// Keywords match only in all upper or all lower case; "Year" is left as plain text.
			// The six checks are not exclusive, so a token holding two keywords is formatted and
			// appended once per keyword.
			if (tokens[i].contains("YEAR")||tokens[i].contains("year")) {
				// A trailing '-' or '/' is removed before parseDateFormat and appended again
				// afterwards, so a separator glued to the token survives. For example "YEAR(...)-"
				// becomes the formatted year followed by "-".
				int lastIndexOfComma = tokens[i].length()-1;
				boolean hasChar = tokens[i].substring(lastIndexOfComma, lastIndexOfComma+1).equalsIgnoreCase("-");
				if(hasChar){
					tokens[i] = tokens[i].substring(0, tokens[i].length()-1);
					buffer.append(parseDateFormat(tokens[i])).append("-");
					
				}else{
					hasChar = tokens[i].substring(lastIndexOfComma, lastIndexOfComma+1).equalsIgnoreCase("/");
					if(hasChar){
						tokens[i] = tokens[i].substring(0, tokens[i].length()-1);
						buffer.append(parseDateFormat(tokens[i])).append("/");
					}else
					buffer.append(parseDateFormat(tokens[i]));
			  }
					isSpecial = true;
			}

			if (tokens[i].contains("MONTH")||tokens[i].contains("month")) {

				int lastIndexOfComma = tokens[i].length()-1;
				boolean hasChar = tokens[i].substring(lastIndexOfComma, lastIndexOfComma+1).equalsIgnoreCase("-");
				if(hasChar){
					tokens[i] = tokens[i].substring(0, tokens[i].length()-1);
					buffer.append(parseDateFormat(tokens[i])).append("-");
					
				}else{
					hasChar = tokens[i].substring(lastIndexOfComma, lastIndexOfComma+1).equalsIgnoreCase("/");
					if(hasChar){
						tokens[i] = tokens[i].substring(0, tokens[i].length()-1);
						buffer.append(parseDateFormat(tokens[i])).append("/");
					}else
					buffer.append(parseDateFormat(tokens[i]));
			  }
				isSpecial = true;
			}

			if (tokens[i].contains("DAY")|| tokens[i].contains("day")) {
				int lastIndexOfComma = tokens[i].length()-1;
				
				boolean hasChar = tokens[i].substring(lastIndexOfComma, lastIndexOfComma+1).equalsIgnoreCase("-");
				if(hasChar){
					tokens[i] = tokens[i].substring(0, tokens[i].length()-1);
					buffer.append(parseDateFormat(tokens[i])).append("-");
					
				}else{
					hasChar = tokens[i].substring(lastIndexOfComma, lastIndexOfComma+1).equalsIgnoreCase("/");
					if(hasChar){
						tokens[i] = tokens[i].substring(0, tokens[i].length()-1);
						buffer.append(parseDateFormat(tokens[i])).append("/");
					}else
					buffer.append(parseDateFormat(tokens[i]));
			  }	
				isSpecial = true;
			}
			if (tokens[i].contains("HOUR")|| tokens[i].contains("hour")) {
				int lastIndexOfComma = tokens[i].length()-1;
				
				boolean hasChar = tokens[i].substring(lastIndexOfComma, lastIndexOfComma+1).equalsIgnoreCase("-");
				if(hasChar){
					tokens[i] = tokens[i].substring(0, tokens[i].length()-1);
					buffer.append(parseDateFormat(tokens[i])).append("-");
					
				}else{
					hasChar = tokens[i].substring(lastIndexOfComma, lastIndexOfComma+1).equalsIgnoreCase("/");
					if(hasChar){
						tokens[i] = tokens[i].substring(0, tokens[i].length()-1);
						buffer.append(parseDateFormat(tokens[i])).append("/");
					}else
					buffer.append(parseDateFormat(tokens[i]));
			  }	
				isSpecial = true;
			}
			if (tokens[i].contains("MINUTE")|| tokens[i].contains("minute") ) {
				int lastIndexOfComma = tokens[i].length()-1;
				
				boolean hasChar = tokens[i].substring(lastIndexOfComma, lastIndexOfComma+1).equalsIgnoreCase("-");
				if(hasChar){
					tokens[i] = tokens[i].substring(0, tokens[i].length()-1);
					buffer.append(parseDateFormat(tokens[i])).append("-");
					
				}else{
					hasChar = tokens[i].substring(lastIndexOfComma, lastIndexOfComma+1).equalsIgnoreCase("/");
					if(hasChar){
						tokens[i] = tokens[i].substring(0, tokens[i].length()-1);
						buffer.append(parseDateFormat(tokens[i])).append("/");
					}else
					buffer.append(parseDateFormat(tokens[i]));
			  	}	
				isSpecial = true;
			}
			if (tokens[i].contains("SECOND")|| tokens[i].contains("second") ) {
				int lastIndexOfComma = tokens[i].length()-1;
				
				boolean hasChar = tokens[i].substring(lastIndexOfComma, lastIndexOfComma+1).equalsIgnoreCase("-");
				if(hasChar){
					tokens[i] = tokens[i].substring(0, tokens[i].length()-1);
					buffer.append(parseDateFormat(tokens[i])).append("-");
					
				}else{
					hasChar = tokens[i].substring(lastIndexOfComma, lastIndexOfComma+1).equalsIgnoreCase("/");
					if(hasChar){
						tokens[i] = tokens[i].substring(0, tokens[i].length()-1);
						buffer.append(parseDateFormat(tokens[i])).append("/");
					}else
					buffer.append(parseDateFormat(tokens[i]));
			  }	
				isSpecial = true;
			}
			// Tokens that are only a single quote, ignoring surrounding blanks, are dropped rather
			// than copied.
			if (isSpecial == false) {
				if(tokens[i]!=null && !tokens[i].trim().equalsIgnoreCase("'"))
				buffer.append(tokens[i]);
			}
		}
		return buffer;

	}
	
	/**
	 * expr must contain '('. Only the text up to the next ')' is used. Plain values are trimmed,
	 * upper-cased and stripped of quotes, so "X('abc')" yields "ABC".
	 */
	public String getParamValue(String expr)
	{
		String[] vals = expr.split("\\(")[1].split("\\)");
		if(containsDatePlaceholder(vals[0]))
		{ 
			vals[0] = resolveValue(PageUtils.getCurrentPage().getPageData(), vals[0],null);
		}
		else
		{
			vals[0] =vals[0].toUpperCase().trim();
			vals[0] = vals[0].replaceAll("'", "");
		}
		return vals[0];
	}
	

	/**
	 * Same token walk as formatTemplate, but with no separator stripping and no dropping of lone
	 * quotes.
	 */
	public StringBuffer expandTokens(String aCDataStr) {
		buffer = new StringBuffer("");
		StringTokenizer st = new StringTokenizer(aCDataStr, "@@");
		int numTokens = st.countTokens();
		String[] tokens = new String[numTokens];
		for (int i = 0; i < numTokens; i++) {// in stringtokenizer token are
			// being removed sequentially, so
			// they are collected first
			tokens[i] = st.nextToken();
		}

		boolean isSpecial = false;

		for (int i = 0; i < numTokens; i++) {
			isSpecial = false;
			if(PlaceholderResolver.isSubstitutable(tokens[i]))
			{
				tokens[i] = PlaceholderResolver.resolve(tokens[i],null);
			}
			if (containsDatePlaceholder(tokens[i]))
			tokens[i] = resolveValue(PageUtils.getCurrentPage().getPageData(), tokens[i],null);
		
			if (tokens[i].contains("YEAR")||tokens[i].contains("year")) {

				// Text after the first ')' is kept after the formatted value. For example "DAY(x)
				// left" yields the value followed by " left". If the token has no ')', indexOf
				// gives -1 and the whole token is appended after the value.
				buffer.append( parseDateFormat(tokens[i])+ 
						tokens[i].substring(tokens[i].indexOf(")") + 1, tokens[i].length()));
				isSpecial = true;
			}

			if (tokens[i].contains("MONTH")||tokens[i].contains("month")) {

				buffer.append( parseDateFormat(tokens[i])
						+ tokens[i].substring(tokens[i].indexOf(")") + 1, tokens[i].length()));
				isSpecial = true;
			}

			if (tokens[i].contains("DAY")|| tokens[i].contains("day")) {
				buffer.append(
						parseDateFormat(tokens[i])
						+ tokens[i].substring(tokens[i].indexOf(")") + 1, tokens[i].length()));
				isSpecial = true;
			}
			if (tokens[i].contains("HOUR")|| tokens[i].contains("hour")) {
				buffer.append(
						parseDateFormat(tokens[i])
						+ tokens[i].substring(tokens[i].indexOf(")") + 1, tokens[i].length()));
				isSpecial = true;
			}
			if (tokens[i].contains("MINUTE")|| tokens[i].contains("minute")) {
				buffer.append(
						parseDateFormat(tokens[i])
						+ tokens[i].substring(tokens[i].indexOf(")") + 1, tokens[i].length()));
				isSpecial = true;
			}
			if (tokens[i].contains("SECOND")|| tokens[i].contains("second")) {
				buffer.append(
						parseDateFormat(tokens[i])
						+ tokens[i].substring(tokens[i].indexOf(")") + 1, tokens[i].length()));
				isSpecial = true;
			}
			if (isSpecial == false) {
				buffer.append(tokens[i]);
			}
		}
		return buffer;

	}
	
	public String getWeekOfMonth(String expr){

		int week ; 
		String WeekOfMonth = " ";
		String valToBeProcessed = null;
		// "\\(" is a backslash and a '(' to StringTokenizer. Both act as delimiters, and the last
		// token is what follows the last '(' or backslash.
		StringTokenizer st = new StringTokenizer(expr, "\\(");
		// keep the part after the last '('
		while(st.hasMoreElements()){
			valToBeProcessed = st.nextToken();
		}	

		StringTokenizer st2 = new StringTokenizer(valToBeProcessed, "\\)");
		 String todayStr = st2.nextToken();
		 try {
		 Date date = null;
		 SimpleDateFormat sdf=null;
			if(expr.contains("-")&&expr.contains(" ")&&expr.contains(":"))
			{
			 sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm",Locale.ENGLISH);
			}else{
			 sdf = new SimpleDateFormat("yyyy-MM-dd",Locale.ENGLISH);
			}
			 date = sdf.parse(todayStr.replaceAll("'", ""));
		
		 Calendar now = Calendar.getInstance();
		    now.setTime(date);
		    // Calendar.getInstance uses the default locale, so the first day of the week, and with
		    // it the week number, depends on the device locale.
		    week = now.get(Calendar.WEEK_OF_MONTH);
		    WeekOfMonth=String.valueOf(week);
		 } catch ( Exception e)
		 {
			 
		 }
		
		// Returns a single space when parsing fails.
		return WeekOfMonth;
	}

	public String getDayOfWeekName(String expr){

		String DayOfWeekName = " ";
		String valToBeProcessed = null;
		StringTokenizer st = new StringTokenizer(expr, "\\(");
		// keep the part after the last '('
		while(st.hasMoreElements()){
			valToBeProcessed = st.nextToken();
		}	

		StringTokenizer st2 = new StringTokenizer(valToBeProcessed, "\\)");
		 String todayStr = st2.nextToken();
		 try {
		 Date date = null;
		 SimpleDateFormat sdf=null;
			if(expr.contains("-")&&expr.contains(" ")&&expr.contains(":"))
			{
			 sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm",Locale.ENGLISH);
			}else{
			 sdf = new SimpleDateFormat("yyyy-MM-dd",Locale.ENGLISH);
			}
			 date = sdf.parse(todayStr.replaceAll("'", ""));
		
		  // Parsing uses English, but the day name is formatted in the default locale, so its
		  // language follows the device.
		  SimpleDateFormat dayFormat = new SimpleDateFormat("EEEE"); 
		  DayOfWeekName =  dayFormat.format(date);
		 } catch (Exception e)
		 {
			 
		 }
		
		return DayOfWeekName;
	}

	public String getDayOfWeekIndex(String expr){

		String DayOfWeekIndex = " ";
		String valToBeProcessed = null;
		StringTokenizer st = new StringTokenizer(expr, "\\(");
		// keep the part after the last '('
		while(st.hasMoreElements()){
			valToBeProcessed = st.nextToken();
		}	

		StringTokenizer st2 = new StringTokenizer(valToBeProcessed, "\\)");
		 String todayStr = st2.nextToken();
		 int dayOfTheWeekAsInteger=0;
		 try {
		 Date date = null;
		 SimpleDateFormat sdf=null;
			if(expr.contains("-")&&expr.contains(" ")&&expr.contains(":"))
			{
			 sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm",Locale.ENGLISH);
			}else{
			 sdf = new SimpleDateFormat("yyyy-MM-dd",Locale.ENGLISH);
			}
			  date = sdf.parse(todayStr.replaceAll("'", ""));
		
			 Calendar cal = Calendar.getInstance(); 
			 cal.setTime(date);
			 // Calendar.DAY_OF_WEEK runs 1 (Sunday) to 7 (Saturday).
			 dayOfTheWeekAsInteger = cal.get(Calendar.DAY_OF_WEEK); // sunday 1 , monday 2 , ...
		 } catch (Exception e)
		 {
			 
		 }
		 // 0-sunday, 1-monday, 2-tuesday, 3-wednesday, 4-thursday, 5-friday, 6-saturday
		 dayOfTheWeekAsInteger=dayOfTheWeekAsInteger-1;
		// If parsing fails the value stays 0, so the result is "-1".
		DayOfWeekIndex=""+dayOfTheWeekAsInteger;
		
		return DayOfWeekIndex;
	}
}
