/*
 * Fetches a URL and returns the whole response body as a UTF-8 string, or null when the status is
 * not 2xx or any exception occurs. An optional user agent is passed to
 * Utilities.openHttpsConnection in a one-entry Bundle. All streams and the connection are released
 * in the finally block whatever happens.
 */
package in.bravebex.coub.service.data;

import android.os.Bundle;
import android.text.TextUtils;

import in.bravebex.common.framework.Utilities;
import in.bravebex.common.utils.HLog;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class UrlHandler
{
    private static final String TAG = UrlHandler.class.getSimpleName();

    public static String downloadString(String url)
    {
        // Performs the same download with no user agent entry.
        return downloadString(url, null);
    }

    public static String downloadString(String url, String agent)
    {
        String result = null;
        HttpURLConnection connection = null;
        InputStream input = null;
        ByteArrayOutputStream output = null;

        try
        {
            // An empty or null agent sends no Bundle at all.
            final Bundle urlParams = TextUtils.isEmpty(agent) ? null : new Bundle(1);
            if (urlParams != null)
            {
                urlParams.putString("User-Agent", agent);
            }

            connection = Utilities.openHttpsConnection(url, null, urlParams);
            // Integer division groups the status codes: 200 and 204 give 2 and are read, while 304
            // or 404 give 3 or 4 and leave the result null.
            if (connection.getResponseCode() / 100 == 2)
            {
                input = new BufferedInputStream(connection.getInputStream());
                output = new ByteArrayOutputStream();
                // The body is copied in 10000-byte chunks until read returns -1 at end of stream.
                final byte data[] = new byte[10000];
                int count;
                while ((count = input.read(data)) != -1)
                {
                    output.write(data, 0, count);
                }

                // The body is decoded as UTF-8 regardless of any charset the server declares.
                result = new String(output.toByteArray(), "UTF-8");
            }
        }
        catch (Exception e)
        {
            // Errors are logged, not rethrown, so callers only ever see a null result.
            e.printStackTrace();
            HLog.error(TAG, e.toString());
        }
        finally
        {
            // Each close has its own try, so a failure closing one stream still lets the other
            // close and the connection disconnect.
            if (output != null)
            {
                try
                {
                    output.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            if (input != null)
            {
                try
                {
                    input.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            if (connection != null)
            {
                connection.disconnect();
            }
        }

        return result;
    }
}
