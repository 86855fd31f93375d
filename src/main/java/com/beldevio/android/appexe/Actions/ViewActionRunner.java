/*
 * Finds one named view from an action's JSON data and runs a single text or value operation on it.
 * The constructor searches for the view in a fixed order: the given page (or the current page when
 * none is given), the current page, the gadget dialog, the radio-button cache by group name, and
 * then the page overlays. If that search throws or finds nothing, the runner is marked invalid.
 * Most action methods stop early when it is invalid, then resolve placeholders in "value" against
 * page data and write the result to the view and the page data. They return through finish, which
 * clears the fields, so each instance serves one action call.
 */
package com.beldevio.android.appexe.Actions;

import android.view.View;
import android.widget.TextView;

import com.beldevio.android.appexe.UIParts.MobButton;
import com.beldevio.android.appexe.UIParts.MobEditText;
import com.beldevio.android.appexe.UIParts.MobGadget;
import com.beldevio.android.appexe.UIParts.MobLabelView;
import com.beldevio.android.appexe.UIParts.MobPageOverlay;
import com.beldevio.android.appexe.UIParts.MobRadioButton;
import com.beldevio.android.appexe.UIParts.MobUIProperty;
import com.beldevio.android.appexe.core.ActionMgr;
import com.beldevio.android.appexe.core.ConditionEvaluator;
import com.beldevio.android.appexe.core.PageNavigator;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.pages.PageContext;
import com.beldevio.android.appexe.core.pages.PageNode;
import com.beldevio.android.appexe.utils.LogUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Map;

import model.JsonObject;
import model.StringValue;
import app.state.PlaceholderResolver;

public class ViewActionRunner {

	/**
	 * The action's JSON. Its keys are read as "name", "value", "detectRecordsRow", "fromName" and
	 * "refTargetObject". It is set to null by finish and by the two String-returning methods.
	 */
	JsonObject actionData = null;
	private PageContext page = null ;
	/**
	 * False when the constructor's lookup throws, finds no view, or actionData is null. Every int
	 * method except setParentData returns -1 when this is false, without touching the view.
	 */
	private boolean valid = true;
	private View view = null ;
	/**
	 * Stays null unless the radio-button cache is searched. It is then replaced by a fresh list on
	 * each key, so it ends as the matching page's buttons or as the last empty list.
	 */
	private ArrayList<MobRadioButton> radioButtons =null;
	
