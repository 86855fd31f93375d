/*
 * Sends requests to a comm server and routes each reply to a handler and to follow-up action
 * lists. execute and executeTest store the URL and SSL choice, turn a request type into name/value
 * pairs with buildParams, and run a PostTask or SelectTask. That task's background step posts
 * through postVolley or through the blocking sendPost. Both paths parse the JSON reply, copy its
 * first row into the current page for some commands, and send the handler what=1 or what=0. The
 * single instance's fields, such as command and rowCount, are shared by every request. Requests
 * for external services wait in pendingRequests until a WebView dialog yields an authorization
 * code.
 */
package com.beldevio.android.appexe.core.CommServerProtocol;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.beldevio.android.appexe.Actions.ActionExecutor;
import com.beldevio.android.appexe.Actions.ContDBAction;
import com.beldevio.android.appexe.Actions.ContRemoteServer;
import com.beldevio.android.appexe.UIParts.ListFactory.DBListView;
import com.beldevio.android.appexe.UIParts.MobAlertDialog;
import com.beldevio.android.appexe.UIParts.listeners.RemoteActionsCallback;
import com.beldevio.android.appexe.copperpayroll.R;
import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.DbManager;
import com.beldevio.android.appexe.core.MacAddressHelper;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.SharedPrefs;
import com.beldevio.android.appexe.utils.EncodedTables;
import com.beldevio.android.appexe.utils.LogUtil;
import com.beldevio.android.appexe.utils.PinnedTrustManager;
import com.beldevio.android.appexe.utils.TokenFetcher;
import app.sync.DatabaseSynchronizer;
import http.HttpClient;
import data.DataMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import model.ActionList;
import model.JsonObject;
import model.NumberValue;
import model.StringValue;
import model.Value;

public class CommMgrUtil {

	/**
	 * Built when the class loads. setContext must be called before buildParams, attachAuth or
	 * saveSetting, which read preferences through context.
	 */
	private static final CommMgrUtil INSTANCE = new CommMgrUtil();

    public static CommMgrUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Null until setContext runs. buildParams, attachAuth and saveSetting read the CommSettings
     * preferences through it, while sendPost and postVolley go through the AppExeMain instance
     * instead.
     */
    private Context context;
    
    /**
     * Written by execute and executeTest just before a task starts, and read by that task's
     * doInBackground. postVolley gets it with "post" appended. A URL containing "/comaction/init"
     * always goes through sendPost.
     */
    private String baseUrl;

    /**
     * Only sendPost sets this, and only on an HTTP 200 reply. PostTask and SelectTask clear it
     * before each post. The tasks' onPostExecute methods read it back.
     */
    private String response = null;
    
    /**
     * Chooses the connection class in sendPost. true gives HttpsURLConnection with a 55 s connect
     * timeout and the token header; false gives HttpURLConnection with 10 s. postVolley does not
     * read it.
     */
    public boolean useSsl;
    
    /**
     * Maps a caller's key to an object holding "record", "dataset" and "servicename". The
     * queueRequest callback fills it, and a repeated key replaces the earlier entry.
     * dispatchRecord removes one sent entry, flushPending empties it, and the dialog's Back button
     * clears it for every service.
     */
    private HashMap<String, JsonObject> pendingRequests = new HashMap<String, JsonObject>();
    
    /**
     * The command of the request most recently sent, empty for a request without one. It is written
     * while building the query or form body and read again when the reply arrives.
     */
    String command = "";
    
    /**
     * Length of the rows array of the last reply whose text contains "rows"; replies without it
     * leave the value unchanged. Both posting paths write it, and the task callbacks and the
     * Volley listener test it for zero.
     */
    int rowCount = 0;
    
    /**
     * ret, retDic and rows hold the parse of the latest Volley reply. Only the Volley listener
     * writes them, while sendPost keeps its parse in locals.
     */
    private String ret = "";
    
    private JSONObject retDic = null;
    
    private JSONArray rows = null;
    
    /**
     * Created once by pinnedQueue and then reused for every Volley post.
     */
    private RequestQueue volleyQueue = null;
    
