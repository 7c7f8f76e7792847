/*
 * Reads strings out of JSON text, turning every parse or lookup failure into a fallback value, ""
 * for single values and null for arrays, instead of an exception.
 */
package Common;

import org.json.JSONArray;
import org.json.JSONObject;

public class CJson {
	public static String parseJsonString(String json, String key) {
		try {
			Object value = new JSONObject(json).opt(key);
			// opt gives null for an absent key, so a missing key and unparsable JSON both yield
			// "".
			return value == null ? "" : value.toString();
		} catch (Exception e) {
			return "";
		}
	}
	public static String parseJsonArray(String json, String key) {
		String[] elements = parseJsonArrayA(json, key);
		// For {"k":["a","b"]} this returns "a"; an empty array, a missing key and bad JSON all
		// return "".
		return elements == null || elements.length == 0 ? "" : elements[0];
	}
	public static String[] parseJsonArrayA(String json, String key) {
		try {
			return elements(new JSONObject(json).getJSONArray(key));
		} catch (Exception e) {
			return null;
		}
	}
	public static String[] getJsonArray(String text) {
		try {
			return elements(new JSONArray(text));
		} catch (Exception e) {
			return null;
		}
	}
	static String[] elements(JSONArray array) {
		String[] elements = new String[array.length()];
		for (int i = 0; i < array.length(); i++) {
			// Each element is stringified, so numbers and nested objects come back as their JSON
			// text.
			elements[i] = array.get(i).toString();
		}
		return elements;
	}
}
