/*
 * Ties a page's damage image to local SQLite tables. The constructor looks up the image view on
 * three specific pages, and the lifecycle methods forward start, stop, pause and clear calls to
 * it. The load and delete methods read or remove rows keyed by the case id from the current page
 * data and by the page id. Each database method looks up the current page again when it runs, so
 * it acts on whatever page is current at that moment, not the one seen at construction.
 */
package com.beldevio.android.appexe.localdbredirector;

import android.database.Cursor;
import android.database.DatabaseUtils;

import com.google.gson.Gson;
import com.beldevio.android.appexe.UIParts.MobImageView;
import com.beldevio.android.appexe.UIParts.keyboard.InkData;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.DbManager;
import com.beldevio.android.appexe.core.pages.PageContext;

import model.ActionList;
import model.JsonObject;
import model.StringValue;

public class LocalDamageRedirector{

    private MobImageView imageView;;


    public LocalDamageRedirector(){
        PageContext page = PageUtils.getCurrentPage();
        if(page!=null) {
            // On any other page, or if the lookup throws, imageView stays null and every image
            // call below is skipped, while the database work still runs.
            if (page.getPageName().equalsIgnoreCase("page_43929") || page.getPageName().equalsIgnoreCase("page_43931") || page.getPageName().equalsIgnoreCase("page_43875")) {
                try {
                    imageView = (MobImageView) PageUtils.findViewOnPage("Image_0", page);
                } catch (Exception e) {
                    e.printStackTrace();
                    imageView = null;
                }
            }
        }

    }

    public void onCreate() {

    }

    public void onPause() {
        if(imageView != null) {
            imageView.startRedirect();
        }
        //delete the records of this case on the current page from local_damage_detail table
        JsonObject locData = PageUtils.getCurrentPage().getPageData();
        String caseid = PageUtils.resolveValue(locData,"[caseid]",new JsonObject());
        String pageid = PageUtils.getCurrentPage().getPageID();
        DbManager dbManager = DbManager.getInstance();
        dbManager.deleteRecords("local_damage_detail","caseid="+DatabaseUtils.sqlEscapeString(caseid)+" AND pageid="+DatabaseUtils.sqlEscapeString(pageid));


    }

    public void onResume() {
        if(imageView != null) {
            imageView.stopRedirect();
        }

    }

    /**
     * Unlike onPause, this removes only the rows whose num is '1' for the current case and page.
     */
    public void markDamaged() {

        if(imageView != null) {
            imageView.clearRedirect();
        }
        JsonObject locData = PageUtils.getCurrentPage().getPageData();
        String caseid = PageUtils.resolveValue(locData,"[caseid]",new JsonObject());
        String pageid = PageUtils.getCurrentPage().getPageID();
        DbManager dbManager = DbManager.getInstance();
        dbManager.deleteRecords("local_damage_detail","caseid="+DatabaseUtils.sqlEscapeString(caseid)+" AND "+"pageid="+DatabaseUtils.sqlEscapeString(pageid)+" AND "+"num='"+"1'");
    }

    public void onDestroy() {
        if(imageView != null) {
            imageView.pauseRedirect();
        }

    }

    public void loadDamageDetails(){

        JsonObject locData = PageUtils.getCurrentPage().getPageData();
        String caseid = PageUtils.resolveValue(locData,"[caseid]",new JsonObject());
        String pageid = PageUtils.getCurrentPage().getPageID();
        Cursor locDamageData = null;
        DbManager dbManager = DbManager.getInstance();
        // Here the page id is compared with column x0070. With a null projection every column
        // comes back, so the fixed indices 2, 6 and 7 depend on the table's column order.
        locDamageData = dbManager. query("local_damage_detail",null,"caseid="+DatabaseUtils.sqlEscapeString(caseid)+" AND"+" x0070="+DatabaseUtils.sqlEscapeString(pageid),null,null,null,null);
        if(locDamageData!=null && locDamageData.getCount() > 0) {

            locDamageData.moveToFirst();

            ActionList al = new ActionList();

            // Each row becomes an object holding the case id, num, x0060 and x0070. The whole list
            // is handed to the image view in one call; with no rows nothing is passed.
            do {

                JsonObject inspObject = new JsonObject();
                String locid = locDamageData.getString(0);
                int number = locDamageData.getInt(2);
                String x0060value = locDamageData.getString(6);
                String x0070value = locDamageData.getString(7);
                inspObject.put("caseid",new StringValue(caseid));
                inspObject.put("num",new StringValue(String.valueOf(number)));
                inspObject.put("x0060",new StringValue(x0060value));
                inspObject.put("x0070",new StringValue(x0070value));
                al.add(inspObject);

            }while(locDamageData.moveToNext());

            if(imageView!= null) {
                imageView.setDbData(al);
            }
        }
        // Closed on both the empty and the filled path.
        if(locDamageData!=null) {
            locDamageData.close();
        }

    }

    public void loadPaperData(){              // loads the stored paper data of the current page into the image view

        JsonObject locData = PageUtils.getCurrentPage().getPageData();
        String caseid = PageUtils.resolveValue(locData,"[caseid]",new JsonObject());
        String pageid = PageUtils.getCurrentPage().getPageID();
        Cursor paperData = null;
        DbManager dbManager = DbManager.getInstance();
        paperData = dbManager. query("local_paper_data",null,"formid="+DatabaseUtils.sqlEscapeString(caseid)+" AND pageid="+DatabaseUtils.sqlEscapeString(pageid),null,null,null,null);
        if(paperData!=null && paperData.getCount() > 0) {

            paperData.moveToFirst();
            // Only the first matching row is read, and its column 6 holds JSON that Gson turns
            // into InkData. In this table the case id is matched against formid.
            String paperdata = paperData.getString(6);
            Gson gson = new Gson();
            InkData inkData = gson.fromJson(paperdata, InkData.class);
            if(imageView!= null) {
                imageView.setKeyboardListener(inkData);
            }
        }
        if(paperData!=null) {
            paperData.close();
        }

    }


    public void refresh() {
        if(imageView != null) {
            imageView.setRedirectView(imageView);
        }
    }

}