	/**
	 * The view name is read before the page fallback runs. Every later lookup uses this.page, so a
	 * null page argument means the current page is searched twice.
	 */
	public ViewActionRunner(JsonObject actionData , PageContext page){
		this.actionData = actionData ;
		this.page = page ;
		try{
			String nameOfView = PageUtils.getFormValue( actionData, "name") ;
			if(page == null)
				this.page = PageUtils.getCurrentPage() ;
			
			// The view name itself may hold a placeholder. It is resolved against the page's data
			// before being turned into a view id.
			if(PageUtils.containsDatePlaceholder(nameOfView)){
				nameOfView = PageUtils.resolveValue(this.page.getPageData(), nameOfView, null);
			}
			
			//First check on the view on same page
			view = this.page.findViewById(PageUtils.getViewId(nameOfView));
			//If view not found then check on Current Page
			if(view == null){
				// A second lookup on the current page finds views when the action's page is not
				// the one on screen.
				view = PageUtils.getCurrentPage().findViewById(PageUtils.getViewId(nameOfView));
			}
			//If view not found then check in Gadget Dialog
			if(view == null && MobGadget.gadgetDialog != null){
				view = MobGadget.gadgetDialog.findViewById(PageUtils.getViewId(nameOfView));
			}
			//If view not found then check in Radio Button Cache
			if(view == null && PageNavigator.radioButtonCache != null){
				// The cache is keyed by page name, compared case-insensitively. If the cache has
				// no keys, radioButtons stays null and the size() call below throws, which the
				// inner catch absorbs, leaving view null.
				for(String key : PageNavigator.radioButtonCache.keySet()){
					radioButtons = new ArrayList<MobRadioButton>();
					if(key.equalsIgnoreCase(this.page.getPageName())){
						radioButtons.addAll(PageNavigator.radioButtonCache.get(key));
						break;
					}
				}
				try{
					for(int x=0;x<radioButtons.size();x++){
						// The raw "name" entry is used here, not the resolved nameOfView. A button
						// whose group name matches it case-insensitively supplies the id, which is
						// then looked up on this.page.
						String mname=actionData.get("name").toString();
						if(radioButtons.get(x).getGroupName().equalsIgnoreCase(mname)){
							view=this.page.findViewById(radioButtons.get(x).getId());
							break;
						}
					}
				}catch(Exception e){
				}
			}
			
			//If view not found then check on Overlays
			if(view == null && this.page.pageOverlays != null){
				// Overlays are tried in the map's iteration order, and the first content area
				// holding the id wins. An exception from one overlay is printed and the loop moves
				// on to the next.
				for (Map.Entry<String, MobPageOverlay> entry : this.page.pageOverlays.entrySet()) {
					try {
						view = entry.getValue().getContentArea().findViewById(PageUtils.getViewId(nameOfView));
					}catch (Exception e) {
						e.printStackTrace();
					}
					if(view != null){
						break ;
					}
				}
			}
			
		}catch(Exception e){
			// Any exception during the whole search marks the runner invalid instead of escaping
			// the constructor.
			LogUtil.error(e);
			valid = false;
		}
		// This runs only if no exception occurred, so a missing view or missing action data also
		// marks the runner invalid.
		if(valid){
			if(view ==  null)
				valid = false ;
			if(this.actionData == null)
				valid = false ;
		}
	}
	//Helper functions
		private String toHex(String arg) {
		    // Encodes each byte of arg, in the platform default charset, as two lowercase hex
		    // digits with the high nibble first. For example, "AB" (bytes 0x41 0x42) becomes
		    // "4142", and an empty string stays empty.
		    char[] HEX_CHARS = "0123456789abcdef".toCharArray();
		    byte[] bytes = arg.getBytes();
		    char[] hexChars = new char[bytes.length * 2];
		    for ( int j = 0; j < bytes.length; j++ ) {
		        int v = bytes[j] & 0xFF;
		        hexChars[j * 2] = HEX_CHARS[v >>> 4];
		        hexChars[j * 2 + 1] = HEX_CHARS[v & 0x0F];
		    }
		    return new String(hexChars);
		}

		/**
		 * Reads the input two characters at a time and turns each pair into one char. For example,
		 * "4142" becomes "AB". A trailing odd character is ignored because the loop stops at
		 * length-1, so "414" gives "A". A non-hex character makes Character.digit return -1, and
		 * that value is used as it is.
		 */
		public static String fromHex(String hex) {
		    StringBuilder sb = new StringBuilder();
		    char[] hexData = hex.toCharArray();
		    for (int count = 0; count < hexData.length - 1; count += 2) {
		        int firstDigit = Character.digit(hexData[count], 16);
		        int lastDigit = Character.digit(hexData[count + 1], 16);
		        int decimal = firstDigit * 16 + lastDigit;
		        sb.append((char)decimal);
		    }
		    return sb.toString();
		}
		
	
	
	/**
	 * Drops the references to the action data, page and view, then passes the result through. It
	 * is called on almost every return path.
	 */
	private int finish(int result){
		actionData = null;
		page = null;
		view = null ;
		return result;
	}
	
