/*
 * Builds an on-screen gadget from a JSON definition and handles the gadget's analytics commands.
 * The constructor loads the gadget definition from a local file, or from a remote page-load task.
 * It then inflates a layout, either inline or inside a dialog, and applies background, border,
 * visibility and event properties. It also builds the child views inside a separate PageContext,
 * which is registered in the static pages map. Most gadget state is held in static fields, so the
 * last gadget constructed is the one that setUIVisibility and handleVisibilityAction act on. The
 * static analytics methods either post a report request through Volley and route the reply to the
 * success, error and detectRecords action lists, open a report download URL in a browser, or time
 * named intervals in SharedPreferences and log them to Firebase Analytics.
 */
package com.beldevio.android.appexe.UIParts;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import model.ActionList;
import model.JsonObject;
import model.JsonParser;
import model.NumberValue;
import model.StringValue;
import model.Value;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import app.state.PlaceholderResolver;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.microsoft.intune.mam.client.widget.MAMRelativeLayout;
import com.beldevio.android.appexe.Actions.ActionExecutor;
import com.beldevio.android.appexe.copperpayroll.R;
import com.beldevio.android.appexe.core.ActionMgr;
import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.CommServerProtocol.CommMgr;
import com.beldevio.android.appexe.core.CommServerProtocol.CommMgrUtil;
import com.beldevio.android.appexe.core.PageNavigator;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.ViewFactory;
import com.beldevio.android.appexe.core.pages.PageFileResolver;
import com.beldevio.android.appexe.core.pages.PageContext;
import com.beldevio.android.appexe.utils.ConfigUtils;
import com.beldevio.android.appexe.utils.EncodedTables;
import com.beldevio.android.appexe.utils.LogUtil;
import com.beldevio.android.appexe.utils.PinnedTrustManager;
import com.beldevio.android.appexe.utils.TokenFetcher;

