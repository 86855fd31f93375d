package com.beldevio.android.appexe.core;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import com.beldevio.android.appexe.Actions.ContRemoteServer;
import com.beldevio.android.appexe.Actions.ViewAction;
import com.beldevio.android.appexe.Actions.ViewActionRunner;
import com.beldevio.android.appexe.Actions.ViewFocuser;
import com.beldevio.android.appexe.UIParts.MobEditText;
import com.beldevio.android.appexe.UIParts.MobGadget;
import com.beldevio.android.appexe.UIParts.MobTileList;
import com.beldevio.android.appexe.UIParts.MobUIProperty;
import com.beldevio.android.appexe.UIParts.RecyclerView.MObDBRecyclerView;
import com.beldevio.android.appexe.UIParts.RecyclerView.MobRecycleView;
import com.beldevio.android.appexe.UIParts.RecyclerView.MyRecyclerViewAdapter;
import com.beldevio.android.appexe.UIParts.UIAttributes;
import com.beldevio.android.appexe.UIParts.listeners.RemoteActionsCallback;
import com.beldevio.android.appexe.core.CommServerProtocol.CommMgr;
import com.beldevio.android.appexe.core.pages.PageLayout;
import com.beldevio.android.appexe.utils.LogUtil;
import java.util.HashMap;

import json.ActionList;
import json.JsonObject;
import json.NumberValue;
import json.StringValue;
import app.state.PlaceholderResolver;
import app.sync.DatabaseSynchronizer;
import timer.RepeatingTimer;
import props.PropertyReader;

// This file holds part of the ActionMgr class: the actions that run page, push, timer and
// step-counter operations. It uses this member declared in another part:
//   public boolean shouldPrepareImage()
public final class ActionMgr {

	private TimerActionManager pageLoader;

	private ActionHandler actionQueue;

	private ProgressDialog progressDialog;

	private AnimationDrawable loadingAnimation;

	private Dialog dialog;

	/* Running timers by name */
	private HashMap<String, RepeatingTimer> resultCache = new HashMap<>();

	/* Recording the evaluator */
	public static DatabaseSynchronizer currentEvaluator = null;

