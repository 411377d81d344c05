/*
 * Converts a Bundle's top-level entries into a JSON object string. Each value is checked against a
 * fixed set of types and copied with the matching JSONObject.put. Values of any other type,
 * including null values and nested Bundles, are left out, and a put that throws skips only its own
 * key.
 */
package in.bravebex.social.services;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils
{
    public static String toJson(Bundle bundle)
    {
        // A null bundle gives null rather than "{}", while an empty bundle gives "{}".
        if (bundle == null)
        {
            return null;
        }

        JSONObject object = new JSONObject();

        for(String key: bundle.keySet())
        {
            Object value = bundle.get(key);
            if (value instanceof String)
            {
                try
                {
                    object.put(key, (String)value);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
            else if (value instanceof Integer)
            {
                try
                {
                    object.put(key, ((Integer)value).intValue());
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
            else if (value instanceof Long)
            {
                try
                {
                    object.put(key, ((Long)value).longValue());
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
            else if (value instanceof Float)
            {
                try
                {
                    // The float is widened to double, so 0.1f is written as about
                    // 0.10000000149011612.
                    object.put(key, ((Float)value).floatValue());
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
            else if (value instanceof Double)
            {
                try
                {
                    // JSONObject rejects NaN and infinite numbers with a JSONException, so such a
                    // value drops only this key.
                    object.put(key, ((Double)value).doubleValue());
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
            else if (value instanceof Boolean)
            {
                try
                {
                    object.put(key, ((Boolean)value).booleanValue());
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
            else if (value instanceof String[])
            {
                try
                {
                    // Only String[] becomes a JSON array; other array types such as int[] match no
                    // branch and are dropped.
                    String[] listValue = (String[])value;
                    JSONArray array = new JSONArray();

                    for (String item : listValue)
                    {
                        array.put(item);
                    }
                    object.put(key, array);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }

        return object.toString();
    }
}