import http.HttpClient;
import data.DataMap;
import com.microsoft.intune.mam.client.content.pm.MAMPackageManagement;
import properties.PropertyReader;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class MobGadget extends MAMRelativeLayout {
	/**
	 * Maps "gadget_" plus the gadget name to the PageContext that holds that gadget's children. A
	 * later gadget with the same name replaces the earlier entry.
	 */
	private static HashMap<String, ViewGroup> pages = new HashMap();
	private boolean uiVisible;

	/**
	 * The inflated gadgetlayout view, set only for gadgets that are not category "2". Dialog
	 * gadgets take their layouts from gadgetDialog instead.
	 */
	private View inflatedView;
	/**
	 * Background and border settings read in setBackgroundColor and setBorderColor. The alpha and
	 * weight values decide whether the colours are applied at all.
	 */
	private int backgroundColor, backgroundAlpha, borderColor, borderWeight;
	/**
	 * Read from the borderColor dictionary, but used only as a condition that must be above 0.0
	 * for the border to be drawn. It is never applied to the paint.
	 */
	private double borderAlpha;

	/**
	 * Event actions keyed "objectName$objectEvent". The constructor recreates this map, so only
	 * the most recently built gadget's events are kept.
	 */
	public static ListMultimap<String, ActionList> gadgetEvents;
	/**
	 * Static and overwritten by each constructor. It names the spec file, the view id and the
	 * child page id.
	 */
	public static String gadgetName;
	/**
	 * A value of "2" makes the gadget a dialog. Null or any other value embeds it in this view.
	 */
	public static String gadgetCategory;
	/**
	 * Stays as it is unless a loaded definition contains mainObjectName, so a value from an
	 * earlier gadget can remain.
	 */
	public static String mainObjectName = "";
	/**
	 * objectNames, objectProperties and objectValues are parallel lists: index i in each list
	 * comes from the i-th dataArray entry. They are replaced only when a definition has a
	 * dataArray.
	 */
	public static ArrayList<String> objectNames;
	public static ArrayList<String> objectProperties;
	public static ArrayList<String> objectValues;
	/**
	 * Static, shared by setUIVisibility and setBackgroundColor. It must be assigned before
	 * applyProperties runs.
	 */
	public static RelativeLayout gadgetLayout;
	/**
	 * Created only for category "2" gadgets. setUIVisibility shows or dismisses it instead of
	 * toggling gadgetLayout.
	 */
	public static Dialog gadgetDialog;
	/**
	 * Holds the views created from the definition's Children, and also carries the border
	 * drawable.
	 */
	private RelativeLayout childLayout;
	private BaseProperties baseProperties;
	/**
	 * Parsed from the "hidden" property. Boolean.parseBoolean gives true only for "true" in any
	 * case, so a missing value means visible.
	 */
	private boolean hidden;


	public MobGadget(Context context, final JsonObject properties,
					 final PageContext pageLayout) {
		super(context);
		// Sets the static gadgetName first, because the view id, the spec file name and the child
		// page id are all derived from it.
		gadgetName = PropertyReader.getName(properties);
		int m_viewID = PageUtils.getViewId(gadgetName);
		setId(m_viewID);

		// Must be created before applyProperties, which adds the gadgetEvents entries to it.
		gadgetEvents = ArrayListMultimap.create();
		JsonObject mainGadgetJson = null;
		// Any failure while loading the definition is ignored, and mainGadgetJson is then left
		// null.
		try {
			boolean srcLocationBundle = false;
			// The spec file "gadget_<name>.plist" tells where the real definition lives. A
			// srcLocation of "bundle" (in any case) forces a local read.
			JsonObject jsonObject = PageFileResolver
					.getInstance()
					.createFileSpec("gadget_" + gadgetName + ".plist");
			if (jsonObject
					.containsKey("srcLocation"))
				srcLocationBundle = PageUtils.getFormValue(jsonObject, "srcLocation")
						.equalsIgnoreCase("bundle");
			// A local read happens when the spec says bundle or when the app is not using a remote
			// source. Otherwise the definition comes from a remote PageLoadTask.
			if (srcLocationBundle
					|| !AppMgr.getInstance()
					.isRemoteSource()) {

				File path = PageUtils.resolveFilePath(context, jsonObject, true);
				mainGadgetJson = (JsonObject) JsonParser.parse(path);
			} else {

				if (AppMgr.getInstance().isRemoteSource() == true) {
					PageNavigator iPageNavigator = PageNavigator.getInstance();
					final PageNavigator.PageLoadTask loadPageDefTask = iPageNavigator.new PageLoadTask();

					loadPageDefTask.setPageDef(null);

					// execute() starts the task. The loop below polls loadedDef every 500 ms, so
					// the constructing thread is blocked while it waits.
					loadPageDefTask.execute();
					// wait up to five seconds for the gadget definition to load
					for(int i=0; i<10; i++) {
						try {
							// An interrupted sleep is ignored and polling simply continues.
							Thread.sleep(500);
						} catch (InterruptedException e) {
						}
						if(loadPageDefTask.loadedDef != null) {
							break;
						}
					}
					// After ten polls without a result, the task is cancelled and mainGadgetJson
					// stays null.
					if(loadPageDefTask.loadedDef == null) {
						loadPageDefTask.cancel(true);
					} else {
						mainGadgetJson = loadPageDefTask.loadedDef;
					}
				}
			}
		} catch (Exception ex) {}

		gadgetCategory = PageUtils.getFormValue(mainGadgetJson, "gadgetCategory");
		// For category "2", gadgetLayout and childLayout are looked up in a non-cancelable,
		// untitled dialog that wraps its content. Otherwise they come from a freshly inflated copy
		// of the same layout.
		if(gadgetCategory != null && gadgetCategory.equalsIgnoreCase("2")){
			gadgetDialog = new Dialog(context, R.style.DialogStyle);
			gadgetDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			gadgetDialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			gadgetDialog.setContentView(R.layout.gadgetlayout);
			gadgetDialog.setCancelable(false);

			gadgetLayout = (RelativeLayout)gadgetDialog.findViewById(R.id.gadgetlayout);
			childLayout = (RelativeLayout)gadgetDialog.findViewById(R.id.child);
		}
		else{
			final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflatedView = inflater.inflate(R.layout.gadgetlayout, null);
			gadgetLayout = (RelativeLayout)inflatedView.findViewById(R.id.gadgetlayout);
			childLayout = (RelativeLayout)inflatedView.findViewById(R.id.child);
		}


		// Runs after gadgetLayout and childLayout exist, because the background, border and
		// visibility steps call methods on them.
		applyProperties(context, new DataMap(properties), pageLayout);
		// Registers the gadget name in the parent page's data with an empty string value.
		PageUtils.setPageValue(pageLayout,  gadgetName, new StringValue(""));
		baseProperties = new BaseProperties(pageLayout);

		MobUIProperty.loadBaseProperties(baseProperties, properties,
				0);
		// Width comes from the frame loaded into baseProperties, and height wraps the content.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				this.baseProperties.getFrame().width,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		gadgetLayout.setLayoutParams(params);

		// If no definition was loaded, the first containsKey call throws. The catch below logs it,
		// and no children or pages entry are created.
		try {
			// get mainObjectName
			if(mainGadgetJson.containsKey("mainObjectName"))
				mainObjectName = PageUtils.getFormValue(mainGadgetJson, "mainObjectName");
			// get all the dataArray information

			if(mainGadgetJson.containsKey("dataArray")){
				ActionList dataArr = (ActionList)mainGadgetJson.get("dataArray");
				objectNames = new ArrayList<String>();
				objectProperties = new ArrayList<String>();
				objectValues = new ArrayList<String>();

				// Each dataArray entry adds one element to all three lists. For example, entry
				// {objectname:"a", property:"text", value:"x"} adds "a", "text" and "x" at the
				// same index.
				for(int i=0; i<dataArr.size(); i++){


					JsonObject eachObject = (JsonObject)dataArr.get(i);
					String objectname = PageUtils.getFormValue(eachObject, "objectname");
					String property = PageUtils.getFormValue(eachObject, "property");
					String value = PageUtils.getFormValue(eachObject, "value");

					objectNames.add(objectname);
					objectProperties.add(property);
					objectValues.add(value);
				}
			}

			Value[] arrayOfUIBaseProperties = null;
			if (mainGadgetJson.containsKey("Children")) {
				ActionList localActionList = (ActionList) mainGadgetJson.get("Children");
				arrayOfUIBaseProperties = localActionList.toArray();
			}
			// The children get their own PageContext with id and name "gadget_<name>" and the
			// parent's frame. This keeps their page data separate from the hosting page.
			PageContext fakePageLayout = new PageContext(context);
			fakePageLayout.setPageID("gadget_" + gadgetName);
			fakePageLayout.setPageName("gadget_" + gadgetName);
			fakePageLayout.setFrame(pageLayout.getFrame());


			// Children are built only when the array is non-empty. An empty or missing Children
			// still registers the page below.
			if (arrayOfUIBaseProperties != null && arrayOfUIBaseProperties.length > 0) {
				ArrayList<Object> localView = ViewFactory.createViewsSimple(context,
						arrayOfUIBaseProperties, false, false, fakePageLayout);
				PageUtils.addViewsToLayout(localView, childLayout);

			}
			// Registered before the category check, so dialog gadgets also appear in pages.
			pages.put("gadget_" + gadgetName, fakePageLayout);
			// The null branch and the final else do the same thing: the gadget layout goes into
			// the child page's content, and that page's drawer view is added to this view.
			if(gadgetCategory == null){
				if(childLayout != null)
					fakePageLayout.addContentView(gadgetLayout);
				this.addView(fakePageLayout.getDrawerView());
			} else if(gadgetCategory.equalsIgnoreCase("2")){
				// dialog gadgets are shown through gadgetDialog, not added to this view
			} else {
				if(childLayout != null)
					fakePageLayout.addContentView(gadgetLayout);
				this.addView(fakePageLayout.getDrawerView());
			}
		} catch (Exception ex) {
			LogUtil.logException(ex);
		}
	}
	/**
	 * Returns -1 when a report command finds no current page. Otherwise it returns the handler's
	 * code, or 1 for any unrecognised command.
	 */
	public static int dispatchAnalyticsAction(StringValue command, JsonObject params, JsonObject context){
		if(command.toString().equalsIgnoreCase("GetAnalyticsReport")){
			PageContext currentPageLayout = PageUtils.getCurrentPage();
			if(currentPageLayout == null) return -1;
			return runAnalyticsReport(currentPageLayout, params,context, command);

		}else if(command.toString().equalsIgnoreCase("GenerateAnalyticsReport")){
			PageContext currentPageLayout = PageUtils.getCurrentPage();
			if(currentPageLayout == null) return -1;
			return runAnalyticsReport(currentPageLayout, params,context, command);
		}else if(command.toString().equalsIgnoreCase("StartLogs")){
			return startTimer(params);
		}else if(command.toString().equalsIgnoreCase("StopLogs")){
			return stopTimer(params);
		}else{
			return 1;
		}
	}
	/**
	 * ShowGadget passes hidden=false and HideGadget passes hidden=true. Any other command is
	 * ignored, and 1 is always returned.
	 */
	public static int handleVisibilityAction(StringValue command){
		if(command.toString().equalsIgnoreCase("ShowGadget")){
			setUIVisibility(false);
		}else if(command.toString().equalsIgnoreCase("HideGadget")){
			setUIVisibility(true);
		}
		return 1;
	}
	/**
	 * Converts a System.nanoTime difference to milliseconds. For example, a difference of
	 * 1,500,000 ns gives 1.5.
	 */
	static double elapsedMillis(long startTime) {
		long endTime;
		double timeElapsed;
		try {
			endTime = System.nanoTime();
			timeElapsed = (double) (endTime - startTime) / 1000000.0;
		} catch (Exception ex) {
			return 0;
		}
		return timeElapsed;
	}

	/**
	 * Posts a report request on a new Volley queue and handles the reply asynchronously.
	 * parameters supplies the success, error and detectRecords action lists, and PENC set to
	 * "true" asks for an encrypted reply. runAnalyticsReport always passes a null jwtToken.
	 */
	private static void sendAnalyticsRequest(final String requestType, String table, final String command, final JsonObject parameters, final String PENC, final String jwtToken, final PageContext currentPageLayout, String dimensions, String metrics, String startDate, String endDate, String dimensionfilter, String filename, String dimensionorder) {


		// This request-level command is sent as "command" in getParams. The dataset below travels
		// as a separate JSON field.
		final JsonObject requestData = new JsonObject();
		requestData.put("command", new StringValue("getanalyticsreport"));


		// The database name comes from CommMgrUtil after its context is set to the main activity.
		final CommMgrUtil cmu = CommMgrUtil.getInstance();
		cmu.setContext(AppExeMain.getInstance());
		final JsonObject dataset = new JsonObject();
		dataset.put("servicename", new StringValue("getanalyticsreport"));
		dataset.put("database", new StringValue(cmu.getDbName()));
		if (dimensions != null) {
			dataset.put("dimensions", new StringValue(dimensions));
		}

		if (metrics != null) {
			dataset.put("metrics", new StringValue(metrics));
		}

		if (startDate != null) {
			dataset.put("startdate", new StringValue(startDate));
		}

		if (endDate != null) {
			dataset.put("enddate", new StringValue(endDate));
		}

		if (table != null) {
			dataset.put("table", new StringValue(table));
		}
		if (dimensionfilter != null) {
			dataset.put("dimensionfilter", new StringValue(dimensionfilter));
		}
		if (filename != null) {
			dataset.put("filename", new StringValue(filename));
		}
		if (dimensionorder != null) {
			dataset.put("dimensionsorder", new StringValue(dimensionorder));
		}

		try {
			// Each optional field is added only when non-null. The dimension order is stored under
			// the key "dimensionsorder".
			TrustManager[] aTrustManagerArr = {
					new PinnedTrustManager(EncodedTables.keyChunks)};


			// If TLS setup throws, the exception is logged and sslSocketFactory stays null when it
			// is handed to HurlStack.
			SSLContext aSSLContext = null;
			SSLSocketFactory sslSocketFactory = null;
			try {
				aSSLContext = SSLContext.getInstance("TLSv1.2");
				aSSLContext.init(null, aTrustManagerArr, null);
				sslSocketFactory = aSSLContext.getSocketFactory();
			} catch (NoSuchAlgorithmException e) {
				LogUtil.logException(e);
			} catch (KeyManagementException e) {
				LogUtil.logException(e);
			}

			// A new queue is made for each call. Both listeners stop it after their single
			// response.
			final RequestQueue aQueue = Volley.newRequestQueue(AppExeMain.getInstance()
					.getApplicationContext(), new HurlStack(null,
					sslSocketFactory));
			// The URL is llcommUrl + "post", with "?jwt-token=" appended only when a token is
			// given.
			StringRequest aJsonObjRequest = new StringRequest(
					Request.Method.POST,
					CommMgr.getInstance().llcommUrl + "post"
							+ ((null != jwtToken) ? "?jwt-token=" + jwtToken : ""),
					new Response.Listener<String>() {

						@Override
						public void onResponse(String response) {

							// The queue is stopped before parsing, so it is released even when the
							// parsing below throws.
							aQueue.stop();
							LogUtil.debug("Answer Of RemoteSelect", response);
							try {
								// A missing "ret" or "retdic" makes getString or getJSONObject
								// throw. The outer catch then runs the error list.
								JSONObject mainJSON = new JSONObject(response);
								String ret = mainJSON.getString("ret");
								JSONObject retDic = mainJSON.getJSONObject("retdic");
								int count = 0;
								// The server's count is stored in three places: as "numrecord" in
								// CommSettings, as the page's record count, and as the page value
								// __NUMREC__.
								if (retDic != null && retDic.has("count")) {
									count = retDic.getInt("count");

									SharedPreferences pref = AppMgr.getInstance()
											.getContext()
											.getSharedPreferences("CommSettings",
													Context.MODE_PRIVATE);
									SharedPreferences.Editor editor = pref.edit();
									editor.putInt("numrecord", count);
									editor.commit();
									currentPageLayout.setNumRec(count);
									currentPageLayout.putPageData("__NUMREC__",
											new NumberValue(count));
								}

								JSONArray rows = null;
								int count2 = 0;

								// This is a plain substring test on the raw response text, not a
								// key lookup in retdic.
								if (response.contains("rows")) {
									String encryptedData = null;
									// Decryption is tried only when PENC is "true" and retdic has
									// a non-empty "enrows". The key passed is the dataset's table
									// and database joined by "@".
									if (PENC != null) {
										if (PENC.equalsIgnoreCase("true") &&retDic.has("enrows")) {
											String enrows = retDic.getString("enrows");
											if (enrows != null && !enrows.equalsIgnoreCase("")) {
												HttpClient client = HttpClient.getInstance();
												encryptedData = client.decrypt(enrows, dataset.get("table") + "@" + dataset.get("database"));

											}
										}
									}

									if (encryptedData != null) {
										try {
											JSONObject enrowsjson = new JSONObject(encryptedData);

											rows = enrowsjson.getJSONArray("rows");

										} catch (Exception e) {
											LogUtil.debug("ERROR", e.getMessage());
										}
									}
									// Plain rows from retdic are read only when decryption
									// produced nothing.
									if (encryptedData == null) {
										// Reading all the items
										rows = retDic.getJSONArray("rows");

									}

									count2 = rows.length();
									for (int i = 0 ; i<count2; i++) {
										JSONObject ob = (JSONObject) rows.get(i);
										// Each row is added both as system database entries and as
										// page data. A key seen in an earlier row is overwritten
										// in the page data by later rows.
										JsonObject dic = CommMgrUtil.toValueMap(ob);
										for(String key : dic.keys()){
											currentPageLayout.addSystemDatabaseEntry(key, dic.get(key));
										}
										for(String key : dic.keys()){
											currentPageLayout.putPageData(key, dic.get(key));
										}
										// Only the first row refreshes the row-click data, and
										// only while ActionMgr is loading and that data is
										// non-empty.
										if(i == 0){
											if(ActionMgr.getInstance().isLoading()){
												if(currentPageLayout.getRowClickPageData() != null){
													if(currentPageLayout.getRowClickPageData().size()>0){
														currentPageLayout.updateRowClickData(dic);
													}
												}
											}
										}
										// For each row, a copy of parameters is made, placeholders
										// in its detectRecords params are resolved, and the list
										// is run. With three rows, the detectRecords actions
										// therefore run three times.
										if (parameters.containsKey("detectRecords")) {
											JsonObject clonedRequestData = parameters.copy();
											try{
												// resolve placeholders in the params of every detect-record action
												ActionList records = (ActionList) clonedRequestData.get("detectRecords");
												// Each string param is resolved in two passes: date
												// placeholders against the page data first, then
												// PlaceholderResolver with null data. The nested
												// "record" object's values are resolved in the same
												// way.
												for(int j=0; j<records.size(); j++){
													JsonObject obj = (JsonObject)records.get(j);

													if(obj.containsKey("params")){
														JsonObject internalJSON = (JsonObject)obj.get("params");
														DataMap paramsMap = new DataMap(internalJSON);

														String[] keys3 = internalJSON.keys();
														int length2 = keys3.length;

														for(int k=0; k<length2; k++){
															String internalKey = keys3[k];
															if(internalKey.equalsIgnoreCase("record")){
																JsonObject internalbdError = (JsonObject)internalJSON.get("record");
																DataMap recordMap = new DataMap(internalbdError);
																String[] externalkeys = internalbdError.keys();
																int externalLength = externalkeys.length;
																for(int l=0; l<externalLength; l++){
																	String internalKey2 = externalkeys[l];
																	String internalValue2 = recordMap.getString(internalKey2);
																	if(internalValue2 != null){
																		if(PageUtils.containsDatePlaceholder(internalValue2)){
																			internalValue2 = PageUtils.resolveValue(currentPageLayout.getPageData(), internalValue2, null);

																		}
																		if (PlaceholderResolver.isSubstitutable(internalValue2)) {
																			internalValue2 = PlaceholderResolver.resolve(internalValue2, null);
																		}
																	}
																	// A null value is written back as it is, so keys are
																	// kept even when they have no value.
																	recordMap.putString(internalKey2, internalValue2);
																}
																JsonObject recordObject = new JsonObject(recordMap);
																paramsMap.put("record", recordObject);
															}
															String internalValue = paramsMap.getString(internalKey);
															if(internalValue != null){
																if(PageUtils.containsDatePlaceholder(internalValue)){
																	internalValue = PageUtils.resolveValue(currentPageLayout.getPageData(), internalValue, null);

																}
																if (PlaceholderResolver.isSubstitutable(internalValue)) {
																	internalValue = PlaceholderResolver.resolve(internalValue, null);
																}
															}
															paramsMap.putString(internalKey, internalValue);
														}
														JsonObject osd = new JsonObject(paramsMap);
														obj.put("params", osd);
													}
												}

											} catch(Exception e){
												LogUtil.logException(e);
											}
											ActionList detectRecordsList = (ActionList) clonedRequestData
													.get("detectRecords");
											if(detectRecordsList != null){
												ActionExecutor innerEx = new ActionExecutor(detectRecordsList);
												innerEx.execute();
											}
										}

									}

								}

								// After an ACK, the success list runs unless the command is
								// RemoteSelect and no rows were read, in which case the error list
								// runs. A ret value other than ACK or NACK runs no list.
								if (ret.equalsIgnoreCase("ACK")) {
									ActionExecutor ex = null;
									if (command.equalsIgnoreCase("RemoteSelect") && (count2 <= 0)) {
										ActionList errorList = (ActionList) parameters
												.get("error");
										ex = new ActionExecutor(errorList);
									} else {
										ActionList successList = (ActionList) parameters
												.get("success");
										ex = new ActionExecutor(successList);
									}
									ex.execute();

								} else if (ret.equalsIgnoreCase("NACK")) {

									// For a NACK, DOWNTIME_ERROR shows the server message in an
									// alert, and AK_Error triggers the session-expiry path. Any
									// other code, or no code, stores error_message in
									// PlaceholderResolver.lastValue for later placeholders and
									// then runs the error list.
									if(retDic.has("code")){
										String code = retDic.getString("code");
										if(code.equalsIgnoreCase("DOWNTIME_ERROR")){
											String msg = retDic.getString("msg");
											MobAlertDialog dialog = new MobAlertDialog(AppMgr.getInstance().getContext(), "Error!!", msg);
											dialog.show();
										} else if(code.equalsIgnoreCase("AK_Error")){
											PageUtils.sendSessionExpire();
										} else{
											if (retDic.has("error_message")) {
												PlaceholderResolver.lastValue = retDic
														.getString("error_message");
											}
											ActionList errorList = (ActionList) parameters
													.get("error");
											ActionExecutor ex = new ActionExecutor(
													errorList);
											ex.execute();
										}
									} else{
										if (retDic.has("error_message")) {
											PlaceholderResolver.lastValue = retDic
													.getString("error_message");
										}
										ActionList errorList = (ActionList) parameters
												.get("error");
										ActionExecutor ex = new ActionExecutor(
												errorList);
										ex.execute();
									}
								}

							} catch (Exception ex) {
								LogUtil.logException(ex);

								ActionList errorList = (ActionList) parameters
										.get("error");
								ActionExecutor aex = new ActionExecutor(
										errorList);
								aex.execute();
							}

						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {

							// The message chosen below is only logged. The error action list runs
							// whatever the cause.
							aQueue.stop();
							String errorMessage = "Unknown error";
							// An HTTP status takes precedence. The timeout and no-connection
							// checks compare exact classes and apply only when there is no network
							// response.
							if (error.networkResponse != null) {
								switch (error.networkResponse.statusCode) {
								case 404:

									errorMessage = "Resource not found";
									break;
								case 401:
									errorMessage = error
											+ " Please login again";
									break;
								case 400:
									errorMessage = error + " Check your inputs";
									break;
								case 500:
									errorMessage = error
											+ " Something is getting wrong";
									break;
								default:

									break;
								}

							} else if (error.getClass().equals(TimeoutError.class)) {
								errorMessage = "Request timeout";
							} else if (error.getClass().equals(
									NoConnectionError.class)) {
								errorMessage = "Failed to connect server";
							}
							LogUtil.info("Volley Error", errorMessage);
							ActionList errorList = (ActionList) parameters
									.get("error");
							ActionExecutor ex = new ActionExecutor(errorList);
							ex.execute();
						}
					}) {

				// Sends the params as a form-encoded body.
				@Override
				public String getBodyContentType() {
					return "application/x-www-form-urlencoded";

				}

				// Volley calls this when building the request body, so the SharedPreferences
				// values are read at send time, not when the request is queued.
				@Override
				protected Map<String, String> getParams()
						throws AuthFailureError {
					Map<String, String> params = new HashMap<String, String>();
					params.put("llcommand", "sndmsg");

					SharedPreferences pref = AppExeMain
							.getInstance()
							.getSharedPreferences("CommSettings",
									Context.MODE_PRIVATE);
					params.put("ak", pref.getString("ak", ""));

					params.put("command", ((StringValue)requestData.get("command")).toString());
					params.put("version", pref.getString("versionApp",""));
					params.put("os", "android");

					// "eresp" is included only when an encrypted response was requested.
					if (PENC != null) {
						if (PENC.equalsIgnoreCase("true")) {
							params.put("eresp", PENC);
						}
					}

					try {
						params.put("dataset", cmu.toJson(dataset)
								.toString());
					} catch (JSONException e) {
						LogUtil.logException(e);
					}



					params.put("project_id", pref.getString("projectid", ""));


					// The map returned by encryptParams is what is actually sent. The debug log
					// records only its keys.
					HttpClient client = HttpClient.getInstance();
					Map<String, String> retParams = client.encryptParams(params);
					LogUtil.debug("Remote select payload", retParams.keySet() + "");
					return retParams;
				}

			};
			aJsonObjRequest.setShouldCache(false);
			// Uses a 55-second timeout with zero retries and a backoff multiplier of 1, so a slow
			// server produces a single TimeoutError.
			aJsonObjRequest.setRetryPolicy(new DefaultRetryPolicy(55000, 0, 1));

			aQueue.add(aJsonObjRequest);

		} catch (Exception ex) {
			LogUtil.logException(ex);
			return;
		}

	}
	/**
	 * Returns -1 when the app is not using a remote source, when no page is given, or when
	 * "provider" is missing. It returns 1 after opening the download and 3 after queueing a report
	 * request.
	 */
	static int runAnalyticsReport(PageContext currentPageLayout, JsonObject params, JsonObject context, StringValue command){

		// Stays 3 for any command other than the two report commands.
		int output = 3;
		String jwtToken = null;
		AppMgr appMgr = AppMgr.getInstance();
		boolean isReactNative = appMgr.isRemoteSource();
		if (!isReactNative) {
			return -1;
		}

		DataMap dm = new DataMap(params);

		PageContext pageLayout = currentPageLayout;

		if (pageLayout == null)
			return -1;


		String dimensions = dm.getString("provider");
		String dimensionscondition = null;
		// Each optional field below follows the same rule: date placeholders are resolved against
		// the page data first, and then PlaceholderResolver substitutes from the page data as
		// well.
		if (dm.containsKey("dimensions")) {
			dimensionscondition = dm.getString("dimensions");
			if (dimensionscondition != null) {

				if (PageUtils
						.containsDatePlaceholder(dimensionscondition)) {
					dimensionscondition = PageUtils
							.resolveValue(pageLayout.getPageData(),
									dimensionscondition, null);
				}

				if (PlaceholderResolver
						.isSubstitutable(dimensionscondition)) {
					dimensionscondition = PlaceholderResolver.resolve(
							dimensionscondition,
							pageLayout.getPageData());
				}

			}
		}

		String dimensionfilter = null;
		if (dm.containsKey("dimensionsfilter")) {
			dimensionfilter = dm.getString("dimensionsfilter");
			if (dimensionfilter != null) {

				if (PageUtils
						.containsDatePlaceholder(dimensionfilter)) {
					dimensionfilter = PageUtils
							.resolveValue(pageLayout.getPageData(),
									dimensionfilter, null);
				}

				if (PlaceholderResolver
						.isSubstitutable(dimensionfilter)) {
					dimensionfilter = PlaceholderResolver.resolve(
							dimensionfilter, pageLayout
									.getPageData());
				}

			}
		}

		String metrics = null;
		if (dm.containsKey("metrics")) {
			metrics = dm.getString("metrics");
			if (metrics != null) {

				if (PageUtils.containsDatePlaceholder(metrics)) {
					metrics = PageUtils.resolveValue(pageLayout
							.getPageData(), metrics, null);
				}

				if (PlaceholderResolver.isSubstitutable(metrics)) {
					metrics = PlaceholderResolver.resolve(metrics,
							pageLayout.getPageData());
				}

			}
		}

		String filename = null;
		if (dm.containsKey("filename")) {
			filename = dm.getString("filename");
			if (filename != null) {

				if (PageUtils.containsDatePlaceholder(filename)) {
					filename = PageUtils.resolveValue(pageLayout
							.getPageData(), filename, null);
				}

				if (PlaceholderResolver.isSubstitutable(filename)) {
					filename = PlaceholderResolver.resolve(filename,
							pageLayout.getPageData());
				}

			}
		}

		String dimensionorder = null;
		if (dm.containsKey("dimensionorder")) {
			dimensionorder = dm.getString("dimensionorder");
			if (dimensionorder != null) {

				if (PageUtils.containsDatePlaceholder(dimensionorder)) {
					dimensionorder = PageUtils.resolveValue(pageLayout
							.getPageData(), dimensionorder, null);
				}

				if (PlaceholderResolver.isSubstitutable(dimensionorder)) {
					dimensionorder = PlaceholderResolver.resolve(dimensionorder,
							pageLayout.getPageData());
				}

			}
		}

		String startdate = null;
		if (dm.containsKey("startdate")) {
			startdate = dm.getString("startdate");
			if (startdate != null) {

				if (PageUtils.containsDatePlaceholder(startdate)) {
					startdate = PageUtils.resolveValue(pageLayout
							.getPageData(), startdate, null);
				}

				if (PlaceholderResolver.isSubstitutable(startdate)) {
					startdate = PlaceholderResolver.resolve(startdate,
							pageLayout.getPageData());
				}

			}

		}

		String enddate = null;
		if (dm.containsKey("enddate")) {
			enddate = dm.getString("enddate");
			if (enddate != null) {

				if (PageUtils.containsDatePlaceholder(enddate)) {
					enddate = PageUtils.resolveValue(pageLayout
							.getPageData(), enddate, null);
				}

				if (PlaceholderResolver.isSubstitutable(enddate)) {
					enddate = PlaceholderResolver.resolve(enddate,
							pageLayout.getPageData());
				}
			}
		}

		// Only logs the raw "where" value; it is not sent.
		LogUtil.debug("analytic", "where condition raw : " + dm.getString("where"));

		String table = dm.getString("provider");

		if (table == null) {
			return -1;
		}
		// Passed on as it is as PENC. Only the value "true" has any effect in the request methods.
		String encryptResponse = null;
		if (dm.containsKey("encoderesponse")) {
			encryptResponse = dm.getString("encoderesponse");
			if (encryptResponse != null) {
				if (encryptResponse.equalsIgnoreCase("true")) {
				}
			}
		}

		if (command.toString()
				.equalsIgnoreCase("GenerateAnalyticsReport")) {

			// Returns 1 whether or not the browser was actually launched.
			generateReportInChrome(dimensions, table,command.toString(), context, encryptResponse,pageLayout,dimensionscondition,metrics,startdate,enddate,dimensionfilter,filename);
			output = 1;
		} else if (command.toString()
				.equalsIgnoreCase("GetAnalyticsReport")) {
			sendAnalyticsRequest(dimensions, table,command.toString(), context, encryptResponse, jwtToken, pageLayout, dimensionscondition, metrics, startdate, enddate, dimensionfilter,filename,dimensionorder);
			output = 3;
		}
		return output;

	}
	/**
	 * Builds a GET URL for the report download and opens it in a specific browser package. The
	 * extra dimensions argument is not read here; dimensions2 carries the dimensions value. It
	 * returns 1 on launch, or -1 after offering the store page when that browser is not installed.
	 */
	private static int generateReportInChrome(String dimensions, String table,String command, JsonObject parameters,String PENC, PageContext pageLayout, String dimensions2, String metrics, String startdate, String enddate, String dimensionfilter, String filename){

		CommMgrUtil cmu = CommMgrUtil.getInstance();
		// Unlike the POST request, this dataset has no servicename and no dimension order.
		final JsonObject dataset = new JsonObject();
		if (dimensions2 != null) {
			dataset.put("dimensions", new StringValue(dimensions2));
		}

		if (metrics != null) {
			dataset.put("metrics", new StringValue(metrics));
		}

		if (startdate != null) {
			dataset.put("startdate", new StringValue(startdate));
		}

		if (enddate != null) {
			dataset.put("enddate", new StringValue(enddate));
		}

		if (table != null) {
			dataset.put("table", new StringValue(table));
		}
		if (dimensionfilter != null) {
			dataset.put("dimensionfilter", new StringValue(dimensionfilter));
		}
		if (filename != null) {
			dataset.put("filename", new StringValue(filename));
		}

		Activity mContext = AppExeMain.getInstance();
		SharedPreferences pref = mContext.getSharedPreferences("CommSettings", Context.MODE_PRIVATE);
		String project_id = pref.getString("projectid", "");
		String db = "";
		String statePref = pref.getString("projectstate", "");
		// The database name depends on the project state. For projectid "42", "release" gives
		// "db_42_release" and any other state gives "db_42".
		if (statePref.equalsIgnoreCase("release")) {
			db = "db_" + project_id + "_" + "release";
		} else {
			db = "db_" + project_id;
		}


		dataset.put("database", new StringValue(db));

		Map<String, String> params = new HashMap<String, String>();
		params.put("llcommand", "sndmsg");

		params.put("ak", AppExeMain
				.getInstance()
				.getSharedPreferences("CommSettings",
						Context.MODE_PRIVATE)
				.getString("ak", ""));

		params.put("command", "remoteselect");
		params.put("version",pref.getString("versionApp",""));
		params.put("os", "android");
		try {
			params.put("dataset", cmu.toJson(dataset)
					.toString());

		} catch (Exception e) {
			LogUtil.logException(e);
		}
		params.put("project_id", project_id);

		// The whole map is encrypted, but only its "dataset" entry is used. The other values go
		// into the query string below as they are.
		HttpClient chttp = HttpClient.getInstance();
		Map<String, String> modified_params = chttp.encryptParams(params);


		String converted_data = "";
		try {
			// URL-encodes the encrypted dataset so it survives as a single query parameter.
			converted_data = java.net.URLEncoder.encode(modified_params.get("dataset"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		String basicURL = AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("BaseURL", "");

		// An "http:" scheme in the stored base URL becomes "https:". A non-empty port is appended as ":"
		// + port, then "/".
		basicURL = basicURL.replace("http:", "https:");

		String portNumber = AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("BaseURLPort", "");

		if (!portNumber.equalsIgnoreCase("")) {
			basicURL = basicURL + ":" + portNumber;
		}

		basicURL = basicURL + "/";

		String jwtToken = null;
		if(AppExeMain.hasExternalStorage){
			jwtToken = TokenFetcher.getToken();
		}

		// With external storage the base comes from the Comm/apiURL config. Otherwise it is the
		// prepared base URL plus "commapi". Either way, "/comaction/downloadGAreport?" follows.
		StringBuffer buff = new StringBuffer((AppExeMain.hasExternalStorage ? ConfigUtils.getValue("Comm", "apiURL") : (basicURL + "commapi")) + "/comaction/downloadGAreport?");
		buff.append("llcommand=" + "sndmsg");
		buff.append("&command=" + "remoteselect");
		buff.append(
				"&ak="
						+ AppExeMain
						.getInstance()
						.getSharedPreferences("CommSettings",
								Context.MODE_PRIVATE)
						.getString("ak", ""));
		buff.append("&dataset=" + converted_data);
		buff.append("&project_id=" + project_id);
		buff.append("&version=" + pref.getString("versionApp",""));
		buff.append("&os=" + "android");
		// The jwt-token parameter is appended only when external storage is flagged, the same
		// condition under which a token was fetched.
		buff.append(AppExeMain.hasExternalStorage ? "&jwt-token=" + jwtToken : "");



		Intent browserIntent = new Intent(Intent.ACTION_VIEW);
		browserIntent.setData(Uri.parse(buff.toString()));
		// Restricting the intent to this package is why the installation check below is needed
		// before starting it.
		browserIntent.setPackage("com.android.chrome");


		// A NameNotFoundException from the package lookup means the browser is absent.
		boolean isAppInstalled = false;
		try {
			MAMPackageManagement.getPackageInfo(AppExeMain.getInstance()
							.getPackageManager(), "com.android.chrome",
					0);
			isAppInstalled = true;
		} catch (PackageManager.NameNotFoundException e) {
			isAppInstalled = false;
		}



		if (isAppInstalled) {
			AppExeMain.getInstance().startActivity(browserIntent);
			return 1;
		} else {
			AlertDialog dialog = new com.microsoft.intune.mam.client.app.MAMAlertDialogBuilder(AppExeMain.getInstance()).create();
			dialog.setTitle("Info");
			dialog.setMessage("Please download chrome to download the file");

			// The OK button opens the browser's store listing. The method has already returned -1
			// by the time the user taps it.
			dialog.setButton("OK",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialogInterface, int which) {

							Intent browserIntent = new Intent(Intent.ACTION_VIEW);
							browserIntent.setData(Uri
									.parse("https://play.google.com/store/apps/details?id=com.android.chrome"));

							AppExeMain
									.getInstance()
									.startActivity(
											browserIntent);
						}
					});
			dialog.show();
			return -1;
		}

	}
	/**
	 * Returns the live static map, not a copy.
	 */
	public static HashMap<String, ViewGroup> getPages() {
		return pages;
	}

	/**
	 * The order matters: events first, then background, border and visibility. One exception stops
	 * every later step, because they share a single catch that ignores errors.
	 */
	private void applyProperties(Context paramContext, DataMap paramDataMap,
								 PageContext pageLayout) {

		try {
			if (paramDataMap.containsKey("gadgetEvents"))
			for(int i=0;i<((ActionList)paramDataMap.get("gadgetEvents")).size(); i++){
				// Each gadgetEvents entry needs objectName, objectEvent and actions. For example,
				// objectName "btn1" and objectEvent "onClick" are stored under "btn1$onClick". The
				// multimap keeps duplicate keys in insertion order.
				@SuppressWarnings("unchecked")
				ActionList actions = (ActionList)((JsonObject)((ActionList)paramDataMap.get("gadgetEvents")).get(i)).get("actions");
				String objectName = ((StringValue)((JsonObject)((ActionList)paramDataMap.get("gadgetEvents")).get(i)).get("objectName")).toString();
				String objectEvent = ((StringValue)((JsonObject)((ActionList)paramDataMap.get("gadgetEvents")).get(i)).get("objectEvent")).toString();
				gadgetEvents.put(objectName + "$" + objectEvent, actions);
			}
			setBackgroundColor(paramDataMap);
			setBorderColor(paramDataMap);
			// The gadget is shown or hidden right away, using the static layout or dialog assigned
			// earlier in the constructor.
			hidden = Boolean.parseBoolean(PageUtils.getFormValue(paramDataMap, "hidden"));
			setUIVisibility(hidden);
		} catch (Exception e) {
		}
	}

	/**
	 * Records the current System.nanoTime under "analytics_<name>" in CommSettings, replacing any
	 * earlier start for the same name.
	 */
	static int startTimer(JsonObject params){

		String name = params.get("name").toString();
		SharedPreferences pref = AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		long time = System.nanoTime();
		editor.putLong("analytics_" + name, time);
		editor.commit();
		return 1;
	}

	static int stopTimer(JsonObject params){

		String name = params.get("name").toString();
		SharedPreferences pref = AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE);

		// A stored value of 0 is treated as "never started" and returns -1. The start entry is not
		// removed, so later stops for the same name keep measuring from that same start.
		long startTime = pref.getLong("analytics_" + name, 0);
		if(startTime == 0) return -1;
		double timeElapsed = elapsedMillis(startTime);


		FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(AppExeMain
				.getInstance());
		Bundle bundle = new Bundle();

		bundle.putString("app_name", AppMgr.getInstance().getAppName());
		// The name and the elapsed milliseconds are joined by "##". For example, "home" after 350
		// ms gives "home##350.0".
		bundle.putString("visit_time", name + "##" + String.valueOf(timeElapsed));

		mFirebaseAnalytics.logEvent("module_visit", bundle);

		return 1;
	}


	/**
	 * The colour is read only when a backgroundColor dictionary exists. It is applied only when
	 * its alpha is above 0, and otherwise the background is white. With no backgroundColor, alpha
	 * stays 0, so the result is white.
	 */
	private void setBackgroundColor(DataMap paramDataMap) {

		try {
			if (paramDataMap.containsKey("backgroundColor")) {
				JsonObject localOSDictionary = (JsonObject) paramDataMap
						.get("backgroundColor");
				backgroundAlpha = ((NumberValue) localOSDictionary
						.get("alpha")).intValue();
				backgroundColor = PropertyReader.getBackgroundColor(paramDataMap, 0);
			}
			int color;
			if(gadgetLayout != null && backgroundAlpha > 0){
				color = backgroundColor;
			} else{
				color = Color.WHITE;
			}
			gadgetLayout.setBackgroundColor(color);
		} catch (Exception ex) {

		}
	}


	private void setBorderColor(DataMap paramDataMap) {
		try {
			if (paramDataMap.containsKey("borderWeight"))
				borderWeight = PropertyReader.getInt(paramDataMap,
						"borderWeight");
			if (paramDataMap.containsKey("borderColor")) {
				JsonObject localOSDictionary = (JsonObject) paramDataMap
						.get("borderColor");
				borderAlpha = PropertyReader.readDouble(
						localOSDictionary, "alpha");
				borderColor = PropertyReader.getBorderColor(paramDataMap, 0);
			}
			// The border is drawn only when both weight and alpha are positive. The
			// ShapeDrawable's default shape fills childLayout's bounds with a stroke of
			// borderWeight pixels.
			if (borderWeight > 0 && borderAlpha > 0.0) {

				ShapeDrawable rect = new ShapeDrawable();

				Paint paint = rect.getPaint();
				paint.setColor(borderColor);
				paint.setStyle(Paint.Style.STROKE);

				// Border Size
				paint.setStrokeWidth(borderWeight);

				childLayout.setBackground(rect);
			}


		} catch (Exception ex) {

		}
	}

	/**
	 * hidden=false shows the dialog for category "2", or makes gadgetLayout VISIBLE otherwise.
	 * hidden=true dismisses the dialog, or sets GONE. Both use the static fields of the most
	 * recently built gadget.
	 */
	public static void setUIVisibility(boolean hidden){
		int visibility;
		if(hidden == false){
			if("2".equalsIgnoreCase(gadgetCategory)){
				gadgetDialog.show();
			} else{
				visibility = View.VISIBLE;
				gadgetLayout.setVisibility(visibility);
			}
		}
		else{
			if("2".equalsIgnoreCase(gadgetCategory)){
				gadgetDialog.dismiss();
			} else{
				visibility = View.GONE;
				gadgetLayout.setVisibility(visibility);
			}

		}
	}

	public BaseProperties getBaseProperties() {
		return baseProperties;
	}


	/**
	 * Returns the uiVisible field, which setUIVisibility does not change.
	 */
	public boolean getUIVisibility(){
		return uiVisible;
	}
}