	public static JsonObject sharedParams = null;

/**
 * Runs one page-level action. Returns 1 when applied, 2 when queued on EntryCache for its target
 * page, and -1 for an unknown name or a setToolbarFrame call that changed nothing; the ViewAction
 * and ViewFocuser branches return whatever those calls return.
 */
public int runPageAction(StringValue fname, JsonObject params, JsonObject tmp) {
		int actionResCode = -1;

		PageLayout actionTarget = null;

		// Kept so the queued setValue and setImage entries are copies built from the caller's
		// action data, leaving that data unchanged when resolved values are added.
		JsonObject originalTmp = tmp;
		String actionName = fname.toString();
		String targetPageId = "";

		if (params.has("targetPage")) {
			targetPageId = AppUtils.getFormValue(params, "targetPage");
			actionTarget = AppUtils.findPageView(targetPageId);
			// A page id containing "gadget" that is not an open page is looked up among the gadget
			// pages instead.
			if(actionTarget == null && targetPageId.contains("gadget")) {
				actionTarget = (PageLayout) MobGadget.getPages().get(targetPageId);
			}
		}

		String uiPartName = "";
		if (params.has("name")) {
			uiPartName = AppUtils.getFormValue(params, "name");

			// The current page is used only when no targetPage was given; a named page that is not
			// open leaves the target null, so the action gets queued.
			if(actionTarget == null
					&& !params.has("targetPage")) {
				actionTarget = AppUtils.getCurrentPage();
			}

			if(AppUtils.containsDatePlaceholder(uiPartName)) {
				uiPartName = AppUtils.resolveValue(actionTarget.getPageData(),
						uiPartName, null);
			}
		}

		// Actions that cannot run now are queued for their target page
		boolean actionWasComplete = true;
		if (actionName.equalsIgnoreCase("moveObject")) {
			if (actionTarget != null) {
				ViewAction viewAction = new ViewAction(actionTarget,params,uiPartName);
				return viewAction.moveView();
			} else {
				actionWasComplete = false;
			}
		} else if (actionName.equalsIgnoreCase("rotateObject")) {
			if (actionTarget != null) {
				ViewAction viewAction = new ViewAction(actionTarget,params,uiPartName);
				return viewAction.rotateView();
			} else {
				actionWasComplete = false;
			}
		} else if (actionName.equalsIgnoreCase("setValue")) {
			if (actionTarget != null && actionTarget.getPageID() != null) {
				ViewAction viewAction = new ViewAction(actionTarget,params,uiPartName);
				return viewAction.setValue();
			} else {
				// The value is resolved against the current page now and stored in the queued
				// copy, so the target page later receives the value as it was when the action ran.
				// This path returns 1, not 2, although the action is queued.
				tmp = originalTmp.copy();
				JsonObject tmpParams = (JsonObject) tmp.get("params");
				ViewActionRunner viewAction = new ViewActionRunner(params, AppUtils.getCurrentPage());
				String value = viewAction.resolveValue(false);
				if(value!=null){
					tmpParams.put("value", new StringValue(value));
				}
				tmp.put("params", tmpParams);
				EntryCache.getInstance().addQueued(targetPageId, tmp);
				return 1;
			}
		} else if (actionName.equalsIgnoreCase("setFrame")) {
			// Only runs when the named view exists on the target; otherwise the action is queued.
			if (actionTarget != null && new ViewAction(actionTarget,params,uiPartName).view != null) {
				ViewAction viewAction = new ViewAction(actionTarget,params,uiPartName);
				return viewAction.setFrame();
			} else {
				actionWasComplete = false;
			}
		} else if (actionName.equalsIgnoreCase("setColor")) {
			if (actionTarget != null) {
				ViewAction viewAction = new ViewAction(actionTarget,params,uiPartName);
				if (viewAction.view != null) {
					return viewAction.setColors();
				} else {
					actionWasComplete = false;
				}
			} else {
				actionWasComplete = false;
			}
		} else if (actionName.equalsIgnoreCase("setImage")) {
			if (actionTarget != null && actionTarget.getPageID() != null) {
				ViewAction viewAction = new ViewAction(actionTarget,params,uiPartName);
				return viewAction.setImage();
			} else {
				// The image data is prepared now and put into the copy; because tmp now points to
				// that copy, the entry queued at the end of the method carries the "image" field.
				tmp = originalTmp.copy();
				JsonObject tmpParams = (JsonObject) tmp.get("params");
				ViewAction viewAction = new ViewAction(actionTarget,params,uiPartName);
				JsonObject dicImage = viewAction.prepareImageData(shouldPrepareImage());
				if(dicImage!=null){
					tmpParams.put("image", dicImage);
				}

				tmp.put("params", tmpParams);

				actionWasComplete = false;
			}
		} else if (actionName.equalsIgnoreCase("setNumberFormat")) {
			if (actionTarget != null) {
				ViewAction viewAction = new ViewAction(actionTarget,params,uiPartName);
				return viewAction.setNumberFormat();
			} else {
				actionWasComplete = false;
			}
		} else if(fname.toString().equalsIgnoreCase("movingFocus")) {
			ViewFocuser viewObj = new ViewFocuser(AppMgr.getInstance().getActivity(), params);
			int result = viewObj.focusObject();
			return result;
		}
		else if(fname.toString().equalsIgnoreCase("setFocusOff")) {
			ViewFocuser viewObj = new ViewFocuser(AppMgr.getInstance().getActivity(), params);
			return viewObj.validateEditText();
		}
			else if (actionName.equalsIgnoreCase("setDateFormat")) {
			if (actionTarget != null) {
				ViewAction viewAction = new ViewAction(actionTarget,params,uiPartName);
				return viewAction.setDateFormat();
			} else {

				actionWasComplete = false;
			}
		} else if (actionName.equalsIgnoreCase("setVisible")) {

			// Both "hidden" and "uiparts" are cast without a check, so setVisible expects a
			// NumberValue and a list.
			boolean hidden = ((NumberValue) params.get("hidden")).booleanValue();
			ActionList uiParts = (ActionList) params.get("uiparts");

			if (actionTarget != null && actionTarget.getPageID() != null) {

				for (int i = 0; i < uiParts.size(); i++) {

					View v;
					v = AppUtils.findViewIncludingOverlays(
							((StringValue) uiParts.get(i)).toString(), actionTarget);

					if (v != null) {

						if(v instanceof MObDBRecyclerView){
							((MyRecyclerViewAdapter)((MObDBRecyclerView) v).recyclerView.getAdapter()).setRowFieldHidden(hidden,uiParts.get(i).toString());
						}else if(v instanceof MobRecycleView){
							((MobRecycleView) v).setVisibilityOfField(hidden,uiParts.get(i).toString());
						}else{
							// A tile list is updated only once per completed query, because the
							// flag is cleared here; any other tile list falls through to the plain
							// visibility rules below.
							if (v instanceof MobTileList && AppUtils.isQueryDone) {
								AppUtils.isQueryDone = false;
								((MobTileList) v).setUiPartHidden(hidden,uiParts.get(i).toString());
							} else if(v.getVisibility() == View.INVISIBLE && hidden) {
								// Already hidden: nothing to do
							} else if((v.getVisibility() == View.VISIBLE && !hidden)) {
								// Descendant focus is blocked while the edit text becomes visible,
								// so no child takes focus as it appears, and is then allowed
								// again.
								if(v instanceof MobEditText) {
									((ViewGroup) v).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
									v.setVisibility(View.VISIBLE);
									((ViewGroup) v).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
								}else{
									v.setVisibility(View.VISIBLE);
								}
							} else if(hidden) {
								// INVISIBLE keeps the view's layout space. A view that is GONE and
								// asked to hide also ends up INVISIBLE.
								v.setVisibility(View.INVISIBLE);

							} else {
								if(v instanceof MobEditText) {
									((ViewGroup) v).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
									v.setVisibility(View.VISIBLE);
									((ViewGroup) v).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
								}else{
									v.setVisibility(View.VISIBLE);
								}
							}
						}
					} else {
						LogUtil.debug("SetVisible-Action", "UI-Not-found " + ((StringValue) uiParts.get(i)).toString());
					}

				}
				return 1;
			} else {
				// Returns 2 with the unchanged tmp, so the same action runs again once the target
				// page is open.
				EntryCache.getInstance().addQueued(targetPageId, tmp);
				return 2;
			}
		} else if (actionName.equalsIgnoreCase("setPosition")) {
			if (actionTarget != null) {

				ActionList objUiPartList = (ActionList) params.get("uipartList");

				for(int i=0;i<objUiPartList.size();i++) {

					// Each entry has its own try block, so an entry whose view is missing or whose
					// frameX or frameY is not an integer is logged and skipped while the rest are
					// still moved.
					try {
						JsonObject uiPartListObj = (JsonObject) objUiPartList.get(i);

						View view = AppUtils.findViewOnPage(uiPartListObj.get("name").toString(),actionTarget);

						//set new frame

						UIAttributes.Frame frm = MobUIProperty.getViewProperties(view).asFrame();

						frm.posX = Integer.parseInt(uiPartListObj.get("frameX").toString());
						frm.posY = Integer.parseInt(uiPartListObj.get("frameY").toString());

						MobUIProperty.getViewProperties(view).applyFrame();

						// New layout params replace the view's current ones, keeping the frame's
						// width and height at the new margins.
						RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(frm.width, frm.height);
						layoutParams.leftMargin = frm.posX;
						layoutParams.topMargin = frm.posY;
						view.setLayoutParams(layoutParams);

					} catch(Exception e) {
						LogUtil.logException(e);
					}
				}

				return 1;


			} else {
				EntryCache.getInstance().addQueued(targetPageId, tmp);
				return 2;
			}
		} else if (actionName.equalsIgnoreCase("setToolbarFrame")) {

			if(params.has("barPosition") && params.has("frameHeight"))
			{
				String objBarPosition = ((StringValue) params.get("barPosition")).toString();
				String objFrameHeight = null;
				// frameHeight may arrive as a number or a string. Either way it must end up as an
				// integer text, or parseInt below throws and the action returns -1.
				if(params.get("frameHeight") instanceof NumberValue) {
					objFrameHeight = ((NumberValue) params.get("frameHeight")).toString();
				} else if(params.get("frameHeight") instanceof StringValue) {
					objFrameHeight = ((StringValue) params.get("frameHeight")).toString();
				}

				if(objFrameHeight != null
						&& !objFrameHeight.equalsIgnoreCase("")) {

					if(AppUtils.containsDatePlaceholder(objFrameHeight)) {
						objFrameHeight = AppUtils.resolveValue(AppUtils.getCurrentPage().getPageData(),
								objFrameHeight, null);
					}

					if(PlaceholderResolver.isSubstitutable(objFrameHeight)) {
						objFrameHeight = PlaceholderResolver.resolve(objFrameHeight, null);
					}
				}

				// Without a targetPage, targetPageId is "", and the height is stored under that
				// key.
				if(targetPageId != null
						&& objFrameHeight != null
						&& !objFrameHeight.equalsIgnoreCase("")) {

					LogUtil.debug("NEWHEIGNT-CHANGED", targetPageId + " :: " + objFrameHeight);

					try {

						// A top bar height goes into scrollPositions and also resizes the page if
						// it is already open. A bottom bar height only goes into scrollOffsets.
						// Any other barPosition returns 1 with nothing changed.
						if(objBarPosition.equalsIgnoreCase("top")) {

							PageNavigator.getInstance().scrollPositions.put(targetPageId, Integer.parseInt(objFrameHeight));

							if(AppUtils.findPageView(targetPageId) != null) {
								AppUtils.findPageView(targetPageId).resizeToHeight(Integer.parseInt(objFrameHeight));
							}

						} else if(objBarPosition.equalsIgnoreCase("bottom")) {

							PageNavigator.getInstance().scrollOffsets.put(targetPageId,Integer.parseInt(objFrameHeight));

						}

						return 1;

					} catch(Exception erroFrameChange) {
						return -1;
					}


				}

			}

		} else if(actionName.equalsIgnoreCase("setTableCellFrame")) {
			if(actionTarget != null &&
					actionTarget.getPageType() != null){
				ViewAction viewAction = new ViewAction(actionTarget,params,uiPartName);
				return viewAction.setTableRowHeight();
			}
			else{
				actionWasComplete = false;
			}
		}

		if (!actionWasComplete) {
			EntryCache.getInstance().addQueued(targetPageId, tmp);
			return 2;
		}

		return actionResCode;

}

