/*
 * Turns server reply messages into ResponseData results and routes each one to the code that asked
 * for it. handleMessage reads the request type from arg1 and the request id from arg2, parses the
 * reply string in obj with one of the parse methods, then hands the result to a step for that
 * type, which may save login keys or update the current page. Most results end in
 * dispatchToCallback, which finds and removes the RemoteActionsCallback registered under that id.
 * Count and data results go to RemoteDBCallBackListener entries instead, and page-file results go
 * to ActionMgr. Callers register through addCallback or addDbListener, under an id from
 * generateRequestId, before the reply arrives.
 */
package com.beldevio.android.appexe.core.CommServerProtocol;

import android.os.Handler;
import android.os.Message;
import android.widget.LinearLayout;

import com.beldevio.android.appexe.UIParts.MobCamera;
import com.beldevio.android.appexe.UIParts.listeners.RemoteActionsCallback;
import com.beldevio.android.appexe.UIParts.listeners.RemoteDBCallBackListener;
import com.beldevio.android.appexe.core.ActionMgr;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.SharedPrefs;
import com.beldevio.android.appexe.utils.LogUtil;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import model.JsonObject;

public class CommServerHandler extends Handler {

	/**
	 * Action callbacks keyed by the request id as a decimal string. The map is created on the
	 * first addCallback, and dispatchToCallback removes each entry right after calling it.
	 */
	private HashMap<String, RemoteActionsCallback> actionCallbacks;
	/**
	 * Listeners for count (type 3) and data (type 10) replies, keyed the same way.
	 * notifyCountCallback and notifyDataCallback remove an entry after calling it.
	 */
	private HashMap<String, RemoteDBCallBackListener> dbListeners;
	/**
	 * Gates log and logException only. handlePageData calls LogUtil.logException directly, so this
	 * flag does not silence it.
	 */
	public boolean logEnabled = true;
	
	
	private void log(String tag, String msg) {
		if (logEnabled) {
			if (tag == null)
				tag = "CommHandler";
			LogUtil.verbose(tag, msg);
		}
	}

	private void logException(Exception e) {
		if (logEnabled)
			LogUtil.logException(e);
	}

	/**
	 * ResponseData is an inner class and needs an enclosing CommServerHandler, so this is how code
	 * outside the class gets an instance.
	 */
	public ResponseData createResult() {
		return new ResponseData();
	}

	
	/**
	 * Result passed to callbacks. In the login and count parsers, accepted and success both mark
	 * an ACK reply. parseDbResult sets only accepted, so DB results keep success false. count is
	 * -1 on count and authenticate failures, and statusCode is set only by the page paths (-1 or
	 * 200).
	 */
	public class ResponseData {

		/**
		 * Copied from msg.arg2; callbacks are looked up by String.valueOf of this value.
		 */
		public int      requestId;
		public boolean  success;
		public boolean  accepted;
		public String   errorText;
		public int      statusCode;
		public String   accessKey;
		public String   secretKey;
        public String   refreshKey;
        public String   userId;
		public String   deviceId;
		public int      count;
		/**
		 * Filled only by parseDbResult on an ACK with retdic, and null when retdic has no rows.
		 */
		public JSONArray rows;
		public String   responseCode;
		public String   responseMessage;
		public JsonObject pageData;
        public String    token;
	}
	
