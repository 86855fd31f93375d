/*
 * Builds one-shot Handlers for each request. Each handler reads success or failure from what and
 * the reply from obj, then resends it to the parent handler with arg1 set to the request type and
 * arg2 to the numeric request id, the layout CommServerHandler.handleMessage reads. createHandler
 * picks DbHandler for types 2, 4, 9 and 10, CommHandler for the other known types, and null
 * otherwise.
 */
package com.beldevio.android.appexe.core.CommServerProtocol;

import android.os.Handler;
import android.os.Message;

import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.utils.LogUtil;

public class HandlerFactory extends Handler {



	/**
	 * Holds the handler from the latest createAndStoreHandler call (type -1), replaced on each
	 * call.
	 */
	private Handler pendingHandler;
	private Handler parentHandler;

	public HandlerFactory(Handler parentHandler) {
		this.parentHandler = parentHandler;
	}

	/**
	 * Differs from CommHandler only in the optional action name, which becomes a view id in what.
	 */
	class DbHandler extends Handler {

		private String requestId;
		private String  actionName;
		private int  requestType;

		
		public DbHandler(String requestId, int requestType) {
			this.requestId = requestId;
			this.requestType = requestType;
		}
		
		public String getRequestId() {
			return requestId;
		}
		
		public void setActionName(String actionName) {
			this.actionName = actionName;
		}

		@Override
		public void handleMessage(Message msg) {
			
			// what: 1 = success, 0 = failure
			switch (msg.what) {
			    case 1:
				{

				    Message message = Message.obtain();
				    message.arg1 = requestType;
				    // requestId must be a decimal integer string, for example "37" becomes 37,
				    // which CommServerHandler turns back into "37" to find its callback.
				    message.arg2 = Integer.parseInt(getRequestId());
				    if (actionName != null) {
				    	// Without an action name, what stays 0 from Message.obtain, and
				    	// applyImageToCamera rejects a viewId of 0.
				    	message.what = PageUtils.getViewId(actionName);
				    }
				    message.obj = msg.obj;
				    parentHandler.sendMessage(message);

				       
			        LogUtil.verbose("rowan", "dbHandler HttpPostThread.SUCCESS");
			        break;
				}

			    // Forwarded without obj, so the DB listener for this request sees null.
			    case 0:
				{
				    Message message = Message.obtain();
				    message.arg1 = requestType;
				    message.arg2 = Integer.parseInt(getRequestId());
				    if (actionName != null) {
				    	message.what = PageUtils.getViewId(actionName);
				    }
				    parentHandler.sendMessage(message);
				}
		
					LogUtil.verbose("rowan", "dbHandler HttpPostThread.FAILURE");
			        break;
	
			}
	
		}
		
		
	}

	class CommHandler extends Handler {
		
		private String requestId;
		private int  requestType;
		
		
		public CommHandler(String requestId, int requestType) {
			this.requestId = requestId;
			this.requestType = requestType;
		}
		
		public String getRequestId() {
			return requestId;
		}

		@Override
		public void handleMessage(Message msg) {
			
	        Message message;

			// what: 1 = success, 0 = failure
			switch (msg.what) {
				case 1: {

					message = Message.obtain();
					message.arg1 = requestType;
					message.arg2 = Integer.parseInt(getRequestId());
					message.obj = msg.obj;
					parentHandler.sendMessage(message);

				    LogUtil.verbose("rowan", "commHandler HttpPostThread.SUCCESS");
					break;
				}
	
				// obj is left null, and CommServerHandler's parsers turn null into their error
				// result.
				case 0: {
	
					message = Message.obtain();
					message.arg1 = requestType;
					message.arg2 = Integer.parseInt(getRequestId());
					parentHandler.sendMessage(message);
					
				    LogUtil.verbose("rowan", "commHandler HttpPostThread.FAILURE");
					break;
				}
		
			}
	
		}
		
		
	}

	public CommHandler createCommHandler(String requestId, int requestType) {
		return new CommHandler(requestId, requestType);		
	}
	
	public DbHandler createDbHandler(String requestId, int requestType) {
		return new DbHandler(requestId, requestType);		
	}

	
	/**
	 * method is the request type; callName is used only for type 4.
	 */
	public Handler createHandler(int method, String requestId, String callName) {
		
		switch (method) {

		    // Type -1 goes through createAndStoreHandler so its handler is kept in pendingHandler.
		    case -1:
				return createAndStoreHandler(requestId, method);

			case 0:
				return createCommHandler(requestId, method);

			case 1:
        		return createCommHandler(requestId, method);

			case 2:
			case 10:
				return createDbHandler(requestId, method);

        	case 3:
        		return createCommHandler(requestId, method);

        	case 4:
				DbHandler h = createDbHandler(requestId, method);
				// Only type 4 replies need a view id, for the camera image in handlePageFile.
				h.setActionName(callName);
				return h;
        		
        	case 5:
        		return createCommHandler(requestId, method);
        		
        	case 6:
        		return createCommHandler(requestId, method);
        		
        	case 7:
        		return createCommHandler(requestId, method);
        		
        	case 8:
        		return createCommHandler(requestId, method);
        		
        	case 9:
        		return createDbHandler(requestId, method);
				
        	default:
        		// Unknown types get no handler, so callers must handle null.
        		return null;
		}
		
	}
	
    public Handler createAndStoreHandler(String requestId, int requestType) {
		
    	pendingHandler = createCommHandler(requestId, requestType);
    	return pendingHandler;
	}

}
