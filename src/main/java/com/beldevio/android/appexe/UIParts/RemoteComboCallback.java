/*
 * Fills a MobComboBox from rows delivered through RemoteDBCallBackListener: each row's display
 * column goes into items and the combo's valueMap is keyed by the value column. The combo's
 * placeholder is then put first, a new MyAdapter is installed, and the entry whose stored value
 * equals the combo's selected value is selected. items, displayField, valueField and comboBox are
 * not set here and must be assigned before results arrive.
 */
package com.beldevio.android.appexe.UIParts;

import com.beldevio.android.appexe.UIParts.listeners.RemoteDBCallBackListener;
import com.beldevio.android.appexe.copperpayroll.R;
import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.core.CommServerProtocol.CommServerHandler;
import com.beldevio.android.appexe.utils.LogUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class RemoteComboCallback implements RemoteDBCallBackListener {
    ArrayList items;
    String displayField, valueField;
    MobComboBox comboBox;

    @Override
    public void onProgress(int val) {

    }

    @Override
    public void onDataResult(JSONArray jArray) {
        LogUtil.debug("RemoteCombo", jArray + "");
        for (int j = 0; j < jArray.length(); j++) {
            try {
                JSONObject obj = jArray.getJSONObject(j);
                items.add(obj.getString(displayField.replace("[", "").replace("]", "")));

                MobComboBox.getValueMap(comboBox).put(
                        obj.getString(valueField
                                .replace("[", "").replace("]",
                                        "")),
                        obj.getString(displayField
                                .replace("[", "").replace("]",
                                        "")));

            } catch (JSONException e) {
            }
        }

        if (MobComboBox.getItems(comboBox) != null) {

            if (MobComboBox.getPlaceholder(comboBox) != null) {
                MobComboBox.getItems(comboBox).add(0, MobComboBox.getPlaceholder(comboBox));
            }
        }

        MobComboBox.setAdapter(comboBox, comboBox.new MyAdapter(AppExeMain.getInstance(),
                R.layout.spinner_row, R.id.textView1, MobComboBox.getItems(comboBox)));
        MobComboBox.getSpinner(comboBox).setAdapter(MobComboBox.getAdapter(comboBox));

        if (MobComboBox.getSelectedValue(comboBox) != null) {

            for (int s = 0; s < MobComboBox.getItems(comboBox).size(); s++) {

                String v = MobComboBox.getItems(comboBox).get(s);

                String key = comboBox.findKeyForValue(v);

                if (MobComboBox.getSelectedValue(comboBox).equals(key)) {
                    MobComboBox.setSelectedIndex(comboBox, "" + s);
                    break;
                }

            }

        }

        MobComboBox.getSpinner(comboBox).setSelection(Integer.parseInt(MobComboBox.getSelectedIndex(comboBox)));
    }

    @Override
    public void OnErrorCallback(CommServerHandler.ResponseData response) {

    }
}