	/**
	 * Posts the pairs as a form body and reports through the handler: what=1 with the body
	 * in obj on success, what=0 on any failure. The handler is called directly, so it runs on this
	 * thread, before this method returns.
	 */
	private void sendPost(String url, ArrayList<Pair<String, String>> params, Handler handler) {
		
		try {
			
			LogUtil.debug("comm", "param count: " + (params != null ? params.size() : 0));
			
			String retval = "";
		
			String content = "";
			
			JSONObject tmp = null;

			JSONArray rowJson = null;

			try {

				String query = "";

				// Cleared first so a request without a "command" pair leaves it empty instead of
				// holding the previous request's command, which the status test below and
				// onPostExecute compare against.
				command = "";
				// Each encoded pair is placed in front of the string built so far, so the pairs
				// end up in reverse order with a trailing '&'. Example: (a,1) then (b,2) gives
				// "a=1&", then "b=2&a=1&". A null list throws here and an empty one makes the
				// substring below fail; both land in the catch that reports what=0.
				for(int i = 0; i < params.size(); i++) {
					
					query = URLEncoder.encode(params.get(i).first, "UTF-8") + "=" + URLEncoder.encode(params.get(i).second, "UTF-8") + "&" + query;
					
					// Matched in any letter case; when several pairs match, the last one in the
					// list wins because the loop keeps overwriting.
					if(params.get(i).first.equalsIgnoreCase("command"))
						
						command = params.get(i).second;
				}

				// Read from the AppExeMain instance rather than from context, so this method does
				// not depend on setContext.
				SharedPreferences obj = AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE);
				
				 // Drops the trailing '&': "b=2&a=1&" becomes "b=2&a=1".
				 query = query.substring(0, query.length() - 1);
				 
				 // Every URL except the init one gets the stored project id appended, with an
				 // empty string when none is stored.
				 if(!url.contains("/comaction/init"))
				 {
					 query = query.concat("&"+ URLEncoder.encode("project_id=", "UTF-8") + URLEncoder.encode(obj.getString("projectid", ""), "UTF-8"));
				 }

				String jwtToken = null;
				// The token is fetched only when AppExeMain reports external storage. Otherwise it
				// stays null and init gets no token field.
				if(AppExeMain.hasExternalStorage) jwtToken = TokenFetcher.getToken();

				// Init carries the token in the form body. On HTTPS, other URLs carry it in the
				// jwt-token header instead.
				if(url.contains("/comaction/init")){
					query = query + (jwtToken != null ? ("&jwt-token=" + jwtToken) : "");
				}

				
				BufferedReader in = null;
				URL postUrl = new URL(url);
				HttpURLConnection connection = null;
				HttpsURLConnection connection1 = null;
				
				if(useSsl)
				{
					try
					{
						connection1 = (HttpsURLConnection) postUrl.openConnection();
						// 55 s to connect, against 10 s on the plain branch; no read timeout is
						// set on either.
						connection1.setConnectTimeout(55000);
						if(!url.contains("/comaction/init"))
						{
							connection1.setRequestProperty("jwt-token", jwtToken);
						}
						// The body must be written before getResponseCode, which sends the request
						// and waits for the status.
						writeFormBody(connection1, query);
						// Only HTTP 200 is read; any other status leaves content empty, which the
						// check below reports as what=0. Each line gets "\n" appended, so a
						// non-empty body always ends in a newline.
						if (connection1.getResponseCode() == HttpsURLConnection.HTTP_OK) {
							in = new BufferedReader(new InputStreamReader(connection1.getInputStream()));
							StringBuilder builder = new StringBuilder();
					        
					        for (String line = null; (line = in.readLine()) != null;) {
					            builder.append(line).append("\n");
					        }
					        content = builder.toString();
					        // Stored for PostTask and SelectTask, whose onPostExecute reads it on
					        // the main thread after this method has returned.
					        response = content;
					    } else {
					    	content = "";
					    }
					} 
					catch (UnknownHostException e) {
						content = "";
					} 
					catch (MalformedURLException e) {
						LogUtil.logException(e);
					} 
					catch (IOException e) {
						LogUtil.logException(e);
					}
					finally
					{
						if(connection1!=null)
							connection1.disconnect();
						if(in!=null)
						{
							try {
								in.close();
							} catch (Exception e) {
								LogUtil.logException(e);
							}
						}
					}
			    }
				else
				{
					try {
						connection = (HttpURLConnection) postUrl.openConnection();
						connection.setConnectTimeout(10000);
						writeFormBody(connection, query);
						if(connection.getResponseCode() == HttpURLConnection.HTTP_OK)
						{
							in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
							StringBuilder builder = new StringBuilder();
					        
					        for (String line = null; (line = in.readLine()) != null;) {
					            builder.append(line).append("\n");
					        }
					        content = builder.toString();
					        response = content;
						}
						else
						{
							content = "";
						}
					} 
					catch (UnknownHostException e) {
						content = "";
					} 
					catch (MalformedURLException e) {
						LogUtil.logException(e);
					} 
					catch (IOException e) {
						LogUtil.logException(e);
					}
					finally
					{
						if(connection!=null)
						connection.disconnect();
						if(in!=null)
						{
							try {
								in.close();
							} catch (Exception e) {
								LogUtil.logException(e);
							}
						}
					}
				}
				
				// Empty content covers non-200 replies and connection errors. After this what=0,
				// the status block below still runs with retval empty and takes its last branch.
				if(content.equalsIgnoreCase(""))
				{
					
					Message msg = new Message();
					
					msg.what = 0;
					
					LogUtil.debug("devtag"," HttpPostThread" + " HttpPostThread.FAILURE");
					
					
					if(handler != null)
						handler.handleMessage(msg);
					
				}
				else
				{
					LogUtil.debug("Answer of comm", content);
					
					// A body that is not JSON, or that lacks "ret" or an object "retdic", throws
					// here into the outer catch, which reports what=0.
					JSONObject retJson = new JSONObject(content);
					
					retval = retJson.getString("ret");
					
					tmp = retJson.getJSONObject("retdic");

					// Tests the raw body text, not the key. If "rows" appears anywhere but retdic
					// has no rows array, getJSONArray throws into the outer catch.
					if(!content.contains("rows"))
					{
						rowJson = new JSONArray();
					}
					else
					{
						rowJson = tmp.getJSONArray("rows");
						
						// Only replies that reach this branch update rowCount; the tasks'
						// onPostExecute later compares it with zero.
						rowCount = rowJson.length();
					
						JsonObject resp= new JsonObject();

						try 
						{
							if(rowJson.length() > 0)
							{
								// Only the first row is turned into values; further rows reach the
								// caller only through the message body.
								resp = toValueMap((JSONObject) rowJson.get(0));
								try
								{
									// For these five commands, in any letter case, and only while
									// no database sync is running, each column of the first row
									// goes into the current page's data and into its system
									// database entry. Any exception from these calls is ignored
									// and does not change the reported status.
									if(command.equalsIgnoreCase("remoteselect") || command.equalsIgnoreCase("generalLogin") || command.equalsIgnoreCase("Login") || command.equalsIgnoreCase("RemoteUpdate") || command.equalsIgnoreCase("Register")) 
									{
										if(!DatabaseSynchronizer.synchRunning)
										{
											for(String key : resp.keys()) 
											{
												PageUtils.getCurrentPage().putPageData(key, resp.get(key));
												PageUtils.getCurrentPage().addSystemDatabaseEntry(key, resp.get(key));
											}
										}
									}
								}
								catch(Exception e)
								{
									
								}
							}
							else
							{
								try 
								{
									// An empty rows array only hides the list's loading indicator
									// here; any error actions for it are left to the tasks'
									// onPostExecute.
									DBListView.hideLoading();
								} 
								catch (Exception e) 
								{
		
								}
							}
						} 
						catch (Exception e) 
						{
							
							// Reached when the first row cannot be converted. The status block
							// below still runs afterwards.
							LogUtil.logException(e);
							
							Message msg = new Message();
							
							msg.what = 0;
							
							LogUtil.debug("devtag"," HttpPostThread" + " HttpPostThread.FAILURE");
							
							if(handler != null)
							handler.handleMessage(msg);
							
						}
					}
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
				Message msg = new Message();
				msg.what = 0;
				LogUtil.debug("devtag"," HttpPostThread" + " HttpPostThread.FAILURE");
				if(handler != null)
					handler.handleMessage(msg);
			}
				
			try
			{
				// Success needs ret "ACK" in any case, and excludes only one case: a remoteselect
				// whose rows are empty on a URL without "/comaction/init". Example: remoteselect
				// with 0 rows posted to ".../post" falls to the last branch and reports what=0,
				// while the same reply on the init URL reports what=1. The message carries the
				// whole body text in obj.
				if(retval.equalsIgnoreCase("ACK") && ((command.equalsIgnoreCase("remoteselect") && rowJson.length() > 0) || (!command.equalsIgnoreCase("remoteselect") || url.contains("/comaction/init"))))
				{
					Message msg = new Message();
					msg.obj = content;
					msg.what = 1;
					LogUtil.verbose("devtag","HttpPostThread" + " HttpPostThread.SUCCESS");
					if(handler != null)
						handler.handleMessage(msg);
				}
				else if(retval.equalsIgnoreCase("NACK"))
				{
					// A NACK may carry a code in retdic. DOWNTIME_ERROR shows the server's msg in
					// an alert, AK_Error starts the session-expiry flow, and other codes only
					// produce what=0.
					if(tmp != null){
						if(tmp.has("code")){
							String error_code = tmp.getString("code");
							if(error_code.equalsIgnoreCase("DOWNTIME_ERROR")){
								String msg = tmp.getString("msg");
								(new MobAlertDialog(AppMgr.getInstance().getContext(),"Error!!", msg)).show();
							}else if(error_code.equalsIgnoreCase("AK_Error")){
								PageUtils.sendSessionExpire();
							}
						}
					}
					DBListView.hideLoading();
					Message msg = new Message();
					msg.what = 0;
					LogUtil.debug("devtag"," HttpPostThread" + " HttpPostThread.FAILURE");
					if(handler != null)
						handler.handleMessage(msg);
					
				}
				else
				{
					// Any ret other than ACK or NACK ends here, including the empty value left by
					// a failed request.
					DBListView.hideLoading();
					Message msg = new Message();
					msg.what = 0;
					LogUtil.debug("devtag"," HttpPostThread" + " HttpPostThread.FAILURE");
					if(handler != null)
						handler.handleMessage(msg);
					
				}
			}
			catch(Exception e)
			{
				// Reached when, for example, a DOWNTIME_ERROR retdic lacks "msg" or a UI call
				// throws; the handler still gets what=0.
				LogUtil.logException(e);
				Message msg = new Message();
				msg.what = 0;
				LogUtil.debug("devtag"," HttpPostThread" + " HttpPostThread.FAILURE");
				if(handler != null)
					handler.handleMessage(msg);
			}
	    
	    }
		catch(Exception e)
		{
			// Last guard for anything thrown outside the inner blocks, such as a handler that
			// throws while an earlier failure is being reported.
			LogUtil.logException(e);
			Message msg = new Message();
			msg.what = 0;
			LogUtil.debug("devtag"," HttpPostThread" + " HttpPostThread.FAILURE");
			if(handler != null)
				handler.handleMessage(msg);
		}
	}
	