	/**
	 * Sends a push registration, message or unregistration request. Returns 3 once the request is
	 * issued, because the server reply is only logged in the callback, and -1 for any other name.
	 * pendingParams is set even for unknown names.
	 */
	public int handlePushAction(StringValue fname, JsonObject params,
			JsonObject tmp) {

		/* Keeping the action chain data for the remote server */
		ContRemoteServer.pendingParams = tmp;

		if (fname.toString().equalsIgnoreCase("RegisterUsersForPushNotification")) {
			String userId = "";
			String group = "";
			String clientid = "";

			if(params.has("userid"))
				userId = params.get("userid").toString();

			if (params.has("group"))
				group = params.get("group").toString();

			if (params.has("clientid"))
				clientid = params.get("clientid").toString();

			if(AppUtils.containsDatePlaceholder(userId)) {
				userId = AppUtils.resolveValue(AppUtils.getCurrentPage().getPageData(),
						userId, null);
			}

			if(AppUtils.containsDatePlaceholder(group)) {
				group = AppUtils.resolveValue(AppUtils.getCurrentPage().getPageData(),
						group, null);
			}

			if(AppUtils.containsDatePlaceholder(clientid)) {
				clientid = AppUtils.resolveValue(AppUtils.getCurrentPage().getPageData(),
						clientid, null);
			}

			//Update final parameters here after all checks
			if(PlaceholderResolver.isSubstitutable(userId))
				userId = PlaceholderResolver.resolve(userId, params);

			if(PlaceholderResolver.isSubstitutable(group))
				group = PlaceholderResolver.resolve(group, params);

			if(PlaceholderResolver.isSubstitutable(clientid))
				clientid = PlaceholderResolver.resolve(clientid, params);

			RemoteActionsCallback callback;
			callback = new RemoteActionsCallback() {
				@Override
				public void commMgrCallback(
						com.beldevio.android.appexe.core.CommServerProtocol.CommServerHandler.ResponseData objresponse) {
					LogUtil.debug("Server Response + reg", "" + objresponse);
				}
			};

			CommMgr.getInstance().queryUserGroup(callback, userId , clientid, group);

		} else if (fname.toString().equalsIgnoreCase("SendPushMessage")) {

			String userId = "";
			String group = "";
			String messageText = "";
			String messageType = "";

			if(params.has("userid"))
				userId = params.get("userid").toString();

			if(params.has("group"))
				group = params.get("group").toString();

			if(params.has("messageText"))
				messageText = params.get("messageText").toString();

			if(params.has("messageType"))
				messageType = params.get("messageType").toString();

			if(AppUtils.containsDatePlaceholder(userId)) {
				userId = AppUtils.resolveValue(AppUtils.getCurrentPage().getPageData(),
						userId, null);
			}

			if(AppUtils.containsDatePlaceholder(group)) {
				group = AppUtils.resolveValue(AppUtils.getCurrentPage().getPageData(),
						group, null);
			}

			// messageText only gets date placeholders resolved, not PlaceholderResolver
			// substitution, and messageType is passed as given.
			if(AppUtils.containsDatePlaceholder(messageText)) {
				messageText = AppUtils.resolveValue(AppUtils.getCurrentPage().getPageData(),
						messageText, null);
			}

			//Update final parameters here after all checks
			if(PlaceholderResolver.isSubstitutable(userId))
				userId = PlaceholderResolver.resolve(userId, params);

			if(PlaceholderResolver.isSubstitutable(group))
				group = PlaceholderResolver.resolve(group, params);

			RemoteActionsCallback callback = new RemoteActionsCallback() {
				@Override
				public void commMgrCallback(
						com.beldevio.android.appexe.core.CommServerProtocol.CommServerHandler.ResponseData objresponse) {
					LogUtil.debug("Server Response", "" + objresponse);
				}
			};
			CommMgr.getInstance().sendPushMessage(callback, userId,
					messageText, messageType, group);

		} else if (fname.toString().equalsIgnoreCase("UnregisterFromPushNotification")) {

			String userId = "";
			String group = "";
			String clientid = "";

			if(params.has("userid"))
				userId = params.get("userid").toString();

			if(params.has("group"))
				group = params.get("group").toString();

			if(params.has("clientid"))
				clientid = params.get("clientid").toString();

			if(AppUtils.containsDatePlaceholder(userId)) {
				userId = AppUtils.resolveValue(AppUtils.getCurrentPage().getPageData(),
						userId, null);
			}

			if(AppUtils.containsDatePlaceholder(group)) {
				group = AppUtils.resolveValue(AppUtils.getCurrentPage().getPageData(),
						group, null);
			}

			if(AppUtils.containsDatePlaceholder(clientid)) {
				clientid = AppUtils.resolveValue(AppUtils.getCurrentPage().getPageData(),
						clientid, null);
			}

			//Update final parameters here after all checks
			if(PlaceholderResolver.isSubstitutable(userId))
				userId = PlaceholderResolver.resolve(userId, params);

			if(PlaceholderResolver.isSubstitutable(group))
				group = PlaceholderResolver.resolve(group, params);

			if(PlaceholderResolver.isSubstitutable(clientid))
				clientid = PlaceholderResolver.resolve(clientid, params);

			RemoteActionsCallback callback;
			callback = new RemoteActionsCallback() {
				@Override
				public void commMgrCallback(
						com.beldevio.android.appexe.core.CommServerProtocol.CommServerHandler.ResponseData objresponse) {
					LogUtil.debug("Server Response + reg", "" + objresponse);
				}
			};

			// Unregistering goes through queryClientGroup, while registering uses queryUserGroup.
			CommMgr.getInstance().queryClientGroup(callback, userId , clientid, group);

		} else {
			return -1;
		}

		return 3;
	}