	/*
	 * Function for appending value of viewName to the viewName.
	 * 
	 * */
	public int appendString(){
		if(!valid){
			return finish( -1 );
		}
		String appendValue = PageUtils.getFormValue(actionData,"value");
		// When a placeholder value comes with a "detectRecordsRow" object, that row is tried
		// first. A non-empty result replaces the raw value before the page-data resolution below.
		if(PageUtils.containsDatePlaceholder(PageUtils.getFormValue(actionData,"value")) && actionData.containsKey("detectRecordsRow")){
			String tempStr =  PageUtils.resolveValue((JsonObject)actionData.get("detectRecordsRow"), PageUtils.getFormValue(actionData,"value"),null);
			if(!tempStr.equalsIgnoreCase("")){
				appendValue = tempStr;
			}
		}
		// Resolution uses the current page's data, not this.page. Whatever is not resolved by the
		// row step is filled in from the screen being shown.
		String strValue = PageUtils.resolveValue(PageUtils.getCurrentPage().getPageData(), appendValue,null);
		
		if(strValue == null){
			return finish(-1);
		}
		LogUtil.info("AppendStringV1",""+view+" : "+strValue);
		// Dispatch uses the simple class name, so a subclass with a different name falls to -1.
		String type = view.getClass().getSimpleName();
		int appendResult = -1 ;
		if(type.equalsIgnoreCase("MobButton")){
			appendResult = ((MobButton)view).appendText(strValue,page);
		}else if(type.equalsIgnoreCase("MobLabelView")){
			appendResult = ((MobLabelView)view).appendText(strValue,page);
		}else if(type.equalsIgnoreCase("MobEditText")){
			appendResult = ((MobEditText)view).appendText(strValue,page);
		}else
			return finish(-1);
		
		return finish(appendResult);
	}
	
	
	/*
	 * Function for calculating the expression and updating the viewName with result.
	 * 
	 * */
	