	/**
	 * Sends the query as the request's form body, so its pairs stay out of the URL.
	 */
	private static void writeFormBody(HttpURLConnection connection, String query) throws IOException {
		// setDoOutput(true) turns the request into a POST once the output stream is taken.
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream body = connection.getOutputStream();
		// Encoded as UTF-8 to match the URLEncoder calls that built the query. The stream is
		// closed so the body is complete before the response is requested.
		body.write(query.getBytes("UTF-8"));
		body.close();
	}

	private void putPendingRequest(JsonObject param, String symbolId) 
	{		
		// A key already present is replaced, so only the latest record for that key is kept.
		pendingRequests.put(symbolId, param);
	}
	
    /**
     * Converts one level of an org.json object into Value entries. Booleans become NumberValue.
     * Strings, integers, doubles and every other type except nested objects become StringValue
     * text, with a text of "null" in any case, JSON null included, turned into "". A nested object
     * becomes a JsonObject of StringValue text, without that "null" mapping. Example:
     * {"a":"null","b":5,"c":true,"d":{"x":1}} gives a="", b="5", c=true, d={x:"1"}.
     */
    public static JsonObject toValueMap(JSONObject jsonObject) throws JSONException {
        JsonObject valueMap = new JsonObject();
        Iterator<?> ite = jsonObject.keys();
        String key;
        Value value;
        while (ite.hasNext()) {
            key = ite.next().toString();
            if (jsonObject.get(key).getClass().equals(String.class)) {
            	String temp = jsonObject.getString(key);
                value = new StringValue(temp.equalsIgnoreCase("null") ? "" : temp);
            } else if (jsonObject.get(key).getClass().equals(Integer.class)) {
            	String temp = jsonObject.getString(key);
                value = new StringValue(temp.equalsIgnoreCase("null") ? "" : temp);
            } else if (jsonObject.get(key).getClass().equals(Boolean.class)) {
                value = new NumberValue(jsonObject.getBoolean(key));
            } else if (jsonObject.get(key).getClass().equals(Double.class)) {
            	String temp = jsonObject.getString(key);
                value = new StringValue(temp.equalsIgnoreCase("null") ? "" : temp);
            } else if (jsonObject.get(key).getClass().equals(JSONObject.class)) {
                value = new JsonObject();
                JSONObject object = jsonObject.getJSONObject(key);
            	Iterator<?> ite2 = object.keys();
                while (ite2.hasNext()) {
                    String keys = ite2.next().toString();
                    ((JsonObject) value).put(keys.toString(), new StringValue(object.getString(keys)));
                }
                
            }
            else
            {
            	String temp = jsonObject.getString(key);
            	value = new StringValue(temp.equalsIgnoreCase("null") ? "" : temp);
            }
           
            valueMap.put(key, value);
        }
        return valueMap;
    }
    
    /**
     * Sends at most one queued record for the named service, matched in any letter case. The first
     * entry, in HashMap order, whose attachAuth call returns true goes out as type 10 and is
     * removed, and then the loop stops. Entries for which attachAuth returns false stay queued.
     */
    private void dispatchRecord(String serviceName)
	{
		if(pendingRequests.isEmpty())
			return;
		
		// Iterating over a copied key array lets the sent entry be removed inside the loop.
		Object[] requestIds = pendingRequests.keySet().toArray();
	    
	    for (Object requestId : requestIds) 
	    {
	        JsonObject reqObj = pendingRequests.get((String)requestId);
	        JsonObject params = (JsonObject) reqObj.get("record");
	        JsonObject dataSet = (JsonObject) reqObj.get("dataset");
	        String servicename = reqObj.get("servicename").toString();
	        
	        if(serviceName.equalsIgnoreCase(servicename))
	        {
	        	if(attachAuth(dataSet, servicename))
	        	{
	        		// The dataset, now carrying the auth fields, is nested into the record that is
	        		// sent.
	        		params.put("dataset", dataSet);
	        	
	        		CommMgr.getInstance().sendRequest(params, 10, (String) requestId, servicename);
	        		pendingRequests.remove((String)requestId);
					break;
	        	}
	        }
	    }
	}
    
