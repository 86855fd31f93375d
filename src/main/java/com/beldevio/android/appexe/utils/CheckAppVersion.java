/*
 * Fetches version.json from a base URL with Volley and compares the entry for one platform key
 * against the running version. When the server lists a newer version, it shows a modal dialog
 * whose button opens a download URL. The request, the parse and the dialog all fail quietly,
 * printing or logging the error without telling the user.
 */
package com.beldevio.android.appexe.utils;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.beldevio.android.appexe.copperpayroll.R;
import com.beldevio.android.appexe.core.AppExeMain;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckAppVersion {

	/**
	 * Server root; "/version.json" is appended directly, so a trailing slash here yields a double
	 * slash in the URL.
	 */
	String	baseUrl        = null;
	String	currentVersion = null;

	String	platformKey    = null;

	public CheckAppVersion(String baseUrl, String currentVersion, String platformKey) {
		this.baseUrl = baseUrl;
		this.currentVersion = currentVersion;
		this.platformKey = platformKey;
	}

	public void checkForUpdate() {
		// The timestamp parameter makes every URL distinct, so an HTTP cache cannot answer with a
		// stale file.
		String url = baseUrl + "/version.json?ts=" + System.currentTimeMillis();
		StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {

						try {
							// Create Json Object
							JSONObject json = new JSONObject(response);
							handleVersionResponse(json, currentVersion, platformKey);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						LogUtil.error("Error.Response", "" + error);
					}
				});

		// A new request queue is created for every check.
		Volley.newRequestQueue(AppExeMain.getInstance().getApplicationContext()).add(stringRequest);
	}

	void handleVersionResponse(JSONObject json, String curVersion, String platformKey) {
		try {
			if (json.has(platformKey)) {
				String studioVersion = json.getString(platformKey);
				// Only a strictly newer server version shows the dialog; an equal or older version
				// does nothing.
				boolean hasUpdate = (new Version(studioVersion).compareTo(new Version(curVersion)) > 0);
				if (hasUpdate) {
					String message = null;
					String url = null;
					// With platformKey "android" the keys read are "android", "androidmessage" and
					// "androidurl". The url key is required in both branches, and if it is absent
					// the exception is caught below and the dialog is skipped.
					if (json.has(platformKey + "message")) {
						message = json.getString(platformKey + "message");
						url = json.getString(platformKey + "url");
					} else {
						message = AppExeMain.getInstance().getString(R.string.app_version_alert_msg);
						url = json.getString(platformKey + "url");
					}
					showUpdateDialog(url, message);
				}
			}
		} catch (Exception e) {
			// very unlikely (bad JSON, bad version string, etc)
			e.printStackTrace();
		}
	}

	public void showUpdateDialog(final String url, String message) {
		try {
			final Dialog dialog = new Dialog(AppExeMain.getInstance(), R.style.DialogStyle);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			dialog.setContentView(R.layout.update_alert_dialog);
			// Neither back nor an outside touch closes the dialog, and the button opens the URL
			// without dismissing it, so the dialog stays on screen.
			dialog.setCancelable(false);
			TextView txt_tit = (TextView) dialog.findViewById(R.id.txt_tit);
			TextView txt_msg = (TextView) dialog.findViewById(R.id.txt_msg);
			Button btn_yes = (Button) dialog.findViewById(R.id.btn_yes);
			txt_tit.setVisibility(View.GONE);
			btn_yes.setText(AppExeMain.getInstance().getResources().getString(R.string.app_version_alert_btn));
			txt_msg.setText(message);
			btn_yes.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					AppExeMain.getInstance().openUrl(url);
				}
			});
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
