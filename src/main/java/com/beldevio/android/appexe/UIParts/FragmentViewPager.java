package com.beldevio.android.appexe.UIParts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.beldevio.android.appexe.core.PageNavigator;
import com.beldevio.android.appexe.core.pages.PageContext;

import model.JsonObject;

/**
 * Custom Android Fragment View Pager
 *
 */
public class FragmentViewPager extends  Fragment{
    JsonObject pageData;
    PageContext page;

    /**
     * Static Load Function
     * @param pageData container page data
     * @param page container page
     * @return the new fragment
     */
    public static FragmentViewPager newInstance(JsonObject pageData,PageContext page) {
        FragmentViewPager fragment = new FragmentViewPager();
        fragment.pageData = pageData;
        fragment.page = page;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the page through PageNavigator and assumes the returned view is a PageContext,
        // since it is cast before being registered.
        if (pageData == null || page == null) {
            return null;
        }
        ViewGroup pageView = PageNavigator.getInstance().showPage(pageData,1,false,true,page.getPageName());
        // Registers the view in MobPageScrollView.pageMap, keyed by the page data's "filename"
        // string, so it can be looked up later; "filename" must be present.
        MobPageScrollView.pageMap.put(pageData.get("filename").toString(),(PageContext)pageView);
        return pageView;
    }
}
