package com.ellalor.apps;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonUtils {

    /*=======================================================================================================================================
     *		Get a top-level array of a JSON text by its name
     *			- json: The JSON text, holding an object
     *			- name: The name of the array
     *	Returns: The array, or an empty array if the object has none under that name
     * =====================================================================================================================================*/
    public static JSONArray getArrayByName(String json, String name) {
        JSONArray arr = new JSONObject(json).optJSONArray(name);
        return (arr != null) ? arr : new JSONArray();
    }

    /*=======================================================================================================================================
     *		Get the object at an index of an array
     *	Returns: The object, or null if there is no object at that index
     * =====================================================================================================================================*/
    public static JSONObject getJsonObjectByIndex(JSONArray arr, int index) {
        return arr.optJSONObject(index);
    }

    /*=======================================================================================================================================
     *		Get a string of an object by its name
     *	Returns: The string, or null if the object is null or has no value under that name
     * =====================================================================================================================================*/
    public static String getJsonStringByName(JSONObject obj, String name) {
        return (obj != null) ? obj.optString(name, null) : null;
    }

    /*=======================================================================================================================================
     *		Get an array of an object by its name
     *	Returns: The array, or null if the object is null or has no array under that name
     * =====================================================================================================================================*/
    public static JSONArray getJsonArrayByName(JSONObject obj, String name) {
        return (obj != null) ? obj.optJSONArray(name) : null;
    }

    /*=======================================================================================================================================
     *		Get a boolean of an object by its name
     *	Returns: The boolean, or false if the object is null or has no boolean under that name
     * =====================================================================================================================================*/
    public static Boolean getJsonBooleanByName(JSONObject obj, String name) {
        return (obj != null) && obj.optBoolean(name);
    }

}