	@Override
	public void handleMessage(Message msg) {
		
	    // arg1 is the request type set by HandlerFactory and arg2 the numeric request id. obj is
	    // the reply string, or null on a transport failure, and for type 4 what carries the target
	    // view id. Types outside -1 to 10 are ignored.
	    switch (msg.arg1) {
	        
	    	case -1:
                handleAccessKey(parseLoginResponse(msg.obj, msg.arg2));
                break;

	    	case 0:
                handleRegistration(parseLoginResponse(msg.obj, msg.arg2));
                break;

	    	case 1:
	    		onLoginResult(parseLoginResponse(msg.obj, msg.arg2));
	    		break;

	    	case 2:
                // Type 2 DB results go to the action callbacks. Types 3 and 10 use the DB
                // listeners instead.
                dispatchToCallback(parseDbResponse(msg.obj, msg.arg2));
                break;

	    	case 3:
                notifyCountCallback(parseCountResponse(msg.obj, msg.arg2));
                break;

	    	case 4:
	    		handlePageFile(msg.arg1, msg.arg2, msg.what, msg.obj);
	    		break;
	    	
	    	case 5:
                onSessionResult(parseLoginResponse(msg.obj, msg.arg2));
	    		break;

	    	case 6:
                handleAuthenticateResult(parseLoginResponse(msg.obj, msg.arg2));
                break;
	    		
	    	case 7:
                onVoidResult(parseLoginResponse(msg.obj, msg.arg2));
                break;
	    		
	    	case 8:
                // Only type 8 uses parseAuthenticateResponse, which reads a token instead of login
                // keys.
                forwardResult(parseAuthenticateResponse(msg.obj, msg.arg2));
                break;

	    	case 9:
                handlePageData(parseDbResponse(msg.obj, msg.arg2));
                break;
	    		
	    	case 10:
                notifyDataCallback(parseDbResponse(msg.obj, msg.arg2));
                break;

	    	default:
	    		break;
	    }
		
		
	}

	
	/**
	 * Stores the accepted flag under loginstatus on every reply, so a rejected login writes false.
	 * sk is overwritten only on acceptance, so a rejection keeps the earlier key.
	 */
	private void onLoginResult(ResponseData responseData) {

		CommMgrUtil.getInstance().saveSetting("loginstatus", responseData.accepted);
		
		if (responseData.accepted)
			CommMgrUtil.getInstance().saveSetting("sk", responseData.secretKey);
        dispatchToCallback(responseData);
	}


	/**
	 * Same storage steps as onLoginResult, used for type 5 replies.
	 */
	private void onSessionResult(ResponseData responseData) {

		CommMgrUtil.getInstance().saveSetting("loginstatus", responseData.accepted);
		
		if (responseData.accepted)
			CommMgrUtil.getInstance().saveSetting("sk", responseData.secretKey);
        dispatchToCallback(responseData);
	}

	/**
	 * Expects obj to be a String, and the reply must be a top-level JSON object with a ret field;
	 * the text is tokenized again for each lookup. When retdic is present, an ACK copies ak, sk,
	 * rk, did and userid from it, each "" when absent. For example,
	 * {"ret":"ACK","retdic":{"ak":"a1"}} gives accessKey a1 and an empty secretKey. A NACK copies
	 * code and msg. A missing ret, bad JSON or a non-object reply gives errorText error with both
	 * flags false.
	 */
	private ResponseData parseLoginResponse(Object serverResponse, int requestId) {
		String response;
		String errTxt = "error";

		ResponseData responseData = new ResponseData();

		if (serverResponse == null) {
			responseData.requestId = requestId;
			responseData.errorText = errTxt;
			responseData.success = false;
			responseData.accepted = false;
			return responseData;
		}
		
		response = (String) serverResponse;
		
		try {

			// nextValue returns the first JSON value in the text, so a top-level array or bare
			// string takes the else branch.
			if (new JSONTokener(response).nextValue().getClass().equals(JSONObject.class) ) {

				try {
					String resCode = ((JSONObject) new JSONTokener(response).nextValue()).getString("ret");

					// Compared exactly. A ret other than ACK or NACK matches neither branch,
					// leaving both flags false and errorText null.
					if (resCode.contentEquals("ACK")) {
						
						responseData.accepted = true;
						if (((JSONObject) new JSONTokener(response).nextValue()).has("retdic")) {
                            JSONObject jsonObjectresdic = (JSONObject) ((JSONObject) new JSONTokener(response).nextValue()).get("retdic");
                            String strAuthorize_url = "";
                            if (jsonObjectresdic.has("ak"))
                                strAuthorize_url = jsonObjectresdic.getString("ak");
                            responseData.accessKey = strAuthorize_url;

                            strAuthorize_url = "";
                            if (jsonObjectresdic.has("sk"))
                                strAuthorize_url = jsonObjectresdic.getString("sk");
                            responseData.secretKey = strAuthorize_url;

                            strAuthorize_url = "";
                            if (jsonObjectresdic.has("rk"))
                                strAuthorize_url = jsonObjectresdic.getString("rk");
                            responseData.refreshKey = strAuthorize_url;

                            strAuthorize_url = "";
                            if (jsonObjectresdic.has("did"))
                                strAuthorize_url = jsonObjectresdic.getString("did");
                            responseData.deviceId = strAuthorize_url;

                            strAuthorize_url = "";
                            if (jsonObjectresdic.has("userid"))
                                strAuthorize_url = jsonObjectresdic.getString("userid");
                            responseData.userId = strAuthorize_url;
						}
						responseData.success = true;

					} else if (resCode.contentEquals("NACK")) {

						if (((JSONObject) new JSONTokener(response).nextValue()).has("retdic")) {
                            JSONObject jsonObjectresdic = (JSONObject) ((JSONObject) new JSONTokener(response).nextValue()).get("retdic");
                            String strAuthorize_url = "";
                            if (jsonObjectresdic.has("code"))
                                strAuthorize_url = jsonObjectresdic.getString("code");
                            responseData.responseCode = strAuthorize_url;

                            strAuthorize_url = "";
                            if (jsonObjectresdic.has("msg"))
                                strAuthorize_url = jsonObjectresdic.getString("msg");
                            responseData.responseMessage = strAuthorize_url;
						}
						responseData.errorText = errTxt;
						responseData.success = false;
						responseData.accepted = false;
					}
				} catch (JSONException e) {

					responseData.errorText = errTxt;
					responseData.success = false;
					responseData.accepted = false;
				}
			} else {
				responseData.errorText = errTxt;
				responseData.success = false;
				responseData.accepted = false;
			}
		} catch (JSONException e) {

			responseData.errorText = errTxt;
			responseData.success = false;
			responseData.accepted = false;
		}
		// Set after parsing so every non-null path carries the id; the null path sets it before
		// returning early.
		responseData.requestId = requestId;
		return responseData;

	}