	public int calculate(){
		if(!valid){
			return finish(-1);
		}
		String resultValue = null;
		LogUtil.debug("calculate" ,  "start : "+page.getPageID() +"."+PageUtils.getFormValue( actionData, "name")+" using raw formula : "+PageUtils.getFormValue( actionData, "value"));
		
		String strValue = PageUtils.getFormValue( actionData, "value") ;
		JsonObject actionObjectNow = page.getPageData() ;
		strValue = PageUtils.resolveValue(actionObjectNow,strValue,null);
		// This path returns -1 without calling finish, so the fields stay set.
		if(strValue == null){
			return -1 ;
		}
		
		LogUtil.debug("calculate" ,  "start : "+page.getPageID() +"."+PageUtils.getFormValue( actionData, "name")+" using new formula : "+strValue);
		
		// A formula ending in an operator is treated as zero
		if(strValue.length() > 0 && (strValue.charAt(strValue.length()-1)=='-' || strValue.charAt(strValue.length()-1)=='+' || strValue.charAt(strValue.length()-1)=='*' || strValue.charAt(strValue.length()-1)=='/')){
			strValue = "0" ;
		}
		
		// A placeholder left after the page-data pass is resolved against actionData itself.
		// Otherwise, PlaceholderResolver substitution is tried on it.
		if(PageUtils.containsDatePlaceholder(strValue)){
			strValue = PageUtils.resolveValue(actionData,strValue,null);
		}else if(PlaceholderResolver.isSubstitutable(strValue)){
			strValue = PlaceholderResolver.resolve(strValue, actionData);
		}
		
		// A formula the evaluator accepts takes the numeric path. Otherwise the resolved text
		// itself is written to the view and the page data.
		ConditionEvaluator conditionEvaluator = new ConditionEvaluator(strValue);
		if(conditionEvaluator.valid){
			// Any formula containing "/" keeps Double.toString output, except that scientific
			// notation with exponent -5 or lower is reformatted to at most five fraction digits,
			// and exponent -4 to four, rounding toward positive infinity. A large quotient such as
			// 1.0E10 gives i = -10 and stays in scientific form.
			if(strValue.contains("/")){
				try{
				resultValue = Double.toString(conditionEvaluator.getResult());
				String str = Double.toString(conditionEvaluator.getResult());
				String y,x;
					if(str.contains("E")){
						y = str;
						String[] f = str.split("E",2);
						int i = Integer.parseInt(f[1])*-1;
						if(i>4){
							double u = conditionEvaluator.getResult();
							BigDecimal b = BigDecimal.valueOf(u);
							DecimalFormat df = new DecimalFormat("#.#####");
							df.setRoundingMode(RoundingMode.CEILING);
							x = df.format(b);
							y = df.format(b);
							resultValue= y;
						}else if(i==4){
							double u = conditionEvaluator.getResult();
							BigDecimal b = BigDecimal.valueOf(u);
							DecimalFormat df = new DecimalFormat("#.####");
							df.setRoundingMode(RoundingMode.CEILING);
							x = df.format(b);
							y = df.format(b);
							resultValue= y;
						}
					}
				}catch(Exception e){
					
				}
			}else{
				// Whole finite results print without a fraction, so 6.0 becomes "6" through
				// longValue. Fractions and infinities use the Double string, so 2.5 stays "2.5".
				// NaN fails the floor comparison and prints as "NaN".
				Double v = new Double(conditionEvaluator.getResult());
				if(v == Math.floor(v) && !Double.isInfinite(v)){
					if(v % 1 == 0){
						resultValue = Long.toString(new Double(v).longValue()); 
					}else{
						resultValue = v + ""; 
					}
				}else{
					resultValue = v + ""; 
				}
			}
			
			// A NaN result, for example from 0/0, is stored as "0.0" instead.
			if(resultValue.equalsIgnoreCase("NaN")){
				resultValue = "0.0";
			}
			
			if((MobUIProperty.getViewProperties(view)) != null){
				 (MobUIProperty.getViewProperties(view)).resolveValue(page, resultValue) ;
			}
			
			LogUtil.debug("calculate" ,  "calculate update success : "+page.getPageID() +"."+PageUtils.getFormValue( actionData, "name")+" using value : "+strValue+" result : "+resultValue);
			
			// The numeric result is stored under the action's name both as updated page data and
			// as a system database entry.
			if(page != null){
				page.putUpdatedData(PageUtils.getFormValue( actionData, "name"), new StringValue(resultValue));
				page.addSystemDatabaseEntry(PageUtils.getFormValue( actionData, "name"),new StringValue(resultValue));
			}
			return finish(1);
		}else{
			// A formula that does not evaluate and is blank fails with -1 instead of clearing the
			// view.
			if(strValue.trim().equalsIgnoreCase("")){
				LogUtil.debug("calculate" ,  "calculate update failed : "+page.getPageID() +"."+PageUtils.getFormValue( actionData, "name")+" using value : "+strValue);
				return finish(-1);
			}
			if((MobUIProperty.getViewProperties(view)) != null){
				MobUIProperty.getViewProperties(view).resolveValue(page, strValue) ;
			}
			
			if(page != null){
				// Non-numeric text is stored only as updated data. No system database entry is
				// added, unlike the numeric branch.
				page.putUpdatedData(PageUtils.getFormValue( actionData, "name"), new StringValue(strValue));
			}
			return finish(1);
		}
	}
	
	/*
	 * Function for clearing the string from viewName
	 * 
	 * */
public int clearString(){
		
		if(!valid){
			return finish(-1);
		}
		String type = view.getClass().getSimpleName();
		// Only these five widget class names can be cleared. An empty StringValue is pushed
		// through the view's first property under the "clearStringV1" tag.
		if(type.equalsIgnoreCase("MobButton") || type.equalsIgnoreCase("MobEditText") || type.equalsIgnoreCase("MobLabelView") || type.equalsIgnoreCase("MobSearchBar") || type.equalsIgnoreCase("MobCalendarPicker")){
			return finish(MobUIProperty.applyFirstProperty(view, PageUtils.extractViewValue(view, new StringValue("")), page,"clearStringV1",null));
		}
		return finish(-1);
	}
	
