/*
 * Builds an editable drop-down for a page: a layout holding an AutoCompleteTextView and an arrow
 * image, configured from a JSON definition. The constructor reads styling and the initial value,
 * then fills `items` with display texts and `valueMap` with stored-value-to-text pairs. The items
 * come from a fixed data array, a local database query, or a remote service call. Choosing or
 * typing a text looks up its key in `valueMap` and writes that key into the page data under
 * `fieldName`, or "" when nothing matches. Remote loads finish later in Volley callbacks, which
 * rebuild the adapter and reapply `initialValue`. `refreshItems` reloads the list with a new where
 * clause and sort.
 */
package com.beldevio.android.appexe.UIParts;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import model.ActionList;
import model.JsonObject;
import model.NumberValue;
import model.StringValue;
import properties.PropertyReader;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import app.sound.ImageLoader;
import app.state.PlaceholderResolver;
import app.state.ValueCallback;

import com.microsoft.intune.mam.client.widget.MAMRelativeLayout;
import com.beldevio.android.appexe.copperpayroll.R;
import com.beldevio.android.appexe.core.ActionMgr;
import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.CommServerProtocol.CommMgr;
import com.beldevio.android.appexe.core.CommServerProtocol.CommMgrUtil;
import com.beldevio.android.appexe.core.DbManager;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.pages.PageContext;
import com.beldevio.android.appexe.utils.EncodedTables;
import com.beldevio.android.appexe.utils.LogUtil;
import com.beldevio.android.appexe.utils.PinnedTrustManager;
import com.beldevio.android.appexe.utils.TokenFetcher;

import data.DataMap;

import http.HttpClient;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pages.ScreenAdapter;


import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

/**
 * Holds one list of display texts (`items`) and one multimap of key-to-text pairs (`valueMap`).
 * Every loader appends to both in the same order, and selection code relies on that order.
 */
public class MobEditableComboBox extends MAMRelativeLayout
{
	// Properties for Editable ComboBox
	private JsonObject						definition;					// Editable
															// combo box's
															// definition.
	private String						fieldName;					// Editable
															// field name
	private String						whereClause;				// where clause
															// for select
															// command
	private AutoCompleteTextView						input;						// Search Field
	private ImageView					arrowButton;				// Drop down
															// button.
	private ArrayList<String>			items;

	/**
	 * Assigned only by MyAdapterOLD.getRowView; setTypeFace styles whichever row view it last
	 * received.
	 */
	TextView							textView;

	private Context								context;

	DataMap 						state 					= new DataMap();
	/**
	 * Non-null only when setupVariable found a date placeholder in the "text" property;
	 * getVariable returns it.
	 */
	private PlaceholderResolver     variable;
	/**
	 * GET URL built by fetchRemoteItemsLegacy and read right after by its StringRequest.
	 */
	private URL requestUrl;
	/**
	 * Resolved initial text, matched against display texts to preselect an entry. applyStyle, the
	 * value listener and setPlaceHolderText also reassign it.
	 */
	String								initialValue;
	/**
	 * Key is the stored field value and value is the display text; ArrayListMultimap keeps
	 * insertion order and allows duplicate keys.
	 */
	private ListMultimap<String, String>					valueMap;
	String								emptyText				= new String();
	private PageContext					page;

	/**
	 * Filled by setActionProperties, which stores only the "OnSelect" entry.
	 */
	private HashMap<String, ActionList>	actions					= new HashMap<String, ActionList>();

	/**
	 * Set true early in the constructor; fireOnSelect runs the OnSelect actions only while it is
	 * true.
	 */
	boolean								ready					= false;

	/**
	 * Index into `items` kept as a string; "0" by default, or the definition's "SelectedIndex".
	 * MyAdapterOLD parses it to highlight a row.
	 */
	private String						selectedIndex			= "0";

	/**
	 * Display text of the current selection; "" means none, and only a non-empty value is written
	 * back into the input.
	 */
	private String						selectedValue			= "";
	String								defaultText				= "-";

	private int							backgroundColor;
	private int							borderColor;
	private int							borderWidth;
	private int							borderAlpha;
	private int							backgroundAlpha;
	private int							cornerRadius;

	/**
	 * Strings compared with "true"/"false" by MyAdapterOLD to pick bold, italic, bold-italic or
	 * normal.
	 */
	private String						fontWeight				= "false";
	private String						fontStyle				= "false";
	/**
	 * Applied to the input by setFontSize and to every drop-down row in
	 * MyAutoCompleteAdapter.getView.
	 */
	float								fontSize				= 12;
	/**
	 * As the code uses it, `fontStyle` holds the text color and `lineSpacing` holds the gravity
	 * flags passed to setGravity.
	 */
	private UIAttributes.Font								font;
	private String						fontName;

	private boolean						editable				= false;
	/**
	 * True while the page view is moved up for the keyboard; it stops a second shift until the
	 * hide branch resets it.
	 */
	private boolean						pageShifted				= false;
	private boolean						updating =true;
	private BaseProperties				baseProps;
	/**
	 * Replaced with a new MyAutoCompleteAdapter every time the list is rebuilt.
	 */
	private ArrayAdapter<String>		adapter;

	/**
	 * Once refreshItems sets this, loadItems uses `whereClause` as given, with no placeholder
	 * resolution and no ""-to-null conversion.
	 */
	private boolean						whereLiteral			= false;

	/**
	 * Order matters: the input must be inflated before setProperties sets its hint, setProperties
	 * must fill the colour and border fields before applyStyle reads them, and `font` must exist
	 * before the font scaling and text colour at the end.
	 */
	@SuppressLint("NewApi")
	public MobEditableComboBox(Context context, JsonObject definition,PageContext page)
	{
		super(context);
		this.context = context;
		this.definition = definition;
		this.page = page;
		baseProps = new BaseProperties(page);
		
		// Fills baseProps from the definition, including the frame later read for font scaling and
		// the keyboard page shift.
		MobUIProperty.loadBaseProperties(this.baseProps,definition,1);
		ready = true;
		
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflates the layout into this view; the input and arrow are looked up inside it next.
		mInflater.inflate(R.layout.spinner_editable, this);

		// The definition must hold a numeric "editable" entry, because it is cast to NumberValue
		// without a presence check.
		editable = ((NumberValue) definition.get("editable")).boolValue();
		input = (AutoCompleteTextView) findViewById(R.id.searchAutoComplete);
		// Sets only the filter variation flag as the input type.
		input.setInputType(InputType.TYPE_TEXT_VARIATION_FILTER);
		arrowButton = (ImageView) findViewById(R.id.imageView1);
		
		fieldName = PropertyReader.getName(definition);
		// The view id comes from PageUtils.getViewId for the field name.
		int pageId = PageUtils.getViewId(fieldName);
		this.setId(pageId);

		items = new ArrayList<String>();
		// Created before setProperties and loadItems because readFixedItems and queryLocalItems
		// write into it.
		valueMap = ArrayListMultimap.create();

		setProperties(definition);

		setupVariable(definition, page);
		
		MobUIProperty.applyViewProperties(this,definition,page);
		
		applyStyle(definition,page);
		
		baseProps.applyHiddenState(this,definition);

		fontName = "system";
		// A missing "font" object keeps these defaults, as applyStyle does.
		if(definition.containsKey("font") && ((JsonObject) definition.get("font")).containsKey("fontName"))
		{
			fontName = PageUtils.getFormValue((JsonObject) definition.get("font"), "fontName");
		}

		if(definition.containsKey("font") && ((JsonObject) definition.get("font")).containsKey("fontWeight"))
		{
			fontWeight = PageUtils.getFormValue((JsonObject) definition.get("font"), "fontWeight");
		}
		if(definition.containsKey("font") && ((JsonObject) definition.get("font")).containsKey("fontStyle"))
		{
			fontStyle = PageUtils.getFormValue((JsonObject) definition.get("font"), "fontStyle");
		}

		// Registered before items load; the listener looks items up when a value is later pushed
		// into baseProps.
		bindMainValueListener();

		// Returns null when the rows of a non-Mixed box come from a remote service. The list then stays the empty one
		// made above, and the response handler replaces it.
		ArrayList<String> tempList =loadItems(null);
		if(tempList!=null)
		{
			items = tempList;
		}

		// Database columns can yield null strings, and the adapter's filter calls toLowerCase on
		// every item, so nulls are removed first.
		items.removeAll(Collections.singleton(null));

		// The adapter copies `items` into its own original list here, so rows added to `items`
		// later show up only when a new adapter is built. That is why each loader creates one.
		adapter = new MyAutoCompleteAdapter(context,R.layout.spinner_editable_dropdown,R.id.textAutoComplete, items);
		input.setAdapter(adapter);
		
		// Picks the first exact, case-sensitive match. With no match, selectedValue stays "" and
		// selectedIndex keeps the value from applyStyle.
		if(initialValue!=null)
		{
			for(int j=0;j<items.size();j++)
			{
				if(initialValue.equals(items.get(j)))
				{
					selectedIndex = ""+j;
					selectedValue = initialValue;
					break;
				}
			}
		}

		// Focuses the input and opens the list 100 ms later through a Handler bound to the current
		// thread's looper, after the focus change has been handled.
		arrowButton.setOnClickListener(new View.OnClickListener()
		{
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v)
			{
				input.requestFocus();
				new Handler().postDelayed(new Runnable()
				{
					public void run()
					{
						MobEditableComboBox.this.input.showDropDown();
					}
				}, 100);
			}
		});