	/**
	 * Same flow as parseLoginResponse but reads retdic.count. count is -1 on NACK and on every
	 * error path. It stays 0 on an ACK without count, and also on a ret that is neither ACK nor
	 * NACK.
	 */
	private ResponseData parseCountResponse(Object serverResponse, int requestId) {
		String response;
		String errTxt = "error";

		ResponseData responseData = new ResponseData();
		
		if (serverResponse == null) {
			responseData.requestId = requestId;
			responseData.errorText = errTxt;
			responseData.success = false;
			responseData.accepted = false;
			responseData.count = -1;
			return responseData;
		}

		response = (String) serverResponse;

		try {
			if (new JSONTokener(response).nextValue().getClass().equals(JSONObject.class) ) {

				try {

	                JSONObject jsonObjectresres = (JSONObject) new JSONTokener(response).nextValue();
					String resCode = jsonObjectresres.getString("ret");

					if (resCode.contentEquals("ACK")) {
						
						responseData.accepted = true;
						if (((JSONObject) new JSONTokener(response).nextValue()).has("retdic")) {
	                        JSONObject jsonObjectresdic = (JSONObject) ((JSONObject) new JSONTokener(response).nextValue()).get("retdic");
	                        // getString returns a number as its text, so {"count":12} gives "12"
	                        // and then 12.
	                        if (jsonObjectresdic.has("count"))
	                            responseData.count = Integer.parseInt(jsonObjectresdic.getString("count"));

						}
						responseData.success = true;

					} else if (resCode.contentEquals("NACK")) {

						responseData.count = -1;
						responseData.errorText = errTxt;
						responseData.success = false;
						responseData.accepted = false;
					}
				} catch (JSONException e) {

					responseData.count = -1;
					responseData.errorText = errTxt;
					responseData.success = false;
					responseData.accepted = false;
				}
				
			} else {
				responseData.count = -1;
				responseData.errorText = errTxt;
				responseData.success = false;
				responseData.accepted = false;
			}
		} catch (JSONException e) {

			responseData.count = -1;
			responseData.errorText = errTxt;
			responseData.success = false;
			responseData.accepted = false;
		}
		responseData.requestId = requestId;
		return responseData;

	}