	/**
	 * Turns a request type into the name/value pairs that sendPost and postVolley post. Types -1
	 * and 11 send only a device and project dataset, and types 0 and 1 register or log in. Types
	 * 2, 3, 4, 9 and 10 send a server command with its extra pairs, types 5, 6 and 7 send stored
	 * keys, a version check or a log command, and types 12 to 14 handle push notifications. Any
	 * other type, 8 included, yields an empty list. A JSONException stops the switch and returns
	 * the pairs added so far.
	 */
	private ArrayList<Pair<String, String>> buildParams(int type, JsonObject params) {
		
		ArrayList<Pair<String, String>> data = new ArrayList<Pair<String, String>>();
		
		JSONObject dataset;
		
		try {
		
			switch(type) {					
				case -1:
					dataset = new JSONObject();
					// The device id is the MAC helper's value followed by the current time in
					// milliseconds, so it differs on every init; type 11 sends the bare value.
					dataset.put("did", MacAddressHelper.getInstance().getMacAddress() + System.currentTimeMillis());
					dataset.put("projectid", context.getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("projectid", ""));
					dataset.put("ProjectName", AppMgr.getInstance().getProjectName());
					dataset.put("projectstate", AppMgr.getInstance().getProjectState());
					dataset.put("Title", AppMgr.getInstance().getTitle());
					dataset.put("version", AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("versionApp", ""));
					dataset.put("os", "android");
					data.add(new Pair<String, String>("dataset", dataset.toString()));
					break;
				case 0:
					data.add(new Pair<String, String>("llcommand", "register"));						
					// The stored ak is sent both as a pair and inside the dataset, next to the
					// stored email and password.
					data.add(new Pair<String, String>("ak", context.getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("ak", "")));
					dataset = new JSONObject();
					dataset.put("ak", context.getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("ak", ""));
				    dataset.put("useremail", context.getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("useremail", ""));
				    dataset.put("userpassword", context.getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("userpassword", ""));
				  
					data.add(new Pair<String, String>("dataset", dataset.toString()));
					break;
				case 1:
					data.add(new Pair<String, String>("llcommand", "login"));						
					dataset = new JSONObject();
					data.add(new Pair<String, String>("ak", context.getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("ak", "")));
					// Type 1 takes the credentials from the request instead of from preferences.
					dataset.put("useremail", params.get("useremail").toString());
					dataset.put("userpassword", params.get("userpassword").toString());
					
					data.add(new Pair<String, String>("dataset", dataset.toString()));
					break;
				case 2:
				// Types 2 and 10 build the same pairs as type 4. The command pair is added only
				// when the request has one, and addExtraParams then adds a dataset for the
				// commands it knows.
				case 10:
					data.add(new Pair<String, String>("llcommand", "sndmsg"));						
					data.add(new Pair<String, String>("ak", context.getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("ak", "")));
					if(params!=null){
						if(params.containsKey("command"))
						{
							data.add(new Pair<String, String>("command", params.get("command").toString()));
							addExtraParams(data, params);
						}
						else
						{
							addExtraParams(data, params);
						}
					}
					break;
				case 3:
					data.add(new Pair<String, String>("llcommand", "sndmsg"));						
					data.add(new Pair<String, String>("command", params.get("command").toString()));
					data.add(new Pair<String, String>("ak", context.getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("ak", "")));
					addExtraParams(data, params);
					break;
				case 4:
					data.add(new Pair<String, String>("llcommand", "sndmsg"));						
					data.add(new Pair<String, String>("ak", context.getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("ak", "")));
					if(params!=null){
						if(params.containsKey("command"))
						{
							data.add(new Pair<String, String>("command", params.get("command").toString()));
							addExtraParams(data, params);
						}
						else
						{
							addExtraParams(data, params);
						}
					}
							
					break;
				case 5:
					// Type 5 has no llcommand; it sends only the stored ak and sk.
					data.add(new Pair<String, String>("ak", context.getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("ak", "")));
					data.add(new Pair<String, String>("sk", context.getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("sk", "")));
					break;
				case 6:
					data.add(new Pair<String, String>("llcommand", "sndmsg"));						
					data.add(new Pair<String, String>("command", "chkver"));
					data.add(new Pair<String, String>("ak", context.getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("ak", "")));
					data.add(new Pair<String, String>("sk", context.getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("sk", "")));
					dataset = new JSONObject();
					
					// The version sent for the check comes from AppMgr, not from the stored
					// versionApp.
					dataset.put("version", AppMgr.getInstance().getVersion());
					
					data.add(new Pair<String, String>("dataset", dataset.toString()));
					break;
				case 7:
					data.add(new Pair<String, String>("llcommand", "sndmsg"));
					// Sends the log command with the stored keys only. The message dataset that
					// addExtraParams builds for sndlog is not added on this type.
					data.add(new Pair<String, String>("command", "sndlog"));
					data.add(new Pair<String, String>("ak", context.getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("ak", "")));
					data.add(new Pair<String, String>("sk", context.getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("sk", "")));
					break;
				case 9:
					data.add(new Pair<String, String>("llcommand", "sndmsg"));						
					data.add(new Pair<String, String>("ak", context.getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("ak", "")));
					// Type 9 adds the stored app version and "android" as plain pairs, which the
					// other sndmsg types leave out.
					data.add(new Pair<String, String>("version", AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("versionApp", "")));
					data.add(new Pair<String, String>("os", "android"));
					if(params != null){
						if(params.containsKey("command"))
						{
							data.add(new Pair<String, String>("command", params.get("command").toString()));
							addExtraParams(data, params);
						}
						else
						{
							addExtraParams(data, params);
						}
					}
					break;
				case 11:
					dataset = new JSONObject();
					dataset.put("did", MacAddressHelper.getInstance().getMacAddress());
					dataset.put("projectid", context.getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("projectid", ""));
					dataset.put("ProjectName", AppMgr.getInstance().getProjectName());
					dataset.put("projectstate", AppMgr.getInstance().getProjectState());
					dataset.put("Title", AppMgr.getInstance().getTitle());
					// Type 11 adds the stored push client id as clientid and sends no version.
					dataset.put("clientid", context.getApplicationContext().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("pushnoti", ""));
					dataset.put("os", "android");
					data.add(new Pair<String, String>("dataset", dataset.toString()));
					break;
				case 12:
					data.add(new Pair<String, String>("llcommand", "sndmsg"));						
					// Types 12 and 14 send the same dataset fields and differ only in the command.
					data.add(new Pair<String, String>("command", "registeruserforpushnotification"));
					data.add(new Pair<String, String>("ak", context.getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("ak", "")));
					dataset = new JSONObject();
					dataset.put("userid", params.get("userid").toString());
					dataset.put("groupid", params.get("groupid").toString());
					dataset.put("clientid", params.get("clientid").toString());
					data.add(new Pair<String, String>("dataset", dataset.toString()));
					break;
				case 14:
					data.add(new Pair<String, String>("llcommand", "sndmsg"));						
					data.add(new Pair<String, String>("command", "unregisterpushnotification"));
					data.add(new Pair<String, String>("ak", context.getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("ak", "")));
					dataset = new JSONObject();
					dataset.put("userid", params.get("userid").toString());
					dataset.put("groupid", params.get("groupid").toString());
					dataset.put("clientid", params.get("clientid").toString());
					data.add(new Pair<String, String>("dataset", dataset.toString()));
					break;
				case 13:
					data.add(new Pair<String, String>("llcommand", "sndmsg"));						
					data.add(new Pair<String, String>("command", "sendpushmessage"));
					data.add(new Pair<String, String>("ak", context.getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("ak", "")));
					dataset = new JSONObject();
					dataset.put("userid", params.get("userid").toString());
					dataset.put("groupid", params.get("groupid").toString());
					dataset.put("messagetext", params.get("messagetext").toString());
					dataset.put("messageType", params.get("messageType").toString());
					dataset.put("apns_projectid", params.get("apns_projectid").toString());
					// The push server key comes from preferences; the other fields come from the
					// request.
					dataset.put("apikey", context.getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("pushnotiserverkey", ""));
					data.add(new Pair<String, String>("dataset", dataset.toString()));
					break;
					
			}
		} 
		catch (JSONException e) {
		}
		
		return data;
	}
    
    /**
     * The one request queue for posts to the comm server, built on first use with the pinned TLS
     * socket factory the caller made.
     */
    public synchronized RequestQueue pinnedQueue(SSLSocketFactory sf) {
        // The factory is used only on the call that builds the queue, and later calls ignore their
        // argument. synchronized keeps two threads from both building a queue.
        if (volleyQueue == null)
            volleyQueue = Volley.newRequestQueue(AppExeMain.getInstance().getApplicationContext(), new HurlStack(null, sf));
        return volleyQueue;
    }

