/*
 * Builds Coub API request URLs, downloads their JSON with UrlHandler using the app's user agent,
 * and uses Jackson to turn the "coubs" array into CoubItemDescription lists. When parsing fails
 * with an IOException, the result is null rather than an exception, and callers treat null as
 * failure. getMainPageVideos combines up to two main-page pages into one list capped at the
 * requested count.
 */
package in.bravebex.coub.service.data;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import in.bravebex.common.utils.Constants;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Handles interactions with the coub API
 */

public class CoubInteraction
{
    private static List<CoubItemDescription> getVideosFromPage(String urlTemplate, int page)
    {
        final String agent = Constants.getUserAgent();
        // The template must hold exactly one %d for the page. Locale.ENGLISH keeps the number in
        // ASCII digits whatever the device locale is.
        final String request = String.format(Locale.ENGLISH, urlTemplate, page);
        final String json = UrlHandler.downloadString(request, agent);
        return parseVideos(json);
    }

    private static List<CoubItemDescription> getMainPageVideosFromPage(int kind, int page, int maxCount)
    {
        final String agent = Constants.getUserAgent();
        // kind fills the path segment and page fills the query. getMainPageVideos always passes
        // kind 1.
        final String request = String.format(Locale.ENGLISH, "https://coub.com/promo/main_page_coubs/%d?page=%d", kind, page);

        final String json = UrlHandler.downloadString(request, agent);
        return parseVideos(json, maxCount);
    }

    private static List<CoubItemDescription> parseVideos(String json)
    {
        final ObjectMapper mapper = new ObjectMapper();
        try
        {
            final JsonNode tree = mapper.readTree(json);
            final CoubItemDescription[] result = mapper.treeToValue(tree.get("coubs"), CoubItemDescription[].class);
            // Arrays.asList gives a fixed-size view of the array, so callers can read or slice the
            // list but cannot add to it.
            return Arrays.asList(result);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    private static List<CoubItemDescription> parseVideos(String json, int limit)
    {
        List<CoubItemDescription> result = parseVideos(json);
        if (result != null && !result.isEmpty())
        {
            final int count = result.size();
            // subList returns a view, not a copy. For example, 25 parsed items with a limit of 10
            // keep items 0 to 9.
            result = result.subList(0, Math.min(count, limit));
        }

        return result;
    }

    public static List<CoubItemDescription> getVideosByKeyword(String keyword, int page) throws UnsupportedEncodingException
    {
        final String agent = Constants.getUserAgent();
        // The keyword is URL-encoded as UTF-8, so spaces and symbols survive in the query string.
        final String request = String.format(Locale.ENGLISH, "https://coub.com/api/v2/search?q=%s&&page=%d",
                URLEncoder.encode(keyword, "UTF-8"), page);
        final String json = UrlHandler.downloadString(request, agent);
        return parseVideos(json);
    }

    public static List<CoubItemDescription> getMainPageVideos(int totalCount)
    {
        // A negative totalCount makes this constructor throw IllegalArgumentException.
        List<CoubItemDescription> result = new ArrayList<CoubItemDescription>(totalCount);
        int leftCount = totalCount;
        if (result.size() < totalCount)
        {
            // Only pages 1 and 2 are tried. For example, with totalCount 10, page 1 returns 7
            // items, leftCount drops to 3, and page 2 is cut to at most 3 items, giving 10 in all.
            for (int page = 1; page < 3; page++)
            {
                List<CoubItemDescription> pageVideos = getMainPageVideosFromPage(1, page, leftCount);
                // An empty or failed page ends the fetch early with whatever was gathered, so the
                // result may hold fewer than totalCount items. When leftCount has reached 0, page
                // 2 is cut to an empty list and the method returns here.
                if (pageVideos == null || pageVideos.isEmpty())
                {
                    return result;
                }

                result.addAll(pageVideos);
                leftCount -= pageVideos.size();
            }
        }

        return result;
    }

    public static List<CoubItemDescription> getHottestVideos(int page)
    {
        return getVideosFromPage("https://coub.com/api/v2/timeline/explore/hot?page=%d", page);
    }
}