	/**
	 * accepted is set to true before ret is read. success follows ret == "ACK", and only an ACK's
	 * retdic is read for the token.
	 */
	private ResponseData parseAuthenticateResponse(Object serverResponse, int requestId) {
		String response;
		String errTxt = "error";

		ResponseData responseData = new ResponseData();

		if (serverResponse == null) {
			responseData.requestId = requestId;
			responseData.errorText = errTxt;
			responseData.success = false;
			responseData.accepted = false;
			responseData.count = -1;
			return responseData;
		}
		
		
		response = (String) serverResponse;
		
		log("rowan", "processAuthenticateResponse answer : " + response);
		
		
		try {
		
			if (new JSONTokener(response).nextValue().getClass().equals(JSONObject.class) ) {
			
				try {
					
					responseData.accepted = true;
                    
					log("rowan", "processAuthenticateResponse test 1 : ");
                    
                    // The token comes from the first of code, authorize_url and access_token that
                    // retdic holds. If it has none, token stays null but success is still true.
                    if (((JSONObject) new JSONTokener(response).nextValue()).has("retdic") && ((JSONObject) new JSONTokener(response).nextValue()).getString("ret").contentEquals("ACK")) {
                        
                        JSONObject jsonObjectresdic = (JSONObject) ((JSONObject) new JSONTokener(response).nextValue()).get("retdic");
                        
                        String strAuthorize_url = "";
                        
                        if (jsonObjectresdic.has("code")) {
                            strAuthorize_url = jsonObjectresdic.getString("code");
                            responseData.token = strAuthorize_url;
                        }
                        else if (jsonObjectresdic.has("authorize_url")) {
                            strAuthorize_url = jsonObjectresdic.getString("authorize_url");
                            responseData.token = strAuthorize_url;
                        }
                        else if (jsonObjectresdic.has("access_token")) {
                            strAuthorize_url = jsonObjectresdic.getString("access_token");
                            responseData.token = strAuthorize_url;
                        }
                        
                        
                        responseData.success = true;
                        
                    } else {
                        // Reached when retdic is missing or ret is not ACK. ret is read again
                        // here, so an ACK without retdic still succeeds, with no token.
                        log("rowan", "processAuthenticateResponse no retdict  : ");
						
                        String ret = ((JSONObject)new JSONTokener(response).nextValue()).getString("ret");
                        
                        if (ret.contentEquals("ACK")) {
                            
                            log("rowan", "processAuthenticateResponse ACK  : ");
                            
                            responseData.success = true;
                            
                        } else {
                            log("rowan", "processAuthenticateResponse NACK  : ");
                            
                            responseData.count = -1;
                            responseData.errorText = errTxt;
                            responseData.success = false;
                            responseData.accepted = false;
                        }
                    }
					
				} catch (JSONException e) {
                    
                    // A missing ret lands here and resets accepted to false.
                    logException(e);
					responseData.count = -1;
					responseData.errorText = errTxt;
					responseData.success = false;
					responseData.accepted = false;
				}
			} else {
                String ret = ((JSONObject)new JSONTokener(response).nextValue()).getString("ret");
                
                if (ret.contentEquals("ACK")) {
                    
                    responseData.success = true;
                    
                } else {
                    
                    responseData.count = -1;
                    responseData.errorText = errTxt;
                    responseData.success = false;
                    responseData.accepted = false;
                }
			}
            
        } catch (JSONException e) {
            
            // Tokenizing the same text again fails the same way, so the inner catch sets the error
            // result.
            try {
                String ret = ((JSONObject)new JSONTokener(response).nextValue()).getString("ret");
                
                if (ret.contentEquals("ACK")) {
                    
                    responseData.success = true;
                    
                } else {
                    
                    responseData.count = -1;
                    responseData.errorText = errTxt;
                    responseData.success = false;
                    responseData.accepted = false;
                }
            } catch (JSONException e1) {
                
                responseData.count = -1;
                responseData.errorText = errTxt;
                responseData.success = false;
                responseData.accepted = false;
            }
        }
        
		responseData.requestId = requestId;
		return responseData;

	}

	
	/**
	 * parseDbResult leaves requestId at 0, so it is filled in here. Replies of types 2, 9 and 10
	 * all come through this method.
	 */
	private ResponseData parseDbResponse(Object serverResponse, int requestId) {
		ResponseData responseData;

		log("rowan", "serverResponse processDBResult");
		
		responseData = parseDbResult(serverResponse);
		responseData.requestId = requestId;

		return responseData;

	}


	/**
	 * Type 7: no settings are saved, and the result is passed on as is.
	 */
	private void onVoidResult(ResponseData responseData) {

        boolean statuscode = responseData.accepted;
        
        dispatchToCallback(responseData);

	}


    /**
     * The entry is removed right after its callback returns. Nothing happens when no callback is
     * registered for the id, for example a reply for id 37 after removeCallback("37"). Exceptions
     * are caught and dropped.
     */
    private void dispatchToCallback(ResponseData responseData) {
        log("rowan", "processSendMessage :RemoteActionsCallback  commMgrCallback " + String.valueOf(responseData.requestId));
        
        String key = String.valueOf(responseData.requestId);
        try {
            if (actionCallbacks != null && actionCallbacks.containsKey(key)) {
                actionCallbacks.get(key).commMgrCallback(responseData);
                actionCallbacks.remove(key);
            }
        } catch (Exception e) {
        }
    }

	
	/**
	 * Type 8: the authenticate result is passed on unchanged.
	 */
	private void forwardResult(ResponseData responseData) {

        dispatchToCallback(responseData);

	}

