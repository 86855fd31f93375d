package com.beldevio.android.appexe.core.CommServerProtocol;

import org.json.JSONException;
import org.json.JSONObject;

import model.JsonObject;
import model.NumberValue;
import model.StringValue;

public class JsonSerializer {


	/**
	 * NumberValue values are read through g(), e() or d() according to i() being 0, 1 or 2. Any other
	 * type, or any other class, becomes the string "invalid".
	 */
	private static Object valueOf(JsonObject row, String key) throws JSONException {
		
		if (row.get(key).getClass().equals(StringValue.class) ) {
			return ((StringValue)row.get(key)).toString();
		} else if (row.get(key).getClass().equals(NumberValue.class) ) {
			int type = ((NumberValue)row.get(key)).type();
			if (type == 0) {
				return ((NumberValue)row.get(key)).intValue();
			} else if (type == 1) {
				return ((NumberValue)row.get(key)).doubleValue();
			} else if (type == 2) {
				return ((NumberValue)row.get(key)).boolValue();
			} else {
				return "invalid";
			}		
		} else if (row.get(key).getClass().equals(JsonObject.class) ) {
			return JsonSerializer.toJson((JsonObject) row.get(key));
		} else {
			return "invalid";
		}

	}

	public static JSONObject toJson(JsonObject row) throws JSONException {
		
		JSONObject json = new JSONObject();
		
		for (String key : row.keys()) {
			// Every value is stored as its toString(), so a nested object ends up as a JSON string
			// and not as a nested object.
			json.put(key, valueOf(row, key).toString());
		}
		return json;
	}
	

}