	/*
	 * Function to get value from viewName
	 * 
	 * */
	public String getValue(){
		// This method does not check valid. It resolves "value" against the page's data, returns
		// null when the page is null, and clears the fields itself instead of using finish.
		String value = null;
		if(page != null){
			JsonObject actionObjectNow = page.getPageData();
			value = PageUtils.resolveValue(actionObjectNow, PageUtils.getFormValue( actionData, "value"),null);
		}
		page = null;
		actionData = null ;
		view = null;
		return value;
	}
	
	/*
	 * Function to resolve datePlaceholder of the viewName
	 * 
	 * */
	public String resolveValue(boolean rowClickPage){
		
		// Despite the variable name, this reads the "value" entry. Without a placeholder, it is
		// returned unchanged.
		String nameOfView = PageUtils.getFormValue( actionData, "value") ;
		if(PageUtils.containsDatePlaceholder(nameOfView)){
			JsonObject currentPageData ;
			// Row-click data is used only when the caller asks for it and the current page has
			// some. Otherwise this.page's data is used.
			if(nameOfView != null && rowClickPage && PageUtils.getCurrentPage().getRowClickPageData() != null ){
				currentPageData = PageUtils.getCurrentPage().getRowClickPageData();
			}else{
				currentPageData = page.getPageData();
				nameOfView = PageUtils.getFormValue( actionData, "value") ;
			}
			nameOfView = PageUtils.resolveValue(currentPageData, nameOfView,null);
		}			
		page = null;
		actionData = null ;
		view = null;
		return nameOfView ;
	}
	
	/*
	 * Function to set the DecodedText
	 * 
	 * */
	public int setDecodedText(){
		if(!valid){
			return finish(-1);
		}
		
		String type = view.getClass().getSimpleName();
		
		int result = -1;
	
		
		// Only edit texts and labels accept decoded text. The value is resolved and then
		// hex-decoded, so "4142" is written as "AB".
		if(type.equalsIgnoreCase("MobEditText")){
			String strValue = PageUtils.getFormValue(actionData,"value") ;
			if(PageUtils.containsDatePlaceholder(strValue)){
				strValue = PageUtils.resolveValue(page.getPageData(), strValue,null);
			}
			strValue = fromHex(strValue) ;
			if(strValue == null){
				return finish(-1);
			}else if(strValue.length() <= 0){
				// An empty decoded string counts as success but leaves the view untouched.
				result = 1 ;
			}else{
				result = MobUIProperty.applyFirstProperty(view, PageUtils.extractViewValue(view, new StringValue(strValue)), page, null, null);
			}
		}else if(type.equalsIgnoreCase("MobLabelView")){
			String strValue = PageUtils.getFormValue(actionData,"value") ;
			if(PageUtils.containsDatePlaceholder(strValue)){
				strValue = PageUtils.resolveValue(page.getPageData(), strValue,null);
			}
			strValue = fromHex(strValue) ;
			if(strValue == null){
				return finish(-1);
			}else if(strValue.length() <= 0){
				result = 1 ;
			}else{
				result = MobUIProperty.applyFirstProperty(view, PageUtils.extractViewValue(view, new StringValue(strValue)), page, null, null);
			}
		}else{
			return finish(-1);
		}
		
		return finish(result);
	}
	
	
	/*
	 * Function to remove the character from viewName
	 * 
	 * */
	public int removeCharacter(){
		
		if(!valid){
			return finish(-1);
		}
		
		String type = view.getClass().getSimpleName();
		
		// The trimmed text loses its last character, so "12 " becomes "1". An empty button returns
		// -1 without finish, while an empty edit text or label returns finish(1).
		if(type.equalsIgnoreCase("MobButton")){
			String str = ((TextView)view).getText().toString().trim();
			if(str == null){
				return finish(-1);
			}else if(str.length() <= 0){
				return -1;
			}else{
				return finish(MobUIProperty.applyFirstProperty(view, PageUtils.extractViewValue(view, new StringValue(str.substring(0, str.length()-1))),page,"removeCharacterV1",null));
			}
		}else if(type.equalsIgnoreCase("MobEditText")){
			String str = ((MobEditText)view).getText().toString().trim();
			if(str == null){
				return finish(-1);
			}else if(str.length() <= 0){
				return finish(1);
			}else{
				return finish(MobUIProperty.applyFirstProperty(view, PageUtils.extractViewValue(view, new StringValue(str.substring(0, str.length()-1))),page,"removeCharacterV1",null));
			}
		}else if(type.equalsIgnoreCase("MobLabelView")){
			// Labels keep their text in an inner textView, which is read here.
			String str = ((MobLabelView)view).textView.getText().toString().trim();
			if(str == null){
				return finish(-1);
			}else if(str.length() <= 0){
				return finish(1);
			}else{
				return finish(MobUIProperty.applyFirstProperty(view, PageUtils.extractViewValue(view, new StringValue(str.substring(0, str.length()-1))),page,"removeCharacterV1",null));
			}
		}
		
		
		return finish(-1);
	}

	
	