	/**
	 * Sets accepted but never success, and leaves requestId for parseDbResponse. An ACK without
	 * retdic counts as an error. A JSONException inside the object branch gives errorText
	 * NORECORDSFOUND; examples are a missing ret, or an access_token without servicename. A
	 * failure to tokenize gives error. A top-level non-object leaves errorText null.
	 */
	private ResponseData parseDbResult(Object serverResponse) {
		String response;
		String errTxt;
		JSONArray rows = null;

		ResponseData responseData = new ResponseData();

		if (serverResponse == null) {
			responseData.errorText = "error";
			responseData.accepted = false;
			return responseData;
		}

		response = (String) serverResponse;
		
		try {
			if (new JSONTokener(response).nextValue().getClass().equals(JSONObject.class) ) {

				try {
					String resCode = ((JSONObject)new JSONTokener(response).nextValue()).getString("ret");


					if (resCode.contentEquals("ACK")) {

						responseData.accepted = true;

						if (((JSONObject)new JSONTokener(response).nextValue()).has("retdic")) {
							
							JSONObject jobj = (JSONObject) ((JSONObject)new JSONTokener(response).nextValue()).get("retdic");

							if (jobj.has("rows"))
								rows = jobj.getJSONArray("rows");

							responseData.rows = rows;
							
							// The token is written twice through SharedPrefs.putValue with the
							// servicename value: once with ext_service_codes and the string
							// notused, once with ext_service_accesstoken and the token.
							if (jobj.has("access_token")) {
								
								String accessToken = jobj.getString("access_token");
								String ext_systemLogoutUrl = jobj.getString("servicename");
								
								SharedPrefs.putValue(AppMgr.getInstance().getContext(), "ext_service_codes", 
										ext_systemLogoutUrl, "notused");
								
								SharedPrefs.putValue(AppMgr.getInstance().getContext(), "ext_service_accesstoken", 
										ext_systemLogoutUrl, accessToken);
							}

						} else {
							errTxt = "error";
							responseData.errorText = errTxt;
							responseData.accepted = false;
						}

					} else if (resCode.contentEquals("NACK")) {

						if (((JSONObject)new JSONTokener(response).nextValue() ).has("retdic")) {
							
							JSONObject jobj = (JSONObject) ((JSONObject)new JSONTokener(response).nextValue()).get("retdic");

							String code   = jobj.has("code") ? jobj.getString("code") : "";
							String msg    = jobj.has("msg") ?  jobj.getString("msg") : "";
							
							responseData.responseCode = code;
							responseData.responseMessage = msg;
						}

						errTxt = "error";
						responseData.errorText = errTxt;
						responseData.accepted = false;
					}

				} catch (JSONException je) {
					logException(je);
					errTxt = "NORECORDSFOUND";
					responseData.errorText = errTxt;
					responseData.accepted = false;

				}

			}
		}catch (JSONException me) {
			
			errTxt = "error";
			responseData.errorText = errTxt;
			responseData.accepted = false;
		}		

		return responseData;
	}


	/**
	 * Type 6: the result is passed on unchanged.
	 */
	private void handleAuthenticateResult(ResponseData responseData) {

        boolean statuscode = responseData.accepted;
        
        dispatchToCallback(responseData);
		
	}
	
	
	/**
	 * Type 0: on acceptance saves rk and userid from the reply, then dispatches whether or not the
	 * reply was accepted.
	 */
	private void handleRegistration(ResponseData responseData) {
        
        if (responseData.accepted) {
            CommMgrUtil.getInstance().saveSetting("rk", responseData.refreshKey);
            CommMgrUtil.getInstance().saveSetting("userid", responseData.userId);
        }
        
        dispatchToCallback(responseData);
		
	}

	
	/**
	 * Type -1: on acceptance saves ak and clears CommMgr.needAuthKey. accessKey is "" if retdic
	 * lacked ak and null if the reply had no retdic.
	 */
	private void handleAccessKey(ResponseData responseData) {
        if (responseData.accepted) {
            CommMgrUtil.getInstance().saveSetting("ak", responseData.accessKey);
            CommMgr.getInstance().needAuthKey = false;
        }
        dispatchToCallback(responseData);
	}