	/**
	 * Handles timer, alarm, countdown and step-counter actions named by "name". Returns -2 for a
	 * started timer, 1 for a stopped one, 2 when queued, and -1 when the name is null, the timer
	 * is unknown or the action is not recognised.
	 */
	public int handleTimerAction(StringValue fname, JsonObject params,
			JsonObject tmp) {

		String timerName = AppUtils.getFormValue(params, "name");
		if(AppUtils.containsDatePlaceholder(timerName)) {
			timerName = AppUtils.resolveValue(AppUtils.getCurrentPage().getPageData(),
					timerName, null);
		}

		// With no "interval" parameter the timer runs with an interval of 0.
		long interval = 0;
		if (params.has("interval")) {
			String tempInterval = AppUtils.getFormValue(params, "interval");
			if(AppUtils.containsDatePlaceholder(tempInterval)) {
				tempInterval = AppUtils.resolveValue(AppUtils.getCurrentPage().getPageData(),
						tempInterval, null);
			}

			// interval is given in seconds
			interval = (long) (1000 * (Double.parseDouble(
					tempInterval)));
		}

		if (timerName == null) {
			return -1;

		} else {
			if (fname.toString().equalsIgnoreCase("startTimer")) {
				// The timer runs the action chain's "success" list on each tick, so tmp must hold
				// actions.success.
				ActionList action = (ActionList)((JsonObject)tmp.get("actions")).get("success");

				final RepeatingTimer timer = new RepeatingTimer(interval,
						PropertyReader.getBoolean(params, "repeat"),action);

				timer.start();
				// The timer is stored by name so that stopTimer can cancel it; a later start with
				// the same name replaces the stored entry.
				resultCache.put(timerName, timer);
				return -2;
			} else if (fname.toString().equalsIgnoreCase("stopTimer")) {
				if(resultCache.get(timerName) != null){
					resultCache.get(timerName).cancel();
					resultCache.remove(timerName);
					return 1;
				}
				return -1;
			} else if (fname.toString().equalsIgnoreCase("SetAlarm")) {
				return pageLoader.setAlarm(params, timerName);
			} else if(fname.toString().equalsIgnoreCase("SetCountDown")) {
				return pageLoader.startCountDown(params, timerName);
			}
			else if(fname.toString().equalsIgnoreCase("StartStepCounter")){

				String objTargetPage = "";

				if(params.has("targetPage")) {
					objTargetPage = params.get("targetPage").toString();
				}

				// Starting the step counter is queued when a non-blank targetPage other than the
				// current page is given, and runs at once otherwise.
				if(objTargetPage != null
						&& !objTargetPage.trim().equalsIgnoreCase("")
						&& !objTargetPage.equalsIgnoreCase(AppUtils.getCurrentPage().getPageID())) {
					EntryCache.getInstance().addQueued(objTargetPage, tmp);
					return 2;
				}

				return StepCounterManager.getInstance().start(params);
			}
			else if(fname.toString().equalsIgnoreCase("StopStepCounter")){
				return StepCounterManager.getInstance().stop(params);
			}
			else if(fname.toString().equalsIgnoreCase("SaveStepCounter")){
				return StepCounterManager.getInstance().configure(params);
			}
		}

		return -1;
	}

	// Creates the evaluator, keeps it in currentEvaluator and runs it
	public int runEvaluator(JsonObject params, JsonObject actionChainData) {
		currentEvaluator = new DatabaseSynchronizer(params, actionChainData);
		return currentEvaluator.execute(params);
	}
}
