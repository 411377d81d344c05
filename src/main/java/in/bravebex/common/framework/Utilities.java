/*
 * Stateless static helpers used across the framework: linear and table interpolation, angle
 * wrapping, bitmap subsampling, and stream, file and asset reading that prints failures and
 * returns null or false instead of throwing. It also sets up HTTP connections with optional
 * headers and a POST body, parses query strings, formats timestamps as relative or calendar text,
 * and strips HTML to plain text.
 */
package in.bravebex.common.framework;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;

import in.bravebex.common.utils.HLog;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import java.net.HttpURLConnection;

public class Utilities {
    private static final String TAG = Utilities.class.getSimpleName();

    public static double interpolateLong(long param, long paramMin, long paramMax, double valueMin, double valueMax) {
        // Returns valueMin when either range has zero width, which avoids division by zero. The
        // result is not clamped, so a param outside the range extrapolates.
        if (valueMax == valueMin || paramMin == paramMax) return valueMin;
        return valueMin + (valueMax - valueMin) * (param - paramMin) / (paramMax - paramMin);
    }

    public static float interpolateFloat(float param, float paramMin, float paramMax, float valueMin, float valueMax) {
        if (valueMax == valueMin || paramMin == paramMax) return valueMin;
        // For example, param 0.25 over 0..1 mapped from 40 to 0 gives 40 + (-40) * 0.25 = 30.
        return valueMin + (valueMax - valueMin) * (param - paramMin) / (paramMax - paramMin);
    }

    /**
     * Returns the offset of final_ from whichever of center, center - 2π or center + 2π lies
     * nearest: center 0 with final_ 6.0 gives diffs 6, 12.28 and 0.28, so the result is 6.0 - 6.28
     * = -0.28.
     */
    public static float nearestAngle(float center, float final_) {
        // Compare against the center shifted by one full turn in each direction
        float leftLimit = center - 6.2831855f;
        float rightLimit = center + 6.2831855f;
        float currentDiff = Math.abs(final_ - center);
        float leftDiff = Math.abs(final_ - leftLimit);
        float rightDiff = Math.abs(final_ - rightLimit);

        // When the left and right distances are equal, the else branch compares the left candidate
        // against the centre.
        if (rightDiff < leftDiff) return final_ - (rightDiff < currentDiff ? rightLimit : center);
        else return final_ - (leftDiff < currentDiff ? leftLimit : center);
    }