	/*
	 * Function to set value of viewName
	 * 
	 * */
	public int setMainValue(){
		int result = -1 ;
		 PageUtils pageUtils = new PageUtils();
		if(!valid){
			return finish(-1);
		}
		
		String strValue = "";
		
		// Values with the "@@REGEXP_LIKE" marker skip placeholder resolution. The other values are
		// resolved in order: row-click data while ActionMgr is loading, then page data. If the
		// string contains "''", the raw value is re-resolved from page data, which discards the
		// row-click result.
		if(PageUtils.getFormValue( actionData, "value") !=null && !PageUtils.getFormValue( actionData, "value").contains("@@REGEXP_LIKE")){
			strValue=PageUtils.getFormValue( actionData, "value");
		if(ActionMgr.getInstance().isLoading() == true && page.getRowClickPageData() != null && page.getRowClickPageData().size() > 0){
			strValue = PageUtils.resolveValue(page.getRowClickPageData(),strValue,null);
		}
		if(strValue.contains("''")){
			strValue = PageUtils.resolveValue(page.getPageData(),PageUtils.getFormValue( actionData, "value"),null);
		}
		strValue = PageUtils.resolveValue(page.getPageData(),strValue,null);
		
		// On a gadget page that is not current, the raw value is resolved against the current
		// page's data instead. Exceptions are ignored and keep the earlier result.
		if(!page.equals(PageUtils.getCurrentPage()) && page.getPageName().contains("gadget")){
			
			try{
				strValue = PageUtils.resolveValue(PageUtils.getCurrentPage().getPageData(),PageUtils.getFormValue( actionData, "value"),null);
			}catch(Exception e){
				
			}
		}
		}else if(PageUtils.getFormValue( actionData, "value")!= null){
			// The regex branch starts from the empty strValue and appends regexLike's output for
			// the raw value.
			strValue = strValue+pageUtils.regexLike(PageUtils.getFormValue( actionData, "value"));
			
		}
		
		// If the marker survives the first pass, regexLike is applied again to the trimmed string.
		if(strValue != null && strValue.contains("@@REGEXP_LIKE")){
			strValue = ""+pageUtils.regexLike(strValue.trim());
		}
		
		if(strValue != null && PlaceholderResolver.isSubstitutable(strValue)){
			strValue = PlaceholderResolver.resolve(strValue, actionData);
		}
		if(strValue == null){
			return finish(-1);
		}
		
		LogUtil.debug("setmainvalue3", "Start UI :"+page.getPageID() +"."+PageUtils.getFormValue( actionData, "name")+" new value : "+strValue);
		// Page data and the system database entry are updated before the view. A later failure in
		// applyFirstProperty still leaves the stored value in place.
		page.putUpdatedData(PageUtils.getFormValue( actionData, "name"), new StringValue(strValue));
		page.addSystemDatabaseEntry(PageUtils.getFormValue( actionData, "name"),new StringValue(strValue));
		
		result = MobUIProperty.applyFirstProperty(view, PageUtils.extractViewValue(view, new StringValue(strValue)), page, null, null);
		return finish(result);
	}
	
