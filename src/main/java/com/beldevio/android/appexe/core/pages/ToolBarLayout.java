/*
 * Builds a toolbar view from a page's JSON properties. The constructors hand the props to
 * applyProperties, which may override the frame height with PageNavigator's saved per-page scroll
 * value. It then loads base properties and the background colour, creates child views through
 * ViewFactory and adds them, applies the hidden flag, and sizes and places the bar by its
 * barPosition. Because it reads shared state from PageNavigator's singleton, values stored there
 * before construction change the result.
 */
package com.beldevio.android.appexe.core.pages;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;

import com.microsoft.intune.mam.client.widget.MAMRelativeLayout;
import com.beldevio.android.appexe.UIParts.BaseProperties;
import com.beldevio.android.appexe.UIParts.MobUIProperty;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.PageNavigator;
import com.beldevio.android.appexe.core.ViewFactory;
import com.beldevio.android.appexe.utils.LogUtil;

import java.util.ArrayList;

import pages.ScreenAdapter;
import data.DataMap;
import model.ActionList;
import model.JsonObject;
import model.NumberValue;
import model.Value;
import properties.PropertyReader;

@SuppressLint("NewApi")
public class ToolBarLayout extends MAMRelativeLayout{


    private String position;
    private boolean hidden;//hidden flag is to set the toolbar visibility..

    private boolean uiVisibility;
    private BaseProperties baseProperties;

    /**
     * Takes its properties from the parent page's top toolbar info.
     */
    public ToolBarLayout(Context context, PageContext parent) {
        super(context);
        baseProperties = new BaseProperties(parent);

        JsonObject props = parent.getToolBarTopInfo();
        applyProperties(context,new DataMap(props),parent);

    }

    public ToolBarLayout(Context context, JsonObject props, PageContext parent) {
        super(context);
        baseProperties = new BaseProperties(parent);
        applyProperties(context,new DataMap(props),parent);

    }

    private void loadChildren(Context context, DataMap props, PageContext parent) {
        Value[] tabInfos = null;
        // "Children" must hold an ActionList, or the cast throws. Child views receive the parent's
        // nav bar and tab bar visibility flags.
        if(props.containsKey("Children")) {
            ActionList items = (ActionList)props.get("Children");
            tabInfos = items.toArray();
        }
        if(tabInfos == null) return; //no children defined for this toolbar
        ArrayList<Object> views = ViewFactory.createViewsSimple(context,tabInfos, parent.navBarVisibility, parent.tabBarVisibility,parent);
        if(views.size() > 0) {
            PageUtils.addViewsToLayout(views,ToolBarLayout.this);
        }
    }

    private void applyProperties(final Context context, final DataMap props, PageContext parent) {
               try {

                   position  = PageUtils.getFormValue(props,"barPosition");
                   // For a top bar whose page has a saved value in scrollPositions, that value is
                   // stored as the frame's height before the sizing below reads it. Any exception
                   // here is only logged, so construction carries on with the height unchanged.
                   if(position.equalsIgnoreCase("Top")) {
                        if(PageNavigator.getInstance().scrollPositions!=null) {
                            if(PageNavigator.getInstance().scrollPositions.containsKey(parent.getPageName())) {
                                int newheignt = PageNavigator.getInstance().scrollPositions.get(parent.getPageName());
                                LogUtil.debug("NEWHEIGNT-DISPLAYED", parent.getPageName()+" :: "+newheignt);
                                if (props.containsKey("frame")) {
                                    JsonObject frameProps = props.getJsonObject("frame");
                                    frameProps.put("height", new NumberValue(newheignt));
                                }
                            }
                        }

               }
            }catch(Exception e){
                LogUtil.debug("settoolbarframe",e.getMessage());
            }


        MobUIProperty.loadBaseProperties(baseProperties,props,0);

        setBackgroundColor(props);
        loadChildren(context,props,parent);
        String hiddenFlag  = PageUtils.getFormValue(props,"hidden");
        // Boolean.parseBoolean yields true only for "true" in any letter case; null or any other
        // text leaves the bar shown.
        this.hidden = Boolean.parseBoolean(hiddenFlag);
        setUIVisibility(hidden);
        // Top and bottom bars need a frame object with a numeric height, or the casts fail. The
        // height is scaled against the parent frame by ScreenAdapter and set as the minimum
        // height, with the full screen width as the minimum width.
        if(position.equalsIgnoreCase("Top")) {
               int  tabHeight =  ((NumberValue)((JsonObject)props.get("frame")).get("height")).intValue();
               tabHeight =  ScreenAdapter.getInstance().scaleHeightByFrame(tabHeight,parent.getFrame());
               int scrollheight  = PageNavigator.getInstance().pageHeightDp;
               setMinimumHeight(tabHeight);
               setMinimumWidth(ScreenAdapter.getInstance().getScreenWidth());
               // A top bar is moved down by pageHeightDp when pageWidthDp is 0 and the nav bar is
               // hidden, and pinned at 0 when pageWidthDp is 1. Any other value keeps the current
               // Y.
               if(PageNavigator.getInstance().pageWidthDp == 0 && !parent.navBarVisibility) {
                   setY(scrollheight);
               } else if(PageNavigator.getInstance().pageWidthDp == 1) {
                   setY(0);
               }
        }

       if(position.equalsIgnoreCase("Bottom")) {
           int  tabHeight =  ((NumberValue)((JsonObject)props.get("frame")).get("height")).intValue();
           tabHeight =  ScreenAdapter.getInstance().scaleHeightByFrame(tabHeight,parent.getFrame());
           int scrollheight  = PageNavigator.getInstance().pageHeightDp;
           setMinimumHeight(tabHeight);
           setMinimumWidth(ScreenAdapter.getInstance().getScreenWidth());
       }
    }

    private void setBackgroundColor(DataMap props) {
        setBackgroundColor( PropertyReader.getBackgroundColor(props, android.graphics.Color.WHITE));
    }

    public BaseProperties getBaseProperties(){
        return this.baseProperties;
    }

    public boolean getUIVisibility() {
        return uiVisibility;
    }

    public String getmPosition(){return this.position;}
    /**
     * true makes the bar INVISIBLE, which keeps its space in the layout. The stored flag that
     * getUIVisibility returns is this hidden value.
     */
    public void setUIVisibility(boolean hidden) {
        this.uiVisibility = hidden;
        this.setVisibility(hidden == true ? View.INVISIBLE : View.VISIBLE);
    }
}