		input.setOnFocusChangeListener(new OnFocusChangeListener()
		{
			@SuppressWarnings("deprecation")
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				// Gaining focus shifts the page and shows the keyboard before opening the list;
				// losing it hides the keyboard and restores the page position.
				if(hasFocus)
				{
					setKeyboardVisible(true);
					new Handler().postDelayed(new Runnable()
					{
						public void run()
						{
							MobEditableComboBox.this.input.showDropDown();
						}
					}, 100);
				}
				else
				{
					setKeyboardVisible(false);
				}
			}
		});

		// Half a second after the list closes, the typed text is mapped to a key. A text matching
		// a display text (trimmed, case-insensitive) stores that key; anything else stores "".
		input.setOnDismissListener(new AutoCompleteTextView.OnDismissListener()
		{
			@Override
			public void onDismiss()
			{
				try
				{
					new Handler().postDelayed(new Runnable()
					{
						public void run()
						{
							LogUtil.debug("autoCompleteTextView", "DISMISS");
							if(input.getText()!=null)
							{
								updateValueFromText(input.getText().toString());
							}
						}
					}, 500);
				}
				catch(Exception e)
				{
					LogUtil.debug("MobEditableComboBox", e.getMessage());
				}
			}
		});
		
		input.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@SuppressLint("DefaultLocale")
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// `position` counts rows of the filtered list, so the text is looked up again in
				// the full `items` list.
				String object = parent.getItemAtPosition(position).toString();
				input.setText(object);
				input.setSelection(object.length());
				// indexOf returns the first duplicate: with items ["Red","Blue","Red"], either
				// "Red" row gives index 0.
				int selIndex = items.indexOf(object);
				selectedIndex = String.valueOf(selIndex);
				selectedValue = object;
				
				// Only a text found in `items` updates the page value, runs OnSelect and gadget
				// actions, and calls applyValue.
				if(selIndex >= 0 && items.size() > selIndex)
				{
					updateValueFromText(new StringValue(items.get(selIndex)).toString());

					fireOnSelect();
					if(MobGadget.gadgetEvents != null)
					{
						Set<String> gadgetKeys = MobGadget.gadgetEvents.keySet();
						for(String k : gadgetKeys)
						{
							// Gadget event keys are compared by the part before the first "$",
							// ignoring case; a key "city$change" runs for field "City".
							String [] splittedObject = k.split("\\$");
							if(fieldName.equalsIgnoreCase(splittedObject[0]))
							{
								for(ActionList al : MobGadget.gadgetEvents.get(k))
								{
									ActionMgr.getInstance().runActions(al, 2);
								}
							}
						}

					}

					// applyValue sets the text again and stores the key for this text in the page
					// data.
					applyValue(items.get(selIndex), page);
				}

				
				// Hides the keyboard, resets the page offset and clears focus once a row is
				// picked.
				setKeyboardVisible(false);
			}
		});

		setParentFocusChangeListener(input);

		// Scales the font to the frame height that loadBaseProperties filled.
		PageUtils.applyScaledFont(this,this.font,baseProps.getFrame().height,"");
		// Publishes the input text as it is at this point, before the preselected value is written
		// below.
		page.putPageData(fieldName, new StringValue(this.getText()));
		setTextPadding(definition);
		if(!selectedValue.equalsIgnoreCase(""))
		{
			// The false flag keeps AutoCompleteTextView from filtering, so setting the text does
			// not open the list.
			input.setText(selectedValue, false);
		}
		input.setTextColor(font.fontStyle);

	}

	/**
	 * Sends the "remoteselect" command as a GET whose query carries llcommand, ak, command and a
	 * JSON dataset (servicename, database, table, optional order and where). A successful answer
	 * replaces `items` with each row's display column and rebuilds the adapter. Keys in brackets
	 * are stripped: "[Name]" reads column "Name".
	 */
	private void fetchRemoteItemsLegacy(final String serviceName, final String tableName, final String where, final String order, final String displayKey, final String valueKey)
	{
		JsonObject js = new JsonObject();
		js.put("command", new StringValue("remoteselect"));

		final CommMgrUtil util = CommMgrUtil.getInstance();
		util.setContext(AppExeMain.getInstance());

		JsonObject jsonObject = new JsonObject();
		jsonObject.put("servicename", new StringValue(serviceName));
		jsonObject.put("database", new StringValue(util.getDbName()));
		jsonObject.put("table", new StringValue(tableName));

		if(order != null)
		{
			jsonObject.put("order", new StringValue(order));
		}

		String urlpost = "";
		
		// The where entry is left out when it is null, blank, or "NOT_USED" in any case.
		if(where != null && !where.equalsIgnoreCase("NOT_USED") && !where.trim().equalsIgnoreCase(""))
		{
			jsonObject.put("where", new StringValue(where));
		}

		ContentValues values = new ContentValues();
		values.put("llcommand", "sndmsg");
		// The access key comes from the "CommSettings" preferences, defaulting to "".
		values.put("ak", AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("ak", ""));
		values.put("command", ((StringValue) js.get("command")).toString());
		
		try
		{
			values.put("dataset", util.toJson(jsonObject).toString());
		}
		catch(JSONException e)
		{
			LogUtil.logException(e);
		}

		// Each pair is prepended with "&", and the first "&" is cut off below: "&a=1&b=2" becomes
		// "a=1&b=2". UTF-8 is always supported, so the catch is not expected to run.
		for(Object key : values.keySet())
		{
			try
			{
				urlpost = urlpost + "&" + URLEncoder.encode(key.toString(), "UTF-8") + "=" + URLEncoder.encode(values.get(key.toString()).toString(), "UTF-8");
			}
			catch(UnsupportedEncodingException e1)
			{

			}
		}
		try
		{
			// `values` always holds at least three pairs, so `urlpost` is never empty when
			// substring(1) runs.
			requestUrl = new URL(CommMgr.getInstance().llcommUrl + "?" + urlpost.substring(1, urlpost.length()));
		}
		catch(MalformedURLException e)
		{
			LogUtil.logException(e);
		}
		
		// A fresh queue for each call; both listeners stop it once an answer or error arrives.
		final RequestQueue queue = Volley.newRequestQueue(AppExeMain.getInstance().getApplicationContext());

		Request<String> stringRequest = new StringRequest(Request.Method.GET, requestUrl.toString(), 
				new Response.Listener<String>()
				{
					@Override
					public void onResponse(String response)
					{
						queue.stop();
						LogUtil.debug("Answer Of Combo RemoteSelect",response);
						// Clears the list the current adapter wraps before the new rows are added;
						// the error path leaves the list untouched.
						items.clear();
						try
						{
							JSONObject obj = new JSONObject(response);
							// Acts as a check: a reply without "ret" throws and lands in the catch
							// with the list left empty.
							obj.getString("ret");
							JSONObject jsobj = obj.getJSONObject("retdic");
							// The test is on the raw text, so a reply without "rows" leaves the
							// list empty and the adapter unchanged.
							if(response.contains("rows"))
							{
								JSONArray jsonArray = jsobj.getJSONArray("rows");
								LogUtil.debug("RemoteCombo",""+jsonArray);
								for(int i = 0; i < jsonArray.length(); i++)
								{
									try
									{
										JSONObject jsonObj = jsonArray.getJSONObject(i);
										// A row missing the display or value column throws and is
										// skipped by the inner catch.
										items.add(jsonObj.getString(displayKey.replace("[", "").replace("]", "")));
										valueMap.put(jsonObj.getString(valueKey.replace("[", "").replace("]", "")),jsonObj.getString(displayKey.replace("[", "").replace("]", "")));
									}
									catch(JSONException ex)
									{

									}
								}
								
								// A new adapter is needed because the old one filters from its own
								// copy taken when it was built.
								adapter = new MyAutoCompleteAdapter(AppExeMain.getInstance(), R.layout.spinner_editable_dropdown, R.id.textAutoComplete, items);
								input.setAdapter(adapter);
								
								if(initialValue != null)
								{
									for(int j = 0; j < items.size(); j++)
									{
										if(initialValue.equals(items.get(j)))
										{
											selectedIndex = ""+j;
											selectedValue = initialValue;
											break;
										}
									}
								}
								
								// The text is written only when initialValue matched one of the
								// new rows.
								if(!selectedValue.equalsIgnoreCase(""))
								{
									input.setText(selectedValue, false);
								}
								
							}
						}
						catch(Exception e)
						{
							LogUtil.logException(e);
						}
					}
				},
				new Response.ErrorListener()
				{
					@Override
					public void onErrorResponse(VolleyError error)
					{
						queue.stop();
						String errorString = "Unknown error";
						NetworkResponse response = error.networkResponse;
						// With no HTTP response, only the exact TimeoutError and NoConnectionError
						// classes get their own messages; any other kind stays "Unknown error".
						if(response == null)
						{
							if(error.getClass().equals(TimeoutError.class))
							{
								errorString = "Request timeout";
							}
							else if(error.getClass().equals(NoConnectionError.class))
							{
								errorString = "Failed to connect server";
							}
						}
						
						else
						{
							// The error body must be JSON with "status" and "message"; otherwise
							// the message stays "Unknown error". Codes other than 404, 401, 400
							// and 500 also keep it.
							String result = new String(response.data);
							try
							{
								JSONObject jsonObject = new JSONObject(result);
								String status = jsonObject.getString("status");
								String message = jsonObject.getString("message");
								
								LogUtil.debug("Error Status", status);
								LogUtil.debug("Error Message", message);
								
								if(response.statusCode == 404)
								{
									errorString = "Resource not found";
								}
								else if(response.statusCode == 401)
								{
									errorString = message + " Please login again";
								}
								else if(response.statusCode == 400)
								{
									errorString = message + " Check your inputs";
								}
								else if(response.statusCode == 500)
								{
									errorString = message + " Something is getting wrong";
								}
							}
							catch(JSONException e)
							{
								LogUtil.logException(e);
							}
						}
						
						LogUtil.info("Volley Error", errorString);
						LogUtil.logException(error);
					}
				});
        // 55-second timeout, one retry, backoff multiplier 1.0.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(55 * 1000,1, 1.0F));
        queue.add(stringRequest);

	}

	/**
	 * Registers OnSelect actions, resolves initialValue again, then builds the background from the
	 * colour, border and radius fields that setProperties filled. Nothing is drawn when neither
	 * alpha is positive.
	 */
	private void applyStyle(JsonObject definition,PageContext page)
	{
		
		// apply actions
		if(definition.containsKey("actions"))
			setActionProperties(((JsonObject) definition.get("actions")));
		
		if(definition.containsKey("fieldname"))
		{
			String name = PageUtils.getFormValue(definition, "fieldname");
			PageUtils.resolveValue(page.getPageData(), name, definition);
		}

		// Date placeholders resolve against the page data; otherwise a substitutable value
		// resolves with no definition context.
		if(definition.containsKey("initialValue"))
		{
			initialValue = PageUtils.getFormValue(definition, "initialValue");

			if(PageUtils.containsDatePlaceholder(initialValue))
			{
				initialValue = PageUtils.resolveValue(page.getPageData(), initialValue, definition);
			}
			else if(PlaceholderResolver.isSubstitutable(initialValue))
			{
				initialValue = PlaceholderResolver.resolve(initialValue, null);
			}
		}
		
		if(definition.containsKey("borderWeight"))
		{
			borderWidth = PropertyReader.getInt(definition, "borderWeight");
		}
		// `colorValues` is the corner radius scaled to the page frame. The border branches need a
		// positive borderWidth: the first needs borderAlpha > 0 and draws only the stroke, the
		// second needs backgroundAlpha > 0 and also fills the stroke layer with borderColor. With
		// no border, a positive radius gives a rounded fill, otherwise a plain colour.
		float colorValues = ScreenAdapter.getInstance().scaleHeightByFrame(cornerRadius,page.getFrame());
		// applying the properties for editanle combobox.
		if(borderAlpha > 0 && borderWidth > 0)
		{
			// fill color
			GradientDrawable colorDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]
			{ backgroundColor, backgroundColor, backgroundColor });
			// stroke color
			GradientDrawable strokeDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]
			{ 0, 0, 0 });
			GradientDrawable strokeDrawable1 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]
			{ 0, 0, 0 });
			colorDrawable.setCornerRadius(colorValues);
			strokeDrawable.setCornerRadius(colorValues);
			// stroke width
			strokeDrawable.setSize(borderWidth, borderWidth);
			strokeDrawable.setStroke(borderWidth, borderColor);

			// Stroke at the bottom, the fill inset by borderWidth on each side so the stroke ring
			// stays visible, and an empty layer on top.
			Drawable[] layers =
			{ strokeDrawable, new InsetDrawable(colorDrawable, borderWidth, borderWidth, borderWidth, borderWidth), strokeDrawable1 };
			// Padding equal to the border width keeps the child views inside the stroke.
			this.setPadding(borderWidth, borderWidth, borderWidth, borderWidth);
			// drawable of stroke and color
			@SuppressWarnings("deprecation")
			LayerDrawable drawable = new LayerDrawable(layers);
			ImageLoader.showOnUiThread(this,drawable);
		}
		else if(backgroundAlpha > 0 && borderWidth > 0)
		{
			// fill color
			GradientDrawable colorDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]
			{ backgroundColor, backgroundColor, backgroundColor });
			// stroke color
			GradientDrawable strokeDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]
			{ borderColor, borderColor, borderColor });
			GradientDrawable strokeDrawable1 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]
			{ 0, 0, 0 });
			colorDrawable.setCornerRadius(colorValues);
			strokeDrawable.setCornerRadius(colorValues);
			// stroke width
			strokeDrawable.setSize(borderWidth, borderWidth);
			strokeDrawable.setStroke(borderWidth, borderColor);

			Drawable[] layers =
			{ strokeDrawable, new InsetDrawable(colorDrawable, borderWidth, borderWidth, borderWidth, borderWidth), strokeDrawable1 };
			this.setPadding(borderWidth, borderWidth, borderWidth, borderWidth);
			// drawable of stroke and color
			@SuppressWarnings("deprecation")
			LayerDrawable drawable = new LayerDrawable(layers);
			ImageLoader.showOnUiThread(this,drawable);
		}
		else if(backgroundAlpha > 0 && borderWidth == 0)		
		{
		    GradientDrawable colorDrawable;
			if(colorValues > 0)
			{
				 colorDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]
				{ backgroundColor, backgroundColor, backgroundColor });
				
				colorDrawable.setCornerRadius(colorValues);
				ImageLoader.showOnUiThread(this,colorDrawable);
			}
			else 
			{
				
				this.setBackgroundColor(backgroundColor);
			}
		}

		// Read last; the constructor's preselect loop may overwrite it when initialValue matches
		// an item.
		if(definition.containsKey("SelectedIndex"))
			selectedIndex = PageUtils.getFormValue(definition, "SelectedIndex");
	}

	/**
	 * A pushed value that is null or not a String yields -1. Otherwise a copy of valueMap is
	 * walked in insertion order, counting j, until a display text matches the value (trimmed,
	 * case-insensitive); items[j] then becomes the selection. With entries (1→"Red"), (2→"Blue")
	 * and value "blue", j is 1 and selectedValue is items[1]. This relies on `items` and
	 * `valueMap` sharing one order. It returns 1 after applyValue.
	 */
	private void bindMainValueListener()
	{
		baseProps.setValueListener(new BaseProperties.mainValueListener()
		{
			@Override
			public int resolve(PageContext page, Object value)
			{

				if(value == null)
					return -1;
				String temp = null;

				try
				{
					temp = (String) value;
				}
				catch(Exception e)
				{
					return -1;
				}

				try
				{
					// Iterates a copy, so the it.remove() calls below change only the copy.
					Iterator it = ArrayListMultimap.create(valueMap).entries().iterator();

					int j = 0;
					while(it.hasNext())
					{
						Map.Entry e = (Map.Entry) it.next();
						if((e.getValue() != null) && (e.getValue().toString().trim().equalsIgnoreCase(temp)))
						{
							selectedIndex = "" + j;
							
							selectedValue = items.get(j);

							LogUtil.debug("Match Found", items.get(j));
							break;
						}
						else
						{
							it.remove();
							j++;
						}
					}
					// Stored even without a match, so a later remote reply can still preselect
					// this text.
					initialValue = temp;
				}
				catch(Exception e)
				{
				}

				if(!selectedValue.equalsIgnoreCase(""))
				{
					input.setText(selectedValue, false);
				}
				applyValue(temp, page);

				return 1;
			}
		});
	}

	/**
	 * Package-level static accessors expose the box's private state to other classes in this
	 * package.
	 */
	static String getFieldName(MobEditableComboBox box)
	{
		return box.fieldName;
	}

	static ArrayAdapter<String> getAdapter(MobEditableComboBox box)
	{
		return box.adapter;
	}

	static AutoCompleteTextView getInput(MobEditableComboBox box)
	{
		return box.input;
	}

	static ListMultimap<String, String> getValueMap(MobEditableComboBox box)
	{
		return box.valueMap;
	}

	static ArrayList<String> getItems(MobEditableComboBox box)
	{
		return box.items;
	}

	static String getSelectedValue(MobEditableComboBox box)
	{
		return box.selectedValue;
	}

	/**
	 * These setters change only the fields; they neither attach the adapter to the input nor
	 * update the shown text.
	 */
	static void setAdapter(MobEditableComboBox box, ArrayAdapter<String> adapter)
	{
		box.adapter = adapter;
	}

	static void setSelectedIndex(MobEditableComboBox box, String selectedIndex)
	{
		box.selectedIndex = selectedIndex;
	}

	static void setSelectedValue(MobEditableComboBox box, String selectedValue)
	{
		box.selectedValue = selectedValue;
	}

	// Runs the OnSelect actions, except for the first call before the box is ready.
	private void fireOnSelect()
	{
		if(ready)
		{
			if(actions != null && actions.containsKey("OnSelect"))
			{
				// Passes 2 as the mode, as the gadget event loop in the item click handler does.
				ActionMgr.getInstance().runActions(actions.get("OnSelect"), 2);
			}
		}
		else
		{
			ready = true;
		}
	}

	/**
	 * Keeps only the key spelled exactly "OnSelect"; other action keys are ignored, and the value
	 * must be an ActionList.
	 */
	private void setActionProperties(JsonObject jsObject)
	{
		Collection<String> keys = jsObject.keySet();
		for(String key : keys)
		{
			if(key.contentEquals("OnSelect"))
			{
				this.actions.put(key, (ActionList) jsObject.get(key));
			}
		}
	}

	
	void setParentFocusChangeListener(AutoCompleteTextView input2)
	{
		
	}

	/**
	 * Reads the hint, background, font, border and corner radius from the definition into fields.
	 * It needs `input` and `page` set, because it calls setHint and may resolve placeholders
	 * against the page data.
	 */
	private void setProperties(JsonObject definition)
	{
		boolean intvalue= false;
		if(definition.containsKey("initialValue"))
		{
			intvalue = true;
			initialValue = PageUtils.getFormValue(definition, "initialValue");

			if(PageUtils.containsDatePlaceholder(initialValue))
			{
				initialValue = PageUtils.resolveValue(page.getPageData(), initialValue, definition);
			}
			else if(PlaceholderResolver.isSubstitutable(initialValue))
			{
				initialValue = PlaceholderResolver.resolve(initialValue, null);
			}

			// A null or blank resolved initial value counts as absent, so the placeholder hint is
			// shown: initialValue "  " still shows it.
			if(initialValue == null|| initialValue.trim().equalsIgnoreCase(""))
			{
				intvalue = false;
			}
		}
		
		if(definition.containsKey("placeholder") && (intvalue == false))
		{
			try
			{
				String	hello = ((StringValue) definition.get("placeholder")).toString();
				if(hello != null)
				{
					input.setHint(hello);
				}

			}catch(Exception e)
			{
				e.printStackTrace();

			}
		}
		
		// For background color.
		if(definition.containsKey("backgroundColor"))
		{

			// A "backgroundColor" object must carry a numeric "alpha" entry.
			backgroundAlpha = ((NumberValue) ((JsonObject) definition.get("backgroundColor")).get("alpha")).intValue();
			backgroundColor = PropertyReader.getBackgroundColor(definition, 0);

		}

		// font info.
		if(definition.containsKey("font"))
		{
			font = PageUtils.parseFont((JsonObject) definition.get("font"));

			// Set valign if it exists
			if(definition.containsKey("verticalAlignment"))
			{
				// The vertical alignment is parsed into gravity flags, with fontFamily passed in;
				// without it the value is 3, matching the no-font default below.
				font.lineSpacing = PageUtils.parseGravityFlags(PageUtils.getFormValue(definition, "verticalAlignment"), font.fontFamily);
			}
			else
			{
				font.lineSpacing = 3;
			}
		}
		else
		{
			// Defaults when no "font" object is given: size 12 and black text.
			font = new UIAttributes.Font();
			font.fontName = "normal";
			font.fontSize = 12;
			font.fontFamily = "center";
			font.lineSpacing = 3;
			font.fontStyle = Color.BLACK;
		}

		// Border width.
		if(definition.containsKey("borderWeight"))
		{
			borderWidth = PropertyReader.getInt(definition, "borderWeight");
		}

		// Border color.
		if(definition.containsKey("borderColor"))
		{

			// borderAlpha comes from the "alpha" of the "borderColor" object.
			borderAlpha = PropertyReader.getInt((JsonObject) definition.get("borderColor"), "alpha");
			borderColor = PropertyReader.getBorderColor(definition, 0);

		}
		
		if(definition.containsKey("cornerRadius"))
		{
			cornerRadius = PropertyReader.getInt(definition, "cornerRadius");
		}
	}

	/**
	 * Builds the item list for type "Fixed", "DB" or "Mixed". Mixed puts the fixed items first and
	 * then the database rows. It returns null when the rows of a non-Mixed box are fetched from a remote service.
	 */
	private ArrayList<String> loadItems(String filter)
	{
		ArrayList<String> items = new ArrayList<String>();
		// A missing "type" becomes the text "null", which matches no branch, so an empty list is
		// returned.
		String comboBoxType = "" + ((StringValue) definition.get("type"));
		
		boolean mixedFlag = false;
		if(comboBoxType.equalsIgnoreCase("Mixed"))
		{
			mixedFlag = true;
		}
		
		if(comboBoxType.equalsIgnoreCase("Fixed")||comboBoxType.equalsIgnoreCase("Mixed"))
		{
			// readFixedItems clears valueMap first, so for Mixed the fixed pairs come before the
			// database rows.
			items = readFixedItems(definition);
		}

		if(comboBoxType.equalsIgnoreCase("DB") || comboBoxType.equalsIgnoreCase("Mixed"))
		{
			String tablename = "";
			String displayText = "";
			String fieldname = "";
			String where = "";

			if(definition.containsKey("tablename"))
			{
				tablename = ((StringValue) definition.get("tablename")).toString();
			}

			if(definition.containsKey("displayText"))
			{
				displayText = ((StringValue) definition.get("displayText")).toString();
			}

			if(definition.containsKey("fieldname"))
			{
				fieldname = ((StringValue) definition.get("fieldname")).toString();
			}
			
			// Without the literal flag, a non-empty `whereClause` from refreshItems wins over the
			// definition's "where". Date placeholders resolve when page data exists, and ""
			// becomes null, meaning no filter. With the flag set, `whereClause` is passed
			// unchanged, even null or "".
			if(!whereLiteral)
			{
				if(whereClause != null && !whereClause.equalsIgnoreCase(""))
				{
					where = whereClause;
					if(PageUtils.containsDatePlaceholder(where))
					{
						if(page.getPageData() != null)
							where = PageUtils.resolveValue(page.getPageData(), where, null);
					}
					
				}
				else if(definition.containsKey("where"))
				{
					where = ((StringValue) definition.get("where")).toString();

					if(PageUtils.containsDatePlaceholder(where))
					{
						if(page.getPageData() != null)
							where = PageUtils.resolveValue(page.getPageData(), where, null);
					}
				}
				
				if(where.equalsIgnoreCase(""))
				{
					where = null;
				}
			}
			else
			{
				where = whereClause;
			}
			
			// A string "sort" is read as text; if the cast fails, the catch reads it as a
			// NumberValue.
			String sort = "";
			try
			{
				if(definition.containsKey("sort"))
				{
					sort = ((StringValue) definition.get("sort")).toString();
					
					if(PageUtils.containsDatePlaceholder(sort))
					{
						if(page.getPageData() != null)
							sort = PageUtils.resolveValue(page.getPageData(), sort, null);
					}
					if(sort.equalsIgnoreCase(""))
					{
						sort = null;
					}
				}
			}
		    catch(Exception e)
		    {
		    	sort = ((NumberValue) definition.get("sort")).toString();
		    	
		    	if(PageUtils.containsDatePlaceholder(sort))
				{
					if(page.getPageData() != null)
						sort = PageUtils.resolveValue(page.getPageData(), sort, null);
				}
		    	
		    	if(sort.equalsIgnoreCase(""))
				{
					sort = null;
				}
		    }
			
			// Despite its name, `filter` ends up as the ORDER BY value: a non-empty resolved
			// filter replaces sort. Example: sort "name" and filter "age DESC" give "age DESC"; an
			// empty filter keeps "name".
			if(filter != null && !filter.equalsIgnoreCase(""))
			{
				try
				{
					String resolvedFilter = filter;
					if(PageUtils.containsDatePlaceholder(filter))
					{
						if(page.getPageData() != null)
						{
							resolvedFilter = PageUtils.resolveValue(page.getPageData(), filter, null);
						}
						
					}
					
					if(!resolvedFilter.equalsIgnoreCase(""))
					{
						sort = resolvedFilter;
					}
					filter = sort;
				}
			    catch(Exception e)
			    {
			    	if(PageUtils.containsDatePlaceholder(filter))
					{
						if(page.getPageData() != null)
							filter = PageUtils.resolveValue(page.getPageData(), filter, null);
					}
			    	
			    	if(filter.equalsIgnoreCase(""))
					{
						filter = sort;
					}
			    }
			}
			else
			{
				filter = sort;
			}
			
			//Include filter in sort
			sort = filter;
			
			// A where clause of "null=0" means nothing is loaded from the database.
			if(where != null && where.equalsIgnoreCase("null=0"))
				return items;

			// A ServiceName sends the query to the remote service. The result arrives later, so
			// null is returned and the caller keeps its current list; Mixed returns its fixed items.
			if(definition.containsKey("ServiceName"))
			{
				String serviceName = ((StringValue) definition.get("ServiceName")).toString();
				
				// Release versions of "4.0" and later use the form POST; older ones use the legacy
				// GET.
				if (CommMgr.compareVersions(CommMgr.releaseVersion, "4.0") >= 0)
				{
					String jwtToken = null;
					// A token is fetched only when hasExternalStorage is set; otherwise the
					// request carries no jwt-token parameter.
					if (AppExeMain.hasExternalStorage)
						jwtToken = TokenFetcher.getToken();
					fetchRemoteItems(serviceName, tablename, where, sort, displayText, fieldname, mixedFlag, jwtToken);
				}
				else
					fetchRemoteItemsLegacy(serviceName, tablename, where, sort, displayText, fieldname);

				// For Mixed, the fixed items read above are returned, and the response appends to them.
				if(!mixedFlag)
					items = null;
			}
			else
			{
				// Mixed appends the database rows to the fixed items and passes append=true, so
				// the fixed pairs stay in valueMap; DB replaces the list.
				if(comboBoxType.equalsIgnoreCase("Mixed"))
				{
					ArrayList<String> localItems = queryLocalItems(tablename, where, displayText,fieldname,sort,true);
					items.addAll(localItems);
				}
				else
				{
					items = queryLocalItems(tablename, where, displayText,fieldname,sort,false);
				}
			}

		}

		return items;

	}

	/**
	 * Queries the table with the given where and order. If DbManager throws IllegalStateException,
	 * it is initialised with the app context and queried once more. Each row adds one display text
	 * and one key-to-text pair; rows that throw are logged and skipped. When both attempts fail
	 * the cursor is null and an empty list is returned.
	 */
	@SuppressLint("Range")
	private ArrayList<String> queryLocalItems(String tablename, String where, String displayText, String fieldname,String sort,boolean append)
	{
		ArrayList<String> items = new ArrayList<String>();
		Cursor cursor = null;
		
		try
		{
			DbManager dbNew = DbManager.getInstance();
			cursor = dbNew.query(tablename, null, where, null, null, null, sort);
		}
		catch(IllegalStateException e)
		{
			try
			{
				DbManager db = DbManager.getInstance();
				db.init(AppMgr.getInstance().getContext());
				cursor = db.query(tablename, null, where, null, null, null, sort);
			}
			catch(Exception e1)
			{
				LogUtil.debug("localdb", "localDatabaseSelect " + "SELECT " + "* FROM " + tablename + " WHERE " + where + " " + "' result " + "CRASHED");
				LogUtil.logException(e1);
			}
			
		}
		
		// Without append, valueMap is emptied so it holds only the rows read here.
		if(!append)
		{
			items.clear();
			valueMap.clear();
		}
		
		if((cursor != null) && (cursor.getCount() > 0))
		{
			String value = "";
			cursor.moveToFirst();
			do
			{
				try
				{
					// A single bracketed column such as "[Name]" splits into two parts and reads
					// that column directly.
					String[] parts = displayText.split("\\[");
					if(parts.length == 2)
					{

						items.add(cursor.getString(cursor.getColumnIndex(displayText.replace("[", "").replace("]", ""))));
						valueMap.put(cursor.getString(cursor.getColumnIndex(fieldname.replace("[", "").replace("]", ""))),cursor.getString(cursor.getColumnIndex(displayText.replace("[", "").replace("]", ""))));
					}
					else
					{
						// Several columns are joined with spaces: "[first] [last]" splits into "",
						// "first] ", "last]" and yields, for example, "Ann Lee". A text with no
						// brackets reads no column and gives "".
						ArrayList<String> columnValues = new ArrayList<String>();
						
						columnValues.clear();
						for(int i = 1; i < parts.length; i++)
						{
							columnValues.add(cursor.getString(cursor.getColumnIndex((parts[i].trim()).replace("]", ""))));
						}
						value = TextUtils.join(" ", columnValues);

						items.add(value);
						valueMap.put(cursor.getString(cursor.getColumnIndex(fieldname.replace("[", "").replace("]", ""))),value);
					}
				}
				catch(Exception e)
				{
					LogUtil.logException(e);
					
				}
			}
			while(cursor.moveToNext());
		}
		// Closed whenever a query produced a cursor, including an empty one.
		if(cursor != null)
			cursor.close();

		return items;
	}

	/**
	 * Reads the definition's "dataarray", which Fixed and Mixed boxes must have. Each entry's
	 * "text" is resolved, placeholders first with the definition and then date placeholders
	 * against page data; an absent text gives "". Entries without "fieldvalue" and entries that
	 * throw are skipped.
	 */
	private ArrayList<String> readFixedItems(JsonObject definition)
	{
		ArrayList<String> items = new ArrayList<String>();
		items.clear();
		valueMap.clear();
		ActionList dataArray = (ActionList) definition.get("dataarray");

		for(int i = 0; i < dataArray.size(); i++)
		{
			try
			{
				JsonObject dataObject = (JsonObject) dataArray.get(i);
				
				String defaultLabel = "";
				if(dataObject != null && dataObject.containsKey("text"))
					defaultLabel = dataObject.get("text").toString();
				
				if(defaultLabel != null && PlaceholderResolver.isSubstitutable(defaultLabel))
				{
					defaultLabel = PlaceholderResolver.resolve(defaultLabel, definition);
				}

				else if(defaultLabel != null && PageUtils.containsDatePlaceholder(defaultLabel))
				{
					defaultLabel = PageUtils.resolveValue(page.getPageData(), defaultLabel, null);
				}

				if(dataObject.get("fieldvalue") != null)
				{
					items.add(defaultLabel);
					// The key is the string form of "fieldvalue", paired with the resolved label.
					valueMap.put(dataObject.get("fieldvalue") + "", defaultLabel);
				}
			}
			catch(Exception ex)
			{
			}

		}
		return items;
	}

	private void setupVariable(JsonObject definition,PageContext page)
    {
        String value = PageUtils.getFormValue(definition,"text");
        
        // Only a "text" holding a date placeholder registers a page variable mapping, and its
        // resolver pushes each new value through applyValue.
        if(value!=null&&PageUtils.containsDatePlaceholder(value))
        {
            page.addVariableMapping(PageUtils.getFormValue(definition,"name"), value);
            ValueCallback callback = new ValueCallback(){
            	
                @Override
                public void onValue(String newValue) { applyValue(newValue,MobEditableComboBox.this.page); }};
            
		    this.variable = new PlaceholderResolver(value,callback);      
        }
    }
	/**
	 * Sends the "remoteselect" command as a form POST over a TLSv1.2 context, with the form fields
	 * passed through HttpClient.encryptParams. Display text for each row comes from
	 * resolveTemplate, so it can join several columns. Mixed appends to the fixed items; other
	 * types replace them.
	 */
	private void fetchRemoteItems(final String serviceName, final String tableName, String where, final String order, final String displayKey, final String valueKey, final boolean isMixed, final String jwtToken)
	{
		final String valueField = valueKey.replace("[", "").replace("]", "");
		JsonObject js = new JsonObject();
		js.put("command", new StringValue("remoteselect"));

		final CommMgrUtil util = CommMgrUtil.getInstance();
		util.setContext(AppExeMain.getInstance());

		JsonObject jsonObject = new JsonObject();
		jsonObject.put("servicename", new StringValue(serviceName));
		jsonObject.put("database", new StringValue(util.getDbName()));
		jsonObject.put("table", new StringValue(tableName));

		if(order != null)
		{
			jsonObject.put("order", new StringValue(order));
		}
		
		if(where != null && !where.equalsIgnoreCase("NOT_USED") && !where.trim().equalsIgnoreCase(""))
		{
			jsonObject.put("where", new StringValue(where));
		}

		SSLSocketFactory sf;
		
		try
		{
			// The TLSv1.2 context uses only the PinnedTrustManager built from
			// EncodedTables.keyChunks. If that setup fails, sf is null.
			TrustManager[] trustManager =  new TrustManager[] {new PinnedTrustManager(EncodedTables.keyChunks)};
			
			try
			{
				SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
				sslContext.init(null, trustManager, null);
				sf = sslContext.getSocketFactory();
			}
			catch(NoSuchAlgorithmException | KeyManagementException e)
			{
				LogUtil.logException(e);
				sf = null;
			}
			
			// A null factory leaves HurlStack on the default socket factory.
			final RequestQueue queue = Volley.newRequestQueue(AppExeMain.getInstance().getApplicationContext(), new HurlStack(null,sf));

			// The URL is llcommUrl followed by "post", plus "?jwt-token=<token>" when a token was
			// given.
			Request<String> stringRequest = new StringRequest(Request.Method.POST, CommMgr.getInstance().llcommUrl + ("post") + (jwtToken != null?("?jwt-token=" + jwtToken):""), new Response.Listener<String>()
			{
				@Override
				public void onResponse(String response)
				{
					queue.stop();
					LogUtil.debug("Answer Of Combo RemoteSelect", response);
					// Mixed keeps the fixed items and pairs already loaded and appends the remote
					// rows after them.
					if(!isMixed)
					{
						items.clear();
						valueMap.clear();
					}

					ArrayList<String> fieldValues = new ArrayList<String>();
					ArrayList<String> displayTexts = new ArrayList<String>();

					try
					{
						JSONObject obj = new JSONObject(response);
						obj.getString("ret");
						JSONObject jsobj = obj.getJSONObject("retdic");
						if(response.contains("rows"))
						{
							JSONArray jsonArray = jsobj.getJSONArray("rows");
							LogUtil.debug("RemoteCombo", "" + jsonArray);
							for(int i = 0; i < jsonArray.length(); i++)
							{
								try
								{
									JSONObject jsonObj = jsonArray.getJSONObject(i);

									String data = resolveTemplate(displayKey, jsonObj);
									
									items.add(data);
									valueMap.put(jsonObj.getString(valueKey.replace("[", "").replace("]", "")),data);
									
									if(jsonObj.has(valueField))
									{
										fieldValues.add(jsonObj.getString(valueField));
									}
									displayTexts.add(data);
								}
								catch(JSONException ex)
								{

								}
							}

							adapter = new MyAutoCompleteAdapter(AppExeMain.getInstance(), R.layout.spinner_editable_dropdown, R.id.textAutoComplete, items);
							input.setTextColor(font.fontStyle);
							input.setAdapter(adapter);
							
							// Only this reply's rows are compared, ignoring case, so j counts
							// positions among the remote rows.
							if(initialValue != null)
							{
								selectedValue = "";
								for(int j = 0; j < displayTexts.size(); j++)
								{
									if(initialValue.equalsIgnoreCase(displayTexts.get(j)))
									{
										selectedIndex = ""+j;
										selectedValue = initialValue;
										break;
									}
								}
							}

							// With no match, the text is cleared and applyValue("") stores "" for
							// the field.
							if(!selectedValue.equalsIgnoreCase(""))
							{
								input.setText(selectedValue, false);
							}
							else 
							{
								input.setText("", false);
								applyValue("", page);	
							}
						}
					}
					catch(Exception e)
					{
						LogUtil.logException(e);
					}
				}
			}, new Response.ErrorListener()
			{
				@Override
				public void onErrorResponse(VolleyError error)
				{
					queue.stop();
					String errorString = "Unknown error";
					NetworkResponse response = error.networkResponse;
					if(response == null)
					{
						if(error.getClass().equals(TimeoutError.class))
						{
							errorString = "Request timeout";
						}
						else if(error.getClass().equals(NoConnectionError.class))
						{
							errorString = "Failed to connect server";
						}
					}
					else
					{
						String result = new String(response.data);
						try
						{
							JSONObject jsonObject = new JSONObject(result);
							String status = jsonObject.getString("status");
							String message = jsonObject.getString("message");
							
							LogUtil.debug("Error Status", status);
							LogUtil.debug("Error Message", message);
							
							if(response.statusCode == 404)
							{
								errorString = "Resource not found";
							}
							else if(response.statusCode == 401)
							{
								errorString = message + " Please login again";
							}
							else if(response.statusCode == 400)
							{
								errorString = message + " Check your inputs";
							}
							else if(response.statusCode == 500)
							{
								errorString = message + " Something is getting wrong";
							}
						}
						catch(JSONException e)
						{
							LogUtil.logException(e);
						}
					}
					
					LogUtil.info("Volley Error", errorString);
					
					LogUtil.logException(error);
					
					// On failure, a Mixed box with fixed items still gets an adapter over them;
					// other types keep their previous adapter.
					if(isMixed && items != null && !items.isEmpty())
					{
						adapter = new MyAutoCompleteAdapter(AppExeMain.getInstance(), R.layout.spinner_editable_dropdown, R.id.textAutoComplete, items);
						input.setTextColor(font.fontStyle);
						input.setAdapter(adapter);
					}
				}
			})
			{
				// Volley encodes the map from getParams as the body of this POST.
				@Override
				public String getBodyContentType()
				{
					return "application/x-www-form-urlencoded";
				}

				@Override
				protected Map<String, String> getParams() throws AuthFailureError
				{
					Map<String, String> postParams = new HashMap<String, String>();
					postParams.put("llcommand", "sndmsg");
					postParams.put("ak", AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("ak", ""));
					postParams.put("command", ((StringValue) js.get("command")).toString());
					// Adds the app version from "versionApp", os "android", and project_id from
					// "projectid", each defaulting to "".
					postParams.put("version", AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("versionApp", ""));
					postParams.put("os", "android");

					try
					{
						postParams.put("dataset", util.toJson(jsonObject).toString());
					}
					catch(JSONException e)
					{
						LogUtil.logException(e);
						
					}

					String org = AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("projectid", "");
					postParams.put("project_id", org);
					
					// The map returned by encryptParams, not postParams, is what Volley sends.
					Map<String, String> modifiedParams = HttpClient.getInstance().encryptParams(postParams);

					// Only the parameter names are logged; the values carry the access key.
					LogUtil.debug("Remote select payload",""+(modifiedParams != null ? modifiedParams.keySet() : null));
					return modifiedParams;
				}

			};

			// No caching, a 55-second timeout and no retries.
			stringRequest.setShouldCache(false);
			stringRequest.setRetryPolicy(new DefaultRetryPolicy(55 * 1000, 0, 1.0F));
			queue.add(stringRequest);
		}
		catch (Exception e) {
			LogUtil.logException(e);
		}
	}

	/**
	 * Refresh list items data. This function cleans up existing values and load
	 * fresh values from remote or local DB.
	 */
	public int refreshItems(String whereClause, String filter)
	{
		// The literal flag makes loadItems use this where clause verbatim; the filter argument
		// becomes the sort order.
		this.whereClause = whereClause;
		this.updating = true;
		this.whereLiteral = true;
		
		// A remote source returns null here; the old adapter is notified below, and the response
		// callback rebuilds the list later.
		ArrayList<String> tempList = loadItems(filter);
		if(tempList != null)
		{
			items = tempList;
			items.removeAll(Collections.singleton(null));
			// A non-empty new list resets the stored field value to "" on the current page.
			if(items.size() > 0)
			{
				PageUtils.getCurrentPage().putPageData(fieldName, new StringValue(""));
			}
			
			MyAutoCompleteAdapter adapter = new MyAutoCompleteAdapter(AppExeMain.getInstance(), R.layout.spinner_editable_dropdown, R.id.textAutoComplete, items);
			this.adapter = adapter;
			input.setAdapter(adapter);
		}
		
		this.adapter.notifyDataSetChanged();

		return 1;
	}

	public int applyValue(String value, PageContext page)
	{
		// `value` must be non-null because it is trimmed first; placeholders are resolved next,
		// then the text is translated.
		String text = value.trim();
		if(text != null && PlaceholderResolver.isSubstitutable(text))
		{
			text = PlaceholderResolver.resolve(text, definition);
		}

		else if(text != null && PageUtils.containsDatePlaceholder(text))
		{
			text = PageUtils.resolveValue(page.getPageData(), text, null);
		}
		
		String displayText = AppMgr.getInstance().translate(text);

		baseProps.setLabel(displayText);
		
		// Plain setText on an AutoCompleteTextView runs the filter for the new text.
		input.setText(displayText);

		// With a null page, only the label and input change.
		if(page != null)
		{
			String Item_Value = null;

			boolean dataNotMatched = false;
			// Stores the key of the first entry whose display text equals the translated text,
			// ignoring case but not trimming. With (US→"United States") and value " United States
			// ", key "US" is stored when translation leaves the text unchanged.
			for(Map.Entry<String, String> e : valueMap.entries())
			{
				try
				{					
					if((e.getValue() != null) && (e.getValue().toString().equalsIgnoreCase(displayText)))
					{
						if((displayText != null) && (!displayText.equalsIgnoreCase("")))
						{
							Item_Value = e.getKey().toString();
							dataNotMatched = true;

							// The old updated entry is removed before the new key is stored.
							page.removeUpdatedData(fieldName);
							page.putPageData(fieldName, new StringValue(Item_Value));

							break;
						}
					}
				}
				catch(Exception f)
				{

				}
			}

			if(!dataNotMatched)
			{
				LogUtil.debug("dataOfItem", ""+valueMap.size());
				page.putPageData(fieldName, new StringValue(""));
			}
			
		}

		return 1;
	}

	public BaseProperties getBaseProperties()
	{
		return baseProps;
	}

	public String getText()
	{
		return "" + input.getText().toString();
	}

	public PlaceholderResolver getVariable()
    { return variable; }

	/**
	 * Like applyValue but with no UI change: the display text is trimmed before the
	 * case-insensitive compare, and the stored key is trimmed. An empty value never matches, so ""
	 * is stored.
	 */
	void updateValueFromText(String value)
	{
		
		if(page != null)
		{
			//Loop through the values in the datamap and check for the value with text. If text is found, then get the corresponding key for that value.
			//Assign this key as the corresponding value of this control.
			String Item_Value = null;
			boolean notPresent = false;

			for(Map.Entry<String, String> e : valueMap.entries() )
			{
				try
				{
					if((e.getValue() != null) && (e.getValue().toString().trim().equalsIgnoreCase(value)))
					{
						if((value != null) && (!value.equalsIgnoreCase("")))
						{
							Item_Value = e.getKey().toString();
							notPresent = true;

							page.removeUpdatedData(fieldName);
							page.putPageData(fieldName, new StringValue((Item_Value).trim()));
							break;
						}
					}
				}
				catch(Exception f)
				{

				}
			}

			if(!notPresent)
			{
				LogUtil.debug("dataOfItem", ""+valueMap.size());
				page.putPageData(fieldName, new StringValue(""));
			}
		}
	}

	public void setFontColor(int color)
	{
		
	}

	public void setFontSize(float size)
	{
		// Row views pick up the new size through the adapter's getView on their next bind.
		fontSize = size;
		input.setTextSize(size);
	}

	public void setPlaceHolderText(final String hint)
	{
		boolean existFlag = false;
		// Checks the raw, unresolved "initialValue" and assigns that raw text back to
		// initialValue.
		if(definition.containsKey("initialValue"))
		{
			initialValue = PageUtils.getFormValue(definition, "initialValue");
			
			if(initialValue == null|| initialValue.trim().equalsIgnoreCase(""))
			{
				existFlag = false;
			}
			else 
			{
				existFlag = true;
			}
		}


		
		if(hint!=null && (existFlag == false))
		{
			// Ten milliseconds later the text is cleared and the hint set, only when there is no
			// non-blank initial value.
			new Handler().postDelayed(new Runnable()
			{
				public void run()
				{
					input.setText("");


					input.setHint(hint);
				}

			}, 10);
		}
	}

	public void setTextPadding(JsonObject definition)
	{
		// Starts from the "padding" object, then lets MobGadget entries override each side. The
		// three MobGadget lists are read as parallel lists: same index, same entry. Each value
		// must parse as an integer, or parseInt throws.
		if(definition.containsKey("padding"))
		{
			String top = "0";
			String left = "0";
			String right = "0";
			String bottom = "0";

			JsonObject padObject = (JsonObject) definition.get("padding");

			final String pad_right = PageUtils.getFormValue(padObject, "right");
			final String pad_left = PageUtils.getFormValue(padObject, "left");
			final String pad_top = PageUtils.getFormValue(padObject, "top");
			final String pad_bottom = PageUtils.getFormValue(padObject, "bottom");
			
			top = pad_top;
			left = pad_left;
			right = pad_right;
			bottom = pad_bottom;
			
			ScreenAdapter screenAdapter = ScreenAdapter.getInstance();
			int width = screenAdapter.getScreenWidth();
			int height = screenAdapter.getScreenHeight();
			
			// An entry applies when its name, after date placeholder resolution, equals fieldName
			// ignoring case and its property is "padding.top", "padding.left", "padding.right" or
			// "padding.bottom".
			if(MobGadget.objectNames!=null)
			{
				for (int item =0;item<MobGadget.objectNames.size();item++)
				{
					 String objName = MobGadget.objectNames.get(item);
					 if(PageUtils.containsDatePlaceholder(objName))
					 {
						 objName = PageUtils.resolveValue(page.getPageData(), objName, null);
					 }
					 
					 if(fieldName.equalsIgnoreCase(objName))
					 {
						 if ( "padding.top".equalsIgnoreCase(MobGadget.objectProperties.get(item)))
						 {
							 top = MobGadget.objectValues.get(item);
						 }
						 if ( "padding.left".equalsIgnoreCase(MobGadget.objectProperties.get(item)))
						 {
							 left = MobGadget.objectValues.get(item);
						 }
						 if ( "padding.right".equalsIgnoreCase(MobGadget.objectProperties.get(item)))
						 {
							 right = MobGadget.objectValues.get(item);
						 }
						 if ( "padding.bottom".equalsIgnoreCase(MobGadget.objectProperties.get(item)))
						 {
							 bottom = MobGadget.objectValues.get(item);
						 }
					 }
				}
			}
			// Padding is scaled up on larger screens.
			int topPaddingVal = 0;
			int bottomPaddingVal = 0;
			int rightPaddingVal = 0;
			int leftPaddingVal = 0;
			
			// Screens at least 1000 by 1700 triple each side, at least 600 by 1000 double it, and
			// others use it as given; top "4" on a 1080 by 1920 screen gives 12.
			if(width >= 1000 && height >= 1700)
			{
				topPaddingVal = Integer.parseInt(top)*3;
				leftPaddingVal = Integer.parseInt(left)*3;
				rightPaddingVal = Integer.parseInt(right)*3;
				bottomPaddingVal = Integer.parseInt(bottom)*3;
			}
			else if(width >= 600 && height >= 1000)
			{
				topPaddingVal = Integer.parseInt(top)*2;
				leftPaddingVal = Integer.parseInt(left)*2;
				rightPaddingVal = Integer.parseInt(right)*2;
				bottomPaddingVal = Integer.parseInt(bottom)*2;
			}
			else
			{
				topPaddingVal = Integer.parseInt(top);
				leftPaddingVal = Integer.parseInt(left);
				rightPaddingVal = Integer.parseInt(right);
				bottomPaddingVal = Integer.parseInt(bottom);
			}
			input.setPadding(leftPaddingVal, topPaddingVal, rightPaddingVal, bottomPaddingVal);
		}
	}

	public void setTypeFace(int style)
	{
		PageUtils util = new PageUtils();
		// Applies the typeface for fontName and style to the row TextView that MyAdapterOLD last
		// stored.
		textView.setTypeface(util.getTypeface(fontName,style),style);
	}

	/**
	 * Replaces each "[column]" with that column's value from the row and keeps the text around it.
	 * "[first] - [last]" with Ann and Lee splits into "", "first] - ", "last]" and gives "Ann -
	 * Lee". A missing column drops its whole part, including the text after it, and the result is
	 * trimmed.
	 */
	String resolveTemplate(String template, JSONObject jsonObject)
	{
		String data = "";

		String[] parts = template.split("\\[");
		
		for(int k = 0; k < parts.length; k++)
		{
			if(parts[k].indexOf("]") > -1)
			{
				String fName = parts[k].substring(0, parts[k].indexOf("]"));
				try
				{
					if(jsonObject.has(fName))
					{
						data = data + (jsonObject.getString(fName) + parts[k].substring(parts[k].indexOf("]") + 1));
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				data = data + (parts[k]);
			}
		}
		return data.trim();
	}
	
	void setKeyboardVisible(boolean init)
	{	
		int offset = baseProps.getFrame().posX;
		int frame2Ybase = baseProps.getFrame().posY;
		
		float pageMov =0;
		
			
		// Only a box placed below y=200 moves the page: posY 650 puts the page view at -450, which
		// brings the box to y=200. pageShifted prevents shifting again.
		if(init)
		{
			if(input!=null && !pageShifted)
			{	
				if(frame2Ybase>200)
				{
					pageShifted=true;
					PageUtils.getCurrentPage().getPageView().setY(init ? 200 - frame2Ybase : pageMov);
				}
			}
			
			try
			{
				if(input!=null )
				{
					InputMethodManager imm = (InputMethodManager) AppExeMain.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(input,InputMethodManager.SHOW_IMPLICIT);
				}
			}
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
		else
		{
			// While the list is closed, the app-wide hide is used; while it shows, the keyboard is
			// hidden through this input's window token.
			if(input!=null && !input.isPopupShowing())
			{
				AppMgr.getInstance().hideKeyboard();
			}
			else
			{
				if(input==null)
					return;

				try
				{
					InputMethodManager imm = (InputMethodManager)  AppExeMain.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE); 
					imm.hideSoftInputFromWindow(input.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					
				}
				catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
			// The page is always put back at y=0 on hide, whether or not it was shifted.
			pageShifted=false;
	        PageUtils.getCurrentPage().getPageView().setY(0);
			
			// Clearing focus on a focused input fires the focus listener's lost-focus branch once
			// more.
			input.clearFocus();
			
		}
		
	}

	/**
	 * Keeps two lists: `items`, the currently shown rows, and `originalItems`, the full set
	 * filtered from. Rows match when they contain the typed text anywhere, not only at the start,
	 * ignoring case in the default locale. Typing "an" keeps "Annie" and "Diana".
	 */
	public class MyAutoCompleteAdapter extends ArrayAdapter<String>
	{
		private ArrayFilter			filter;
		private ArrayList<String>	items;
		private ArrayList<String>	originalItems;
		
		public MyAutoCompleteAdapter(Context context, int complextView, int resourceId, List<String> items)
		{
			super(context, complextView, resourceId, items);

			// The list passed in must be an ArrayList, because it is cast.
			this.items = (ArrayList<String>) items;
			// A snapshot: rows added to the outer list afterwards are not seen by the filter.
			this.originalItems = new ArrayList<String>(this.items);
			
		}
		
		private ArrayList<String> getOriginalItems()
		{
			return originalItems;
		}
		
		private ArrayList<String> getItems()
		{
			return items;
		}
		
		private void setOriginalItems(ArrayList<String> originalItems)
		{
			this.originalItems = originalItems;
		}
		
		private void setItems(ArrayList<String> items)
		{
			this.items = items;
		}

		@Override
		public String getItem(int position)
		{
			return items.get(position);
		}
		
		@Override
		public int getCount()
		{
			return items.size();
		}
		
		@Override
		public Filter getFilter()
		{
			if(filter == null) 
            {
				filter = new ArrayFilter();
            }
            
			return filter;
		}
		
		/**
		 * Every row the list asks for, drop-down rows included, gets the box's font size, text
		 * colour and gravity.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = super.getView(position, convertView, parent);
			TextView tv = (TextView) view;
			tv.setTextSize(fontSize);
			tv.setTextColor(font.fontStyle);
			tv.setGravity(font.lineSpacing);
			return view;
		}

	    private class ArrayFilter extends Filter 
	    {
			@Override
			protected FilterResults performFiltering(CharSequence prefix) 
			{
				FilterResults results = new FilterResults();
	            
				// Filters from a copy of the shown rows only if no original list has been set.
				if(getOriginalItems() == null) 
	            { 
					setOriginalItems(new ArrayList<String>(getItems())); 
	            }
				
	            if (prefix == null || prefix.length() == 0) 
	            {
	                ArrayList<String> list = new ArrayList<String>(getOriginalItems());
	                results.values = list;
	                results.count = list.size();
	            } 
	            else
	            {
	                String prefixString = prefix.toString().toLowerCase();
	                ArrayList<String> originalItems = getOriginalItems();
	                final int count = originalItems.size();
	                ArrayList<String> newItems = new ArrayList<String>(count);

	                for (int i = 0; i < count; i++) 
	                {
	                    final String tempItem = originalItems.get(i);
	                    if (tempItem.toLowerCase().contains(prefixString)) 
	                    {
	                        newItems.add(tempItem);
	                    }
	                }

	                results.values = newItems;
	                results.count = newItems.size();
	            }

	            return results;
	        }

			@SuppressLint("DefaultLocale")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) 
			{
	            //noinspection unchecked
	            if (results.values != null) 
	            {
	                // publishResults swaps the shown rows for the filter result, or an empty list
	                // when it is null, and notifies the list view.
	                setItems((ArrayList<String>) results.values);
	            } 
	            else 
	            {
	            	setItems(new ArrayList<String>());
	            }
	            
	            @SuppressWarnings("unused")
				int count = results.count;
	            
	            notifyDataSetChanged();
			}
	    }

	}
	
	/**
	 * Builds rows from the owner's `items` using the spinner_row layout. The owner must be set
	 * before any row is requested.
	 */
	public class MyAdapterOLD extends ArrayAdapter<String> 
	{
		MobEditableComboBox owner;

        public View getRowView(int position, View convertView, ViewGroup parent, 
                boolean inflateDropDownView) 
        {           
            LayoutInflater inflater = (LayoutInflater)AppExeMain.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            
            View rowView = inflater.inflate(R.layout.spinner_row, parent, false);
            
            try
            {
            	owner.textView = (TextView) rowView.findViewById(R.id.textView1);
        		owner.textView.setText(owner.items.get(position));
        		owner.textView.setTextSize(owner.fontSize);
        		owner.textView.setTextColor(owner.font.fontStyle);
        		owner.textView.setGravity(owner.font.lineSpacing);
        		
        		// In drop-down rows, the row at the owner's selectedIndex gets a gray background;
        		// every other row is transparent.
        		if(inflateDropDownView && (Integer.valueOf(owner.selectedIndex) == position))
                {
                    rowView.setBackgroundColor(Color.GRAY);
                }
                else
                {
                    rowView.setBackgroundColor(Color.TRANSPARENT);
                }
        		
        		
        		// fontWeight and fontStyle map to bold, italic, bold-italic or normal; strings
        		// other than "true"/"false" leave the typeface unchanged.
        		if(owner.fontWeight.equalsIgnoreCase("true") && owner.fontStyle.equalsIgnoreCase("false"))
        		{
        			owner.setTypeFace(Typeface.BOLD);//Bold
        		}
        		else if(owner.fontWeight.equalsIgnoreCase("false") && owner.fontStyle.equalsIgnoreCase("true"))
        		{
        			owner.setTypeFace(Typeface.ITALIC);//Italic
        		}
        		else if(owner.fontWeight.equalsIgnoreCase("true") && owner.fontStyle.equalsIgnoreCase("true"))
        		{
        			owner.setTypeFace(Typeface.BOLD_ITALIC);//Bold & Italic 
        		}
        		else if(owner.fontWeight.equalsIgnoreCase("false") && owner.fontStyle.equalsIgnoreCase("false"))
        		{
        			owner.setTypeFace(Typeface.NORMAL);//Normal
        		}
            }
        	catch (Exception e) 
        	{
        		LogUtil.debug("MobEditableComboBox error", e.getMessage());
        	}
         
            return rowView;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) 
        {
        	return getRowView(position, convertView, parent, true);// The parameter inflateDropDownView tells whether the row view is made for the dropdown.
        	
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) 
        {
        	return getRowView(position, convertView, parent, false);
        }

        protected MyAdapterOLD()
        {
            super(null, 0);
        }
	}
    
}