    /**
     * Posts the pairs as a form through a shared request queue. It returns once the request is
     * queued, and the reply reaches the handler later. It uses the same what=1/what=0 convention
     * as sendPost.
     */
    private void postVolley(final String url, final ArrayList<Pair<String, String>> params, final Handler handler) {
    	
    	try {
			// Instantiate the RequestQueue.
        	
        	SSLSocketFactory uf = null;
        	// A trust manager built from the stored pin table is the only one given to the TLS 1.2
        	// context. If the context cannot be built, uf is null, and on the call that creates
        	// the queue this means the default factory.
        	TrustManager[] trustManagers = { new PinnedTrustManager(EncodedTables.keyChunks)};
        	try {
        	    SSLContext context = SSLContext.getInstance("TLSv1.2");
        	    context.init(null, trustManagers, null);
        	    uf = context.getSocketFactory();
        	    
        	} catch (NoSuchAlgorithmException | KeyManagementException e) {
        		LogUtil.logException(e);
        	    uf = null;
        	}
        	RequestQueue queue = pinnedQueue(uf);
        	
        	String reqCmd = "";
        	// The command is captured before queuing because the listener runs later, when the
        	// shared command field may already belong to another request. The last "command" pair
        	// wins.
        	for(int i = 0; i < params.size(); i++) {
        		if(params.get(i).first.equalsIgnoreCase("command"))
        			reqCmd = params.get(i).second;
        	}
        	final String reqCommand = reqCmd;
        	
			// Method 1 is Volley's POST. Volley delivers onResponse and onErrorResponse on the
			// main thread, so the handler is called there.
			Request<String> stringRequest = new StringRequest(1, url, new Response.Listener<String>() {

				@Override
				public void onResponse(String response) {
				
				try
				{
					if(response.equalsIgnoreCase(""))
					{
						
						Message msg = new Message();
						
						msg.what = 0;
						
						LogUtil.debug("devtag"," HttpPostThread" + " HttpPostThread.FAILURE");
						
						
						if(handler != null)
							handler.handleMessage(msg);
						
					}
					else
					{
						LogUtil.debug("Answer of comm", response);
						
						// A body that is not JSON, or that lacks "ret" or an object "retdic",
						// throws into the final catch, which reports what=0.
						JSONObject retJson = new JSONObject(response);
						
						ret = retJson.getString("ret");
						
						retDic = retJson.getJSONObject("retdic");
						
						
						// Same raw-text test as in sendPost: any occurrence of "rows" in the body
						// leads to getJSONArray.
						if(!response.contains("rows"))
						{
							rows = new JSONArray();
						}
						else
						{
							rows = retDic.getJSONArray("rows");
							
							rowCount = rows.length();
						
							JsonObject resp= new JsonObject();
		
							try 
							{
								if(rows.length() > 0)
								{
									resp = toValueMap((JSONObject) rows.get(0));
									try
									{
										// Same first-row copy as in sendPost, but keyed on the
										// command captured for this request.
										if(reqCommand.equalsIgnoreCase("remoteselect") || reqCommand.equalsIgnoreCase("generalLogin") || reqCommand.equalsIgnoreCase("Login") || reqCommand.equalsIgnoreCase("RemoteUpdate") || reqCommand.equalsIgnoreCase("Register")) 
										{
											if(!DatabaseSynchronizer.synchRunning)
											{
												for(String key : resp.keys()) 
												{
													PageUtils.getCurrentPage().putPageData(key, resp.get(key));
													PageUtils.getCurrentPage().addSystemDatabaseEntry(key, resp.get(key));
												}
											}
										}
									}
									catch(Exception e)
									{
										
									}
								}
								else
								{
									try 
									{
										DBListView.hideLoading();
									} 
									catch (Exception e) 
									{
			
									}
									
									// rowCount was just set from this empty array, so this always
									// runs. On this path an empty row set runs the error actions
									// of the last DB request directly, whereas sendPost leaves
									// that to the tasks' onPostExecute.
									if(rowCount <= 0)
									{
										ActionList onFail = (ActionList) ContDBAction.lastRequest.get("error");  
										
										new ActionExecutor(onFail).execute();
										
									}
								}
							} 
							catch (Exception e) 
							{
								
								LogUtil.logException(e);
								
								Message msg = new Message();
								
								msg.what = 0;
								
								LogUtil.debug("devtag"," HttpPostThread" + " HttpPostThread.FAILURE");
								
								if(handler != null)
								handler.handleMessage(msg);
								
							}
						}
					}
					// Same success rule as in sendPost: ACK, unless the reply is a remoteselect
					// with no rows on a non-init URL.
					if(ret.equalsIgnoreCase("ACK") && ((reqCommand.equalsIgnoreCase("remoteselect") && rows.length() > 0) || (!reqCommand.equalsIgnoreCase("remoteselect") || url.contains("/comaction/init"))))
					{
						Message msg = new Message();
						msg.obj = response;
						msg.what = 1;
						LogUtil.verbose("devtag","HttpPostThread" + " HttpPostThread.SUCCESS");
						if(handler != null)
							handler.handleMessage(msg);
						
						// After a successful unregister, the status is queried again, and the
						// callback ignores the result.
						if(reqCommand.equalsIgnoreCase("unregisterpushnotification"))
						{
							RemoteActionsCallback cb = new RemoteActionsCallback()
							{
								@Override
								public void commMgrCallback(CommServerHandler.ResponseData response)
								{
									
								}
							};
							
							CommMgr.getInstance().queryStatus(cb);
						}
					}
					else if(ret.equalsIgnoreCase("NACK"))
					{
						// Same NACK codes as in sendPost. Here hideLoading is wrapped, so a
						// failure there cannot stop the what=0 report.
						if(retDic != null){
							if(retDic.has("code")){
								String error_code = retDic.getString("code");
								if(error_code.equalsIgnoreCase("DOWNTIME_ERROR")){
									String msg = retDic.getString("msg");
									(new MobAlertDialog(AppMgr.getInstance().getContext(),"Error!!", msg)).show();
								}else if(error_code.equalsIgnoreCase("AK_Error")){
									PageUtils.sendSessionExpire();
								}
							}
						}
						try
						{
							DBListView.hideLoading();
						}
						catch(Exception e){}
						Message msg = new Message();
						msg.what = 0;
						LogUtil.debug("devtag"," HttpPostThread" + " HttpPostThread.FAILURE");
						if(handler != null)
							handler.handleMessage(msg);
						
					}
					else
					{
						try
						{
							DBListView.hideLoading();
						}
						catch(Exception e){}
						Message msg = new Message();
						msg.what = 0;
						LogUtil.debug("devtag"," HttpPostThread" + " HttpPostThread.FAILURE");
						if(handler != null)
							handler.handleMessage(msg);
						
					}
				}
				catch(Exception e)
				{
					Message msg = new Message();
					msg.what = 0;
					LogUtil.debug("devtag"," HttpPostThread" + " HttpPostThread.FAILURE");
					if(handler != null)
						handler.handleMessage(msg);
				}
			}
			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					// Volley calls this for timeouts, connection errors and any status outside
					// 200–299, and all of them become what=0.
					Message msg = new Message();
					msg.what = 0;
					LogUtil.debug("devtag"," HttpPostThread" + " HttpPostThread.FAILURE");
					if(handler != null)
						handler.handleMessage(msg);
				}
			}) {
				
			    @Override
			    public String getBodyContentType() {
			        // Marks the body as a form; Volley encodes the map returned by getParams into
			        // it.
			        return "application/x-www-form-urlencoded";
			    }
			    
				@Override
				protected Map<String, String> getParams() throws
						AuthFailureError {
					// Volley calls this on its worker thread when it builds the body. A HashMap
					// keeps one value per name, the last one put, and no order.
					Map<String, String>  params1 = new HashMap<String, String>();
					// Also rewrites the shared command field, which the tasks' onPostExecute reads
					// later.
					command = "";
					for(int i = 0; i < params.size(); i++) {
						
						params1.put(params.get(i).first, params.get(i).second);
						
						if(params.get(i).first.equalsIgnoreCase("command"))
							command = params.get(i).second;
					}
					
					// version, os and project_id are added to every Volley post and replace caller
					// pairs of the same names.
					params1.put("version", AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("versionApp", ""));
					params1.put("os", "android");
					params1.put("project_id", AppExeMain.getInstance().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("projectid", ""));
					
					// The fields actually sent are whatever HttpClient.encryptParams returns for
					// this map.
					return HttpClient.getInstance().encryptParams(params1);
				}
			};

			// Add the request to the RequestQueue.
			stringRequest.setShouldCache(false);
			// 55 s timeout, zero retries and backoff multiplier 1.0 mean each request is attempted
			// once, and caching is off, so no reply is reused.
			stringRequest.setRetryPolicy(new DefaultRetryPolicy(55000, 0,(float) 1.0));
			queue.add(stringRequest);
        
        } catch (Exception e) {
			// Setup failures are only logged; the handler gets no message in that case.
			LogUtil.debug("post log", e.getMessage());
		}
    }

	/**
	 * Adds a dataset pair for two groups of commands, matched in any case. sndlog sends
	 * {"message": ...} when the request has a non-null message form value. The six remote database
	 * commands send the request's dataset converted by toJson. Other commands get nothing extra,
	 * and a JSON failure leaves out the dataset pair.
	 */
	private void addExtraParams(ArrayList<Pair<String, String>> data,
			JsonObject params) {
		String command = params.get("command").toString();
		JSONObject dataset;
		if(command.equalsIgnoreCase("sndlog")){
			if(params.containsKey("message")){
				String message = PageUtils.getFormValue(params, "message");
				if(message != null){
					dataset = new JSONObject();
					try {
						dataset.put("message", message);
						data.add(new Pair<String, String>("dataset", dataset.toString()));
					} catch (JSONException e) {						
					}		
				}
			}
		} else if(command.equalsIgnoreCase("retrdbtbl") || command.equalsIgnoreCase("remoteselect") ||
				command.equalsIgnoreCase("remoteinsert") || command.equalsIgnoreCase("remoteupdate") ||
				command.equalsIgnoreCase("remotedelete") || command.equalsIgnoreCase("numrec")) {
			if(params.containsKey("dataset")){
				try {
					dataset = toJson((JsonObject) params.get("dataset"));
					String datasetObj = dataset.toString();
					
					data.add(new Pair<String, String>("dataset", datasetObj));
				} catch (JSONException e) {
					LogUtil.logException(e);
				}
			}
		}
		
	}
	
	/**
	 * Adds auth fields to dataSet for the named service and reports whether the record may be
	 * sent. A stored access token wins; without one, a stored code is sent. With neither,
	 * auth_type becomes "custom", and the result is true only when the service's auth type is
	 * OAuth2, the default when DbManager returns null. Example: type "Basic" with no token and no
	 * code gives auth_type "custom" and false. dataSet is changed even when false is returned.
	 */
	public boolean attachAuth(JsonObject dataSet, String serviceName)
	{
		DbManager dbHelper = DbManager.getInstance();
		
		String authType = dbHelper.getAuthType(serviceName);
		
		if(authType == null)
		authType = "OAuth2";
		
		dataSet.put("auth_type", new StringValue(authType));
		
		// "notused" is the default for a preference that was never stored, for both the code and
		// the token.
		String serviceCode = SharedPrefs.getString(context, "ext_service_codes", serviceName, "notused");
		
		String accessToken = SharedPrefs.getString(context, "ext_service_accesstoken", serviceName, "notused");
		
		if(!accessToken.equalsIgnoreCase("notused"))
		{
			dataSet.put("access_token", new StringValue(accessToken));
		}
		else
		{
			if(serviceCode.equalsIgnoreCase("notused"))
			{
				dataSet.put("auth_type", new StringValue("custom"));
			
				return authType.equalsIgnoreCase("OAuth2") ? true : false;
			}
			
			dataSet.put("code", new StringValue(serviceCode));
		}
		return true;
	}
	
    /**
     * Runs one request of the given type and waits for its background step. The handler from the
     * result store, tied to symbolId and auth, receives the what=1/what=0 messages. The two
     * branches differ only in that type 8 does not log a failure of the wait.
     */
    public void execute(String srvUrl, JsonObject req, final int reqType, String symbolId, boolean sslV, File file, String auth)
    {  
		ArrayList<Pair<String, String>> data = new ArrayList<Pair<String, String>>();
    	
		Handler handler = CommMgr.getInstance().getResultStore().createHandler(reqType, symbolId, auth);
		
    	baseUrl = srvUrl;
    	
		useSsl = sslV;
    	
    	// 60 core threads, up to 80, 80 queued tasks and a 20 s idle timeout, yet only this one
    	// task is ever submitted to the pool.
    	BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>(80);

		ThreadPoolExecutor threadPool = new ThreadPoolExecutor(60, 80, 20, TimeUnit.SECONDS, workQueue);

		String jwtToken;
		// This token is placed in the Volley URL by PostTask; sendPost fetches its own.
		if(AppExeMain.hasExternalStorage) jwtToken = TokenFetcher.getToken();
		else jwtToken = null;

		data = buildParams(reqType, req);
		
		if(reqType == 8)
		 {
		 	PostTask pt = new PostTask(data, jwtToken);
		 	pt.setHandler(handler);
		 	try
		 	{
		 		// get() blocks this thread until doInBackground returns. On the sendPost path that
		 		// is the whole exchange, and on the Volley path only the queuing. onPostExecute
		 		// runs later on the main thread.
		 		pt.executeOnExecutor(threadPool, new String[0]).get();
		 	}
		 	catch(Exception e)
		 	{
		 	}
		 }
		 else
		 {
			 PostTask pt = new PostTask(data, jwtToken);
			 pt.setHandler(handler);
			 try
			 {
				 pt.executeOnExecutor(threadPool, new String[0]).get();
			 }
			 catch(Exception e)
			 {
				 LogUtil.logException(e);
			 }
		 }
		// shutdown lets the pool's threads end once idle; it does not wait for onPostExecute or
		// for Volley replies.
		threadPool.shutdown();
    }

    /**
     * Like execute, but runs a SelectTask, so the follow-up actions are those for a RemoteSelect
     * reply. Type 8 posts only servicename and auth_type "custom" instead of building pairs, while
     * other types use buildParams. The handler is created with no auth value.
     */
    public void executeTest(String srvUrl, JsonObject req, final int reqType, String symbolId, boolean sslV, String serviceName)
    {
    	ArrayList<Pair<String, String>> data = new ArrayList<Pair<String, String>>();
    	
		Handler handler = CommMgr.getInstance().getResultStore().createHandler(reqType, symbolId, null);
		
    	baseUrl = srvUrl;
    	
		useSsl = sslV;
    	
    	BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>(80);

		ThreadPoolExecutor threadPool = new ThreadPoolExecutor(60, 80, 20, TimeUnit.SECONDS, workQueue);
		
		if(reqType == 8)
		 {
			 data.add(new Pair<String, String>("servicename", serviceName));

			 data.add(new Pair<String, String>("auth_type", "custom"));
			 
		 	SelectTask st = new SelectTask(data);
		 	st.setHandler(handler);
		 	try
		 	{
		 		st.executeOnExecutor(threadPool, "test", serviceName).get();
		 	}
		 	catch(Exception e)
		 	{
		 		LogUtil.logException(e);
		 	}
		 }
		 else
		 {
			 data = buildParams(reqType, req);
			 SelectTask st = new SelectTask(data);
			 st.setHandler(handler);
			 try
			 {
				 st.executeOnExecutor(threadPool, "test", serviceName).get();
			 }
			 catch(Exception e)
			 {
				 LogUtil.logException(e);
			 }
		 }
		threadPool.shutdown();
    
    }
	
    /**
     * Runs one post off the main thread. Then, on the main thread, it picks follow-up actions from
     * the reply saved in the shared response field.
     */
    private class PostTask extends AsyncTask<String, String, Void> {
        
    	private ArrayList<Pair<String, String>> params;
    	private Handler handler;
        
        private String jwtToken;
        public PostTask(ArrayList<Pair<String, String>> params1, String tokend) {
        	params = params1;
        	jwtToken = tokend;
        }
        
        @Override
        protected void onPreExecute() {

        }
        
        public void setHandler(Handler h)
		{
			handler = h;
		}

        @Override
        protected Void doInBackground(String... paramArgs) {
        	
        	// Cleared so onPostExecute sees only what sendPost stores for this request; on the
        	// Volley path it stays null and onPostExecute takes no action.
        	response = null;
        	// Volley is used when CommMgr.compareVersions ranks releaseVersion at or above "4.0"
        	// and the URL is not the init one; otherwise sendPost runs on this thread. Example:
        	// release "4.2" with base ".../" posts to ".../post?jwt-token=..." when a token
        	// exists.
        	if(CommMgr.compareVersions(CommMgr.releaseVersion, "4.0") >= 0 && !baseUrl.contains("/comaction/init"))
			{
        		postVolley(baseUrl + "post" + (jwtToken != null ? ("?jwt-token=" + jwtToken) : ""), params, handler);
			}
    		else
    	 		sendPost(baseUrl, params, handler);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        
        	try
			{
				// Only a reply that sendPost stored after HTTP 200 and that contains "ret" leads
				// to actions. command is the shared field, holding the command most recently
				// written by any post.
				if(response != null && response.contains("ret"))
	    		{
	    			JSONObject retJson = new JSONObject(response);
					
					String ret = retJson.getString("ret");
		    		// For commands outside these five, only a RemoteSelect ACK on the init URL
		    		// with zero rows does something: it runs the error actions of the last DB
		    		// request. Everything else returns.
		    		if(!command.equalsIgnoreCase("RemoteInsert") && !command.equalsIgnoreCase("RemoteUpdate") && !command.equalsIgnoreCase("registeruserforpushnotification") && !command.equalsIgnoreCase("unregisterpushnotification") && !command.equalsIgnoreCase("sendpushmessage"))
	    			{
	    				if(command.equalsIgnoreCase("RemoteSelect") && ret.equalsIgnoreCase("ACK") && baseUrl.contains("/comaction/init"))
	    				{
	    					if(rowCount > 0)
	    						return;
	    						
    						ActionList onFail = (ActionList) ContDBAction.lastRequest.get("error");  
    						
    						new ActionExecutor(onFail).execute();
    						return;
	    				}
	    				return;
	    			}
		    		
		    		// For the five listed commands, ACK runs the success actions saved by
		    		// ContRemoteServer, except for RemoteInsert, which runs nothing; any other ret
		    		// runs the error actions. Example: RemoteUpdate with NACK runs the error list.
		    		if(ret.equalsIgnoreCase("ACK"))
					{
			    		if(command.equalsIgnoreCase("RemoteInsert"))
			    			return;
			    		
			    		ActionList onsuccess = (ActionList) ContRemoteServer.pendingParams.get("success");  
						
						new ActionExecutor(onsuccess).execute();
					}
					else
					{
						ActionList onFail = (ActionList) ContRemoteServer.pendingParams.get("error");  
						
					    new ActionExecutor(onFail).execute();
					}
	    		}
			}
			catch (Exception e) {
			}
            
        }
    }

    /**
     * Posts the same way as PostTask but without the token in the Volley URL, and its callback
     * reacts only to RemoteSelect replies.
     */
    private class SelectTask extends AsyncTask<String, String, Void> {
        
    	private ArrayList<Pair<String, String>> params;
    	private Handler handler;
        public SelectTask(ArrayList<Pair<String, String>> params1) {
        	params = params1;
        }
        
        @Override
        protected void onPreExecute() {

        }
        
        public void setHandler(Handler h)
		{
			handler = h;
		}

        @Override
        protected Void doInBackground(String... paramArgs) {
        	
        	response = null;
        	if(CommMgr.compareVersions(CommMgr.releaseVersion, "4.0") >= 0 && !baseUrl.contains("/comaction/init"))
			{
        		postVolley(baseUrl + "post", params, handler);
			}
    		else
    	 		sendPost(baseUrl, params, handler);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        
        	try
			{
        		if(response != null && response.contains("ret"))	
	        	{
	        		JSONObject retJson = new JSONObject(response);
					
					String ret = retJson.getString("ret");
		    		
		    		// For RemoteSelect, an ACK with zero rows or a NACK runs the error actions of
		    		// the last DB request, and an ACK with rows runs nothing. Other commands and
		    		// other ret values are ignored.
		    		if(command.equalsIgnoreCase("RemoteSelect"))
		    		{
		    			
		    			if(ret.equalsIgnoreCase("ACK"))
				    	{
		    				if(rowCount > 0)
				    			return;
				    		
				    		ActionList onFail = (ActionList) ContDBAction.lastRequest.get("error");  
								
						    new ActionExecutor(onFail).execute();
				    	}
		    			else if(ret.equalsIgnoreCase("NACK"))
			    		{
		    				ActionList onFail = (ActionList) ContDBAction.lastRequest.get("error");  
														
						    new ActionExecutor(onFail).execute();
			    		}
		    		}
	        	}	
				
			}
			catch (Exception e) {
			}
            
        }
    }
    
    /**
     * Writes one value to CommSettings, choosing the editor call by the value's exact class:
     * String, Boolean, Integer, Float or Long. Any other class, a Double for example, writes
     * nothing and returns false. commit() writes synchronously and returns whether it succeeded. A
     * null value throws NullPointerException.
     */
    public boolean saveSetting(String key, Object value) {
		if(value.getClass().equals(String.class)) {
			return context.getSharedPreferences("CommSettings", Context.MODE_PRIVATE).edit().putString(key, (String) value).commit();
		} else if(value.getClass().equals(Boolean.class)) {
			return context.getSharedPreferences("CommSettings", Context.MODE_PRIVATE).edit().putBoolean(key, (Boolean)value).commit();
		} else if(value.getClass().equals(Integer.class)) {
			return context.getSharedPreferences("CommSettings", Context.MODE_PRIVATE).edit().putInt(key, (Integer)value).commit();
		} else if(value.getClass().equals(Float.class)) {
			return context.getSharedPreferences("CommSettings", Context.MODE_PRIVATE).edit().putFloat(key, (Float)value).commit();
		} else if(value.getClass().equals(Long.class)) {
			return context.getSharedPreferences("CommSettings", Context.MODE_PRIVATE).edit().putFloat(key,((Long)value)).commit();
		}
		return false;
	}
    
    /**
     * Converts a JsonObject back into org.json by each value's exact class. StringValue goes in as
     * text. NumberValue goes by type(): 0 as int, 1 as double, 2 as boolean, and any other type is
     * left out. JsonObject and DataMap go through JsonSerializer, and ActionList becomes an array
     * of each item's text. Values of any other class, subclasses included, are dropped.
     */
    public JSONObject toJson(JsonObject valueMap) throws JSONException {
        JSONObject object = new JSONObject();
        for(String key : valueMap.keys()) {
            if(valueMap.get(key).getClass().equals(StringValue.class)) {
                object.put(key, valueMap.get(key).toString().replaceAll("\"", "\\\""));
            } else if(valueMap.get(key).getClass().equals(NumberValue.class)) {
                if(((NumberValue)valueMap.get(key)).type()==0) {
                    object.put(key, ((NumberValue)valueMap.get(key)).intValue());
                } else if(((NumberValue)valueMap.get(key)).type()==1) {
                	
                	// A double under the key "caloriesburnt", in any case, is left out unless the
                	// PageUtils check passes.
                	if(key.equalsIgnoreCase("caloriesburnt") && !PageUtils.hasGarminWatches())
                		continue;
                	
                    object.put(key, ((NumberValue)valueMap.get(key)).doubleValue());
                } else if(((NumberValue)valueMap.get(key)).type()==2) {
                    object.put(key, ((NumberValue)valueMap.get(key)).boolValue());
                }
            } else if(valueMap.get(key).getClass().equals(JsonObject.class) || valueMap.get(key).getClass().equals(DataMap.class)) {
                object.put(key,JsonSerializer.toJson((JsonObject)valueMap.get(key)));
            } else if(valueMap.get(key).getClass().equals(ActionList.class)) {
            	ArrayList<String> array = new ArrayList<String>();
                for(int i=0;i<((ActionList)valueMap.get(key)).size();i++){
                    array.add((((ActionList)valueMap.get(key)).get(i)).toString());
                }
                object.put(key, new JSONArray(array));
            }
        }
        return object;
    }
    
    /**
     * Sends every queued record whose attachAuth call returns true, as type 10, then clears the
     * whole map, so records that fail attachAuth are dropped rather than kept. Unlike
     * dispatchRecord, it does not filter by service name.
     */
    public void flushPending()
    {
    	if(pendingRequests.isEmpty())
    		return;
    	
    	Object[] requestIds = pendingRequests.keySet().toArray();
	    
	    for (Object requestId : requestIds) 
	    {
	        JsonObject reqObj = pendingRequests.get((String)requestId);
	        JsonObject params = (JsonObject) reqObj.get("record");
	        JsonObject dataSet = (JsonObject) reqObj.get("dataset");
	        String servicename = reqObj.get("servicename").toString();
	        
	        if(attachAuth(dataSet, servicename))
	        {
	        	params.put("dataset", dataSet);
	        	CommMgr.getInstance().sendRequest(params, 10, (String) requestId, servicename);
	        }
	    }
	    
	    pendingRequests.clear();
    }
    
    /**
     * Returns the stored DbId when it contains "db_". Otherwise it builds "db_" plus the project
     * id, with "_release" when the project state is 1, and a project id of exactly "empty" gives
     * "empty". The built name is not saved. Example: id "42" with state 1 gives "db_42_release",
     * and with state 0 gives "db_42".
     */
    public String getDbName() {
		// Getting database id
    	String dbId = AppMgr.getInstance().getContext().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("DbId", "");
    	if(dbId==null || dbId.equalsIgnoreCase("") || !dbId.contains("db_")){
    		dbId = "db_";
			// Appending project id
			String ttr = AppMgr.getInstance().getContext().getSharedPreferences("CommSettings", Context.MODE_PRIVATE).getString("projectid", "");
			if(ttr.contentEquals("empty"))
				dbId = "empty";
			else{
				dbId += ttr;
				if(AppMgr.getInstance().getProjectState()==1)
					dbId += "_release";
			}
    	}
		return dbId;
	}
    
    public void setContext(Context context) {
    	this.context = context;
	}

	/**
	 * Registers a callback for a fresh request id and returns that id. When the response handler
	 * calls back, the record and dataset are queued under key. Unless a login is already open for
	 * the service, a dialog then shows a WebView at the URL in the response's token. A redirect
	 * carrying a code stores it and lets dispatchRecord send a queued record, and Back closes the
	 * dialog and drops every queued request.
	 */
	public String queueRequest(final String serviceName, final JsonObject record, final JsonObject dataset, final String key)
	{
		String requestId = CommMgr.getInstance().getResponseHandler().generateRequestId(0);
	                
	    RemoteActionsCallback queueCallback = new RemoteActionsCallback() 
	    {
	                	
	    	@Override
	    	public void commMgrCallback(CommServerHandler.ResponseData result) 
	    	{
	    		JsonObject pendingParam = new JsonObject();
	         
	    		pendingParam.put("record", new JsonObject(record));
	         
	    		pendingParam.put("dataset", new JsonObject(dataset));
	    		
	    		pendingParam.put("servicename", new StringValue(serviceName));
	         
	    		// Stored under the caller's key, not under requestId, so a later request with the
	    		// same key replaces this one.
	    		putPendingRequest(pendingParam, key);
	    		
	    		// The ext_service_request flag marks an open login dialog for this service. While
	    		// it is set, further requests only queue up and wait for the same code.
	    		if(SharedPrefs.getBoolean(AppMgr.getInstance().getContext(), "ext_service_request", serviceName, false))
	    			return;
	    		
	    		// Set before the dialog is shown; the code handler and the Back button both clear
	    		// it.
	    		SharedPrefs.putValue(AppMgr.getInstance().getContext(), "ext_service_request", serviceName, true);
	         
	    		final Dialog finalAlertDialog = new Dialog(AppMgr.getInstance().getContext());
	    	 
	    		LinearLayout ll = (LinearLayout) (((Activity) AppMgr.getInstance().getContext()).getLayoutInflater()).inflate(R.layout.authdlg, null);

	    	        WebView wb = (WebView) ll.findViewById(R.id.sys_wb);
	         
	    	        wb.setWebViewClient(new WebViewClient() {
	                 
	                @Override
	                public void onLoadResource(WebView view, String url) {
	                	 
	                	super.onLoadResource(view, url);
	                }
	                 
	                @Override
	                public void onPageFinished(WebView view, String url) {
	                 
	                	super.onPageFinished(view, url);
	                 
	                	try {
	                		// Only the part before '?' is logged, so the query, which may hold the
	                		// code, stays out of the log.
	                		LogUtil.debug("devtag", "onPageFineshedURL : " + url.split("\\?")[0]);
	                		if(url.contains("code=")){
	                			LogUtil.debug("devtag", "onPageFineshedURL : code received");
	                		}
	                	}catch(Exception ex){}
	                }                       
	            
	            	@Override
	            	public void onReceivedError(WebView view, int errorCode,String description, String failingUrl) {
	            		// The code is read only here, from a load that failed; onPageFinished only
	            		// logs that a code was seen.
	            		super.onReceivedError(view, errorCode, description, failingUrl);
	            		
	            		LogUtil.debug("devtag", "onReceivedError : " + errorCode);

	            		// Only a redirect carrying the authorization code is handled here
	            		if(failingUrl == null || failingUrl.indexOf("code=") < 0)
	            			return;

	            		// Takes the value after the first "code=", up to the next '&', and
	            		// turns "%3D" back into '='. Example: "x?code=ab%3D%3D" gives "ab==".
	            		String url = failingUrl.substring(failingUrl.indexOf("code="), failingUrl.length()).split("&")[0].replace("code=", "").replace("%3D", "=");
	            		LogUtil.debug("devtag", "onReceivedError : tempCode received");
	            		// The new code replaces any stored one. Resetting the access token to
	            		// "notused" makes attachAuth send this code instead of an older token, and
	            		// clearing the flag lets the next request open a dialog again.
	            		SharedPrefs.putValue(AppMgr.getInstance().getContext(), "ext_service_codes", serviceName, url);

	    	            SharedPrefs.putValue(AppMgr.getInstance().getContext(), "ext_service_accesstoken", serviceName, "notused");
	    	            SharedPrefs.putValue(AppMgr.getInstance().getContext(), "ext_service_request", serviceName, false);
	            		
	    	            // Sends at most one queued record for this service; the others stay in
	    	            // pendingRequests until flushPending or another dispatch.
	    	            dispatchRecord(serviceName);
	    		        
	    	            finalAlertDialog.dismiss();
	            	}
	            
	            	@Override
	            	public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
	            		LogUtil.debug("devtag", "onReceivedSslError : " + (error != null ? error.getPrimaryError() : -1));
	            		// The default WebViewClient cancels the load on an SSL error, so the page
	            		// stops there and only the error code is logged.
	            		super.onReceivedSslError(view, handler, error);
	            	}                       
	             
	        			});
	    	        wb.getSettings().setJavaScriptEnabled(true);
	    	        wb.getSettings().setDomStorageEnabled(true);
	    	        wb.getSettings().setBuiltInZoomControls(true);
	    	        wb.setPadding(0, 0, 0, 0);
	    	        wb.getSettings().setUseWideViewPort(true);
	    	        wb.getSettings().setSupportZoom(true);
	    	        wb.requestFocus();
	       	        // The page URL is the token field of the response that triggered this
	       	        // callback.
	       	        wb.loadUrl(result.token);
	       

	    	        final Button closeButton = (Button) ll.findViewById(R.id.sys_btn);
	       
	        
	    	        closeButton.setText("Back");
	       
	    	        
	    	        	closeButton.setOnClickListener(new View.OnClickListener() {
	                 
	                @Override
	                public void onClick(View v) {
	                	// Back clears the flag and every queued request, for all services, without
	                	// sending any.
	                	SharedPrefs.putValue(AppMgr.getInstance().getContext(), "ext_service_request", serviceName, false);
	                	pendingRequests.clear();
	                	finalAlertDialog.dismiss();
	                	
	                }
	                        
	            });
	    	 

	    	        finalAlertDialog.setTitle("Login Authentication");
	    	 
	    		finalAlertDialog.addContentView(ll, new android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.FILL_PARENT, android.widget.LinearLayout.LayoutParams.FILL_PARENT));

	    	        finalAlertDialog.show();
	    	}
	                	 
				};
	        
	        // The callback runs when a response with this id reaches the response handler; nothing
	        // is queued before then.
	        CommMgr.getInstance().getResponseHandler().addCallback(queueCallback, requestId);
			
	        return requestId;
			
	    }
	
}