	/*
	 * Function to set parentData
	 * 
	 * */
	public int setParentData(){
		// The target view lies on the previous page in the navigator, found by "name". This method
		// ignores valid and the constructor's view, and uses its own local view instead.
		if(PageNavigator.getInstance().getCurrentNode().getPrevious() != null){
			PageNode parentPageNode = PageNavigator.getInstance().getCurrentNode().getPrevious();
			if(!actionData.containsKey("name")){
				return finish(-1);
			}
			String nameVal = PageUtils.getFormValue(actionData, "name");
			PageContext fromPage = PageUtils.findPageView(parentPageNode.getName());
			if(fromPage == null){
				return finish(-1);
			}
			View view = PageUtils.findViewOnPage(nameVal, fromPage);
			if(view == null){
				return finish(-1);
			}
			JsonObject data = null;
			// The data source is chosen by key. "fromName" copies another view's value. Otherwise
			// "value" is used, and if that key is absent, "refTargetObject" is used.
			if(!actionData.containsKey("fromName")){
				if(actionData.containsKey("value")){
					String value = PageUtils.getFormValue(actionData, "value");
					if(value == null){
						return finish(-1);
					}
					if(PageUtils.containsDatePlaceholder(value)){
						// A placeholder value is first tried as a view name. If no such view
						// exists, it is resolved against this.page's data and applied to the
						// target view.
						View sourceView = PageUtils.findViewOnPage(value, null);
						if(sourceView != null){
							data = PageUtils.extractViewValue(sourceView, null);
						}else{
							JsonObject currentPageData = PageUtils.getCurrentPage().getPageData() ;
							String currentPageType = PageUtils.getCurrentPage().getPageType();
							if(currentPageData == null){
								return finish(-1);
							}
							if(currentPageType.equalsIgnoreCase("DbTableViewList") || currentPageType.equalsIgnoreCase("DbTableView") 
									|| currentPageType.equalsIgnoreCase("RemoteTableViewList") || currentPageType.equalsIgnoreCase("RemoteTableView")
									|| currentPageType.equalsIgnoreCase("RemoteTableViewList") || currentPageType.equalsIgnoreCase("RemoteTableView")){
								String keys[] = currentPageData.keys();
								if(keys != null && keys.length > 0 && currentPageData.get(keys[0]) != null && currentPageData.get(keys[0]).getClass().equals(JsonObject.class) ){
									JsonObject tempData = (JsonObject)currentPageData.get(keys[0]);
								}
							}
							 
							String val = PageUtils.resolveValue(page.getPageData(),PageUtils.getFormValue(actionData, "value"),null);
							if(val == null){
								return finish(-1);
							}
							data = PageUtils.extractViewValue(view, new StringValue(val));
						}
					}else{
						value = PageUtils.getFormValue(actionData, "value");
						data = PageUtils.extractViewValue(view, new StringValue(value));
					}
				}else{
					// Without "value", the data comes from "refTargetObject". A non-placeholder
					// refTargetObject is applied as it stands.
					if(!actionData.containsKey("refTargetObject")){
						return finish(-1);
					}
					String value = PageUtils.getFormValue(actionData, "refTargetObject");
					if(value == null){
						return finish(-1);
					}
					if(PageUtils.containsDatePlaceholder(value)){
						View sourceView = PageUtils.findViewOnPage(value, null);
						if(sourceView != null){
							data = PageUtils.extractViewValue(sourceView, null);
						}else{
							JsonObject currentPageData = PageUtils.getCurrentPage().getPageData() ;
							String currentPageType = PageUtils.getCurrentPage().getPageType();
							if(currentPageData == null){
								return finish(-1);
							}
							if(currentPageType.equalsIgnoreCase("DbTableViewList") || currentPageType.equalsIgnoreCase("DbTableView") 
									|| currentPageType.equalsIgnoreCase("RemoteTableViewList") || currentPageType.equalsIgnoreCase("RemoteTableView")
									|| currentPageType.equalsIgnoreCase("RemoteTableViewList") || currentPageType.equalsIgnoreCase("RemoteTableView")){
								String keys[] = currentPageData.keys();
								// On table-style pages whose first entry is a nested object, that
								// object becomes the data searched for the key.
								if(keys != null && keys.length > 0 && currentPageData.get(keys[0]) != null && currentPageData.get(keys[0]).getClass().equals(JsonObject.class) ){
									JsonObject tempData = (JsonObject)currentPageData.get(keys[0]);
									currentPageData = tempData;
								}
							}
							// Brackets are removed to form the key, so "[city]" is looked up as
							// "city".
							String val = PageUtils.getFormValue(currentPageData, value.replace("[", "").replace("]", ""));
							if(val == null){
								return finish(-1);
							}
							StringValue str = new StringValue(val);
							// The found value is also written into the parent page's data under
							// the target name, before the view is updated.
							fromPage.putPageData(nameVal, str);
							data = PageUtils.extractViewValue(view, str);
						}
					}else{
						value = PageUtils.getFormValue(actionData, "refTargetObject");
						data = PageUtils.extractViewValue(view, new StringValue(value));
					}
				}
			}else{
				String fromName = PageUtils.getFormValue(actionData, "fromName");
				View fromView = PageUtils.findViewOnPage(fromName, null);
				if(fromView == null){
					return finish(-1);
				}
				data = PageUtils.extractViewValue(fromView, null);
			}
			// The data is applied with a null page and the "setParentDataV1" tag, whichever source
			// produced it.
			return finish(MobUIProperty.applyFirstProperty(view, data,null,"setParentDataV1",null));
		}
		return finish(-1);
	}
	
