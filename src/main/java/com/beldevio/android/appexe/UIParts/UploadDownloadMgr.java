package com.beldevio.android.appexe.UIParts;

import com.beldevio.android.appexe.Actions.ActionExecutor;
import com.beldevio.android.appexe.core.ActionMgr;
import com.beldevio.android.appexe.core.DbManager;
import com.beldevio.android.appexe.core.PageUtils;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

import z1.c_2;
import z1.f_2;
import z1.i_2;

public class UploadDownloadMgr {


    //--------------------------------------------CSV STUFF-------------------------------------------------------------------------
    private static void importRows(List<String[]> myDownloadedData) {
        boolean isSuccess = true;
        String[] names = myDownloadedData.get(0);
        String table = PageUtils.getFormValue(ActionMgr.tableData, "table");
        f_2 columnMap = DbManager.getInstance().getColumnMap(table);
        int nstatics = 0;

        // Each autoinc or primary entry present in the column map is subtracted before the count
        // is compared with the header length.
        if (columnMap.e("autoinc")) nstatics++;
        if (columnMap.e("primary")) nstatics++;
        if (columnMap.g() - nstatics == names.length) {
            // Data starts at index 1 because row 0 is the header.
            for (int i = 1; i < myDownloadedData.size(); i++) {
                String[] values = myDownloadedData.get(i);
                f_2 record = new f_2();
                for (int inner = 0; inner < values.length; inner++) {
                    // An unknown header name stops the whole import and runs the error actions.
                    // Rows inserted before it stay in the table.
                    if (!columnMap.e(names[inner])) { // column not found
                        isSuccess = false;
                        break;
                    } else {
                        final String key = names[inner];
                        final String value = values[inner];

                        // only a column that is both the autoinc and the primary column is skipped
                        if (!columnMap.e("autoinc") || !PageUtils.getFormValue(columnMap, "autoinc").equalsIgnoreCase(names[inner])
                                || !PageUtils.getFormValue(columnMap, "primary").equalsIgnoreCase(names[inner]))
                            record.j(key, new i_2(value));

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
        f_2 args = ActionMgr.paramsOne;
        if (isSuccess) {
            c_2 _Sucessactions = (c_2) args.i("success");
            new ActionExecutor(_Sucessactions).execute();
        } else {
            c_2 _Erractions = (c_2) args.i("error");
            new ActionExecutor(_Erractions).execute();
        }

    }


    /**
     * If the file cannot be opened or read, neither the success nor the error actions run.
     */
    public static void importCsv(String filePath) {
        f9.b_2 csvReader = null;
        try {
            csvReader = new f9.b_2(new FileReader(filePath));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        List<String[]> myDownloadedData = null;
        if (csvReader != null) {
            try {
                myDownloadedData = csvReader.b();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (myDownloadedData != null) {
            try {
                importRows(myDownloadedData);
            } catch (Exception e) {
                e.printStackTrace();
                c_2 _Erractions = (c_2) ActionMgr.paramsOne.i("error");
                new ActionExecutor(_Erractions).execute();
            }
        }
    }
}
