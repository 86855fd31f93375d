/*
 * Builds a chart view that reads two columns of a local database table into parallel label and
 * value arrays and shows them through a WebView loading the bundled pigraph.html page. The
 * constructor applies the form's base and view properties, loads the data, then creates the
 * WebView with a JavaScript bridge. The page script calls the bridge's getters to pull the title,
 * column names, row count and each label and value. Because the bridge reads the view's fields
 * directly, loadData runs before the page is loaded. Hidden state and scaled padding are applied
 * last.
 */
package com.beldevio.android.appexe.UIParts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.microsoft.intune.mam.client.widget.MAMRelativeLayout;
import com.microsoft.intune.mam.client.widget.MAMWebView;
import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.DbManager;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.pages.PageContext;
import com.beldevio.android.appexe.utils.LogUtil;

import model.JsonObject;
import properties.PropertyReader;
import pages.ScreenAdapter;

@SuppressLint("SetJavaScriptEnabled")
public class MobChartView extends MAMRelativeLayout {
	private PageContext page;
	private String name;
	private BaseProperties properties;
	private String chartTitle;
	/**
	 * Parallel arrays filled row by row by loadData, so names[i] and values[i] come from the same
	 * row. Both stay null when the table is empty or the query fails, and the script then sees a
	 * length of zero.
	 */
	private int values[];
	private String names[];
	/**
	 * Column names from the form with brackets removed, also handed to the page script.
	 */
	private String itemName;
	private String valueName;

	public MobChartView(Context context, JsonObject frm, PageContext page) {
		super(context);
		properties = new BaseProperties(page);
		this.page = page;
		name = PropertyReader.getName(frm);
		setId(PageUtils.getViewId(name));
		
		MobUIProperty.loadBaseProperties(properties, frm, 1);
		MobUIProperty.applyViewProperties(this, frm, page);			
		
		chartTitle = PageUtils.getFormValue(frm, "chartTitle");
		// Any failure while reading data leaves the arrays as they were, so the chart view is
		// still built.
		try {
			loadData(frm);
		}catch(Exception e) {
			
		}
			// The WebView uses the application instance as context and exposes the bridge under
			// the name Android, so the script in the bundled page can call getLength, getNames and
			// the other getters. JavaScript must be enabled for those calls to work.
			WebView mWebView = new MAMWebView(AppExeMain.getInstance());
			mWebView.addJavascriptInterface(new JavaScriptInterface(AppExeMain.getInstance()), "Android");
	        mWebView.getSettings().setJavaScriptEnabled(true);
	        mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
	        String url = "file:///android_asset/pigraph.html";
	        mWebView.loadUrl(url);
	        addView(mWebView);
		
		properties.applyHiddenState(this, frm);
		setpadding(frm);
	}
	
	/**
	 * Bridge read by the chart page's script. Each getter reads the enclosing view's fields at
	 * call time, so whatever loadData stored is what gets drawn. getNames and getValues expect an
	 * index below getLength.
	 */
	public class JavaScriptInterface {
        Context mContext;

        JavaScriptInterface(Context c) { mContext = c; }

        @JavascriptInterface
        public int getLength() { return names == null ? 0 : names.length; } 

        @JavascriptInterface
        public String getNames(int loc) { return names[loc]; }

        @JavascriptInterface
        public int getValues(int loc) { return values[loc]; }
        
        @JavascriptInterface
        public String getChartTitle() {return chartTitle;}
        
        @JavascriptInterface
        public String getChartNameV() {return itemName;}
        
        @JavascriptInterface
        public String getChartValueV() {return valueName;}
        
        @JavascriptInterface
        public void showChartLog(String msg){
        	LogUtil.debug("Char", msg);
        }
    }
	/**
	 * Queries the table named by tablename for the itemField and valueField columns and copies
	 * every row into names and values. Returns -1 when the database is absent or the query fails,
	 * and 1 otherwise, including when no rows come back.
	 */
	private int loadData(JsonObject data) {
		
		String tName = PageUtils.getFormValue(data, "tablename");
		String iName = PageUtils.getFormValue(data, "itemField");
		String vName = PageUtils.getFormValue(data, "valueField");
		// Square brackets are stripped, so a field written as [Amount] is queried and reported as
		// Amount.
		iName = iName.replace("[", "");
		iName = iName.replace("]","");
		itemName = iName;
		vName = vName.replace("[", "");
		vName = vName.replace("]","");
		valueName = vName;
		
		Cursor cursor = null;
		String[]  dataColumns = new String[] {iName,vName};
		if(!DbManager.getInstance().databaseExists())
			return -1;
		try {
			cursor = DbManager.getInstance().query(tName, dataColumns, null, null, null, null, null);
		}catch(IllegalStateException ie) {
			try {
				com.beldevio.android.appexe.core.DbManager.getInstance().init(AppMgr.getInstance().getContext());
				cursor = DbManager.getInstance().query(tName, dataColumns, null, null, null, null, null);
			}
			catch(Exception e) {
				LogUtil.debug("localdb", "localDatabaseSelect " + "SELECT * FROM "+tName+" WHERE "+null+" ' result " + "CRASHED");
	            LogUtil.logException(e);
				return -1;
			}
		}
		catch(SQLException sqle)
		{
					return -1;
		}
		if (cursor != null) {
			try {
			if(cursor.getCount() > 0) {
            
                // The arrays are sized from the row count so index never runs past the end, and
                // the do-while reads the first row before advancing.
                cursor.moveToFirst();
                names = new String[cursor.getCount()]; 
                values = new int[cursor.getCount()];
                int index = 0;
                do {
                    
                    names[index] = cursor.getString(cursor.getColumnIndex(dataColumns[0]));
                    values[index] = cursor.getInt(cursor.getColumnIndex(dataColumns[1]));
                    index++;
                    
                } while (cursor.moveToNext());
			}
			} finally {
				// The cursor is closed even if a column lookup or read throws.
				cursor.close();
            
		}
            
        }
        return 1;   
	}
	
