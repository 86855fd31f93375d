package com.beldevio.android.appexe.core.CommServerProtocol;

import org.json.JSONException;
import org.json.JSONObject;

import z1.f_2;
import z1.g_2;
import z1.i_2;

public class JsonSerializer {


	/**
	 * g_2 values are read through g(), e() or d() according to i() being 0, 1 or 2. Any other
	 * type, or any other class, becomes the string "invalid".
	 */
	private static Object valueOf(f_2 row, String key) throws JSONException {
		
		if (row.i(key).getClass().equals(i_2.class) ) {
			return ((i_2)row.i(key)).toString();
		} else if (row.i(key).getClass().equals(g_2.class) ) {
			int type = ((g_2)row.i(key)).i();
			if (type == 0) {
				return ((g_2)row.i(key)).g();
			} else if (type == 1) {
				return ((g_2)row.i(key)).e();
			} else if (type == 2) {
				return ((g_2)row.i(key)).d();
			} else {
				return "invalid";
			}		
		} else if (row.i(key).getClass().equals(f_2.class) ) {
			return JsonSerializer.toJson((f_2) row.i(key));
		} else {
			return "invalid";
		}

	}

	public static JSONObject toJson(f_2 row) throws JSONException {
		
		JSONObject json = new JSONObject();
		
		for (String key : row.d()) {
			// Every value is stored as its toString(), so a nested object ends up as a JSON string
			// and not as a nested object.
			json.put(key, valueOf(row, key).toString());
		}
		return json;
	}
	

}
