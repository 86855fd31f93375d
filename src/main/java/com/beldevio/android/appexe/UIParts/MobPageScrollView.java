/*
 * Shows a page's sub-pages in a horizontal pager. The constructor sizes a ViewPager from the host
 * page's frame minus its visible bars, reads the page list from the first entry of "Children", and
 * hands that list to MyPagerAdapter. The adapter builds one fragment per entry and records each
 * filename's position in pageIndexMap. A page-change listener keeps currentPage up to date and,
 * once per drag, runs the flickRL or flickLR action depending on the drag direction.
 * transferPageData uses pageIndexMap and pageMap to copy the visible page's data into a target
 * page before switching to it, and both maps are static, so all instances share them.
 */
package com.beldevio.android.appexe.UIParts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.microsoft.intune.mam.client.widget.MAMRelativeLayout;
import com.beldevio.android.appexe.copperpayroll.R;
import com.beldevio.android.appexe.core.ActionMgr;
import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.pages.PageContext;
import com.beldevio.android.appexe.utils.LogUtil;

import java.util.HashMap;

import model.ActionList;
import model.JsonObject;
import model.NumberValue;
import model.Value;
import properties.PropertyReader;
import pages.ScreenAdapter;

@SuppressLint("NewApi")
public class MobPageScrollView extends LinearLayout {

    private int defaultBackground = R.drawable.framebg;
    /**
     * Page contexts keyed by page filename. When the visible page resolves, transferPageData reads
     * both it and the target page from here, so both must be present.
     */
    public static HashMap<String, PageContext> pageMap = new HashMap<>();
    /**
     * Maps each filename to its position and is written by MyPagerAdapter.getItem as each fragment
     * is built. It is shared by all instances, so a later pager holding the same filename
     * overwrites the position.
     */
    public static HashMap<String, Integer> pageIndexMap = new HashMap<>();

    private RelativeLayout layout;
    private Context context;
    public ViewPager viewPager;
    private UIAttributes.Frame frame;
    private String tag;
    private boolean navigationBarHidden;
    private boolean tabBarHidden;
    private ActionList flickLRAction = null;
    private ActionList flickRLAction = null;
    /**
     * Set by onPageSelected and read by the flick logic to decide whether a flick still has a page
     * to move to.
     */
    public int currentPage = 0;
    private MyPagerAdapter pagerAdapter;

    @SuppressLint("NewApi")
    public MobPageScrollView(Context context, JsonObject pageScrollData, final PageContext page) {
        super(context);
        this.context = context;
        layout = new MAMRelativeLayout(context);
        viewPager = new ViewPager(context);
        tag = "PAGESCROLL";
        navigationBarHidden = ((NumberValue) pageScrollData.get("NavigationBarHidden")).boolValue();
        tabBarHidden = ((NumberValue) pageScrollData.get("TabBarHidden")).boolValue();
        LinearLayout.LayoutParams layoutParam;


        layoutParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.viewPager.setId(PageUtils.getViewId(tag + "_VIEWPAGER"));

        JsonObject toolBarTopFrame = (JsonObject) page.getToolBarTopInfo().get("frame");
        JsonObject toolBarBottomFrame = (JsonObject) page.getToolBarBottomInfo().get("frame");
        boolean topToolBarHidden = ((NumberValue) page.getToolBarTopInfo().get("hidden")).boolValue();
        boolean bottomToolBarHidden = ((NumberValue) page.getToolBarBottomInfo().get("hidden")).boolValue();
        // A hidden toolbar counts as 0 and its frame is not read. A visible one needs a numeric
        // "height" string, or parseInt throws.
        int topToolBarHeight = topToolBarHidden ? 0 : Integer.parseInt(toolBarTopFrame.get("height").toString());
        int bottomToolBarHeight = bottomToolBarHidden ? 0 : Integer.parseInt(toolBarBottomFrame.get("height").toString());

        int navigationBarHeight = navigationBarHidden ? 0 : 44;
        int tabBarHeight = tabBarHidden ? 0 : 49;

        frame = new UIAttributes.Frame();
        // Example: a page height of 568, with a visible 44 top toolbar, a hidden bottom toolbar, a
        // visible navigation bar (44) and a hidden tab bar, leaves 568 - 88 = 480 before scaling.
        int height = ScreenAdapter.getInstance().scaleHeight(
                page.getFrame().height
                        - (topToolBarHeight + bottomToolBarHeight + navigationBarHeight + tabBarHeight),
                page.getPageOrientation(), !navigationBarHidden, !tabBarHidden);
        int width = ScreenAdapter.getInstance().scaleWidth(page.getFrame().width, page.getPageOrientation());

        RelativeLayout.LayoutParams sizeParam = new RelativeLayout.LayoutParams(width, height);
        this.setLayoutParams(sizeParam);
        // This view and the pager get the same LayoutParams object, so both take the same scaled
        // size.
        this.viewPager.setLayoutParams(sizeParam);
        // Only the first child's "pages" array is used, and an empty "Children" list throws here.
        ActionList jsonArray = (ActionList) ((JsonObject) ((ActionList) pageScrollData.get("Children")).toArray()[0]).get("pages");
        Value[] pageNames = jsonArray.toArray();

        layoutParam.leftMargin = PageUtils.floatToInt(frame.posX);
        layoutParam.topMargin = PageUtils.floatToInt(frame.posY);

        // A limit equal to the page count keeps every built fragment alive. getItem then runs once
        // per page, and pageIndexMap ends up holding all of them.
        this.viewPager.setOffscreenPageLimit(pageNames.length);
        pagerAdapter = new MyPagerAdapter(AppExeMain.getInstance()
                .getSupportFragmentManager(), pageNames, page);
        viewPager.setAdapter(pagerAdapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            // set when a drag starts; the first scroll offset of that drag picks the flick action
            private boolean pendingSwitch;
            private boolean dragging;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Only the first positive offset after a drag is armed decides the action.
                // pendingSwitch is then cleared, so each armed drag runs at most one action.
                if (pendingSwitch && positionOffset > 0F) {

                    // ViewPager reports the left page of the visible pair. An offset below 0.5
                    // means the next page is moving in (a right-to-left swipe). An offset near 1
                    // means the previous page is coming in: dragging back from page 2 reports
                    // position 1 with an offset near 0.99.
                    if (0.5f > positionOffset) {
                        // On the last page flickRL is not run, since no page lies to its right.
                        if (MobPageScrollView.this.currentPage < MobPageScrollView.this.viewPager.getAdapter().getCount() - 1) {

                            LogUtil.verbose("MobPageScrollView", "going left");
                            if (flickRLAction != null)
                                ActionMgr.getInstance().runAction(flickRLAction, 2);
                        }

                    } else {
                        if (MobPageScrollView.this.currentPage > -1) {

                            LogUtil.verbose("MobPageScrollView", "going right");

                            if (flickLRAction != null)
                                ActionMgr.getInstance().runAction(flickLRAction, 2);
                        }
                    }
                    pendingSwitch = false;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // A DRAGGING report while dragging is already set falls to the else branch and
                // resets dragging instead of re-arming.
                if (!dragging && state == ViewPager.SCROLL_STATE_DRAGGING) {
                    dragging = true;
                    pendingSwitch = true;
                } else {
                    dragging = false;
                    // Settling keeps pendingSwitch, so a drag released before any offset arrives
                    // can still pick its action. Idle ends it.
                    if (state == ViewPager.SCROLL_STATE_IDLE) {
                        pendingSwitch = false;
                    }
                }

            }

            @Override
            public void onPageSelected(int position) {
                MobPageScrollView.this.currentPage = position;


            }

        });
        layout.addView(viewPager);
        layout.setLayoutParams(layoutParam);

