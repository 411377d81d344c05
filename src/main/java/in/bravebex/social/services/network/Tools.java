/*
 * Performs blocking HTTP requests with HttpURLConnection and converts JSON objects into Bundles.
 * In fetchDataWithMethod, openConnection configures the request and sends any body, readStream
 * drains a successful response as UTF-8 text, and the status code, body and header map are wrapped
 * in a QueryResult. Failures are logged and turned into a null result instead of being thrown.
 * jsonToBundle is separate from the request path and recurses through nested objects.
 */
package in.bravebex.social.services.network;

import android.os.Bundle;
import android.text.TextUtils;

import in.bravebex.common.utils.HLog;
import in.bravebex.social.data.SocialConstants;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Tools {
    private static final String TAG = Tools.class.getSimpleName();

    /**
     * Passes a null method, so openConnection sends POST when postData is non-empty and otherwise
     * leaves the connection's default GET.
     */
    public static QueryResult fetchData(String url, String postData, Bundle bundle) {
        return fetchDataWithMethod(url, postData, bundle, null);
    }

    /**
     * Returns a QueryResult for any status code that arrives, or null when opening, sending or
     * reading throws; the exception is logged, not rethrown. A 404, for example, yields code 404,
     * a null body and the response headers.
     */
    public static QueryResult fetchDataWithMethod(String url, String postData, Bundle headers, String method) {
        HttpURLConnection connection = null;
        String responseBody = null;
        long startTime = System.currentTimeMillis();
        try {
            connection = openConnection(url, postData,headers, method);
            int responseCode = connection.getResponseCode();

            // Integer division keeps only the hundreds digit: 200 and 204 give 2, while 304 gives
            // 3 and 404 gives 4, so bodies of non-2xx responses are not read.
            if (responseCode / 100 == 2) {
                InputStream inputStream = connection.getInputStream();
                responseBody = readStream(inputStream);
            }

            if (HLog.isEnabled()) {
                HLog.debug("fetchData", "url: " + url + " responseCode: " + responseCode + " method: " + method);
                HLog.debug("fetchData", "postData: " + postData);
                HLog.debug("fetchData", "result: " + responseBody);

                for (Map.Entry<String, List<String>> nameValuePairs : connection.getHeaderFields().entrySet()) {
                    final List<String> valueList = nameValuePairs.getValue();
                    if (valueList != null) {
                        for (String value : valueList) {
                            HLog.debug("fetchData", "header, key: " + nameValuePairs.getKey() + ", value: " + value);
                        }
                    }
                }
            }

            // The header map is taken here, before the finally block disconnects.
            return new QueryResult(responseCode, responseBody, connection.getHeaderFields());
        } catch (Exception e) {
            HLog.error(TAG, e);
            // back off briefly when the request failed almost immediately
            if (System.currentTimeMillis() - startTime < 50) {
                try {
                    // For example, a failure 10 ms after the start makes the call return null
                    // after roughly 110 ms.
                    Thread.sleep(100);
                } catch (Exception e1) {
                    HLog.error(TAG, e1);
                }
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    /**
     * Configures the request and, when there is a body, already sends it, leaving the response for
     * the caller to read. A null headers bundle is replaced with an empty one before it reaches
     * SocialConstants.putNoAdultHeader.
     */
    public static HttpURLConnection openConnection(String url, String postData, Bundle headers, String method) throws IOException {
        URL urlObject = new URL(url);
        HttpURLConnection connection = (HttpURLConnection) urlObject.openConnection();
        if (headers == null) {
            headers = new Bundle();
        }
        SocialConstants.putNoAdultHeader(headers);

        if (!headers.isEmpty()) {
            for (String key : headers.keySet()) {
                // Bundle.getString returns null for values that are not strings, so only string
                // entries carry their values into the request.
                connection.setRequestProperty(key, headers.getString(key));
            }
        }
        // Set after the copy loop, so it replaces any Accept-Encoding value taken from headers.
        connection.setRequestProperty("Accept-Encoding", "");
        // An explicit method always wins. Without one, a body forces POST below, and no body
        // leaves the default GET.
        if (!TextUtils.isEmpty(method)) {
            connection.setRequestMethod(method);
        }
        if (!TextUtils.isEmpty(postData)) {
            if (TextUtils.isEmpty(method)) {
                connection.setRequestMethod("POST");
            }

            // The body is written as UTF-8 bytes. A failure to close the stream is only printed,
            // and the connection is still returned.
            connection.setDoOutput(true);
            OutputStream bos = null;
            try {
                bos = new BufferedOutputStream(connection.getOutputStream());
                bos.write(postData.getBytes("UTF-8"));
                bos.flush();
            } finally {
                try {
                    if (bos != null) {
                        bos.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return connection;
    }

    /**
     * Copies the stream into memory in chunks of up to 10000 bytes and decodes everything as UTF-8
     * only at the end, so a multi-byte character split between two reads still decodes. Returns
     * null if reading or decoding throws.
     */
    public static String readStream(InputStream inputStream) {
        ByteArrayOutputStream arrayOutputStream = null;
        try {
            arrayOutputStream = new ByteArrayOutputStream();
            byte[] data = new byte[10000];
            int bytesRead = 0;
            while ((bytesRead = inputStream.read(data)) != -1) {
                arrayOutputStream.write(data, 0, bytesRead);
            }
            return new String(arrayOutputStream.toByteArray(), "UTF-8");
        } catch (Exception exc) {
            exc.printStackTrace();
        } finally {
            if (arrayOutputStream != null) {
                try {
                    arrayOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Transforms a JSON object to a Bundle.
     *
     * @param object the JSON object to convert
     * @param ignoreKeys keys to skip
     * @return a Bundle holding the JSON values
     */
    public static Bundle jsonToBundle(JSONObject object, String[] ignoreKeys) {
        // Ignored keys apply only at the top level, because nested objects are converted with no
        // ignored keys.
        HashSet<String> ignoreKeysSet = new HashSet<String>();
        if (ignoreKeys != null) {
            for (String s : ignoreKeys) {
                ignoreKeysSet.add(s);
            }
        }

        Bundle params = new Bundle();
        if (object != null) {
            for (Iterator<String> iter = object.keys(); iter.hasNext(); ) {
                String key = iter.next();
                if (!ignoreKeysSet.contains(key)) {
                    JSONArray stringArray = object.optJSONArray(key);
                    JSONObject jsonObject = object.optJSONObject(key);
                    Object json = object.opt(key);

                    if (jsonObject != null) {
                        Bundle subBundle = jsonToBundle(jsonObject, null);
                        params.putBundle(key, subBundle);
                    } else if ((stringArray != null) && (stringArray.length() <= 0)) {
                        params.putStringArray(key, new String[0]);
                    } else if ((stringArray != null) && (stringArray.optString(0) != null)) {
                        String[] stringArray2 = new String[stringArray.length()];
                        for (int i = 0; i < stringArray.length(); i++) {
                            stringArray2[i] = stringArray.optString(i);
                        }
                        params.putStringArray(key, stringArray2);
                    } else if ((json instanceof Double) && !Double.isNaN(object.optDouble(key))) {
                        Double val = object.optDouble(key);
                        params.putDouble(key, val);
                    } else if (json instanceof Long) {
                        Long val = object.optLong(key);
                        params.putLong(key, val);
                    } else {
                        String value = object.optString(key);
                        if (value != null) {
                            params.putString(key, value);
                        } else {
                            System.err.println("unable to transform json to bundle " + key);
                        }
                    }
                }
            }
        }

        return params;
    }
}
