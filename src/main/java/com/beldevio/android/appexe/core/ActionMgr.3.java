package com.beldevio.android.appexe.core;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import com.beldevio.android.appexe.Actions.ContDBAction;
import com.beldevio.android.appexe.Actions.ContactAction;
import com.beldevio.android.appexe.UIParts.MobComboBox;
import com.beldevio.android.appexe.UIParts.MobEditableComboBox;
import com.beldevio.android.appexe.UIParts.MobTileList;
import com.beldevio.android.appexe.core.pages.PageLayout;
import com.beldevio.android.appexe.utils.LogUtil;
import com.beldevio.android.appexe.utils.TokenFetcher;

import json.JsonObject;
import json.StringValue;
import app.state.PlaceholderResolver;

/**
 * Dispatches named app actions to contact operations and applies changed query conditions to list
 * and combo components, or to whole pages. Return codes depend on the branch taken.
 */
public final class ActionMgr {
	public JsonObject extraData = null;
	
	/**
	 * Names are matched exactly and case-sensitively, unlike handleConditionChange, which ignores
	 * case. actionName must be non-null. An unmatched name leaves actionRes at 1 and has no other
	 * effect.
	 */
	public int dispatchAction(StringValue actionName, JsonObject parameters, JsonObject recordMap)
    {
        // SelectPerson also returns this 1 at once; the picked contact only arrives later through
        // the activity result.
        int actionRes = 1;

        if(actionName.toString().compareTo("FindPerson") == 0)
            actionRes = ContactAction.getInstance().loadContactsByKeyword(parameters, 1, AppMgr.getInstance().getContext());
        else if(actionName.toString().compareTo("InsertPerson") == 0)
            actionRes = ContactAction.getInstance().insertContact(parameters, 1, AppMgr.getInstance().getContext());
        else if(actionName.toString().compareTo("RemovePerson") == 0)
            actionRes = ContactAction.getInstance().checkContactExists(parameters, 1, AppMgr.getInstance().getContext());
        else if(actionName.toString().compareTo("UpdatePerson") == 0)
            actionRes = ContactAction.getInstance().updateContact(parameters, 1, AppMgr.getInstance().getContext());
        else if(actionName.toString().compareTo("CallContact") == 0)
            actionRes = ContactAction.getInstance().dialPhone(parameters, AppMgr.getInstance().getContext());
        else if(actionName.toString().compareTo("SelectPerson") == 0)
        {
            // Request code that comes back with the picked contact; keep it in step with whatever
            // matches it on return.
            int PICK_CONTACT = 42000;
            // Parameters and record map are parked on the main activity before the picker starts,
            // so the result handling can reach them after this method has returned.
            AppExeMain.getInstance().dataFileMap = parameters;
            AppExeMain.getInstance().detectRecordsMap = recordMap;
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            // Restricting the type to phone-number items makes the picker return a single number
            // row rather than a whole contact.
            intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
            AppExeMain.getInstance().startActivityForResult(intent, PICK_CONTACT);
       }

        return actionRes;
    }
	
	public String fileType = "";
	
