package com.beldevio.android.appexe.core;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.view.View;
import android.widget.TextView;
import com.beldevio.android.appexe.Actions.ContDBAction;
import com.beldevio.android.appexe.UIParts.listandtableview.MobListUtils;
import com.beldevio.android.appexe.core.pages.PageLayout;
import com.beldevio.android.appexe.core.pages.SplitPageLayout;
import com.beldevio.android.appexe.utils.LogUtil;
import java.util.Iterator;

import data.DataMap;

import dates.DateFormatter;

import json.JsonObject;
import json.StringValue;

import numbers.NumberValue;

import app.state.PlaceholderResolver;

import strings.StringUtils;

import app.sync.DatabaseSynchronizer;

public final class ActionMgr
{
    public static DatabaseSynchronizer currentEvaluator = null;
    private TextView statusLabel;
    public static View currentView;

    public JsonObject extraData;
    public static JsonObject callbackData;
    public static JsonObject uploadParams;
    public static JsonObject cachedPageData;
    Runnable pendingRunnable = null;


    public int runDbAction(final StringValue action, final JsonObject params, final JsonObject callbackParams, JsonObject whole_action)
    {
        if(!DatabaseManager.getInstance().isOpen())
        {
            DatabaseManager.getInstance().init(AppMgr.getInstance().getContext());
            if(!DatabaseManager.getInstance().isOpen())
            {
                return -1;
            }
        }

        if (action.toString().equalsIgnoreCase("Select"))
        {
            final PageLayout pageLayout = AppUtils.getCurrentPage();
            if (pageLayout == null) {
                return -1;
            }

            ContDBAction contDBAction = new ContDBAction(params, pageLayout);
            return contDBAction.selectLocal(callbackParams);

        } else if (action.toString().equalsIgnoreCase("NumRecords") || (action.toString().equalsIgnoreCase("RemoteNumRecords"))) {

            final PageLayout pageLayout = AppUtils.getCurrentPage();
            if (pageLayout == null)
            {
                return -1;
            }
            ContDBAction contDBAction = new ContDBAction(params, pageLayout);
            return contDBAction.countRecords(callbackParams);
        }
        else
        {
            try {
                if (!params.has("table"))
                {
                    if(action.toString().equalsIgnoreCase("ChangeCondition")) {
                        return handleConditionChange(action, params, callbackParams, whole_action);
                    }
                    return 1;
                }
                String tableName = AppUtils.getString(params, "table");
                JsonObject columnMap = DatabaseManager.getInstance().getColumnMap(tableName);

                if (tableName == null)
                {
                    return -1;
                }

                // match the table name case-insensitively against the known tables
                boolean isvalid = true;
                final String[] tables = DatabaseManager.getInstance().getTableSchemas().getTableNames();
                for (String currentTable : tables) {
                    if (currentTable.equalsIgnoreCase(tableName)) {
                        tableName = currentTable;
                        isvalid = false;
                        break;
                    }
                }
                if (isvalid)
                {
                    return -1;
                }

                if(action.toString().equalsIgnoreCase("insert"))
                {
                    if(!params.has("record"))
                    {
                        return -1;
                    }
                    JsonObject record = (JsonObject) params.get("record");
                    JsonObject pageData = null;
                    final PageLayout pageLayout = AppUtils.getCurrentPage();
                    if (pageLayout != null) {
                        pageData = pageLayout.getPageData();
                    }
                    if (record.size() <= 0)
                    {
                        return -1;
                    }

                    // on a split page layout the values also go to the last of the split pages
                    PageLayout spl1 = null;
                    if (pageLayout.getPageLayoutType() == 4) {
                        try {
                            Iterator<String> map2It = SplitPageLayout.splitPages.keySet().iterator();
                            while (map2It.hasNext()) {
                                String key = map2It.next();
                                spl1 = SplitPageLayout.splitPages.get(key);
                            }
                        } catch (Exception e) {

                        }
                    }
                    JsonObject newRecord = new JsonObject();
                    String[] keyArray = record.keys();
                    for (int i = 0, len = keyArray.length; i < len; i++) {
                        final String key = keyArray[i];
                        String actualKey = key;
                        if (AppUtils.containsDatePlaceholder(key)) {
                            actualKey = AppUtils.resolveValue(pageData, key, null);
                        }

                        if (columnMap.has(actualKey)) {
                            String rawValue;
                            if ((rawValue = AppUtils.getString(record, key)) != null) {
                                String text = rawValue;
                                if (columnMap.has("autoinc")) {
                                    if (AppUtils.getString(columnMap, "autoinc").equalsIgnoreCase(actualKey)) {
                                        if (AppUtils.getString(columnMap, "primary").equalsIgnoreCase(actualKey)) {
                                            newRecord.remove(actualKey);
                                            continue;
                                        }
                                    }
                                }
                                if ((!text.equalsIgnoreCase("")) || (AppUtils.getString(columnMap, actualKey).equalsIgnoreCase("TEXT"))) {
                                    if (AppUtils.containsDatePlaceholder(text)) {
                                        String resolvedValue = text;
                                        if (isRowClickMode()) {
                                            if (pageLayout.getRowClickPageData() != null) {
                                                resolvedValue = AppUtils.resolveValue(pageLayout.getRowClickPageData(), text, null);
                                            }
                                        }
                                        if (resolvedValue.contains("''")) {
                                            text = AppUtils.resolveValue(pageData, text, null);
                                        } else {
                                            text = resolvedValue;
                                        }
                                        if (AppUtils.containsDatePlaceholder(text)) {
                                            text = AppUtils.resolveValue(pageData, text, null);
                                        }
                                    }
                                    if (PlaceholderResolver.isSubstitutable(text)) {
                                        text = PlaceholderResolver.resolve(text, null);
                                    }
                                    LogUtil.debug("msg", rawValue + "          " + tableName + "          -->key    " + actualKey + " " + AppUtils.getString(columnMap, actualKey) + "    " + text);
                                    if (!text.equalsIgnoreCase("")) {
                                        if (AppUtils.getString(columnMap, actualKey).equalsIgnoreCase("BOOLEAN")) {
                                            if (!((text.equalsIgnoreCase("yes")) || (text.equalsIgnoreCase("no")) || (text.equalsIgnoreCase("on")) || (text.equalsIgnoreCase("off")) || (text.equalsIgnoreCase("0")) || (text.equalsIgnoreCase("1")) || (text.equalsIgnoreCase("true")) || (text.equalsIgnoreCase("TRUE")) || (text.equalsIgnoreCase("FALSE")) || (text.equalsIgnoreCase("false")))) {
                                                return -1;
                                            }
                                        } else if (AppUtils.getString(columnMap, actualKey).equalsIgnoreCase("DATE")) {
                                            if (text.contains("/")) {
                                                text = text.replaceAll("/", "-");
                                            } else if (text.contains("date('now')")) {
                                                newRecord.put(actualKey, new StringValue(text));
                                                continue;
                                            }
                                            if (!DateFormatter.isValid("yyyy-MM-dd", text)) {
                                                return -1;
                                            }
                                        } else if (AppUtils.getString(columnMap, actualKey).equalsIgnoreCase("TIMESTAMP WITH TIME ZONE")) {
                                            if (text.contains("/")) {
                                                text = text.replaceAll("/", "-");
                                            }
                                            if (rawValue.contains("__NOW__")) {
                                                if (!DateFormatter.isValid("yyyy-MM-dd HH:mm", text)) {
                                                    return -1;
                                                }
                                            } else if (text.contains("datetime('now')")) {
                                                newRecord.put(actualKey, new StringValue(text));
                                                continue;
                                            } else if ((!DateFormatter.isValid("yyyy-MM-dd HH:mm:ss", text)) && (!DateFormatter.isValid("yyyy-MM-dd HH:mm", text))) {
                                                return -1;
                                            }
                                        } else if (AppUtils.getString(columnMap, actualKey).equalsIgnoreCase("REAL")) {
                                            try {
                                                Double.parseDouble(text);
                                            } catch (NumberFormatException ex) {
                                                return -1;
                                            }
                                        } else if (AppUtils.getString(columnMap, actualKey).equalsIgnoreCase("TIME")) {
                                            if ((!DateFormatter.isValid("HH:mm:ss", text)) && (!DateFormatter.isValid("HH:mm", text))) {
                                                return -1;
                                            }
                                        } else if (AppUtils.getString(columnMap, actualKey).equalsIgnoreCase("INTEGER")) {
                                            try {
                                                Integer.parseInt(text);
                                            } catch (NumberFormatException ex) {
                                                // a non-integer value is stored empty, unless it reads as true
                                                if (Boolean.parseBoolean(text)) {
                                                    return -1;
                                                }
                                                text = "";
                                            }
                                        }
                                    }
                                    if (AppUtils.getString(columnMap, actualKey).equalsIgnoreCase("TEXT")) {
                                        newRecord.put(actualKey, new StringValue(text));
                                        if (spl1 != null){
                                            spl1.putPageData(actualKey, new StringValue(text));
                                        }else {
                                            pageLayout.putPageData(actualKey, new StringValue(text));
                                        }
                                    } else {
                                        if (text.equalsIgnoreCase("")) {
                                            newRecord.remove(actualKey);
                                            continue;
                                        }

                                        newRecord.put(actualKey, new StringValue(text));
                                        if (spl1 != null){
                                            spl1.putPageData(actualKey, new StringValue(text));
                                        }else {
                                            pageLayout.putPageData(actualKey, new StringValue(text));
                                        }
                                    }
                                }
                            }
                        }
                    }
                    LogUtil.debug("msg", tableName + "          -->" + newRecord.toJsonString());
                    boolean column = DatabaseManager.getInstance().insertRecord(tableName, newRecord);
                    if (!column)
                    {
                        return -1;
                    }
                    return 1;
                }
                else if(action.toString().equalsIgnoreCase("update"))
                {
                    LogUtil.verbose("joven", "update start : ");
                    JsonObject data = null;
                    final PageLayout pageLayout = AppUtils.getCurrentPage();
                    if(pageLayout != null) {
                        data = pageLayout.getPageData();
                    }
                    if(data == null) {
                        return -1;
                    }
                    String where = AppUtils.getString(params, "where");

                    LogUtil.verbose("joven", "raw where :  " + where);
                    if (PlaceholderResolver.isSubstitutable(where)) {
                        where = PlaceholderResolver.resolve(where, AppUtils.getCurrentPage().getPageData());
                    }
                    if(AppUtils.containsDatePlaceholder(where)) {
                        String rowClickWhere = where;
                        if(isRowClickMode()){
                            rowClickWhere = AppUtils.resolveValue(pageLayout.getRowClickPageData(), where, null);
                        }
                        if(rowClickWhere.contains("''")){
                            where = AppUtils.resolveValue(data, where, null);
                        }else{
                            where = rowClickWhere;
                        }
                        if (AppUtils.containsDatePlaceholder(where)) {
                            where = AppUtils.resolveValue(data, where, null);
                        }
                    }
                    LogUtil.verbose("joven", "resolved where :  " + where);
                    // an odd quote count means quotes inside the quoted value; escape them
                    if(where != null && where.contains("''")) {
                        int singleQuoteCnt = StringUtils.count(where,"'");
                        if(singleQuoteCnt > 2) {
                            if(!(singleQuoteCnt%2 == 0)) {
                                String tempWhere = where.substring(where.indexOf("'")+1,where.lastIndexOf("'"));
                                where = where.replace(tempWhere, tempWhere.replaceAll("'", "''"));
                            }
                        }
                    }

                    JsonObject record = null;
                    if( params.has("record") )
                    {
                        record = (JsonObject)params.get("record");
                    }
                    if(record != null)
                    {
                        int totalrecords = record.size();
                        if(totalrecords > 0)
                        {
                            String actualKey=null;

                            String[] keyArray = record.keys();
                            JsonObject newRecord = new JsonObject();
                            DataMap map = new DataMap(record);
                            for (final String key : keyArray) {
                                actualKey = key;
                                if(AppUtils.containsDatePlaceholder(key)){
                                    actualKey = AppUtils.resolveValue(data, key, null);
                                }

                                if( columnMap.has(actualKey) ) {

                                    String fieldValue = map.get(key);
                                    if(fieldValue != null) {
                                        if(fieldValue.contains("'")) {
                                            fieldValue = fieldValue.replace("'", "");
                                        }
                                        if (columnMap.has("autoinc")) {
                                            if (AppUtils.getString(columnMap, "autoinc").equalsIgnoreCase(actualKey)) {
                                                if (AppUtils.getString(columnMap, "primary").equalsIgnoreCase(actualKey)) {
                                                    newRecord.remove(actualKey);
                                                    continue;
                                                }
                                            }
                                        }
                                        if ((!fieldValue.equalsIgnoreCase("")) || (AppUtils.getString(columnMap, actualKey).equalsIgnoreCase("TEXT"))) {

                                            if (AppUtils.containsDatePlaceholder(fieldValue)) {
                                                String rowClickFieldValue = fieldValue;
                                                if (isRowClickMode()) {
                                                    if (pageLayout.getRowClickPageData() != null) {
                                                        rowClickFieldValue = AppUtils.resolveValue(pageLayout.getRowClickPageData(), fieldValue, null);
                                                    }
                                                }
                                                if (rowClickFieldValue.contains("''") || rowClickFieldValue.trim().equalsIgnoreCase("")) {
                                                    fieldValue = AppUtils.resolveValue(data, fieldValue, null);
                                                } else {
                                                    fieldValue = rowClickFieldValue;
                                                }
                                                if (AppUtils.containsDatePlaceholder(fieldValue)) {
                                                    fieldValue = AppUtils.resolveValue(data, fieldValue, null);
                                                }
                                            }

                                            if (PlaceholderResolver.isSubstitutable(fieldValue)) {
                                                fieldValue = PlaceholderResolver.resolve(fieldValue, null);
                                            }
                                            if (!fieldValue.equalsIgnoreCase("")) {
                                                if (AppUtils.getString(columnMap, actualKey).equalsIgnoreCase("BOOLEAN")) {
                                                    if (!((fieldValue.equalsIgnoreCase("yes")) || (fieldValue.equalsIgnoreCase("no")) || (fieldValue.equalsIgnoreCase("on")) || (fieldValue.equalsIgnoreCase("off")) || (fieldValue.equalsIgnoreCase("0")) || (fieldValue.equalsIgnoreCase("1")) || (fieldValue.equalsIgnoreCase("true")) || (fieldValue.equalsIgnoreCase("TRUE")) || (fieldValue.equalsIgnoreCase("FALSE")) || (fieldValue.equalsIgnoreCase("false")))) {
                                                        return -1;
                                                    }
                                                } else if (AppUtils.getString(columnMap, actualKey).equalsIgnoreCase("DATE")) {
                                                    if (fieldValue.contains("/")) {
                                                        fieldValue = fieldValue.replaceAll("/", "-");
                                                    }
                                                    if (!DateFormatter.isValid("yyyy-MM-dd", fieldValue)) {
                                                        return -1;
                                                    }
                                                } else if (AppUtils.getString(columnMap, actualKey).equalsIgnoreCase("TIMESTAMP WITH TIME ZONE")) {
                                                    if (fieldValue.contains("/")) {
                                                        fieldValue = fieldValue.replaceAll("/", "-");
                                                    }
                                                    if ((!DateFormatter.isValid("yyyy-MM-dd HH:mm:ss", fieldValue)) && (!DateFormatter.isValid("yyyy-MM-dd HH:mm", fieldValue))) {
                                                        return -1;
                                                    }
                                                } else if (AppUtils.getString(columnMap, actualKey).equalsIgnoreCase("REAL")) {
                                                    try {
                                                        double value = new NumberValue(fieldValue).doubleValue();
                                                        fieldValue = "" + value;
                                                    } catch (NumberFormatException ex) {
                                                        return -1;
                                                    }
                                                } else if (AppUtils.getString(columnMap, actualKey).equalsIgnoreCase("TIME")) {
                                                    if (!DateFormatter.isValid("hh:mm:ss", fieldValue)) {
                                                        return -1;
                                                    }
                                                } else if (AppUtils.getString(columnMap, actualKey).equalsIgnoreCase("INTEGER")) {
                                                    try {
                                                        fieldValue = "" + (int) new NumberValue(fieldValue).doubleValue();
                                                    } catch (NumberFormatException ex) {
                                                        return -1;
                                                    }
                                                }
                                            }
                                            if (AppUtils.getString(columnMap, actualKey).equalsIgnoreCase("TEXT")) {
                                                newRecord.put(actualKey, new StringValue(fieldValue));
                                                pageLayout.addSystemDatabaseEntry(actualKey, new StringValue(fieldValue));
                                            } else {
                                                if (fieldValue.equalsIgnoreCase("")) {
                                                    newRecord.remove(actualKey);
                                                    continue;
                                                }
                                                newRecord.put(actualKey, new StringValue(fieldValue));
                                                pageLayout.addSystemDatabaseEntry(actualKey, new StringValue(fieldValue));
                                            }
                                        }
                                    }

                                }
                            }
                            if(newRecord.size() > 0) {
                                // code to check rows in the table based on the where condition
                                Cursor cursor = null;
                                int count = -1;
                                try {
                                    cursor = DatabaseManager.getInstance().query(tableName, null, where, null, null, null, null);

                                } catch(IllegalStateException e) {
                                    // DatabaseManager has been closed
                                    try {
                                        DatabaseManager.getInstance().init(AppMgr.getInstance().getContext());
                                        cursor = DatabaseManager.getInstance().query(tableName, null, where, null, null, null, null);
                                    } catch (Exception ex) {
                                        cursor = null;
                                    }

                                } catch (SQLException e) {
                                    cursor = null;
                                }
                                if(cursor != null && cursor.getCount() > 0) {
                                    count = 1;
                                }

                                try {
                                    cursor.close();
                                } catch (Exception e) {
                                    LogUtil.debug("Error in catch block", "" + e);
                                }

                                // if count is -1 means no record is present with the where condition
                                if(count == -1) {
                                    return -1;
                                }

                                boolean result = false;
                                try {
                                    result = DatabaseManager.getInstance().updateRecord(data, tableName, newRecord, where);
                                    if(!result) {
                                        return -1;
                                    }
                                } catch(SQLException e) {
                                    LogUtil.logException(e);
                                    return -1;
                                }
                                return 1;
                            }
                            else
                            {
                                return -1;
                            }
                        }
                        else
                        {
                            return -1;
                        }
                    }
                    else
                    {
                        return -1;
                    }
                }
                else if(action.toString().equalsIgnoreCase("delete"))
                {
                    JsonObject _params = new JsonObject();
                    String where = AppUtils.getString(params,"where");

                    LogUtil.verbose("joven", "local db delete raw : "+where);

                    if(AppMgr.getInstance().getMode() == 1)
                    {
                        if (AppUtils.containsDatePlaceholder(where)) {
                            final PageLayout pageLayout = AppUtils.getCurrentPage();
                            if( pageLayout != null )
                            {
                                String resolvedWhere = AppUtils.resolveValue(pageLayout.getPageData(), where, null);
                                if( resolvedWhere != null && resolvedWhere.length() > 0 )
                                {
                                    where = resolvedWhere;
                                }
                            }
                        }
                    }
                    else
                    {
                        final PageLayout pageLayout = AppUtils.getCurrentPage();
                        if(pageLayout.getPageType().equalsIgnoreCase("DbTableViewList"))
                        {
                            JsonObject data = null;
                            if(PageNavigator.getInstance().shouldTransferData(PageNavigator.getInstance().getCurrentNode().getPageName()))
                            {
                                data = AppUtils.getCurrentPage().getPageData();
                            }

                            if(data == null) data = pageLayout.getPageData();

                            if(data != null)
                            {
                                if( where.length() > 0 )
                                {
                                    String[] levelZeroKeys = data.keys();
                                    Object rowData = data.get(levelZeroKeys[0]);
                                    if ( rowData.getClass().equals(JsonObject.class) )
                                    {
                                        _params = (JsonObject)data.get(levelZeroKeys[0]);
                                    }
                                    else
                                    {
                                        _params = data;
                                    }
                                    where = MobListUtils.replaceBracketPlaceholders(where, _params);
                                }
                            }
                        }
                        else
                        {
                            _params = new JsonObject();

                            JsonObject innerData = AppUtils.getCurrentPage().getPageData();
                            int size = innerData.size();
                            if( size == 1 )
                            {
                                String[] levelZeroKeys = innerData.keys();
                                _params = new JsonObject((JsonObject) innerData.get(levelZeroKeys[0]));
                            }
                            else
                            {
                                _params = new JsonObject(innerData);
                            }
                            if ( _params.has("rowid") )
                            {
                                String rowid = AppUtils.getString(_params, "rowid");
                                where = "rowid="+rowid;
                            }
                            else
                                where = AppUtils.buildWhereClause(innerData);
                        }
                    }
                    if(where == null) {
                        _params = new JsonObject();

                        JsonObject innerData = AppUtils.getCurrentPage().getPageData();
                        if ( innerData.has("rowid") )
                        {
                            String rowid = AppUtils.getString(innerData, "rowid");
                            where = "rowid="+rowid;
                        }
                    }
                    if(where != null && where.length() > 0)
                    {
                        try {

                            return DatabaseManager.getInstance().deleteRecords(tableName, where);

                        } catch( SQLException e) {
                            LogUtil.logException(e);
                            return -1;
                        }
                    }
                    return 1;
                }
                else if(action.toString().equalsIgnoreCase("deleteAllRecords"))
                {
                    try{
                        DatabaseManager.getInstance().clearTable(tableName);
                        return 1;
                    }catch( SQLException e) {
                        LogUtil.logException(e);
                        return -1;
                    }
                }
                else if(action.toString().equalsIgnoreCase("saveCSV") || action.toString().equalsIgnoreCase("loadCSV"))
                {
                    return 1;
                }

                else if(action.toString().equalsIgnoreCase("DownloadRecordsFromDB"))
                {
                    try{
                        String where = (params.get("where") != null ? params.get("where").toString() : "");
                        return DatabaseManager.getInstance().exportToCsv(params.get("table").toString(), where, params.get("filename").toString(), null );
                    }catch (Exception e) { LogUtil.logException(e); return -1;}
                }
                else if(action.toString().equalsIgnoreCase("UploadRecordsToDB")) {
                    callbackData = callbackParams;
                    uploadParams = params;
                    JsonObject file = (JsonObject) params.get("file");
                    String srcLocation = (file.has("srcLocation")) ? AppUtils.getString(file, "srcLocation") : "";

                    if (srcLocation.equalsIgnoreCase("device")) {
                        if (ActionMgr.getInstance().isReady(6) == false) {
                            // not ready yet: queue the action and run it later
                            String str = String.valueOf(112);
                            ActionQueue.getInstance().addQueued(str, whole_action);
                            ActionMgr.getInstance().notifyAppMain(3);
                            return 3;
                        } else {
                            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                            intent.setType("text/comma-separated-values");
                            AppExeMain.getInstance().startActivityForResult(Intent.createChooser(intent, "Open CSV"), 1001);
                            // the chosen file arrives through the activity result
                            return -2;
                        }
                    }
                    return 1;
                }
                else if(action.toString().equalsIgnoreCase("SetDeviceDatatoDB"))
                {
                    return setDeviceDataToDb(params, callbackParams, whole_action);
                }
                return -1;
            }
            catch (Exception ex)
            {
                LogUtil.logException(ex);
                return -1;
            }
        }
    }
}