	/*
	 * Function to set the EncodedText
	 * 
	 * */
	public int setEncodedText(){
		if(!valid){
			return finish(-1);
		}
		
		String type = view.getClass().getSimpleName();
		
		int result = -1;
		
		// Encoding mirrors setDecodedText: "AB" is written as "4142". An empty value encodes to an
		// empty string, which returns 1 without updating the view.
		if(type.equalsIgnoreCase("MobEditText")){
			
			String strValue = PageUtils.getFormValue(actionData,"value") ;
			if(PageUtils.containsDatePlaceholder(strValue)){
				strValue = PageUtils.resolveValue(page.getPageData(), strValue,null);
			}
			strValue = toHex(strValue) ;
			if(strValue == null){
				return finish(-1);
			}else if(strValue.length() <= 0){
				result = 1 ;
			}else{
				result = MobUIProperty.applyFirstProperty(view, PageUtils.extractViewValue(view, new StringValue(strValue)), page, null, null);
			}
		}else if(type.equalsIgnoreCase("MobLabelView")){
			
			String strValue = PageUtils.getFormValue(actionData,"value") ;
			if(PageUtils.containsDatePlaceholder(strValue)){
				strValue = PageUtils.resolveValue(page.getPageData(), strValue,null);
			}
			strValue = toHex(strValue) ;
			if(strValue == null){
				return finish(-1);
			}else if(strValue.length() <= 0){
				result = 1 ;
			}else{
				result = MobUIProperty.applyFirstProperty(view, PageUtils.extractViewValue(view, new StringValue(strValue)), page, null, null);
			}
		}else{
			return finish(-1);
		}
		
		return finish(result);
	}
	
}