	public BaseProperties getBaseProperties() {
		return properties;
	}
	
	public void setpadding(JsonObject form) {
		
		// Does nothing without a padding object. When the object is present, each of right, left,
		// top and bottom must parse as an integer.
		if (form.containsKey("padding")) {
			int frontIndent = 0;
			int leftIndent = 0;
			int spaceAfter = 0;
			int spaceBefore = 0;
			JsonObject indent = (JsonObject) form.get("padding");
			String indentRight = PageUtils.getFormValue(indent, "right");
			String indentLeft = PageUtils.getFormValue(indent, "left");
			String spaceBeforeVal = PageUtils.getFormValue(indent, "top");
			String spaceAfterVal = PageUtils.getFormValue(indent, "bottom");
			ScreenAdapter scr = ScreenAdapter.getInstance();
			int screenWidth = scr.getScreenWidth();
			int screenHeight = scr.getScreenHeight();
			// MobGadget keeps parallel lists of object names, property names and values. Entries
			// whose name matches this view, compared case-insensitively after placeholders are
			// resolved, replace the matching side of the padding.
			if (MobGadget.objectNames != null) {
				for (int i = 0; i < MobGadget.objectNames.size(); i++) {
					String objName = MobGadget.objectNames.get(i);
					if (PageUtils.containsDatePlaceholder(objName)) {
						objName = PageUtils.resolveValue(page.getPageData(), objName ,null);
					}
					if (name.equalsIgnoreCase(objName)) {
						if ("padding.top".equalsIgnoreCase(MobGadget.objectProperties.get(i)))
							spaceBeforeVal = MobGadget.objectValues.get(i);
						if ("padding.right"
								.equalsIgnoreCase(MobGadget.objectProperties.get(i)))
							indentRight = MobGadget.objectValues.get(i);
						if ("padding.left"
								.equalsIgnoreCase(MobGadget.objectProperties.get(i)))
							indentLeft = MobGadget.objectValues.get(i);
						if ("padding.bottom"
								.equalsIgnoreCase(MobGadget.objectProperties.get(i)))
							spaceAfterVal = MobGadget.objectValues.get(i);
					}
				}
			}
			
			// Scale the padding up on larger screens
			if (screenWidth >= 1000 && screenHeight >= 1700) {
				// There are two size tiers: a screen of at least 1000x1700 triples the values and
				// one of at least 600x1000 doubles them; otherwise the values are used as they
				// are. For example, left 5 on a 1080x1920 screen becomes 15.
				frontIndent = Integer.parseInt(indentRight) * 3;
				leftIndent = Integer.parseInt(indentLeft) * 3;
				spaceBefore = Integer.parseInt(spaceBeforeVal) * 3;
				spaceAfter = Integer.parseInt(spaceAfterVal) * 3;
			} else if (screenWidth >= 600 && screenHeight >= 1000) {
				frontIndent = Integer.parseInt(indentRight) * 2;
				leftIndent = Integer.parseInt(indentLeft) * 2;
				spaceBefore = Integer.parseInt(spaceBeforeVal) * 2;
				spaceAfter = Integer.parseInt(spaceAfterVal) * 2;

			} else {
				frontIndent = Integer.parseInt(indentRight);
				leftIndent = Integer.parseInt(indentLeft);
				spaceBefore = Integer.parseInt(spaceBeforeVal);
				spaceAfter = Integer.parseInt(spaceAfterVal);
				
			}
			// The right value is held in frontIndent and goes to the right side, since setPadding
			// takes left, top, right, bottom.
			setPadding(leftIndent, spaceBefore, frontIndent, spaceAfter);
		}
	}
	
}