	/**
	 * Type 9: only the first row is used, converted by CommMgrUtil.toValueMap and set as the
	 * current page's data. Every failure sets accepted false, statusCode 200 and errorText login
	 * error. The result is dispatched in every case.
	 */
	private void handlePageData(ResponseData resData) {
		
		final String errMsg = "login error";
		
		if (resData == null) {
			resData = new ResponseData();
			resData.accepted = false;
			resData.statusCode = 200;
			resData.errorText = errMsg;
		}
		
		// NACK replies and parse failures arrive with rows null, so their errorText is replaced by
		// login error here.
		if (resData.rows == null || resData.rows.length() <= 0) {
			resData.accepted = false;
			resData.statusCode = 200;
			resData.errorText = errMsg;
		}
		
		
		if (resData.accepted) {
			
			try {
				// Index 0 exists whenever accepted is still true, because the length check above
				// clears accepted for an empty array.
				JsonObject json = CommMgrUtil.toValueMap((JSONObject) resData.rows.get(0));
				
				PageUtils.getCurrentPage().setPageData(json);
			} catch (JSONException e) {
				LogUtil.logException(e);
				resData.accepted = false;
				resData.statusCode = 200;
				resData.errorText = errMsg;
			}
		
		} 
        dispatchToCallback(resData);
		
	}

	
	/**
	 * The result goes to ActionMgr.getInstance() and not through dispatchToCallback, so no
	 * registered action callback is consulted for type 4. Failures set statusCode -1. A top-level
	 * non-object leaves statusCode 0 and accepted false.
	 */
	private void handlePageFile(int actionId, int requestId, int viewId,
			Object serverResponse) {
		
		String response;
		JSONObject file;
		ResponseData responseData = new ResponseData();
		responseData.requestId = requestId;
		
		if (serverResponse == null) {
			responseData.errorText = "error";
			responseData.statusCode = -1;
			responseData.accepted = false;
			ActionMgr.getInstance().onServerResponse(responseData);
			return;
		}
		
		response = (String) serverResponse;
		
		try {
			if (new JSONTokener(response).nextValue().getClass().equals(JSONObject.class) ) {
				
				try {
					
					String resCode = ((JSONObject)new JSONTokener(response).nextValue()).getString("ret");
					
					// Compared exactly. Any other ret value leaves accepted false, statusCode 0
					// and errorText null.
					if (resCode.contentEquals("ACK")) {
						
						responseData.accepted = true;
						
						// The file object becomes a JsonObject, and its first value goes to the
						// camera view whose id arrived in msg.what from HandlerFactory's
						// action-name lookup.
						if (((JSONObject)new JSONTokener(response).nextValue() ).has("file")) {
							
							file = (JSONObject) ((JSONObject)new JSONTokener(response).nextValue()).get("file");
							JsonObject json = CommMgrUtil.toValueMap(file);
							
							if (applyImageToCamera(json, viewId)) {
								responseData.accepted = true;
								
							} else {
								String retcode = "-1";
								responseData.errorText = "current page is empty";
								responseData.statusCode = Integer.parseInt(retcode);
								responseData.accepted = false;
								
							}
							
						} else {
							String retcode = "-1";
							responseData.errorText = "error";
							responseData.statusCode = Integer.parseInt(retcode);
							responseData.accepted = false;
						}
					} else if (resCode.contentEquals("NACK")) {
						String retcode = "-1";
						responseData.errorText = "error";
						responseData.statusCode = Integer.parseInt(retcode);
						responseData.accepted = false;
					}
				
			    } catch (JSONException e) {
			    	String retcode = "-1";
			    	responseData.errorText = "error";
					responseData.statusCode = Integer.parseInt(retcode);
					responseData.accepted = false;
					
				}
			}
		} catch (JSONException e) {
			String retcode = "-1";
			responseData.errorText = "error";
			responseData.statusCode = Integer.parseInt(retcode);
			responseData.accepted = false;

		}
		
		ActionMgr.getInstance().onServerResponse(responseData);

	}


	
	/**
	 * Uses only the first key of the file object, with its value as the image id. Fails when
	 * either is empty or viewId is not positive, for example viewId 0 when the message carried no
	 * action name. Succeeds only when the current page holds a view with that id, which is cast to
	 * MobCamera.
	 */
	private boolean applyImageToCamera(JsonObject file, int viewId) {
		
		String valueKey = file.keys()[0];
		String imageId = PageUtils.getFormValue(file, valueKey);
		
		if (valueKey == null || valueKey.length() <= 0 
				|| imageId == null || imageId.length() <= 0 
				|| viewId <= 0)
			return false;
		
		
		LinearLayout ll = PageUtils.getCurrentPage();
		if (ll != null) {
			MobCamera camera = (MobCamera)ll.findViewById(viewId);
			if (camera != null) {
				camera.setImageId(imageId);
				return true;
			} else {
				return false;
			}
		}
		
		return false;
	}

    
    /**
     * Type 3: an accepted reply passes count to onCountResult; otherwise OnErrorCallback gets the
     * whole result. The listener is removed after either call, and nothing happens when the id has
     * no listener. Relies on addDbListener having created the map.
     */
    public void notifyCountCallback(ResponseData responseData) {
        String key = String.valueOf(responseData.requestId);
        if (responseData.accepted) {
            if (!dbListeners.containsKey(key)) {
                return;
            }
            dbListeners.get(key).onCountResult(responseData.count);
        }
        else {
            if (!dbListeners.containsKey(key)) {
                return;
            }
            dbListeners.get(key).OnErrorCallback(responseData);
        }
        dbListeners.remove(key);
    }
    

