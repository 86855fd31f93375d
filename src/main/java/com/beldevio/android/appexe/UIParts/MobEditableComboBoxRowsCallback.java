/*
 * Turns a JSON array of rows into the owning box's list. Each row's display text goes into items,
 * and its value-to-display pair goes into the owner's value map. A new adapter over the owner's
 * items is then installed on the input. If the owner's initial value equals a display text, that
 * index and value become the selection, and a non-empty selected value is written into the input.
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

/**
 * Receives remote rows for the owning box. items, displayKey, valueKey and owner must be set
 * before a callback arrives.
 */
class MobEditableComboBoxRowsCallback implements RemoteDBCallBackListener {
	ArrayList items;
	String displayKey;
	String valueKey;
    MobEditableComboBox owner;

	 /**
	  * Errors are ignored; the box keeps whatever items it already had.
	  */
	 @Override
	 public void OnErrorCallback(CommServerHandler.ResponseData errorCallbackObject) 
	 {

	 }

	 @Override
	 public void onDataResult(JSONArray jsonArray) {
		LogUtil.debug("RemoteCombo",""+jsonArray);
		// items is never cleared here, so each result appends to what earlier results added.
		for(int i = 0; i < jsonArray.length(); i++)
		{
			try
			{
				JSONObject jsonObj = jsonArray.getJSONObject(i);
				// Bracketed keys lose their brackets; rows missing either key are skipped.
				items.add(jsonObj.getString(displayKey.replace("[", "").replace("]", "")));
				MobEditableComboBox.getValueMap(owner).put(jsonObj.getString(valueKey.replace("[", "").replace("]", "")),jsonObj.getString(displayKey.replace("[", "").replace("]", "")));					
			}
			catch(JSONException ex)
			{

			}
		}
		
		// The adapter is rebuilt from the owner's full item list on every result and then attached
		// to the input.
		MobEditableComboBox.setAdapter(owner, owner.new MyAutoCompleteAdapter(AppExeMain.getInstance(), R.layout.spinner_editable_dropdown, R.id.textAutoComplete, MobEditableComboBox.getItems(owner)));
		MobEditableComboBox.getInput(owner).setAdapter(MobEditableComboBox.getAdapter(owner));
		
		// The match is case-sensitive, and the text is set without starting the filter.
		if(owner.initialValue != null)
		{
			for(int j = 0; j < MobEditableComboBox.getItems(owner).size(); j++)
			{
				if(owner.initialValue.equals(MobEditableComboBox.getItems(owner).get(j)))
				{
					MobEditableComboBox.setSelectedIndex(owner, ""+j);
					MobEditableComboBox.setSelectedValue(owner, owner.initialValue);
					break;
				}
			}
		}
		
		// An empty selected value leaves the input text untouched.
		if(!MobEditableComboBox.getSelectedValue(owner).equalsIgnoreCase(""))
		{
			MobEditableComboBox.getInput(owner).setText(MobEditableComboBox.getSelectedValue(owner), false);
		}
		
	 }

	/**
	 * Status changes are ignored.
	 */
	@Override
	public void onStatusChanged(int mode) {
		
	}
}
