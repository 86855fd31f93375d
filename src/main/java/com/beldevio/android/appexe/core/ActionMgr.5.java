package com.beldevio.android.appexe.core;

import android.widget.TextView;
import com.beldevio.android.appexe.Actions.MapMarkerAction;
import com.beldevio.android.appexe.UIParts.MobEmailView;
import com.beldevio.android.appexe.core.pages.PageLayout;
import z1.ActionList;
import z1.JsonObject;
import z1.StringValue;

/**
 * Dispatches action names to handlers. The email handler returns 1 or -1; the map handler returns
 * -1 on rejection, 2 when queued, or else MapMarkerAction's result.
 */
public final class ActionMgr {
    private ActionHost pageLoader;
    PageLayout currentPage = null;
    private TextView statusLabel;

    
    public int executeEmailAction(StringValue sAction, JsonObject jActd) {
        // Email names match case-sensitively, unlike the map names below.
        if(sAction.toString().compareTo("openMessageEditor") == 0) {
            MobEmailView emailView = new MobEmailView(AppMgr.getInstance().getContext(), jActd);
            emailView.send();
            return 1;
        } else if(sAction.toString().compareTo("canSendEmail") == 0) {
            // When sending is unavailable this falls through to -1.
            if (AppMgr.getInstance().canSendEmail()) {
                return 1;
            }
        }
        return -1;
    }
    
    
    public int executeMapAction(StringValue sAction, JsonObject jActd, JsonObject jMsg, ActionList actionList, JsonObject _this) {
        // A missing name key is allowed; only a present but null or empty name rejects the action,
        // before any page lookup or queueing.
        if (jActd.containsKey("name")) {
            String name = PageUtils.getString(jActd, "name");
            if (name == null || !(name.length() > 0)) {
                return -1;
            }
        }
        
        PageLayout pageLayout  = null;
        // Stays empty, with pageLayout null, when the key is absent, so a known action then falls
        // through to the queue.
        String targetPage = "";
        if(jActd.containsKey("targetPage")) {
            targetPage = PageUtils.getString(jActd, "targetPage");
            pageLayout = PageUtils.findPage(targetPage);
        }
        
        ////Show particular location / region
        if( sAction.toString().equalsIgnoreCase("ShowLocationInfo") || sAction.toString().equalsIgnoreCase("ShowRegionInfo") || sAction.toString().equalsIgnoreCase("ShowAreaInfo")) {
            if(  pageLayout != null) {
                return new MapMarkerAction( jActd,  actionList,  pageLayout).showLocation();
            }
        }
        
        ////Opens bigger region
        else if( sAction.toString().equalsIgnoreCase("OpenTargetScope")) {
            if(  pageLayout != null) {
                return new MapMarkerAction( jActd,  actionList,  pageLayout).getMapRegion();
            }
        }
        
        ////Closes bigger region
        else if(sAction.toString().equalsIgnoreCase("CloseTargetScope")) {
            if(  pageLayout != null) {
                return new MapMarkerAction( jActd,  actionList,  pageLayout).getMapMode();
            }
        }
        
        ////open current position
        else if( sAction.toString().equalsIgnoreCase("OpenCurrentPosition")) {
            if(  pageLayout != null) {
                return new MapMarkerAction( jActd,  actionList,  pageLayout).updateLocation();
            }
        }
        
        ////close current position
        else if( sAction.toString().equalsIgnoreCase("CloseCurrentPosition")) {
            if(  pageLayout != null) {
                return new MapMarkerAction( jActd,  actionList,  pageLayout).getMapCenter();
            }
        }
        
        else if( sAction.toString().equalsIgnoreCase("AddPinMarker") || sAction.toString().equalsIgnoreCase("AddMarker")) {
            if(pageLayout != null) {
                return new MapMarkerAction( jActd,  actionList,  pageLayout).addMarker();
            }
        }
        
        ////Add multiple markers
        else if( sAction.toString().equalsIgnoreCase("AddMarkers")) {
            // Rejected outright and never queued, unlike the branches that wait for a page.
            return -1;
        }
        
        ////Remove an existing marker
        else if( sAction.toString().equalsIgnoreCase("removeMarker")) {
            // Unlike the other branches, this can run with pageLayout null when the navigator has
            // the current page's id.
            if(NavigatorImpl.getInstance().hasPage(NavigatorImpl.getInstance().getCurrentPage().getId()) || (pageLayout != null)) {
                return new MapMarkerAction( jActd,  actionList,  pageLayout).removeMarker();
            }
        }
        
        ////Remove an existing markers
        else if( sAction.toString().equalsIgnoreCase("removeMarkers")) {
            if(pageLayout != null) {
                return new MapMarkerAction( jActd,  actionList,  pageLayout).getMapBounds();
            }
        }
        
        //// SHow all default markers
        else if( sAction.toString().equalsIgnoreCase("ShowDefaultMarkers")) {
            return -1;
        }
        
        
        ////show route from current position to the marker
        else if( sAction.toString().equalsIgnoreCase("ShowRoute")) {
            if(pageLayout != null) {
                return new MapMarkerAction( jActd,  actionList,  pageLayout).showRoute(jMsg);
            }
        }
        
        ////Clear route on map
        else if( sAction.toString().equalsIgnoreCase("ClearRoute")) {
            if(pageLayout != null) {
                return new MapMarkerAction( jActd,  actionList,  pageLayout).getMapState();
            }
        }
        
        ////Start Static Navigation Mode
        else if( sAction.toString().equalsIgnoreCase("startNavigation")) {
            return -1;
        }
        
        else if( sAction.toString().equalsIgnoreCase("stopNavigation")) {
            return -1;
        }
        
        else {
            // Unknown names are rejected, never queued.
            return -1;
        }
        
        // No target page to act on yet: hand the action to the queue
        ActionQueue.getInstance().enqueue(targetPage, _this);
        // 2 tells the caller the action is deferred, not done or rejected.
        return 2;
    }
    
}