    /**
     * Type 10: works like notifyCountCallback but passes rows to onDataResult.
     */
    public void notifyDataCallback(ResponseData responseData) {
        
        String key;
        
        if (responseData.accepted) {
            
            key = String.valueOf(responseData.requestId);
            
            if (!dbListeners.containsKey(key)) {
                return;
            }
            
            // Runs only on success, before the listener sees the rows.
            CommMgrUtil.getInstance().flushPending();
            dbListeners.get(key).onDataResult(responseData.rows);
            
        }
        else {
            
            key = String.valueOf(responseData.requestId);
            
            if (!dbListeners.containsKey(key)) {
                return;
            }
            dbListeners.get(key).OnErrorCallback(responseData);
            
        }
        dbListeners.remove(key);
    }
    
    
    /**
     * Draws random ids from 0 to 100 until one is free in the map that type selects. For example,
     * Math.random() 0.374 gives 37.4, rounded to 37, so the id is "37". There are 101 possible ids
     * per map. Ids are decimal integer strings because HandlerFactory's handlers parse them back
     * with Integer.parseInt.
     */
    public String generateRequestId(int type) {
        
        String requestId;
        boolean copyFound;
        
        do {
            requestId = new String(Long.toString(Math.round(Math.random() * 100)));
            copyFound = hasCallback(requestId, type);
        } while(copyFound);
        
        return requestId;
    }
    
    // type 1 looks up action callbacks, any other type the db listeners
    private boolean hasCallback(String requestId, int type) {
        
        // A map not yet created holds no ids, so every id counts as free.
        if (type != 1) {
            if (dbListeners == null)
                return false;
            
            if (dbListeners.containsKey(requestId)) {
                return true;
            } else {
                return false;
            }
        }
        else {
            
            if (actionCallbacks == null)
                return false;
            if (actionCallbacks.containsKey(requestId)) {
                return true;
            } else {
                return false;
            }
        }
        
    }
    
    /**
     * After removal, dispatchToCallback ignores a later reply for this id. DB listeners are not
     * touched.
     */
    public void removeCallback(String requestId) {
        
        if (actionCallbacks == null)
            return;
        if (actionCallbacks.containsKey(requestId)) {
            actionCallbacks.remove(requestId);
        }
    }
    
    /**
     * A second registration under the same id replaces the first.
     */
    public void addCallback(RemoteActionsCallback remoteActionCallback, String requestId) {
        if (actionCallbacks == null) {
            actionCallbacks = new HashMap<String, RemoteActionsCallback>();
        }
        actionCallbacks.put(requestId, remoteActionCallback);
    }

    /**
     * DB listeners follow the same replace-on-duplicate rule; they serve types 3 and 10.
     */
    public void addDbListener(RemoteDBCallBackListener remoteDBCallBackListener, String requestId) {
        if (dbListeners == null) {
            dbListeners = new HashMap<String, RemoteDBCallBackListener>();
        }
        dbListeners.put(requestId, remoteDBCallBackListener);
    }
	
}
