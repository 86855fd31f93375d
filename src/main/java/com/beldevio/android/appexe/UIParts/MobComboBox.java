/*
 * Shows a Spinner whose entries come from the JSON properties: fixed "dataarray" entries, local
 * database rows, or rows fetched through Volley, with "Mixed" appending table rows to the fixed
 * entries. items holds the display texts the adapter shows, and valueMap maps stored values to
 * them, so a selection writes the stored value into the page data under the component name. While
 * a remote load runs, requestItems queues further reloads; each response handler clears the flags
 * and calls processNextRequest, which replays the queue and then runs actions held in EntryCache.
 * Programmatic selections set suppressSelect so the listener skips the resulting callback.
 */
package com.beldevio.android.appexe.UIParts;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.beldevio.android.appexe.Actions.ActionExecutor;
import com.beldevio.android.appexe.copperpayroll.R;
import com.beldevio.android.appexe.core.ActionMgr;
import com.beldevio.android.appexe.core.EntryCache;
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

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import properties.PropertyReader;
import model.ActionList;
import model.JsonObject;
import model.NumberValue;
import model.StringValue;
import pages.ScreenAdapter;
import http.HttpClient;
import app.state.PlaceholderResolver;
import app.state.ValueCallback;
import app.sound.ImageLoader;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MobComboBox extends LinearLayout {

	/**
	 * Row text view most recently inflated by MyAdapter.createRowView; setTypeFace styles this
	 * view, so it is null until the adapter has built a row.
	 */
	TextView textView;
	private Spinner spinner;
	/**
	 * Built over the items list itself, so edits to items followed by notifyDataSetChanged change
	 * what the spinner shows without a new adapter.
	 */
	private ArrayAdapter<String> adapter;

	/**
	 * At most one progress dialog is tracked: showProgressDialog dismisses any showing one before
	 * making a new one, and dismissProgress clears the field.
	 */
	private ProgressDialog progressDialog;
	private Context context;

	// Item reloads requested while a remote load is still running
	private Queue<HashMap<String, Object>> pendingRequests;

	private PageContext page;
	private JsonObject properties;
	/**
	 * suppressSelect is a one-shot flag: it is set before a programmatic setAdapter or
	 * setSelection, and the next onItemSelected call clears it instead of running onSelectIndex.
	 * remoteLoaded is true from the moment loadItems sends a remote request until a response
	 * handler resets it; requestItems queues calls made in that window.
	 */
	private boolean showDialog, suppressSelect, ready, remoteLoaded;
	private String fontName, selectedValue;
	private HashMap<String, ActionList> actions = new HashMap<String, ActionList>();
	/**
	 * Display texts in spinner order, with the placeholder at index 0 while it is shown; the
	 * adapter shares this list.
	 */
	private ArrayList<String> items;
	/**
	 * Stored value (the fieldname column or a fixed entry's "fieldvalue") to display text; a
	 * multimap, so repeated keys keep every text.
	 */
	private ListMultimap<String, String> valueMap;
	private int cornerRadius;
	/**
	 * Spinner position kept as a string and parsed wherever it is used; the drop-down highlights
	 * the row at this position.
	 */
	private String selectedIndex = "0";
	/**
	 * Border width in pixels; applyBorderAndBackground sets it to 1 for a rounded background with
	 * no border, which also stops applyBackground from replacing that drawable.
	 */
	private int borderWeight;
	private float backgroundAlpha;
	private UIAttributes.Font font;
	private int borderAlpha;
	private int borderColor;
	private int backgroundColor;

	/**
	 * Set only by requestItems, together with whereOverride, after which loadItems uses this
	 * clause instead of the "where" property.
	 */
	private String whereClause;

	/**
	 * Text shown at position 0 until a real entry is chosen; applyInitialValue reads it only when
	 * the initial value matches no loaded item.
	 */
	private String placeholder;

	private String dataType;

	private String componentName;
	private BaseProperties baseProperties;

	private URL remoteUrl;
	private boolean placeholderRemoved;

	private PlaceholderResolver variable;
	private String fontWeight = "false";
	private String fontStyle = "false";
	float fontSize = 12;

	/**
	 * Updated by findMatchingChar with the first character of the last match; starts as "-".
	 */
	String matchedChar = "-";

	private FrameLayout spinnerContainer;

	/**
	 * Selections from the user and from the spinner itself arrive here; a pending suppressSelect
	 * is consumed so programmatic changes don't run the selection logic a second time.
	 */
	public AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
								   int position, long id) {
			if (getComponentName(MobComboBox.this).equalsIgnoreCase("ComboBox_house_area")) {
				System.out.println("MobComboBox.MobComboBox");
			}

			if (isSuppressSelect(MobComboBox.this)) {
				setSuppressSelect(MobComboBox.this, false);
			} else {
				onSelectIndex(String.valueOf(position));
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	/**
	 * selectionPending is raised when a load begins and lowered once a selection has been applied
	 * or a remote request has failed.
	 */
	private boolean selectionPending = true;
	private boolean whereOverride = false;
	private boolean pendingSuccessAction = false;
	private boolean firstLoad = true;
	private boolean loadComplete = true;
	private boolean dialogUiSettled = false;
	/**
	 * Raised by requestItems for remote calls and lowered by every remote response handler and by
	 * processNextRequest when the queue is empty; while raised, the main value listener parks
	 * incoming values in the page data.
	 */
	private boolean remoteInFlight = false;

	/**
	 * Reloads the items with a new where clause and sort order. Returns 1 when the load finished
	 * synchronously or there is nothing to wait for, 3 when a remote load was started and the
	 * calling action has success actions, and -2 when an earlier remote load is still running and
	 * this call was queued. For example a second call made before the first POST answers returns
	 * -2 and is replayed with the same arguments after that answer is handled.
	 */
	public int requestItems(String where, String order, JsonObject originalAction, boolean isRemoteCall) {

		if (getComponentName(MobComboBox.this).equalsIgnoreCase("ComboBox_house_area")) {
			System.out.println("MobComboBox.MobComboBox");
		}

		if (isRemoteCall) {
			// Value updates arriving while this flag is set are kept in the page
			// data; held actions run once the request queue has drained.
			remoteInFlight = true;
		}

		// remoteLoaded still true means a request sent by loadItems has not been answered yet; the
		// else branch queues this call.
		if (remoteLoaded == false) {
			loadComplete = false;
			this.whereClause = where;
			selectionPending = true;
			// whereOverride makes loadItems use this where clause instead of the "where" property
			// on this and every later load.
			whereOverride = true;
			// Old entries are dropped before loading; for a remote load the response handler fills
			// these same lists.
			if (items != null) {
				items.clear();
			}
			if (valueMap != null) {
				valueMap.clear();
			}
			// Returns null when a remote request was sent, since the rows arrive later in a
			// response handler.
			ArrayList<String> loadedItems = loadItems(order);

			if (loadedItems != null) {

				items = loadedItems;
				// Null display texts are dropped so the adapter and the placeholder check never
				// see them.
				items.removeAll(Collections.singleton(null));
				if (items.size() > 0) {
					// Writes the stored value of the first real entry into the page data before
					// the placeholder is put in front of it.
					bindValueToPage(page, items.get(0).toString());
				}

				if (items != null && placeholder != null) {
					items.add(0, placeholder);
				}

				// The adapter swap below triggers a selection callback; this flag makes the
				// listener swallow it.
				suppressSelect = true;
				adapter = new MyAdapter(AppExeMain.getInstance(), R.layout.spinner_row, R.id.textView1, items);
				spinner.setAdapter(adapter);

				// Posted through a Handler with zero delay so the refresh runs after this method
				// has returned.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						adapter.notifyDataSetChanged();
					}
				}, 0);

				return 1;
			} else {
				try {
					// Only a remote call whose action has a non-empty "success" list shows the
					// progress dialog and returns 3; the response handler, or the error handler
					// through pendingSuccessAction, dismisses it.
					if (isRemoteCall) {
						if (originalAction != null
								&& originalAction.containsKey("actions") == true
								&& originalAction.get("actions") != null
								&& ((JsonObject) originalAction.get("actions")).containsKey("success") == true
								&& ((JsonObject) originalAction.get("actions")).get("success") != null
								&& ((ActionList) ((JsonObject) originalAction.get("actions")).get("success")).size() > 0) {

							pendingSuccessAction = true;
							showProgressDialog();
							Thread.currentThread();
							Thread.sleep(1000);
							return 3;
						}
					}
				} catch (Exception ex) {
					LogUtil.debug("MobComboBox", ex.getMessage());
				}

				return 1;
			}

		} else {
			// Queued calls keep every argument so processNextRequest can replay them unchanged, in
			// arrival order.
			HashMap<String, Object> pendingRequest = new HashMap<>();
			pendingRequest.put("where", where);
			pendingRequest.put("remoteOrder", order);
			pendingRequest.put("originalAction", originalAction);
			pendingRequest.put("isRemoteCall", isRemoteCall);

			pendingRequests.add(pendingRequest);

			return -2;
		}

	}

	/**
	 * Builds the view from its properties in a fixed order: styling values are parsed before the
	 * drawables are made, the initial value and actions are read before items load, and the
	 * placeholder is decided after the items exist. Local and fixed items get their adapter here;
	 * for DB or Mixed combos with a "ServiceName" the adapter, listener and selection are set in
	 * the remote response handler instead.
	 */
	@SuppressLint("NewApi")
	public MobComboBox(Context c, JsonObject inputProperty, PageContext page, boolean showDialog) {

		super(c);

		context = c;
		this.showDialog = showDialog;

		// Created before loadItems can start a remote request, since the response handlers end in
		// processNextRequest, which reads this queue.
		pendingRequests = new LinkedList<>();
		loadComplete = false;

		properties = inputProperty;

		this.page = page;
		this.baseProperties = new BaseProperties(page);
		MobUIProperty.loadBaseProperties(baseProperties, inputProperty, 1);

		final LayoutInflater comboFactory = (LayoutInflater) c
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		comboFactory.inflate(R.layout.spinner, this);

		spinner = (Spinner) findViewById(R.id.spinner1);
		spinnerContainer = (FrameLayout) findViewById(R.id.spinnerContainer);

		componentName = PropertyReader.getName(inputProperty);
		setId(PageUtils.getViewId(componentName));

		try {
			// Clears actions already held in EntryCache under the page-component key, so
			// executeHeldAction only runs those held after this combo was created.
			EntryCache.getInstance().removeWaiting(this.page.getPageName() + "-" + componentName);
		} catch (Exception ex) {
			LogUtil.debug("SMV-Clear",ex.getMessage());
		}

		LogUtil.debug("COMBO-CREATE-START",""+componentName);

		items = new ArrayList<String>();

		valueMap = ArrayListMultimap.create();
		// Parsed before applyBorderAndBackground, which builds its drawables from the colors,
		// border width and corner radius read here.
		setProperties(inputProperty);

		// A bindable text is linked to a page variable.
		setupTextVariable(inputProperty, page);

		MobUIProperty.applyViewProperties(MobComboBox.this, inputProperty,
				page);

		// Besides the drawables this also reads the OnSelect actions, initialValue and the
		// "SelectedIndex" property.
		applyBorderAndBackground(inputProperty, page);

		baseProperties.applyHiddenState(this, inputProperty);

		// Runs after applyBorderAndBackground so a border weight changed there is seen here.
		applyBackground();


		fontName = "system";

		if (inputProperty.containsKey("font") && ((JsonObject) inputProperty.get("font")).containsKey("fontName")) {
			fontName = PageUtils.getFormValue(((JsonObject) inputProperty.get("font")),
					"fontName");

		}
		if (inputProperty.containsKey("font") && ((JsonObject) inputProperty.get("font")).containsKey("fontWeight")) {
			fontWeight = PageUtils.getFormValue(((JsonObject) inputProperty.get("font")),
					"fontWeight");

		}
		if (inputProperty.containsKey("font") && ((JsonObject) inputProperty.get("font")).containsKey("fontStyle")) {
			fontStyle = PageUtils.getFormValue(((JsonObject) inputProperty.get("font")),
					"fontStyle");

		}

		if (componentName.equalsIgnoreCase("ComboBox_house_area")) {
			System.out.println("MobComboBox.MobComboBox");
		}

		registerMainValueListener();

		PageUtils.applyScaledFont(this, font,
				baseProperties.getFrame().height, "");

		// Items come from fixed data, the local DB or, asynchronously, a remote service
		ArrayList<String> array = loadItems(null);
		// A null result means a remote request is pending; items then keeps what loadItems added
		// to it, which is the fixed entries of a Mixed combo.
		if (array != null) {
			items = array;
		}

		items.removeAll(Collections.singleton(null));

		// Must follow loading: whether the placeholder is used depends on the initial value
		// matching one of the loaded items.
		applyInitialValue();

		// Combos fed by a remote service (DB or Mixed with "ServiceName") skip this block; their
		// adapter, listener and selection are set when the response arrives.
		if (!properties.containsKey("ServiceName") || (!dataType.equalsIgnoreCase("DB") && !dataType.equalsIgnoreCase("Mixed"))) {

				if (items != null && placeholder != null) {
					items.add(0, placeholder);
				}

				// Swallows the selection callback that the new adapter triggers.
				suppressSelect = true;

				spinner.setOnItemSelectedListener(itemSelectedListener);

				adapter = new MyAdapter(AppExeMain.getInstance(),
						R.layout.spinner_row, R.id.textView1, items);

				spinner.setAdapter(adapter);

				// Finds the position whose stored value equals the initial value; positions count
				// the placeholder, so a match on the first real entry gives "1" when a placeholder
				// is shown.
				if (selectedValue != null) {

					for (int s = 0; s < items.size(); s++) {

						String key = findKeyForValue(items.get(s));

						if (key != null) {

							if (selectedValue.equals(key)) {
								selectedIndex = "" + s;
								break;
							}

						}

					}

				}

				// A non-zero index is applied without firing actions; index 0 only refreshes the
				// label and the page value from the current text.
				if (!selectedIndex.equalsIgnoreCase("0")) {

					if (getComponentName(MobComboBox.this).equalsIgnoreCase("ComboBox_house_area")) {
						System.out.println("MobComboBox.MobComboBox");
					}

					selectIndex(selectedIndex, false);
				} else {
					applyTextValue(getText(), page);
				}
				// Clicks on the surrounding frame open the spinner unless it is activated.
				spinnerContainer.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (getSpinner(MobComboBox.this) != null && getSpinner(MobComboBox.this).isActivated() == false) {
							getSpinner(MobComboBox.this).performClick();
						}
					}
				});
		}

		// Dialog combos are registered on the page under their component name.
		if (showDialog) {
			PageUtils.addDialogCombo(this.page, componentName, MobComboBox.this);
		}

		LogUtil.debug("COMBO-CREATE-END",""+componentName);

	}

	/**
	 * Runs the "OnSelect" action list kept by setActionProperties, if one was configured.
	 */
	private void runOnSelectAction() {

		if (actions != null) {
			if (actions.containsKey("OnSelect")) {
				ActionMgr.getInstance().runAction(actions.get("OnSelect"), 2);
			}
		}
	}

	/**
	 * Builds the item list for the configured "type": "Fixed" reads "dataarray", "DB" queries a
	 * table, and "Mixed" does both, appending rows to the fixed entries. The where clause, sort
	 * column and display format come from the properties and are resolved against the page data
	 * before use. With "ServiceName" the rows are requested remotely and null is returned;
	 * otherwise the finished list is returned, with valueMap filled as a side effect.
	 */
	private ArrayList<String> loadItems(String sortOrder) {

		// Reset first; only the remote branch below sets it again.
		remoteLoaded = false;

		ArrayList<String> returnItems = new ArrayList<>();

		// A missing "type" yields the string "null", which matches no mode, so the result is an
		// empty list.
		dataType = "" + (StringValue) properties.get("type");
		String localTableName = "";
		String localColName = "";
		String localWhereClause;
		String localFstvalval = "";
		String localScndvalval = "";
		boolean mixedItemsMode = dataType.equalsIgnoreCase("Mixed");

		if (dataType.equalsIgnoreCase("Fixed") || dataType.equalsIgnoreCase("Mixed")) {

			returnItems = loadFixedItems(properties);

		}

		// in case data items needs to be loaded from DB or any remote source.
		if (dataType.equalsIgnoreCase("DB") || dataType.equalsIgnoreCase("Mixed")) {

			if (properties.containsKey("tablename")) {

				localTableName = ((StringValue) properties.get("tablename")).toString();
			}

			if (properties.containsKey("displayText")) {

				localScndvalval = ((StringValue) properties.get("displayText")).toString();

			}

			if (properties.containsKey("fieldname")) {

				localFstvalval = ((StringValue) properties.get("fieldname")).toString();

			}

			// Without an override the where clause comes from whereClause if set, otherwise from
			// the "where" property, with date placeholders resolved from the page data before
			// other placeholders are substituted; an empty result becomes null so the query has no
			// WHERE.
			if (whereOverride == false) {

				if (whereClause != null && !whereClause.equalsIgnoreCase("")) {

					localWhereClause = whereClause;
					if (PageUtils.containsDatePlaceholder(localWhereClause)
							&& page.getPageData() != null) {
						localWhereClause = PageUtils.resolveValue(page.getPageData(),
								localWhereClause, null);
					}
					if (PlaceholderResolver.isSubstitutable(localWhereClause)) {
						localWhereClause = PlaceholderResolver.resolve(
								localWhereClause, null);
					}
				} else if (properties.containsKey("where")) {

					localWhereClause = ((StringValue) properties.get("where")).toString();
					if (PageUtils.containsDatePlaceholder(localWhereClause)
							&& page.getPageData() != null) {
						localWhereClause = PageUtils.resolveValue(page.getPageData(),
								localWhereClause, null);
					}

					if (PlaceholderResolver.isSubstitutable(localWhereClause)) {
						localWhereClause = PlaceholderResolver.resolve(
								localWhereClause, null);
					}

				} else {
					localWhereClause = "";
				}

				if (localWhereClause.equalsIgnoreCase("")) {
					localWhereClause = null;
				}

			} else {
				// A where clause handed in by a reload is only substituted
				localWhereClause = whereClause;
				if (PlaceholderResolver.isSubstitutable(localWhereClause)) {
					localWhereClause = PlaceholderResolver.resolve(
							localWhereClause, null);
				}
			}

			// The sort property may be a string or a number; the failed cast on a number falls
			// through to the NumberValue branch.
			if (properties.containsKey("sort")) {

				try {
					localColName = ((StringValue) properties.get("sort")).toString();
					if (PageUtils.containsDatePlaceholder(localColName)
							&& page.getPageData() != null) {
						localColName = PageUtils.resolveValue(page.getPageData(),
								localColName, null);
					}
					if (localColName.equalsIgnoreCase("")) {
						localColName = null;
					}
				} catch (Exception ex) {
					localColName = ((NumberValue) properties.get("sort")).toString();
					if (PageUtils.containsDatePlaceholder(localColName)
							&& page.getPageData() != null) {
						localColName = PageUtils.resolveValue(page.getPageData(),
								localColName, null);
					}
					if (localColName.equalsIgnoreCase("")) {
						localColName = null;
					}
				}

			}

			// A requested order wins over the configured sort column unless it resolves to empty
			if (sortOrder != null && !sortOrder.equalsIgnoreCase("")) {
				// For example sort property "name" and requested order "age DESC" give sortOrder
				// "age DESC"; a requested order that resolves to "" keeps "name".
				try {
					String resolvedOrder = sortOrder;
					if (PageUtils.containsDatePlaceholder(sortOrder) && page.getPageData() != null) {
						resolvedOrder = PageUtils.resolveValue(page.getPageData(),
								sortOrder, null);
					}
					if (!resolvedOrder.equalsIgnoreCase("")) {
						localColName = resolvedOrder;
					}
					sortOrder = localColName;
				} catch (Exception ex) {
					if (PageUtils.containsDatePlaceholder(sortOrder)
							&& page.getPageData() != null) {
						sortOrder = PageUtils.resolveValue(page.getPageData(),
								sortOrder, null);
					}
					if (sortOrder.equalsIgnoreCase("")) {
						sortOrder = localColName;
					}
				}
			} else {
				sortOrder = localColName;
			}

			// A where clause of "null=0" loads no rows
			if (localWhereClause != null && localWhereClause.equalsIgnoreCase("null=0")) {
				// Returns what was gathered so far, the fixed entries for a Mixed combo or an
				// empty list for DB, and no query or request is made.
				return returnItems;
			}

			// If property 'ServiceName' exists, the remote database is called.
			if (properties.containsKey("ServiceName")) {
				String servicename = ((StringValue) properties.get("ServiceName"))
						.toString();

				// The fixed entries of a Mixed combo go into items now, because the POST handler
				// in append mode keeps whatever items already holds.
				items.addAll(returnItems);

				// Marks the remote load as outstanding; requestItems queues calls until a handler
				// clears it.
				remoteLoaded = true;

				// Servers at release 4.0 or later get a form POST whose parameters pass through
				// HttpClient.encryptParams; older ones get a GET carrying the parameters in the
				// URL.
				if (CommMgr.compareVersions(CommMgr.releaseVersion, "4.0") >= 0) {

					String token = null;

					// A token is fetched only when AppExeMain.hasExternalStorage is set; without
					// one the POST URL has no jwt-token parameter.
					if (AppExeMain.hasExternalStorage) {
						token = TokenFetcher.getToken();
					}
					remoteSelectPost(servicename, localTableName, localWhereClause,
							sortOrder, localScndvalval, localFstvalval,
							mixedItemsMode, token);
				} else {
					remoteSelectGet(servicename, localTableName, localWhereClause,
							sortOrder, localScndvalval, localFstvalval);
				}

				// null tells callers the rows will arrive asynchronously.
				return null;
			}else {

				// Mixed appends the table rows to the fixed entries; DB replaces the lists
				// entirely.
				if (dataType.equalsIgnoreCase("Mixed")) {
					ArrayList<String> localItems = queryLocalItems(localTableName, localWhereClause, localScndvalval, localFstvalval,
							sortOrder, true);

					returnItems.addAll(localItems);
				} else {
					returnItems = queryLocalItems(localTableName, localWhereClause, localScndvalval, localFstvalval,
							sortOrder, false);
				}

			}

		}
		return returnItems;
	}

	/**
	 * Runs a local query and turns each row into a display text plus a valueMap entry keyed by the
	 * fieldname column. A display format of one bracketed column, such as "[name]", reads that
	 * column directly; any other format is split on "[" and each "col]rest" segment becomes the
	 * column value followed by the rest. Unless appendMode is set, items and valueMap are cleared
	 * first.
	 */
	private ArrayList<String> queryLocalItems(String localTableName, String localWhereClause, String localScndvalval,
											  String localFstvalval, String sortOrder, boolean appendMode) {
		ArrayList<String> returnItem = new ArrayList<String>();
		Cursor cur;
		try {

			cur = DbManager.getInstance().query(localTableName, null,
					localWhereClause, null, null, null, sortOrder);
		} catch (IllegalStateException e) {

			// An IllegalStateException from the first query leads to one re-initialisation of
			// DbManager and one retry; if that also fails the method returns an empty list.
			try {
				DbManager.getInstance().init(AppMgr.getInstance().getContext());
				cur = DbManager.getInstance().query(localTableName, null,
						localWhereClause, null, null, null, sortOrder);
			} catch (Exception ex) {

				LogUtil.debug("localdb", "localDatabaseSelect SELECT * FROM " + localTableName + " WHERE " + localWhereClause + " ' result CRASHED");
				LogUtil.logException(ex);
				cur = null;
			}
		}

		// Clearing happens even when the query failed, so a DB combo whose query fails ends up
		// with no entries.
		if (appendMode == false) {
			returnItem.clear();
			valueMap.clear();
			items.clear();
		}

		if (cur != null && cur.getCount() > 0) {
			cur.moveToFirst();
			do {
				try {
					String[] segments = localScndvalval.split("\\[");
					localScndvalval.split(matchedChar = findMatchingChar(localScndvalval, "\\[[\\]]"));

					// Exactly two segments means the format holds one opening bracket, e.g.
					// "[name]" splits into "" and "name]".
					if (segments.length == 2) {

						String v = cur.getString(cur.getColumnIndex(localScndvalval.replace("[", "").replace("]", "")));
						returnItem.add(v);
						valueMap.put(
								cur.getString(cur
										.getColumnIndex(localFstvalval
												.replace("[", "")
												.replace("]", ""))), cur
										.getString(cur
												.getColumnIndex(localScndvalval
														.replace("[", "")
														.replace("]", ""))));

					} else {

						// Used to combine the string field
						ArrayList<String> newArray = new ArrayList<String>();
						newArray.clear();
						String combined = "";
						// For "[first] [last]" the segments are "", "first] " and "last]"; a row
						// with first Ann and last Lee yields "Ann Lee". A segment that can't be
						// read as a column is appended as raw text by the catch below.
						for (int i = 0; i < segments.length; i++) {
							try {

								String[] pieces = segments[i].split("\\]");

								cur.getColumnIndex(pieces[0]);

								pieces[0] = cur.getString(cur.getColumnIndex(pieces[0]));
								for (int j = 0; j < pieces.length; j++) {

									combined = combined.concat(pieces[j]);
								}

							} catch (Exception ex) {
								combined = combined.concat(segments[i]);
								ex.printStackTrace();
							}

						}

						returnItem.add(combined);
						valueMap.put(
								cur.getString(cur
										.getColumnIndex(localFstvalval
												.replace("[", "")
												.replace("]", ""))), combined);

					}

				} catch (Exception ex) {
					// A failing row is logged and skipped; the remaining rows still load.
					LogUtil.logException(ex);
				}
			} while (cur.moveToNext());
		}
		return returnItem;
	}

	/**
	 * Reads the "dataarray" entries: each "text" is resolved (substitutable placeholders first,
	 * date placeholders otherwise) and becomes an item, keyed in valueMap by its "fieldvalue".
	 * Entries without a "fieldvalue" are left out, and an entry that throws is skipped silently.
	 * Because valueMap is cleared here, loadItems runs this before any table rows are added.
	 */
	private ArrayList<String> loadFixedItems(JsonObject inputProperty) {
		ArrayList<String> tempFixDropItems = new ArrayList<String>();

		tempFixDropItems.clear();
		valueMap.clear();
		ActionList targetActions = (ActionList) inputProperty.get("dataarray");

		for (int i = 0; i < targetActions.size(); i++) {

			try {

				JsonObject ai = (JsonObject) targetActions.get(i);
				String cL = "";
				if (ai != null && ai.containsKey("text")) {
					cL = ai.get("text").toString();

				}

				if (cL != null && PlaceholderResolver.isSubstitutable(cL)) {
					cL = PlaceholderResolver.resolve(cL, inputProperty);
				} else if (cL != null && PageUtils.containsDatePlaceholder(cL)) {

					cL = PageUtils.resolveValue(page.getPageData(), cL, null);

				}
				if (ai.get("fieldvalue") != null) {
					tempFixDropItems.add(cL);
					valueMap.put(
							"" + ai.get("fieldvalue"),
							cL);
				}

			} catch (Exception ex) {

			}
		}

		return tempFixDropItems;
	}

	/**
	 * Sends the remote select as a form POST to llcommUrl plus "post", through a TLS 1.2 socket
	 * factory built with PinnedTrustManager, on a new Volley queue that each handler stops after
	 * use. The dataset names the service, database and table, plus order and where when given;
	 * where is left out when blank or "NOT_USED". In append mode (Mixed) rows follow the entries
	 * already in items; otherwise items and valueMap are replaced. Both handlers release the
	 * in-flight flags and call processNextRequest.
	 */
	private void remoteSelectPost(String servicename, String tableName, final String where, String order,
								  final String displayText, final String fieldName, final boolean appendMode,
								  String token) {
		final JsonObject command = new JsonObject();
		String noToken = "";
		// Rows are matched to selectedValue by this column, the fieldname with its brackets
		// removed.
		final String valueColumn = fieldName.replace("[", "").replace("]", "");
		command.put("command", new StringValue("remoteselect"));
		final CommMgrUtil util = CommMgrUtil.getInstance();
		util.setContext(AppExeMain.getInstance());
		final JsonObject dataset = new JsonObject();
		dataset.put("servicename", new StringValue(servicename));
		dataset.put("database", new StringValue(util.getDbName()));
		dataset.put("table", new StringValue(tableName));
		if (order != null) {
			dataset.put("order", new StringValue(order));
		}
		if (where != null && !where.equalsIgnoreCase("NOT_USED") && !where.trim().equalsIgnoreCase("")) {
			dataset.put("where", new StringValue(where));
		}
		try {
			TrustManager[] managers = {new PinnedTrustManager(EncodedTables.keyChunks)};
			SSLSocketFactory socketFactory;
			try {
				SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
				sslContext.init(null, managers, null);
				socketFactory = sslContext.getSocketFactory();
			} catch (NoSuchAlgorithmException | KeyManagementException ex) {
				LogUtil.logException(ex);
				socketFactory = null;
			}
			if (componentName.equalsIgnoreCase("ComboBox_house_area")) {
				System.out.println("MobComboBox.makePostRemoteParams");
			}
			final RequestQueue queue = Volley.newRequestQueue(AppExeMain.getInstance().getApplicationContext(),
					new HurlStack(null, socketFactory));
			Request<String> postRequest = new StringRequest(Request.Method.POST,
					CommMgr.getInstance().llcommUrl + "post" + (token != null ? "?jwt-token=" + token : noToken),
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							// The adapter swap and setSelection below trigger selection callbacks;
							// this makes the listener swallow the next one.
							suppressSelect = true;
							selectionPending = true;
							LogUtil.debug("Answer-Of-Combo:" + componentName, response);
							if (!appendMode) {
								if (items != null) {
									items.clear();
								}
								if (valueMap != null) {
									valueMap.clear();
								}
							}
							// values starts with the entries already in items (the fixed texts in
							// append mode) and gets each row's value column after them;
							// selectedValue is searched in this list.
							ArrayList<String> values = new ArrayList<>();
							if (items != null && !items.isEmpty()) {
								values.addAll(items);
							}
							try {
								JSONObject result = new JSONObject(response);
								result.getString("ret");
								JSONObject retdic = result.getJSONObject("retdic");
								// Only a response whose text contains "rows" rebuilds the adapter;
								// otherwise the lists stay as cleared above and only the flags are
								// released.
								if (response.contains("rows")) {
									JSONArray rows = retdic.getJSONArray("rows");
									for (int i = 0; i < rows.length(); i++) {
										try {
											JSONObject row = rows.getJSONObject(i);
											String text = formatRow(displayText, row);
											items.add(text);
											valueMap.put(row.getString(fieldName.replace("[", "").replace("]", "")), text);
											if (row.has(valueColumn)) {
												values.add(row.getString(valueColumn));
											}
										} catch (JSONException ex) {
										}
									}
									int offset;
									if (items != null && placeholder != null) {
										items.add(0, placeholder);
										offset = 1;
									} else {
										offset = 0;
									}
									adapter = new MyAdapter(AppExeMain.getInstance(),
											R.layout.spinner_row, R.id.textView1, items);
									spinner.setAdapter(adapter);
									ready = true;
									spinner.setOnItemSelectedListener(itemSelectedListener);
									// For placeholder "Choose", rows with ids 7 and 9 and
									// selectedValue "9", values is ["7","9"], the match is at 1
									// and the offset makes selectedIndex "2". No match sets "0";
									// an empty values list leaves selectedIndex unchanged.
									if (selectedValue != null) {
										for (int i = 0; i < values.size(); i++) {
											if (selectedValue.equalsIgnoreCase(values.get(i))) {
												if (offset != 0) {
													selectedIndex = "" + (i + 1);
												} else {
													selectedIndex = "" + i;
												}
												break;
											}
											if (i == values.size() - 1) {
												selectedIndex = "0";
											}
										}
									} else {
										selectedIndex = "0";
									}
									if (componentName.equalsIgnoreCase("ComboBox_house_area")) {
										System.out.println("MobComboBox.MobComboBox");
									}
									// Applied without firing OnSelect or gadget actions.
									selectIndex(selectedIndex, false);
									dismissProgress();
									// With no selected value selectedIndex is "0" here, so the
									// first row's value is written to the current page only when
									// there is no placeholder.
									if (selectedValue == null) {
										try {
											if (placeholder == null || !selectedIndex.equalsIgnoreCase("0")) {
												try {
													if (values.size() > 0) {
														PageUtils.setPageValue(PageUtils.getCurrentPage(), componentName,
																new StringValue(values.get(0)));
													} else if (items.size() > 0) {
														PageUtils.setPageValue(PageUtils.getCurrentPage(), componentName,
																new StringValue(items.get(0)));
													}
												} catch (Exception ex) {
													ex.printStackTrace();
												}
											}
										} catch (Exception ex) {
											LogUtil.debug("MObComboBox", ex.getMessage());
										}
										pendingSuccessAction = false;
									}
								}
							} catch (Exception ex) {
								LogUtil.logException(ex);
							}
							// Released even when parsing failed, so queued reloads and held
							// actions still run; processNextRequest may raise remoteInFlight again
							// for the next queued remote call.
							remoteInFlight = false;
							remoteLoaded = false;
							processNextRequest();
							// Each request has its own queue, so stopping it here affects no other
							// load.
							queue.stop();
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							// errorMessage is only built for the log; nothing here shows it to the
							// user.
							selectionPending = false;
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
									int statusCode = networkResponse.statusCode;
									if (statusCode == 404) {
										errorMessage = "Resource not found";
									} else if (statusCode == 401) {
										errorMessage = message + " Please login again";
									} else if (statusCode == 400) {
										errorMessage = message + " Check your inputs";
									} else if (statusCode == 500) {
										errorMessage = message + " Something is getting wrong";
									}
								} catch (JSONException ex) {
									LogUtil.logException(ex);
								}
							}
							LogUtil.error("Volley Error", errorMessage);
							LogUtil.logException(error);
							// In append mode the fixed entries already in items are still shown,
							// with the placeholder in front.
							if (appendMode && items != null && !items.isEmpty()) {
								if (items != null && placeholder != null) {
									items.add(0, placeholder);
								}
								adapter = new MyAdapter(AppExeMain.getInstance(),
										R.layout.spinner_row, R.id.textView1, items);
								spinner.setAdapter(adapter);
							}
							// Only a load started with pending success actions opened a progress
							// dialog to dismiss.
							if (pendingSuccessAction) {
								dismissProgress();
								pendingSuccessAction = false;
							}
							remoteInFlight = false;
							remoteLoaded = false;
							processNextRequest();
							queue.stop();
						}
					}) {
				@Override
				public String getBodyContentType() {
					return "application/x-www-form-urlencoded";
				}

				@Override
				protected Map<String, String> getParams() throws AuthFailureError {
					Map<String, String> params = new HashMap<>();
					params.put("llcommand", "sndmsg");
					params.put("ak", AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("ak", ""));
					params.put("command", ((StringValue) command.get("command")).toString());
					params.put("version",
							AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("versionApp", ""));
					params.put("os", "android");
					try {
						params.put("dataset", util.toJson(dataset).toString());
					} catch (JSONException ex) {
						LogUtil.logException(ex);
					}
					params.put("project_id",
							AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("projectid", ""));
					Map<String, String> processedParams = HttpClient.getInstance().encryptParams(params);
					// Only parameter names are logged; the values include the access key.
					LogUtil.debug("Remote-select-payload:" + componentName + ",WHRE" + where, "" + processedParams.keySet());
					return processedParams;
				}
			};
			// Caching is off and the retry policy allows one 55-second attempt with no retries, so
			// a slow server ends in onErrorResponse.
			postRequest.setShouldCache(false);
			postRequest.setRetryPolicy(new DefaultRetryPolicy(55000, 0, 1.0F));
			queue.add(postRequest);
		} catch (Exception ex) {
			LogUtil.logException(ex);
		}
	}

	/**
	 * GET variant for older servers: the same dataset goes into a query string with llcommand, ak
	 * and command, without the encryption, token, version, os or project_id the POST sends. The
	 * response always replaces items, shows the display column as is rather than through
	 * formatRow, and selects by matching selectedValue against each entry's stored value.
	 */
	private void remoteSelectGet(String servicename, String tableName, String where, String order,
								 final String displayText, final String fieldName) {
		JsonObject command = new JsonObject();
		command.put("command", new StringValue("remoteselect"));
		CommMgrUtil util = CommMgrUtil.getInstance();
		util.setContext(AppExeMain.getInstance());
		JsonObject dataset = new JsonObject();
		dataset.put("servicename", new StringValue(servicename));
		dataset.put("database", new StringValue(util.getDbName()));
		dataset.put("table", new StringValue(tableName));
		if (order != null) {
			dataset.put("order", new StringValue(order));
		}
		String query = "";
		if (where != null && !where.equalsIgnoreCase("NOT_USED") && !where.trim().equalsIgnoreCase("")) {
			dataset.put("where", new StringValue(where));
		}
		ContentValues values = new ContentValues();
		values.put("llcommand", "sndmsg");
		values.put("ak", AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("ak", ""));
		values.put("command", ((StringValue) command.get("command")).toString());
		try {
			values.put("dataset", util.toJson(dataset).toString());
		} catch (JSONException ex) {
			LogUtil.logException(ex);
		}
		// Builds "&key=value" pairs, each URL-encoded as UTF-8; substring(1) below drops the
		// leading "&".
		for (String key : values.keySet()) {
			try {
				query = query + "&" + URLEncoder.encode(key, "UTF-8") + "="
						+ URLEncoder.encode(values.get(key).toString(), "UTF-8");
			} catch (UnsupportedEncodingException ex) {
			}
		}
		try {
			remoteUrl = new URL(CommMgr.getInstance().llcommUrl + "?" + query.substring(1, query.length()));
		} catch (MalformedURLException ex) {
			LogUtil.logException(ex);
		}
		final RequestQueue queue = Volley.newRequestQueue(AppExeMain.getInstance().getApplicationContext());
		Request<String> getRequest = new StringRequest(Request.Method.GET, remoteUrl.toString(),
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						LogUtil.debug("Answer-Of-Combo-RemoteSelect", response);
						items.clear();
						try {
							JSONObject result = new JSONObject(response);
							result.getString("ret");
							JSONObject retdic = result.getJSONObject("retdic");
							if (response.contains("rows")) {
								JSONArray rows = retdic.getJSONArray("rows");
								LogUtil.debug("RemoteCombo", "" + rows);
								int i = 0;
								for (int j = 0; j < rows.length(); j++) {
									try {
										JSONObject row = rows.getJSONObject(j);
										items.add(row.getString(displayText.replace("[", "").replace("]", "")));
										valueMap.put(row.getString(fieldName.replace("[", "").replace("]", "")),
												row.getString(displayText.replace("[", "").replace("]", "")));
									} catch (JSONException ex) {
									}
								}
								if (items != null && placeholder != null) {
									items.add(0, placeholder);
								}
								adapter = new MyAdapter(AppExeMain.getInstance(),
										R.layout.spinner_row, R.id.textView1, items);
								spinner.setAdapter(adapter);
								if (selectedValue != null) {
									for (; i < items.size(); i++) {
										String text = items.get(i);
										String key = findKeyForValue(text);
										if (key != null && selectedValue.equals(key)) {
											selectedIndex = "" + i;
											break;
										}
									}
								}
								// Without a match selectedIndex keeps its earlier value, which may
								// come from the "SelectedIndex" property.
								spinner.setSelection(Integer.parseInt(selectedIndex));
							}
						} catch (Exception ex) {
							LogUtil.logException(ex);
						}
						remoteInFlight = false;
						remoteLoaded = false;
						processNextRequest();
						queue.stop();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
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
								int statusCode = networkResponse.statusCode;
								if (statusCode == 404) {
									errorMessage = "Resource not found";
								} else if (statusCode == 401) {
									errorMessage = message + " Please login again";
								} else if (statusCode == 400) {
									errorMessage = message + " Check your inputs";
								} else if (statusCode == 500) {
									errorMessage = message + " Something is getting wrong";
								}
							} catch (JSONException ex) {
								LogUtil.logException(ex);
							}
						}
						LogUtil.error("Volley Error", errorMessage);
						LogUtil.logException(error);
						remoteInFlight = false;
						remoteLoaded = false;
						processNextRequest();
						queue.stop();
					}
				});
		// Same 55-second timeout as the POST, but with one retry.
		getRequest.setRetryPolicy(new DefaultRetryPolicy(55000, 1, 1.0F));
		queue.add(getRequest);
	}

	/**
	 * Flat background for an unbordered combo; because applyBorderAndBackground sets borderWeight
	 * to 1 for a rounded background, this check then skips and keeps the rounded drawable.
	 */
	private void applyBackground() {
		if (backgroundAlpha > 0 && borderWeight == 0) {
			this.setBackgroundColor(backgroundColor);
		}
	}

	/**
	 * Chooses a background from the parsed colors: a stroked border layer under an inset fill when
	 * there is a border, a 1-pixel inset rounded fill when only a rounded background is set, or a
	 * plain color. The corner radius is scaled to the page frame. It also reads the OnSelect
	 * actions, the initial value and the "SelectedIndex" property that the later selection starts
	 * from.
	 */
	private void applyBorderAndBackground(JsonObject inputProperty, PageContext page) {

		if (inputProperty.containsKey("actions") == true) {
			setActionProperties((JsonObject) inputProperty.get("actions"));
		}
		if (inputProperty.containsKey("fieldname")) {

			String globalfieldName = PageUtils.getFormValue(inputProperty, "fieldname");
			PageUtils.resolveValue(page.getPageData(), globalfieldName, inputProperty);
		}

		if (inputProperty.containsKey("initialValue")) // for setting initial value
		{
			selectedValue = PageUtils.getFormValue(inputProperty,
					"initialValue");

			// Date placeholders are resolved from the page data; otherwise substitutable
			// placeholders are resolved without properties.
			if (PageUtils.containsDatePlaceholder(selectedValue)) {
				selectedValue = PageUtils.resolveValue(
						page.getPageData(), selectedValue, inputProperty);
			} else if (PlaceholderResolver.isSubstitutable(selectedValue)) {
				selectedValue = PlaceholderResolver
						.resolve(selectedValue, null);
			}
		}

		if (inputProperty.containsKey("borderWeight")) {
			borderWeight = PropertyReader.getInt(inputProperty, "borderWeight");

		}

		float radius = ScreenAdapter.getInstance().scaleHeightByFrame(cornerRadius, page.getFrame());

		LayerDrawable d;

		// Visible border: layer 0 draws the stroke, layer 1 is the fill inset by the border width
		// so it sits inside the stroke, layer 2 is transparent; the padding keeps the spinner
		// inside the border as well.
		if (borderAlpha > 0
				&& borderWeight > 0) {


			GradientDrawable gradientDrawable = new GradientDrawable(
					GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
					backgroundColor, backgroundColor,
					backgroundColor });
			GradientDrawable borderDrawable = new GradientDrawable(
					GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
					Color.TRANSPARENT, Color.TRANSPARENT,
					Color.TRANSPARENT });


			gradientDrawable.setCornerRadius(radius);

			GradientDrawable gd = new GradientDrawable(
					GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
					Color.TRANSPARENT, Color.TRANSPARENT,
					Color.TRANSPARENT });

			gd.setCornerRadius(radius);

			gd.setSize(borderWeight, borderWeight);
			gd.setStroke(borderWeight, borderColor);

			InsetDrawable colorDrawableWithInset = new InsetDrawable(
					gradientDrawable, borderWeight, borderWeight, borderWeight, borderWeight);

			setPadding(borderWeight, borderWeight, borderWeight,
					borderWeight);

			Drawable[] layers = new Drawable[3];
			layers[0] = gd;
			layers[1] = colorDrawableWithInset;
			layers[2] = borderDrawable;
			LayerDrawable layerDrawable = new LayerDrawable(layers);

			ImageLoader.showOnUiThread(this, layerDrawable);

		} else if (backgroundAlpha > 0 && borderWeight > 0) {

			int borderWidth = borderWeight;

			GradientDrawable gradientDrawable = new GradientDrawable(
					GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
					backgroundColor, backgroundColor,
					backgroundColor });
			GradientDrawable gd = new GradientDrawable();
			GradientDrawable borderDrawable = new GradientDrawable(
					GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
					Color.TRANSPARENT, Color.TRANSPARENT,
					Color.TRANSPARENT });

			gradientDrawable.setCornerRadius(radius);

			gd.setCornerRadius(radius);
			gd.setSize(borderWidth, borderWidth);
			gd.setStroke(borderWidth, borderColor);

			InsetDrawable colorDrawableWithInset = new InsetDrawable(
					gradientDrawable, borderWidth, borderWidth, borderWidth, borderWidth);

			setPadding(borderWidth, borderWidth, borderWidth, borderWidth);

			Drawable[] layers1 = new Drawable[3];
			layers1[0] = gd;
			layers1[1] = colorDrawableWithInset;
			layers1[2] = borderDrawable;
			d = new LayerDrawable(layers1);

			ImageLoader.showOnUiThread(this, d);

		} else if (backgroundAlpha > 0
				&& borderWeight == 0) {

			// A rounded background needs a drawable, so borderWeight becomes 1 and the fill is
			// inset by one pixel; that also makes applyBackground skip its flat color.
			if(radius > 0){
				borderWeight = 1;

				GradientDrawable gradientDrawable = new GradientDrawable(
						GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
						backgroundColor, backgroundColor,
						backgroundColor });

				GradientDrawable borderDrawable = new GradientDrawable(
						GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
						Color.TRANSPARENT, Color.TRANSPARENT,
						Color.TRANSPARENT });

				gradientDrawable.setCornerRadius(radius);

				InsetDrawable colorDrawableWithInset = new InsetDrawable(
						gradientDrawable, borderWeight, borderWeight, borderWeight, borderWeight);

				setPadding(borderWeight, borderWeight, borderWeight,
						borderWeight);

				Drawable[] layers = new Drawable[2];
				layers[0] = colorDrawableWithInset;
				layers[1] = borderDrawable;
				LayerDrawable layerDrawable = new LayerDrawable(layers);

				ImageLoader.showOnUiThread(this, layerDrawable);

			}else{
				setBackgroundColor(this.backgroundColor);
			}


		}

		// Overrides the default "0"; the value is kept as the string from the properties.
		if (inputProperty.containsKey("SelectedIndex")) // for setting initial value
		{
			selectedIndex = PageUtils.getFormValue(inputProperty,
					"SelectedIndex");
		}

	}

	/**
	 * Only the "OnSelect" list is kept; other action keys are ignored.
	 */
	private void setActionProperties(JsonObject inputProperty) {

		for (String k : inputProperty.keys()) {
			if (k.contentEquals("OnSelect")) {
				actions.put(k, (ActionList) inputProperty.get(k));
			}
		}

	}

	/**
	 * Reads colors, font, border and corner radius into fields. In the font, lineSpacing carries
	 * gravity flags and fontStyle carries the text color, as MyAdapter passes them to setGravity
	 * and setTextColor. Without a "font" property a default font with fontSize 12 and black text
	 * is used.
	 */
	private void setProperties(JsonObject inputProperty) {

		if (inputProperty.containsKey("backgroundColor")) {
			// backgroundAlpha only selects which background is drawn; the color itself comes from
			// PropertyReader.getBackgroundColor.
			backgroundAlpha = Float.parseFloat(((NumberValue) ((JsonObject) inputProperty
					.get("backgroundColor")).get("alpha")).toString());

			backgroundColor = PropertyReader.getBackgroundColor(inputProperty, 0);

		}

		if (inputProperty.containsKey("font")) {

			font = PageUtils
					.parseFont((JsonObject) inputProperty.get("font"));

			if (inputProperty.containsKey("verticalAlignment")) {
				String verticalAlignment = PageUtils.getFormValue(inputProperty, "verticalAlignment");
				font.lineSpacing = PageUtils.parseGravityFlags(verticalAlignment, font.fontFamily);
			} else {
				// Set default when no verticalAlignment key in properties
				font.lineSpacing = 3;

			}

		} else {

			font = new UIAttributes.Font();
			font.fontName = "normal";
			font.fontSize = 12;
			font.fontFamily = "center";
			font.lineSpacing = 3;
			font.fontStyle = Color.BLACK;

		}

		if (inputProperty.containsKey("borderWeight")) {
			borderWeight = PropertyReader.getInt(inputProperty, "borderWeight");

		}

		if (inputProperty.containsKey("borderColor")) {
			borderAlpha = PropertyReader.getInt((JsonObject) inputProperty
					.get("borderColor"), "alpha");

			borderColor = PropertyReader.getBorderColor(inputProperty, 0);

		}

		if (inputProperty.containsKey("cornerRadius")) {
			cornerRadius = PropertyReader.getInt(inputProperty,
					"cornerRadius");
		}

	}

	/**
	 * When the "text" property holds a date placeholder, the page maps the component name to it
	 * and a PlaceholderResolver is kept whose callback pushes each value through applyTextValue,
	 * updating the label and the page value.
	 */
	private void setupTextVariable(JsonObject inputProperty, PageContext page2) {
		String cName = PageUtils.getFormValue(
				inputProperty, "text");

		if (cName != null && PageUtils.containsDatePlaceholder(cName)) {

			page2.addVariableMapping(PageUtils.getFormValue(
					inputProperty, "name"), cName
			);

			final MobComboBox mobLabel = this;

			ValueCallback vc = new ValueCallback() {

				@Override
				public void onValue(String value) {
					mobLabel.applyTextValue(value, getPage(mobLabel));
				}
			};

			variable = new PlaceholderResolver(cName, vc);
		}

	}

	/**
	 * Handles values set on the component from outside. Returns -1 for null or non-string values,
	 * the restorePlaceholder result for a blank value when a placeholder exists, 444 while a
	 * remote load is running (the value is stored in the page data instead), and 1 once the value
	 * has been matched to a position and selected with actions fired.
	 */
	private void registerMainValueListener() {
		baseProperties.setValueListener(new BaseProperties.mainValueListener() {

			@Override
			public int resolve(PageContext page, Object value) {
				try {

					String v = null;

					LogUtil.debug("MobComboBox-setMainValue", "-uinamre-" + getComponentName(MobComboBox.this) + " Before null" + value);

					if (null == value) {

						return -1;
					}
					try {

						v = (String) value;

						LogUtil.debug("MobComboBox-setMainValue", "-uinamre-" + getComponentName(MobComboBox.this) + " Before text null" + v);

					} catch (Exception ex) {
						LogUtil.debug("MobComboBox-setMainValue", "exception" + ex.getMessage());

						return -1;

					}

					String ret = null;

					// An empty value brings the placeholder back
					if (v != null && v.trim().equalsIgnoreCase("") && getPlaceholder(MobComboBox.this) != null && !getPlaceholder(MobComboBox.this).trim().equalsIgnoreCase("")) {
						return MobComboBox.this.restorePlaceholder();
					}

					if (isRemoteInFlight(MobComboBox.this)) {
						// A remote reload is running: keep the value in the page
						// data for it and report the hold.
						getPage(MobComboBox.this).putPageData(getComponentName(MobComboBox.this), new StringValue(v));
						return 444;
					}

					int count = 0;
					boolean matched = false;

					try {

						// A value matches an item equal to its display text or to the value
						// itself. For valueMap 7 -> Red, value "7" gives the list text "[Red]",
						// stripped of brackets to "Red", matching item "Red"; value "Red" matches
						// directly.
						for (; count < getItems(MobComboBox.this).size(); count++) {

							if (getItems(MobComboBox.this).get(count).trim().equalsIgnoreCase(("" + getValueMap(MobComboBox.this).get(v)).trim().replaceAll("\\[", "").replaceAll("\\]", ""))
									|| getItems(MobComboBox.this).get(count).trim().equalsIgnoreCase(v)) {

								matched = true;
								break;
							}
						}

						// Without a match the first entry is selected
						if (!matched) {
							count = 0;
						}

						// Kept even without a match, so a later remote load selects this value
						// once its rows arrive.
						setSelectedValue(MobComboBox.this, v);

					} catch (Exception ex) {
						count = 0;
					}

					ret = "" + count;

					// Both flags are updated before selectIndex, which fires OnSelect and gadget
					// actions.
					loadComplete = true;
					selectionPending = false;

					LogUtil.debug("MobComboBox-setMainValue", "-uinamre-" + getComponentName(MobComboBox.this) + " count " + count);

					if (getComponentName(MobComboBox.this).equalsIgnoreCase("ComboBox_house_area")) {
						System.out.println("MobComboBox.MobComboBox");
					}

					selectIndex(ret, true);

				} catch (Exception ex) {

					ex.printStackTrace();
				}

				return 1;
			}
		});
	}

	/**
	 * Replays at most one queued requestItems call; further entries wait for the next remote
	 * response. If the replayed call starts another remote load, remoteInFlight is raised again
	 * and held actions wait for that load; when the queue is empty or the replayed call is local,
	 * the actions held in EntryCache run.
	 */
	private void processNextRequest() {
		if (!pendingRequests.isEmpty()) {
			HashMap<String, Object> nextRequest = pendingRequests.poll();
			requestItems((String) nextRequest.get("where"),
					(String) nextRequest.get("remoteOrder"),
					(JsonObject) nextRequest.get("originalAction"),
					(Boolean) nextRequest.get("isRemoteCall"));
		} else {
			// Queue drained: release the in-flight lock.
			remoteInFlight = false;
		}

		// Once the in-flight flag is released the held actions run
		if (remoteInFlight == false) {
			executeHeldAction();
		}
	}

	/**
	 * Takes the actions held under the page-component key and runs them; both exceptions and
	 * Errors are logged so a failing action doesn't escape the response handler.
	 */
	void executeHeldAction() {
		try {
			ActionList actionstolist = EntryCache.getInstance().takeWaiting(page.getPageName() + "-" + componentName);

			if (actionstolist != null && actionstolist.size() > 0) {
				new ActionExecutor(actionstolist).execute();
			}

		} catch (Exception ex) {
			LogUtil.debug("Excep-executeHoldedSMVaction", ex.getMessage());
		} catch (Error e) {
			LogUtil.debug("Error-executeHoldedSMVaction", e.getMessage());
		}

	}

	/**
	 * Applies a selection at spinner position index: drops the placeholder when a real entry is
	 * chosen, writes the stored value (or the text when valueMap is empty) into the page data,
	 * then runs OnSelect and any gadget events bound to this component. Positions past the end
	 * write nothing and run no actions; choosing the placeholder row itself keeps it and still
	 * runs the actions.
	 */
	public void onSelectIndex(String index) {

		this.selectedIndex = index;

		if (!placeholderRemoved) {

			if (items != null && !items.isEmpty() && items.get(0).equalsIgnoreCase(placeholder)) {
				// Choosing a real entry removes the placeholder row
				if (Integer.parseInt(index) != 0 && placeholder != null) {

					if (getComponentName(MobComboBox.this).equalsIgnoreCase("ComboBox_house_area")) {
						System.out.println("MobComboBox.MobComboBox");
					}

					items.remove(0);
					suppressSelect = true;

					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							adapter.notifyDataSetChanged();
						}
					}, 0);

					// For items ["Choose","A","B"] and index 2, removing the placeholder leaves
					// ["A","B"], and the index becomes 1 so it still points at "B".
					index = String.valueOf(Integer.parseInt(index) - 1);

					suppressSelect = true;
					spinner.setSelection(Integer.parseInt(index));
					// Set once; later selections skip this block until restorePlaceholder or
					// setPlaceholderText puts the placeholder back.
					placeholderRemoved = true;


				}
			}


		}

		try {
			if (items.size() - 1 >= Integer.parseInt(index)) {
				if (valueMap != null && valueMap.size() > 0) {
					bindValueToPage(page, items.get(Integer.parseInt(index)).toString());
				} else {
					if (items != null) {
						PageUtils.setPageValue(page, componentName, new StringValue(items
								.get(Integer.parseInt(index))));
					}

				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		if (showDialog && !isDialogUiSettled()) {
			setDialogUiSettled(true);
		}

		if (items.size() - 1 >= Integer.parseInt(index)) {
			runOnSelectAction();

			// Running the gadget actions bound to this component
			if (MobGadget.gadgetEvents != null) {
				Set<String> set = MobGadget.gadgetEvents.keySet();

				for (String str : set) {
					// Event keys are "component$suffix"; only the part before the first "$" is
					// compared.
					String[] var = str.split("\\$");

					if (componentName.equalsIgnoreCase(var[0])) {
						List<ActionList> actionList = MobGadget.gadgetEvents
								.get(str);
						for (ActionList ai : actionList) {
							ActionMgr.getInstance().runActions(ai, 2);
						}
					}

				}
			}
			selectionPending = false;
		}

		// Stores the possibly shifted index, so it matches the list after the placeholder was
		// removed.
		this.selectedIndex =  String.valueOf(index);

	}

	/**
	 * Fills a display format from a JSON row: each "[column]" becomes that column's value.
	 * "[first] [last]" with first Ann and last Lee gives "Ann Lee". A column missing from the row
	 * drops its whole segment, including the literal text after the bracket.
	 */
	String formatRow(String format, JSONObject row) {
		String[] parts = format.split("\\[");
		String ret = "";
		for (int i = 0; i < parts.length; i++) {
			if (parts[i].indexOf("]") > -1) {
				String part = parts[i].substring(0, parts[i].indexOf("]"));

				try {
					if (row.has(part)) {
						ret += row.getString(part)
								+ parts[i].substring(parts[i].indexOf("]") + 1);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}

			} else {
				ret+=parts[i];
			}
		}

		return ret;
	}

	/**
	 * Reverse lookup from display text to stored value, ignoring case; returns the first matching
	 * key in valueMap order, or null when no entry shows this text.
	 */
	String findKeyForValue(String value) {
		for (Map.Entry<String, String> entry : valueMap.entries()) {

			try {
				if (entry.getValue() != null && entry.getValue().toString().equalsIgnoreCase(value)) {
					return entry.getKey().toString();
				}
			} catch (Exception ex) {

			}
		}

		return null;
	}

	public boolean isDialogUiSettled() {
		return dialogUiSettled;
	}

	/**
	 * Records the first character of the last match in matchedChar and returns it; with no match
	 * the previous matchedChar is returned unchanged.
	 */
	public String findMatchingChar(String rawString, String patternString) {
		Pattern pattern;
		pattern = Pattern.compile(patternString);
		Matcher matcher = pattern.matcher(rawString);
		while (matcher.find()) {
			System.out.print("Start index: " + matcher.start());
			System.out.print(" End index: " + matcher.end());
			matchedChar =Character.toString(rawString.charAt(matcher.start()));
		}
		return matchedChar;
	}

	void dismissProgress() {

		try {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		} catch (Exception ex) {
			LogUtil.debug("MOBComboBOx", ex.getMessage());
		}
	}

	/**
	 * Resolves "initialValue" into selectedValue, then reads the placeholder only if no loaded
	 * item has that stored value. For a remote DB combo, whose items are still empty here, a
	 * configured placeholder is therefore always read.
	 */
	void applyInitialValue() {

		boolean actionpresence = false;
		if (properties.containsKey("initialValue")) // for setting initial value
		{
			selectedValue = PageUtils.getFormValue(properties, "initialValue");
			if (PageUtils.containsDatePlaceholder(selectedValue)) {
				selectedValue = PageUtils.resolveValue(page.getPageData(),
						selectedValue, this.properties);
			} else if (PlaceholderResolver.isSubstitutable(selectedValue)) {
				selectedValue = PlaceholderResolver.resolve(selectedValue, null);
			}

		}

		if (selectedValue != null) {

			for (int s = 0; s < items.size(); s++) {

				String key = findKeyForValue(items.get(s));

				if (selectedValue.equals(key)) {
					actionpresence = true;
					break;
				}

			}

		}

		// The placeholder is only used when the initial value matches no item
		if (properties.containsKey("placeholder") && actionpresence == false) {

			try {
				placeholder = ((StringValue) properties.get("placeholder")).toString();

				if (placeholder == null) {
					placeholder = null;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				placeholder = null;
			}
		}
	}

	/**
	 * Shows a non-cancelable dialog with the custom progress layout and starts its animated
	 * indicator; any dialog already showing is dismissed first, and failures are only logged.
	 */
	void showProgressDialog() {

		try {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}

			progressDialog = new ProgressDialog(AppExeMain.getInstance());
			progressDialog.setTitle("wait..");
			progressDialog.setCancelable(false);
			progressDialog.show();
			progressDialog.setContentView(R.layout.customizeprogressdialog);
			final ImageView img = (ImageView) progressDialog
					.findViewById(R.id.main_progress);
			img.setBackgroundResource(R.drawable.indicator_gray);
			final TextView textPer = (TextView) progressDialog
					.findViewById(R.id.textView111);

			String trailPercent = "";
			textPer.setText("" + trailPercent);

			((AnimationDrawable) img.getBackground()).start();

		} catch (Exception ex) {
			LogUtil.debug("MOBComboBOx", ex.getMessage());
		}
	}


	/**
	 * Moves the spinner to index without letting the listener react, refreshes the label and page
	 * value from the shown text, and only with firingAction goes on to onSelectIndex, which runs
	 * the actions. At the current position setSelection is skipped, since the spinner would not
	 * fire a callback to consume suppressSelect.
	 */
	public void selectIndex(String index, boolean firingAction) {

		if (getComponentName(MobComboBox.this).equalsIgnoreCase("ComboBox_house_area")) {
			System.out.println("MobComboBox.MobComboBox");
		}

		if (Integer.parseInt(index) != spinner.getSelectedItemPosition()) {

			suppressSelect = true;
			spinner.setSelection(Integer.parseInt(index));

			applyTextValue(getText(), page);

			if (!firingAction) {
				return;
			}

		} else {
			applyTextValue(getText(), page);

			if (!firingAction) {
				return;
			}
		}

		onSelectIndex(index);

	}

	/**
	 * Resolves placeholders in the text, translates it, shows it as the label and writes the
	 * matching stored value into the page data; always returns 1.
	 */
	public int applyTextValue(String text, PageContext targetPage) {
		if (text != null && PlaceholderResolver.isSubstitutable(text)) {
			text = PlaceholderResolver.resolve(text, this.properties);
		} else if (text != null
				&& PageUtils.containsDatePlaceholder(text)) {

			text = PageUtils.resolveValue(targetPage.getPageData(), text,
					null);

		}

		text = AppMgr.getInstance().translate(text);

		baseProperties.setLabel(text);

		bindValueToPage(targetPage, text);

		return 1;
	}

	/**
	 * Puts the placeholder back at position 0 unless it is already there, selects it without
	 * firing actions and removes the component's value from the page data. Returns -1 when no
	 * adapter or items exist yet.
	 */
	public int restorePlaceholder() {

		if (adapter != null && items != null && !items.isEmpty()) {
			if (placeholder == null || !placeholder.equals(items.get(0))) {
				items.add(0, placeholder);
			}

			adapter.notifyDataSetChanged();

			selectIndex("0", false);
			placeholderRemoved = false;

			page.getPageData().remove(componentName);
			return 1;

		}

		return -1;

	}

	public void setDialogUiSettled(boolean dialogUiSettled) {
		this.dialogUiSettled = dialogUiSettled;
	}

	/**
	 * Writes the stored value for a display text into the page data, clearing the component's
	 * updated-data mark first. For valueMap 7 -> Red, "red" writes "7"; a text with no entry
	 * writes nothing.
	 */
	void bindValueToPage(PageContext targetPage, String dValue) {

		if (targetPage != null) {

			for (Map.Entry<String, String> entry : valueMap.entries()) {

				try {
					if (entry.getValue() != null && entry.getValue().toString().equalsIgnoreCase(dValue)) {
						targetPage.removeUpdatedData(componentName);
						targetPage.putPageData(componentName, new StringValue(entry.getKey().toString()));
						return;
					}
				} catch (Exception ex) {

				}
			}

		}

	}

	public BaseProperties getBaseProperties() {
		return baseProperties;
	}

	public String getText() {
		String value = "" + this.spinner.getSelectedItem();
		if (value == null) {
			value = items.get(0);
		}
		return value;

	}

	public void setFontColor(int color) {

	}

	public PlaceholderResolver getVariable() {
		return variable;
	}

	public void setFontSize(float fontSize) {

		this.fontSize = fontSize;

	}

	/**
	 * Sets a new placeholder unless "initialValue" is non-blank. If the old placeholder had
	 * already been removed, the new text is inserted at 0 and selected, and the component's page
	 * value is removed, as in restorePlaceholder.
	 */
	public void setPlaceholderText(String mainLabelText) {

		boolean initialAvailability = false;

		if (properties.containsKey("initialValue")) // for setting initial value
		{
			selectedValue = PageUtils.getFormValue(properties, "initialValue");

			if (selectedValue != null && !selectedValue.trim().equalsIgnoreCase(""))
				initialAvailability = true;

		}

		if (mainLabelText != null && initialAvailability == false) {

			placeholder = mainLabelText;

		}

		if (spinner != null && initialAvailability == false && placeholderRemoved == true) {

			loadComplete = false;

			if (items != null) {

				items.add(0, mainLabelText);

				if (spinner.getSelectedItemPosition() > 0) {
					spinner.setSelection(0);
				}

				adapter.notifyDataSetChanged();

				page.getPageData().remove(componentName);
				placeholderRemoved = false;
			}
		}

	}

	/**
	 * Styles textView, the row most recently built by MyAdapter, with the typeface named by
	 * fontName.
	 */
	public void setTypeFace(int style) {
		PageUtils util = new PageUtils();
		Typeface tf = util.getTypeface(fontName, style);
		textView.setTypeface(tf, style);
	}

	/**
	 * Row adapter over items; the spinner is disabled while the list is empty. Every call inflates
	 * a new row (convertView is ignored), applies the size, color and gravity from the font
	 * fields, and in the drop-down highlights the row at selectedIndex in gray.
	 */
	public class MyAdapter extends ArrayAdapter<String> {

		public MyAdapter(Context context, int resource, int textViewResourceId,
						 ArrayList<String> items) {
			super(context, resource, textViewResourceId, items);
			if (items == null || items.size() < 1) {
				getSpinner(MobComboBox.this).setEnabled(false);
			} else {
				getSpinner(MobComboBox.this).setEnabled(true);
			}
		}

		public View createRowView(final int position, View convertView, final ViewGroup parent, boolean dropDown) {

			View row = ((LayoutInflater) AppExeMain.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.spinner_row, parent, false);

			try {

				textView = ((TextView) row.findViewById(R.id.textView1));

				textView.setText(items.get(position));

				textView.setTextSize(fontSize);
				textView.setTextColor(font.fontStyle);
				textView.setGravity(font.lineSpacing);

				// The open drop-down marks the selected row
				if (dropDown) {
					textView.setSingleLine(false);
					if (Integer.valueOf(selectedIndex) == position)
						row.setBackgroundColor(Color.GRAY);
					else
						row.setBackgroundColor(Color.TRANSPARENT);
				} else {
					textView.setSingleLine(true);
					row.setBackgroundColor(Color.TRANSPARENT);
				}

				// fontWeight and fontStyle are the strings "true" or "false"; any other value
				// leaves the typeface as inflated.
				if (fontWeight.equalsIgnoreCase("true") && fontStyle.equalsIgnoreCase("false")) {
					setTypeFace(Typeface.BOLD);

				} else if (fontWeight.equalsIgnoreCase("false") && fontStyle.equalsIgnoreCase("true")) {
					setTypeFace(Typeface.ITALIC);

				} else if (fontWeight.equalsIgnoreCase("true") && fontStyle.equalsIgnoreCase("true")) {
					setTypeFace(Typeface.BOLD_ITALIC);

				} else if (fontWeight.equalsIgnoreCase("false") && fontStyle.equalsIgnoreCase("false")) {
					setTypeFace(Typeface.NORMAL);

				}

			} catch (Exception e) {
				LogUtil.debug("MobComboBox error", e.getMessage());
			}

			return row;

		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			return createRowView( position, convertView, parent,true);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			return createRowView( position, convertView, parent,false);
		}

	}

	/**
	 * Static accessors over the private state, used by the anonymous listeners and by
	 * RemoteComboCallback in the same package.
	 */
	static void setSelectedValue(MobComboBox mobComboBox, String v) {
		mobComboBox.selectedValue = v;
	}

	static boolean isSuppressSelect(MobComboBox mobComboBox) {
		return mobComboBox.suppressSelect;
	}

	static void setAdapter(MobComboBox mobComboBox, ArrayAdapter<String> adapter) {
		mobComboBox.adapter = adapter;
	}

	static String getComponentName(MobComboBox mobComboBox) {
		return mobComboBox.componentName;
	}

	static ListMultimap<String, String> getValueMap(MobComboBox mobComboBox) {
		return mobComboBox.valueMap;
	}

	static ArrayList<String> getItems(MobComboBox mobComboBox) {
		return mobComboBox.items;
	}

	static String getPlaceholder(MobComboBox mobComboBox) {
		return mobComboBox.placeholder;
	}

	static ArrayAdapter<String> getAdapter(MobComboBox mobComboBox) {
		return mobComboBox.adapter;
	}

	static boolean isRemoteInFlight(MobComboBox mobComboBox) {
		return mobComboBox.remoteInFlight;
	}

	static PageContext getPage(MobComboBox mobComboBox) {
		return mobComboBox.page;
	}

	static String getSelectedIndex(MobComboBox mobComboBox) {
		return mobComboBox.selectedIndex;
	}

	static String getSelectedValue(MobComboBox mobComboBox) {
		return mobComboBox.selectedValue;
	}

	static void setSuppressSelect(MobComboBox mobComboBox, boolean b) {
		mobComboBox.suppressSelect = b;
	}

	static Spinner getSpinner(MobComboBox mobComboBox) {
		return mobComboBox.spinner;
	}

	static void setSelectedIndex(MobComboBox mobComboBox, String string) {
		mobComboBox.selectedIndex = string;
	}

}
