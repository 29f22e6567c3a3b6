/*
 * Formats a licence value recursively into text. Arrays become newline-joined lines, objects
 * become "count x name" or just the name, and anything else becomes its string form.
 */
package com.pelvilor.manythingviewer.Classes.license;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns the account's licences (a JSON list, an object or plain text) into one line per licence.
 */
public class LicenseFormatter
{
    public static String format(Object licences)
    {
        if (licences instanceof JSONArray)
        {
            JSONArray list = (JSONArray) licences;
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < list.length(); i++)
                text.append(i > 0 ? "\n" : "").append(format(list.opt(i)));
            return text.toString();
        }
        if (licences instanceof JSONObject)
        {
            JSONObject licence = (JSONObject) licences;
            // Uses "type" when "name" is missing.
            String name = licence.optString("name", licence.optString("type"));
            // Example: {"name":"Pro","count":3} gives "3 x Pro"; without "count" it gives "Pro".
            return licence.has("count") ? licence.optInt("count") + " x " + name : name;
        }
        // Java null and JSONObject.NULL both give an empty string.
        return licences == null || JSONObject.NULL.equals(licences) ? "" : String.valueOf(licences);
    }
}