        setProperties(pageScrollData);
        this.addView(layout);

    }

    /**
     * Returns null for an out-of-range index. It also returns null when pageIndexMap does not map
     * that filename to this index, e.g. the fragment was never built, or another pager recorded
     * the same filename at a different position.
     */
    public String getPageName(int index) {
        if (index < 0 || index >= pagerAdapter.pages.length) {
            return null;
        }
        String name = ((JsonObject) pagerAdapter.pages[index]).get("filename").toString();
        return Integer.valueOf(index).equals(pageIndexMap.get(name)) ? name : null;
    }

    /**
     * Finds the target by its "filename". That name must already be in pageIndexMap, because a
     * missing entry throws when it is unboxed to int.
     */
    public void transferPageData(JsonObject dataToBeTransfered) {

        String targetPageName = dataToBeTransfered.get("filename").toString();
        int activeIndex = this.viewPager.getCurrentItem();
        int toBeLoadedPageIndex = pageIndexMap.get(targetPageName);
        String activePageName = getPageName(activeIndex);
        String toBeLoadedPageName = getPageName(toBeLoadedPageIndex);

        // If the visible page cannot be resolved, no data is copied, but the pager still moves to
        // the target.
        if (activePageName != null) {
            PageContext activePage = pageMap.get(activePageName);
            PageContext toBeLoadedPage = pageMap.get(toBeLoadedPageName);
            // The target is given the active page's data through setPageData, then refreshes from
            // it and clears its changed flag.
            toBeLoadedPage.setPageData(activePage.getPageData());
            toBeLoadedPage.refreshTransferredData(true, null);
            toBeLoadedPage.clearDataChanged();
            LogUtil.verbose("pagedata", "transfer page true : " + activePageName);
        }
        pagerAdapter.selectPage(toBeLoadedPageIndex);
    }

    public RelativeLayout getLayout() {
        return layout;
    }

    void setProperties(JsonObject jsonObject) {
        this.flickLRAction = PropertyReader.getActionList(jsonObject, "flickLR");
        this.flickRLAction = PropertyReader.getActionList(jsonObject, "flickRL");
    }

    public class MyPagerAdapter extends FragmentStatePagerAdapter {

        Value[] pages;
        PageContext page;
	private Fragment currentFragment;

        public MyPagerAdapter(FragmentManager fm, Value[] pages, PageContext page) {
            super(fm);
            this.pages = pages;
            this.page = page;
        }

        @Override
        public int getCount() {
            return pages.length;
        }
        
         @Override
         public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // Records the fragment only when it changes, so getPrimaryItem returns the fragment at
            // the current position.
            if (getPrimaryItem() != object) {
                currentFragment = (Fragment) object;
            }
            super.setPrimaryItem(container, position, object);
         }

        @Override
        public Fragment getItem(int position) {
		// Each entry must be a JsonObject with a "filename". Its position is recorded before the
		// fragment is built, so getPageName and transferPageData can find it.
		JsonObject pageData = (JsonObject) pages[position];
  		pageIndexMap.put(pageData.get("filename").toString(), position);
     
		return FragmentViewPager.newInstance(pageData, page);

        }
        
         public Fragment getPrimaryItem() {
            return currentFragment;
         }
         
         public void selectPage(int position) {
             MobPageScrollView.this.viewPager.setCurrentItem(position);
         }
    }
}
