/*
 * Imports a CSV file into a database table: the file is read whole with opencsv, the first row
 * gives the column names, and each later row is inserted as one record. The target table comes
 * from ActionMgr.uploadParams and the success or error actions from ActionMgr.paramsOne, so both
 * must be set before importCsv is called.
 */
package com.beldevio.android.appexe.UIParts;

import com.opencsv.CSVReader;
import com.beldevio.android.appexe.Actions.ActionExecutor;
import com.beldevio.android.appexe.core.ActionMgr;
import com.beldevio.android.appexe.core.DbManager;
import com.beldevio.android.appexe.core.PageUtils;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

import model.ActionList;
import model.JsonObject;
import model.StringValue;

public class UploadDownloadMgr {


    //--------------------------------------------CSV STUFF-------------------------------------------------------------------------
    private static void importRows(List<String[]> myDownloadedData) {
        boolean isSuccess = true;
        String[] names = myDownloadedData.get(0);
        String table = PageUtils.getFormValue(ActionMgr.uploadParams, "table");
        JsonObject columnMap = DbManager.getInstance().getColumnMap(table);
        int nstatics = 0;

        if (columnMap.containsKey("autoinc")) nstatics++;
        if (columnMap.containsKey("primary")) nstatics++;
        if (columnMap.size() - nstatics == names.length) {
            for (int i = 1; i < myDownloadedData.size(); i++) {
                String[] values = myDownloadedData.get(i);
                JsonObject record = new JsonObject();
                // Values are matched to header names by index; a row longer than the header
                // throws, which importCsv turns into the error actions.
                for (int inner = 0; inner < values.length; inner++) {
                    if (!columnMap.containsKey(names[inner])) { // column not found
                        isSuccess = false;
                        break;
                    } else {
                        final String key = names[inner];
                        final String value = values[inner];

                        // only a column that is both the autoinc and the primary column is skipped
                        if (!columnMap.containsKey("autoinc") || !PageUtils.getFormValue(columnMap, "autoinc").equalsIgnoreCase(names[inner])
                                || !PageUtils.getFormValue(columnMap, "primary").equalsIgnoreCase(names[inner]))
                            record.put(key, new StringValue(value));

                    }

                }
                if (!isSuccess) {
                    break;
                } else
                    DbManager.getInstance().insertRecord(table, record);
            }
        } else {
            isSuccess = false;
        }
        // The outcome decides whether the success or the error actions run.
        JsonObject args = ActionMgr.paramsOne;
        if (isSuccess) {
            ActionList _Sucessactions = (ActionList) args.get("success");
            new ActionExecutor(_Sucessactions).execute();
        } else {
            ActionList _Erractions = (ActionList) args.get("error");
            new ActionExecutor(_Erractions).execute();
        }

    }


    /**
     * If the file is missing or cannot be read, the failure is only printed and no action list
     * runs; an exception during import, such as get(0) on an empty file, runs the error actions.
     */
    public static void importCsv(String filePath) {
        CSVReader csvReader = null;
        try {
            csvReader = new CSVReader(new FileReader(filePath));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        List<String[]> myDownloadedData = null;
        if (csvReader != null) {
            try {
                myDownloadedData = csvReader.readAll();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (myDownloadedData != null) {
            try {
                importRows(myDownloadedData);
            } catch (Exception e) {
                e.printStackTrace();
                ActionList _Erractions = (ActionList) ActionMgr.paramsOne.get("error");
                new ActionExecutor(_Erractions).execute();
            }
        }
    }
}