    /**
     * Requires outWidth and outHeight to be filled in, for example by a bounds-only decode.
     * Doubles the factor until both sides fit: 4000x3000 with a 1000x1000 request goes 1, 2, 4,
     * giving 1000x750, so the result is 4.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            while((height / inSampleSize) > reqHeight
                    || (width / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Reads the stream to its end in 10000-byte chunks and returns null on any exception. Only the
     * internal buffer is closed; the caller still owns and closes the input stream.
     */
    public static String readStreamToString(InputStream stream) {
        ByteArrayOutputStream output = null;
        try {
            output = new ByteArrayOutputStream();

            byte[] buffer = new byte[10000];
            int len;
            while ((len = stream.read(buffer)) != -1) {
                output.write(buffer, 0, len);
            }
            return new String(output.toByteArray(), "UTF-8");
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if(output != null) {
                    output.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }

    public static boolean copyStreamToFile(InputStream stream, Context context, File dst) {
        boolean success = false;
        FileOutputStream output = null;
        try {
            // Deleting first means the copy always starts with a new file rather than writing over
            // older contents.
            dst.delete();

            output = new FileOutputStream(dst);

            byte[] buffer = new byte[10000];
            int len;
            while ((len = stream.read(buffer)) != -1) {
                output.write(buffer, 0, len);
            }
            // The result is true only when the whole stream is read to end-of-stream without an
            // exception.
            success = true;
        } catch (Exception ex) {
            ex.printStackTrace();
            success = false;
        } finally {
            try {
                if(output != null) {
                    output.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return success;
    }

    /**
     * value must not be null because equals is called on it; null entries in the array simply
     * never match.
     */
    public static boolean contains(String[] array, String value) {
        for (String v : array) {
            if (value.equals(v)) return true;
        }
        return false;
    }

    /**
     * Expects etaTable in ascending order, and returns 0 for null, mismatched or empty tables. For
     * eta {0, 10, 20}, data {1, 2, 4} and value 15, the loop reaches i = 1 and interpolates 15
     * over 10..20 onto 2..4, giving 3.
     */
    public static float interpolateTable(float[] dataTable, float[] etaTable, float value) {
        if (etaTable == null || dataTable == null || dataTable.length != etaTable.length) {
            return 0;
        }

        int n = dataTable.length;
        for (int i = 0; i < n; i++) {
            // Values at or below the first breakpoint return the first entry, and the last index
            // always returns the last entry, so the output is clamped at both ends.
            if (value <= etaTable[i] || i == n - 1) return dataTable[i];
            else if (value < etaTable[i + 1])
                return interpolateFloat(value, etaTable[i], etaTable[i + 1], dataTable[i], dataTable[i + 1]);
        }
        return 0;
    }

    /**
     * The cast means the URL's scheme must give an HttpURLConnection. Each header is set from its
     * bundle key and string value, and the caller reads the response from the returned connection.
     */
    public static HttpURLConnection openHttpsConnection(String url, String postParams, Bundle headers) throws IOException {
        URL urlObject = new URL(url);

        HttpURLConnection result = (HttpURLConnection) urlObject.openConnection();

        if(headers != null) {
            for (String key : headers.keySet()) {
                result.setRequestProperty(key, headers.getString(key));
            }
        }
        // Only a non-empty body switches the request to POST and writes it as UTF-8; otherwise the
        // default request method is left unchanged.
        if(!TextUtils.isEmpty(postParams)) {
            result.setRequestMethod("POST");
            result.setDoOutput(true);
            OutputStream os = null;
            try {
                os = new BufferedOutputStream(result.getOutputStream());
                os.write(postParams.getBytes("UTF-8"));
                os.flush();
            } finally {
                if(os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return result;
    }

    /**
     * Splits on "&" and "=" without URL-decoding: "page?a=1&b&c=1=2" gives a = "1", b = null and c
     * = null, because only exact key=value pairs keep a value. For a repeated key, the last
     * occurrence wins.
     */
    public static Map<String, String> parseQueryString(String query) {
        int q = query.indexOf('?');
        // Only a '?' after position 0 is stripped, so a leading '?' stays part of the first key.
        if(q > 0) {
            query = query.substring(q + 1);
        }
        String[] args = query.split("&");

        Map<String, String> queryItems = new HashMap<>();
        String[] values;
        for (String arg : args) {
            values = arg.split("=");
            queryItems.put(values[0], values.length == 2 ? values[1] : null);
        }

        return queryItems;
    }

    /**
     * Returns null if the asset cannot be opened or read, and closes the asset stream in either
     * case.
     */
    public static String readAsset(AssetManager assets, String path) {
        InputStream stream = null;
        try {
            stream = assets.open(path);
            return  Utilities.readStreamToString(stream);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if(stream != null) {
                    stream.close();
                }
            } catch (IOException ignored) {}
        }
        return null;
    }

    /**
     * Times under two days old are shown as relative spans, and older ones as a date. A future
     * timestamp gives a negative duration and takes the seconds-resolution branch.
     */
    public static String formatTimestamp(long timestamp){
        long duration = System.currentTimeMillis() - timestamp;
        HLog.debug(TAG, "getDate, timestampt: "+timestamp + "  duration: " + duration);
        if (duration < TimeUnit.DAYS.toMillis(2)) {
            // Resolution follows the elapsed time: 90 minutes ago uses hours, 5 minutes uses
            // minutes, and under a minute uses seconds.
            if(duration < DateUtils.DAY_IN_MILLIS) {
                return DateUtils.getRelativeTimeSpanString(timestamp, System.currentTimeMillis(), duration >= DateUtils.HOUR_IN_MILLIS ? DateUtils.HOUR_IN_MILLIS :
                        (duration >= DateUtils.MINUTE_IN_MILLIS ? DateUtils.MINUTE_IN_MILLIS: DateUtils.SECOND_IN_MILLIS)).toString();
            } else {
                return DateUtils.getRelativeTimeSpanString(timestamp, System.currentTimeMillis(), DateUtils.DAY_IN_MILLIS).toString();
            }
        }

        // Uses the default date style in the device's default locale.
        final DateFormat dateFormat = SimpleDateFormat.getDateInstance();
        return dateFormat.format(new Date(timestamp));
    }

    /**
     * From API 24 the flag form is used, where 0 is the legacy parsing mode, and older versions
     * fall back to the single-argument overload.
     */
    public static String htmlToText(String htmlString) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                Html.fromHtml(htmlString, 0).toString() : Html.fromHtml(htmlString).toString();
    }
}