	/**
	 * Returns whatever the matched component returns, -1 when a component is found but is not a
	 * supported type, 2 when the action is queued for a page not yet shown, and -1 for any other
	 * action name.
	 */
	public int handleConditionChange(StringValue actionName, JsonObject mergedProps, JsonObject dataFileMap, final JsonObject actionJsonObject) {
        View maView = null;
        String pageName = "";
        PageLayout newPageView = null;

        String actionname = actionName.toString();
        if (mergedProps.e(
                "pageName")) {

            pageName = PageUtils.getFormValue(mergedProps,
                    "pageName");
            newPageView = PageUtils.findPageView(pageName);
        }
        // Component lookup runs only when no page is named or the named page exists. Both branches
        // below also require a non-empty pageName, so an unnamed page skips straight to the
        // page-level handling at the end.
        if ((pageName == null || pageName.equalsIgnoreCase("")) || (newPageView != null)) {
            if(mergedProps.e("name")) {
                PageLayout currPageView = PageUtils.getCurrentPage();
                // The named page is not the current one: look the component up on that page
                if (!pageName.equalsIgnoreCase("")
                        && newPageView != null
                        && newPageView.getPageID() != null
                        && !currPageView.getPageID().equalsIgnoreCase(pageName)) {
                    // The component is searched on the named page first, then inside that page's
                    // "Dialog_0" overlay.
                    maView = (View) newPageView
                            .findViewById(PageUtils
                                    .getViewId(PageUtils
                                            .getFormValue(
                                                    mergedProps,
                                                    "name")));
                    if (maView == null) {
                        if (newPageView.pageOverlays != null && newPageView.pageOverlays.size() > 0) {
                            maView = (View) newPageView.pageOverlays.get("Dialog_0").findViewById(PageUtils.getViewId(PageUtils.getFormValue(mergedProps, "name")));
                        }
                    }

                    if(maView == null){
                        if (!pageName.equalsIgnoreCase("")) {
                            if (!newPageView.getPageID().equalsIgnoreCase(pageName)) {
                                maView = (View) newPageView
                                        .findViewById(PageUtils
                                                .getViewId(PageUtils
                                                        .getFormValue(
                                                                mergedProps,
                                                                "name")));
                            }
                        }
                    }

                    // Types are matched by exact class, so a subclass of these components falls to
                    // the -1 branch below.
                    if (maView != null) {
                        // Maybe the view is combo box
                        if (maView.getClass().equals(MobComboBox.class)) {
                            MobComboBox fairComboBox = (MobComboBox) maView;
                            String localWhereCond = null;
                            // Only one condition is used, in the order localwhere, where,
                            // remotewhere. If both localwhere and remotewhere are present, the
                            // localwhere text is the one sent.
                            if (mergedProps
                                    .e("localwhere")) {
                                localWhereCond = PageUtils
                                        .getFormValue(
                                                mergedProps,
                                                "localwhere");
                            } else if (mergedProps
                                    .e("where")) {
                                localWhereCond = PageUtils
                                        .getFormValue(
                                                mergedProps,
                                                "where");
                            } else if (mergedProps
                                    .e("remotewhere")) {
                                localWhereCond = PageUtils
                                        .getFormValue(
                                                mergedProps,
                                                "remotewhere");
                            }

                            // General placeholders resolve against the current page's data, while
                            // date placeholders below resolve against the target page's data.
                            // Substitution runs before the date pass.
                            if (PlaceholderResolver.isSubstitutable(localWhereCond)) {
                                localWhereCond = PlaceholderResolver.resolve(localWhereCond, PageUtils.getCurrentPage().getPageData());
                            }

                            if (PageUtils.containsDatePlaceholder(localWhereCond)) {
                                localWhereCond = PageUtils.resolveValue(newPageView.getPageData(), localWhereCond, null);
                            }

                            String orderData = null;
                            if (mergedProps.e("order")) {
                                orderData = PageUtils
                                        .getFormValue(
                                                mergedProps,
                                                "order");
                            }

                            if (PageUtils.containsDatePlaceholder(orderData)) {
                                orderData = PageUtils.resolveValue(newPageView.getPageData(), orderData, null);
                            }

                            // loadOnly is false only for ChangeCondition (any case).
                            // ChangeRemoteCondition and every other name pass true.
                            boolean loadOnly = actionname.equalsIgnoreCase("ChangeCondition") ? false : true;
                            return fairComboBox.requestItems(
                                    localWhereCond, orderData,
                                    actionJsonObject, loadOnly);
                        } // maybe the view is Editable combo box
                        else if (maView.getClass().equals(MobEditableComboBox.class)) {
                            MobEditableComboBox autoComBox = (MobEditableComboBox) maView;

                            String localWhereCondition = null;
                            if (mergedProps.e("localwhere")) {
                                localWhereCondition = PageUtils.getFormValue(mergedProps, "localwhere");
                            } else if (mergedProps.e("where")) {
                                localWhereCondition = PageUtils.getFormValue(mergedProps, "where");
                            } else if (mergedProps.e("remotewhere")) {
                                localWhereCondition = PageUtils.getFormValue(mergedProps, "remotewhere");
                            }

                            if (PlaceholderResolver.isSubstitutable(localWhereCondition)) {
                                localWhereCondition = PlaceholderResolver.resolve(localWhereCondition, PageUtils.getCurrentPage().getPageData());
                            }

                            if (PageUtils.containsDatePlaceholder(localWhereCondition)) {
                                localWhereCondition = PageUtils.resolveValue(newPageView.getPageData(), localWhereCondition, null);
                            }

                            String orderData = null;
                            if (mergedProps.e("order")) {
                                orderData = PageUtils.getFormValue(mergedProps, "order");
                            }

                            if (PageUtils.containsDatePlaceholder(orderData)) {
                                orderData = PageUtils.resolveValue(newPageView.getPageData(), orderData, null);
                            }

                            return autoComBox.refreshItems(localWhereCondition, orderData);
                        } // maybe the view is tile list
                        else if (maView.getClass().equals(MobTileList.class)) {
                            if (maView.getClass().equals(MobTileList.class)) {
                                MobTileList tileList = (MobTileList) maView;
                                String localWhereCondition = null;
                                if (mergedProps.e("localwhere")) {
                                    localWhereCondition = PageUtils.getFormValue(mergedProps, "localwhere");
                                } else if (mergedProps.e("where")) {
                                    localWhereCondition = PageUtils.getFormValue(mergedProps, "where");
                                } else if (mergedProps.e("remotewhere")) {
                                    localWhereCondition = PageUtils.getFormValue(mergedProps, "remotewhere");
                                }

                                if (PlaceholderResolver.isSubstitutable(localWhereCondition)) {
                                    localWhereCondition = PlaceholderResolver.resolve(localWhereCondition, PageUtils.getCurrentPage().getPageData());
                                }

                                if (PageUtils.containsDatePlaceholder(localWhereCondition)) {
                                    localWhereCondition = PageUtils.resolveValue(newPageView.getPageData(), localWhereCondition, null);
                                }

                                String orderData = null;
                                if (mergedProps.e("order")) {
                                    orderData = PageUtils.getFormValue(mergedProps, "order");
                                }

                                if (PageUtils.containsDatePlaceholder(orderData)) {
                                    orderData = PageUtils.resolveValue(newPageView.getPageData(), orderData, null);
                                }

                                // The reload kind follows which key is present, not which text was
                                // chosen. localwhere reloads locally and remotewhere remotely.
                                // With neither key, changeRemoteCondition goes remote and
                                // everything else local.
                                if (mergedProps.e("localwhere"))
                                    return tileList.reloadLocal(localWhereCondition);
                                else if (mergedProps.e("remotewhere"))
                                    return tileList.reloadRemote(localWhereCondition, AppExeMain.hasExternalStorage ? TokenFetcher.fetchCommToken() : null);
                                else {
                                    if (actionName.toString().equalsIgnoreCase("changeRemoteCondition")) {
                                        return tileList.reloadRemote(localWhereCondition, AppExeMain.hasExternalStorage ? TokenFetcher.fetchCommToken() : null);
                                    } else if (mergedProps.e("where")) {
                                        return tileList.reloadLocal(localWhereCondition);
                                    } else
                                        return tileList.reloadLocal(localWhereCondition);
                                }
                            }
                        } else if (maView != null) {
                            // An unsupported component type ends here with -1 and never reaches
                            // the page-level reload below.
                            return -1;
                        }
                    }
                } else if (!pageName.equalsIgnoreCase("") && currPageView != null && currPageView.getPageID() != null && currPageView.getPageID().equalsIgnoreCase(pageName)) {
                    // The named page is the current one
                    maView = (View) currPageView
                            .findViewById(PageUtils
                                    .getViewId(PageUtils
                                            .getFormValue(
                                                    mergedProps,
                                                    "name")));
                    // On the current page the "Dialog_0" overlay is read through getCurrentPage
                    // again, which here is the same page as currPageView.
                    if (maView == null) {
                        if (currPageView.pageOverlays != null && currPageView.pageOverlays.size() > 0) {
                            maView = (View) PageUtils.getCurrentPage().pageOverlays.get("Dialog_0").findViewById(PageUtils.getViewId(PageUtils.getFormValue(mergedProps, "name")));
                        }
                    }
                    if(maView == null){
                        if (!pageName.equalsIgnoreCase("") && newPageView != null) {
                            if (!currPageView.getPageID().equalsIgnoreCase(pageName)) {
                                maView = (View) newPageView
                                        .findViewById(PageUtils
                                                .getViewId(PageUtils
                                                        .getFormValue(
                                                                mergedProps,
                                                                "name")));
                            }
                        }
                    }
                    if (maView != null) {
                        // Maybe the view is combo box
                        if (maView.getClass().equals(MobComboBox.class)) {
                            MobComboBox fairComboBox = (MobComboBox) maView;
                            String localWhereCond = null;
                            if (mergedProps.e("localwhere")) {
                                localWhereCond = PageUtils.getFormValue(mergedProps, "localwhere");
                            } else if (mergedProps.e("where")) {
                                localWhereCond = PageUtils.getFormValue(mergedProps, "where");
                            } else if (mergedProps.e("remotewhere")) {
                                localWhereCond = PageUtils.getFormValue(mergedProps, "remotewhere");
                            }


                            if (PlaceholderResolver.isSubstitutable(localWhereCond)) {
                                localWhereCond = PlaceholderResolver.resolve(localWhereCond, PageUtils.getCurrentPage().getPageData());
                            }

                            if (PageUtils.containsDatePlaceholder(localWhereCond)) {
                                // The named page is the current one here, so both placeholder
                                // passes use the current page's data.
                                localWhereCond = PageUtils.resolveValue(PageUtils.getCurrentPage().getPageData(), localWhereCond, null);
                            }

                            String orderData = null;
                            if (mergedProps.e("order")) {
                                orderData = PageUtils.getFormValue(mergedProps, "order");
                            }

                            // Only this branch also runs order through general substitution; the
                            // other branches apply just the date pass to order.
                            if (PlaceholderResolver.isSubstitutable(orderData)) {
                                orderData = PlaceholderResolver.resolve(orderData, PageUtils.getCurrentPage().getPageData());
                            }

                            if (PageUtils.containsDatePlaceholder(orderData)) {
                                orderData = PageUtils.resolveValue(PageUtils.getCurrentPage().getPageData(), orderData, null);
                            }

                            boolean loadOnly = actionname.equalsIgnoreCase("ChangeCondition") ? false : true;

                            return fairComboBox.requestItems(localWhereCond, orderData, actionJsonObject, loadOnly);
                        } // maybe the view is Editable combo box
                        else if (maView.getClass().equals(MobEditableComboBox.class)) {
                            MobEditableComboBox autoComBox = (MobEditableComboBox) maView;

                            String localWhereCondition = null;
                            if (mergedProps.e("localwhere")) {
                                localWhereCondition = PageUtils.getFormValue(mergedProps, "localwhere");
                            } else if (mergedProps.e("where")) {
                                localWhereCondition = PageUtils.getFormValue(mergedProps, "where");
                            } else if (mergedProps.e("remotewhere")) {
                                localWhereCondition = PageUtils.getFormValue(mergedProps, "remotewhere");
                            }

                            if (PlaceholderResolver.isSubstitutable(localWhereCondition)) {
                                localWhereCondition = PlaceholderResolver.resolve(localWhereCondition, PageUtils.getCurrentPage().getPageData());
                            }

                            if (PageUtils.containsDatePlaceholder(localWhereCondition)) {
                                localWhereCondition = PageUtils.resolveValue(PageUtils.getCurrentPage().getPageData(), localWhereCondition, null);
                            }

                            String orderData = null;
                            if (mergedProps.e("order")) {
                                orderData = PageUtils.getFormValue(mergedProps, "order");
                            }

                            if (PageUtils.containsDatePlaceholder(orderData)) {
                                orderData = PageUtils.resolveValue(PageUtils.getCurrentPage().getPageData(), orderData, null);
                            }

                            return autoComBox.refreshItems(localWhereCondition, orderData);
                        } // maybe the view is tile list
                        else if (maView.getClass().equals(MobTileList.class)) {
                            if (maView.getClass().equals(MobTileList.class)) {
                                MobTileList tileList = (MobTileList) maView;
                                String localWhereCondition = null;
                                if (mergedProps.e("localwhere")) {
                                    localWhereCondition = PageUtils.getFormValue(mergedProps, "localwhere");
                                } else if (mergedProps.e("where")) {
                                    localWhereCondition = PageUtils.getFormValue(mergedProps, "where");
                                } else if (mergedProps.e("remotewhere")) {
                                    localWhereCondition = PageUtils.getFormValue(mergedProps, "remotewhere");
                                }

                                if (PlaceholderResolver.isSubstitutable(localWhereCondition)) {
                                    localWhereCondition = PlaceholderResolver.resolve(localWhereCondition, PageUtils.getCurrentPage().getPageData());
                                }

                                if (PageUtils.containsDatePlaceholder(localWhereCondition)) {
                                    localWhereCondition = PageUtils.resolveValue(PageUtils.getCurrentPage().getPageData(), localWhereCondition, null);
                                }

                                String orderData = null;
                                if (mergedProps.e("order")) {
                                    orderData = PageUtils.getFormValue(mergedProps, "order");
                                }

                                if (PageUtils.containsDatePlaceholder(orderData)) {
                                    orderData = PageUtils.resolveValue(PageUtils.getCurrentPage().getPageData(), orderData, null);
                                }
                                // Same key-driven choice as on the other page. With neither
                                // localwhere nor remotewhere, only changeRemoteCondition reloads
                                // remotely.
                                if (mergedProps.e("localwhere"))
                                    return tileList.reloadLocal(localWhereCondition);
                                else if (mergedProps.e("remotewhere"))
                                    return tileList.reloadRemote(localWhereCondition, AppExeMain.hasExternalStorage ? TokenFetcher.fetchCommToken() : null);
                                else {
                                    if (actionName.toString().equalsIgnoreCase("changeremotecondition")) {
                                        return tileList.reloadRemote(localWhereCondition, AppExeMain.hasExternalStorage ? TokenFetcher.fetchCommToken() : null);
                                    } else
                                        return tileList.reloadLocal(localWhereCondition);
                                }
                            }
                        } else if (maView != null) {
                            // As above, an unsupported component type returns -1 without a
                            // page-level reload.
                            return -1;
                        }
                    }
                }

            }
        }
        // Reached when no component name was given, the component was not found, or the named page
        // does not exist.
        if (actionname.equalsIgnoreCase("changeCondition")) {
            // With a non-zero data mode the merged properties drive the load directly, with no
            // date resolution of localwhere.
            if (newPageView != null && newPageView.getPageID() != null && AppMgr.getInstance().getDataMode() != 0)
                return new ContDBAction(mergedProps,null).loadRecords(dataFileMap, newPageView, ContDBAction.rowCount);
            else if (newPageView != null && newPageView.getPageID() != null && AppMgr.getInstance().getDataMode() == 0) {
                // In data mode 0 the load uses the action's "params" object, not mergedProps.
                JsonObject paramPropertiesObject = (JsonObject) actionJsonObject.h().i("params");
                String localWhereCond = PageUtils.getFormValue(paramPropertiesObject, "localwhere");
                // Without a localwhere, params are passed on unchanged.
                if (localWhereCond != null) {
                    if (PageUtils.containsDatePlaceholder(localWhereCond)) {
                        // Date placeholders resolve against the current page, and the result is
                        // written back into params before the load.
                        localWhereCond = PageUtils.resolveValue(PageUtils.getCurrentPage().getPageData(), PageUtils.getFormValue(paramPropertiesObject, "localwhere"), null);
                    }

                    paramPropertiesObject.j("localwhere", new StringValue(localWhereCond));
                }
                return new ContDBAction(paramPropertiesObject,null).loadRecords(dataFileMap, newPageView, ContDBAction.rowCount);
            } else {
                // Queue the action for the page so it runs when that page is shown
                final JsonObject actionObject = actionJsonObject.h();
                JsonObject paramPropertiesObject = (JsonObject) actionObject.i("params");
                String localWhereCond = PageUtils.getFormValue(paramPropertiesObject, "localwhere");
                if (localWhereCond != null) {
                    // Date placeholders are fixed now, from the current page's row-click data when
                    // it has any, else from its page data. The queued action then carries literal
                    // values.
                    if (PageUtils.containsDatePlaceholder(localWhereCond)) {
                        if (PageUtils.getCurrentPage().getRowClickPageData() != null)
                            localWhereCond = PageUtils.resolveValue(PageUtils.getCurrentPage().getRowClickPageData(), localWhereCond, null);
                        else
                            localWhereCond = PageUtils.resolveValue(PageUtils.getCurrentPage().getPageData(), PageUtils.getFormValue(paramPropertiesObject, "localwhere"), null);
                    }

                    paramPropertiesObject.j("localwhere", new StringValue(localWhereCond));
                }
                actionObject.j("params", paramPropertiesObject);
                actionObject.m("actions");
                EntryCache entryCache = EntryCache.getInstance();
                // The queue is keyed by pageName as given, so an unnamed page queues under the
                // empty string.
                String pageID = pageName;
                entryCache.addQueued(pageID, actionObject);
                // 2 tells the caller the action was deferred, not run.
                return 2;
            }
        } else if (actionname.equalsIgnoreCase("ChangeRemoteCondition")) {
            // A direct remote load happens only when the page exists and its type contains "Table"
            // (case-sensitive). Any other loaded page is queued like a missing one.
            if (newPageView != null && newPageView.getPageID() != null && newPageView.getPageType().contains("Table"))
                return new ContDBAction(mergedProps,null).loadRecords(dataFileMap, newPageView, ContDBAction.remoteListType);
            else {
                final JsonObject actionObject = actionJsonObject.h();
                JsonObject paramPropertiesObject = (JsonObject) actionObject.i("params");
                String remoteWhereCond = PageUtils.getFormValue(paramPropertiesObject, "remotewhere");
                // If resolving the date placeholders throws, the exception is logged and the
                // unresolved remotewhere is kept.
                try {
                    if (remoteWhereCond != null) {
                        if (PageUtils.containsDatePlaceholder(remoteWhereCond)) {
                            remoteWhereCond = PageUtils.resolveValue(PageUtils.getCurrentPage().getPageData(), PageUtils.getFormValue(paramPropertiesObject, "remotewhere"), null);
                        }
                    }
                } catch (Exception ex) {
                    LogUtil.logException(ex);
                }

                // The condition is written back only when params already had a remotewhere key, so
                // a null condition is never stored.
                if (paramPropertiesObject.e("remotewhere")) {
                    paramPropertiesObject.j("remotewhere", new StringValue(remoteWhereCond));
                }

                actionObject.j("params", paramPropertiesObject);
                actionObject.m("actions");
                EntryCache entryCache = EntryCache.getInstance();
                String pageID = pageName;
                entryCache.addQueued(pageID, actionObject);
                return 2;
            }
        }
        // Action names other than changeCondition and ChangeRemoteCondition (any case) reach here
        // when no component handled them.
        return -1;
	}
}
