/*
 * Builds request URLs for the app's REST API and holds request state shared by all callers. Each
 * builder starts from getBaseUrl() and appends fixed path segments with Uri.Builder, which
 * percent-encodes each segment and query value. Query parameters are added only for arguments that
 * are non-empty or in range, so one builder serves both filtered and unfiltered calls. Callers
 * pass zero-based page numbers, and the URL carries them one-based. The static safeSearch flag is
 * read each time putNoAdultHeader runs, so a change made through setSafeSearch affects every later
 * request.
 */
package in.bravebex.social.data;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import in.bravebex.common.utils.Constants;

import java.util.concurrent.atomic.AtomicInteger;

public final class SocialConstants {
    /**
     * Process-wide counter starting at 1; as an AtomicInteger it lets callers on different threads
     * draw increasing values without a lock.
     */
    public static final AtomicInteger requestCounter = new AtomicInteger(1);
    /**
     * Defaults to on; putNoAdultHeader reads it at the moment of the call, so the value is not
     * fixed per request.
     */
    public static boolean safeSearch = true;

    /**
     * Nine reaction keys; the array order fixes each name's index ("lol" is 0, "trending" is 8),
     * so inserting or reordering entries shifts every later index.
     */
    public static final String[] reactionNames = {
        "lol",
        "wow",
        "love",
        "scary",
        "cute",
        "win",
        "wtf",
        "sexy",
        "trending"
    };

    /**
     * Writes "1" while safeSearch is true and "0" otherwise; as with any Bundle.putString, an
     * existing value under the same key is replaced.
     */
    public static void putNoAdultHeader(final Bundle data) {
        data.putString("X-No-Adult", safeSearch ? "1" : "0");
    }

    public static void setSafeSearch(final boolean safeSearch) {
        SocialConstants.safeSearch = safeSearch;
    }

    /**
     * Every URL method here goes through this, so Constants.getApiUrl() alone decides the API
     * host.
     */
    public static String getBaseUrl() {
        return Constants.getApiUrl();
    }

    /**
     * Plain string concatenation onto the base URL with no query; buildFacebookAuthUrl builds the
     * same path and can add scopes.
     */
    public static String getFacebookAuthUrl() {
        return getBaseUrl() + "/auth/facebook";
    }

    /**
     * Joins the non-empty scope entries with commas into one scope_additional value; null and
     * empty entries are skipped, so {"email", "", null, "user_friends"} gives
     * scope_additional=email,user_friends.
     */
    public static String buildFacebookAuthUrl(@Nullable final String[] additionalScope) {
        final Uri.Builder uri = Uri.parse(getBaseUrl())
            .buildUpon()
            .appendPath("auth")
            .appendPath("facebook");

        String add = "";

        if (additionalScope != null) {
            final StringBuilder sb = new StringBuilder();
            for (final String scope : additionalScope) {
                if (!TextUtils.isEmpty(scope)) {
                    // The comma goes before every kept entry except the first, so skipped entries
                    // never leave ",," or a leading comma.
                    if (sb.length() > 0) {
                        sb.append(",");
                    }

                    sb.append(scope);
                }
            }

            add = sb.toString();
        }

        // Covers both a null array and one whose entries were all empty; in either case no scope
        // parameter is sent.
        if (!TextUtils.isEmpty(add)) {
            uri.appendQueryParameter("scope_additional", add);
        }

        return uri.build()
            .toString();
    }

    public static String getAuthResultUrl() {
        return getBaseUrl() + "/auth/result";
    }

    /**
     * Produces base/users/{id}, adding fields only when it is non-empty.
     */
    public static String buildUserUrl(final String id, final String fields) {
        final Uri.Builder uri = Uri.parse(getBaseUrl())
            .buildUpon()
            .appendPath("users")
            .appendPath(id);

        if (!TextUtils.isEmpty(fields)) {
            uri.appendQueryParameter("fields", fields);
        }

        return uri.build()
            .toString();
    }

    /**
     * Parameters are appended in the order fields, sort, filter, page, per_page, and each is left
     * out when empty or out of range.
     */
    public static String buildFriendsUrl(final String id, final String sort, final String fields, final String filter, final int page, final int pageSize) {
        final Uri.Builder uri = Uri.parse(getBaseUrl())
            .buildUpon()
            .appendPath("users")
            .appendPath(id)
            .appendPath("friends");

        if (!TextUtils.isEmpty(fields)) {
            uri.appendQueryParameter("fields", fields);
        }

        if (!TextUtils.isEmpty(sort)) {
            uri.appendQueryParameter("sort", sort);
        }

        if (!TextUtils.isEmpty(filter)) {
            uri.appendQueryParameter("filter", filter);
        }

        // page is zero-based: 0 sends page=1 and 4 sends page=5, while any negative value leaves
        // the parameter out.
        if (page >= 0) {
            uri.appendQueryParameter("page", String.valueOf(page + 1));
        }

        // A pageSize of zero or less leaves per_page out.
        if (pageSize > 0) {
            uri.appendQueryParameter("per_page", String.valueOf(pageSize));
        }

        return uri.build()
            .toString();
    }

    /**
     * type picks the path: 0 gives base/events, 1 gives base/users/{id}/events and 2 gives
     * base/users/{id}/friend-events; id is not read for type 0.
     */
    public static String buildEventsUrl(final String id, final String sort, final String fields, final String filter, final int page, final int pageSize, final int type) {
        final Uri.Builder uri = Uri.parse(getBaseUrl())
            .buildUpon();

        // Any other type appends no path, so the query parameters go straight onto the base URL.
        switch (type) {
            case 0:
                // all events
                uri.appendPath("events");
                break;
            case 1:
                // the user's own events
                uri.appendPath("users")
                    .appendPath(id)
                    .appendPath("events");
                break;
            case 2:
                // events of the user's friends
                uri.appendPath("users")
                    .appendPath(id)
                    .appendPath("friend-events");
                break;
        }

        if (!TextUtils.isEmpty(fields)) {
            uri.appendQueryParameter("fields", fields);
        }

        if (!TextUtils.isEmpty(sort)) {
            uri.appendQueryParameter("sort", sort);
        }

        if (!TextUtils.isEmpty(filter)) {
            uri.appendQueryParameter("filter", filter);
        }

        if (page >= 0) {
            uri.appendQueryParameter("page", String.valueOf(page + 1));
        }

        if (pageSize > 0) {
            uri.appendQueryParameter("per_page", String.valueOf(pageSize));
        }

        return uri.build()
            .toString();
    }
  
    /**
     * Same query rules as buildFriendsUrl, applied to base/resources/{urn}/summary.
     */
    public static String buildResourceSummaryUrl(final String urn, final String sort, final String fields, final String filter, final int page, final int pageSize) {
        final Uri.Builder uri = Uri.parse(getBaseUrl())
            .buildUpon()
            .appendPath("resources")
            .appendPath(urn)
            .appendPath("summary");

        if (!TextUtils.isEmpty(fields)) {
            uri.appendQueryParameter("fields", fields);
        }

        if (!TextUtils.isEmpty(sort)) {
            uri.appendQueryParameter("sort", sort);
        }

        if (!TextUtils.isEmpty(filter)) {
            uri.appendQueryParameter("filter", filter);
        }

        if (page >= 0) {
            uri.appendQueryParameter("page", String.valueOf(page + 1));
        }

        if (pageSize > 0) {
            uri.appendQueryParameter("per_page", String.valueOf(pageSize));
        }

        return uri.build()
            .toString();
    }

    /**
     * Segment order is resources, urn, the literal "type", then the type value; buildResourceUrl
     * puts type before urn instead.
     */
    public static String buildResourceTypeUrl(final String urn, final String type) {
        return Uri.parse(getBaseUrl())
            .buildUpon()
            .appendPath("resources")
            .appendPath(urn)
            .appendPath("type")
            .appendPath(type)
            .build()
            .toString();
    }

    /**
     * Adds q first, then the same fields, sort, filter and paging parameters as the other list
     * builders.
     */
    public static String buildResourceSearchUrl(final String sort, final String fields, final String filter, final int page, final int pageSize, final String search) {
        final Uri.Builder uri = Uri.parse(getBaseUrl())
            .buildUpon()
            .appendPath("resources");

        // Emptiness is checked before trimming, so "  cats " sends q=cats, while a search made
        // only of spaces still sends an empty q.
        if (!TextUtils.isEmpty(search)) {
            uri.appendQueryParameter("q", search.trim());
        }

        if (!TextUtils.isEmpty(fields)) {
            uri.appendQueryParameter("fields", fields);
        }

        if (!TextUtils.isEmpty(sort)) {
            uri.appendQueryParameter("sort", sort);
        }

        if (!TextUtils.isEmpty(filter)) {
            uri.appendQueryParameter("filter", filter);
        }

        if (page >= 0) {
            uri.appendQueryParameter("page", String.valueOf(page + 1));
        }

        if (pageSize > 0) {
            uri.appendQueryParameter("per_page", String.valueOf(pageSize));
        }

        return uri.build()
            .toString();
    }
  
    /**
     * Path is resources/{type}/{urn}, the reverse of buildResourceTypeUrl's order.
     */
    public static String buildResourceUrl(final String type, final String urn) {
        return Uri.parse(getBaseUrl())
            .buildUpon()
            .appendPath("resources")
            .appendPath(type)
            .appendPath(urn)
            .build()
            .toString();
    }

    /**
     * Combines buildResourceUrl's path with buildResourceSearchUrl's query rules, including the
     * trimmed q.
     */
    public static String buildResourceItemsUrl(final String type, final String urn, final String sort, final String fields, final String filter, final int page, final int pageSize, final String search) {
        final Uri.Builder uri = Uri.parse(getBaseUrl())
            .buildUpon()
            .appendPath("resources")
            .appendPath(type)
            .appendPath(urn);

        if (!TextUtils.isEmpty(search)) {
            uri.appendQueryParameter("q", search.trim());
        }

        if (!TextUtils.isEmpty(fields)) {
            uri.appendQueryParameter("fields", fields);
        }

        if (!TextUtils.isEmpty(sort)) {
            uri.appendQueryParameter("sort", sort);
        }

        if (!TextUtils.isEmpty(filter)) {
            uri.appendQueryParameter("filter", filter);
        }

        if (page >= 0) {
            uri.appendQueryParameter("page", String.valueOf(page + 1));
        }

        if (pageSize > 0) {
            uri.appendQueryParameter("per_page", String.valueOf(pageSize));
        }

        return uri.build()
            .toString();
    }

    /**
     * Takes no sort argument; unlike page and pageSize, interval is always sent, even when it is 0
     * or negative.
     */
    public static String buildResourceCommentsTimelineUrl(final String urn, final String fields, final String filter, final int page, final int pageSize, final int interval) {
        final Uri.Builder uri = Uri.parse(getBaseUrl())
            .buildUpon()
            .appendPath("resources")
            .appendPath(urn)
            .appendPath("comments")
            .appendPath("timeline");

        if (!TextUtils.isEmpty(fields)) {
            uri.appendQueryParameter("fields", fields);
        }

        if (!TextUtils.isEmpty(filter)) {
            uri.appendQueryParameter("filter", filter);
        }

        if (page >= 0) {
            uri.appendQueryParameter("page", String.valueOf(page + 1));
        }

        if (pageSize > 0) {
            uri.appendQueryParameter("per_page", String.valueOf(pageSize));
        }

        // Appended last, after paging, with no range check.
        uri.appendQueryParameter("interval", String.valueOf(interval));

        return uri.build()
            .toString();
    }

    /**
     * The path holds no id, so only the query parameters narrow the list.
     */
    public static String buildReactionsUrl(final String sort, final String fields, final String filter, final int page, final int pageSize) {
        final Uri.Builder uri = Uri.parse(getBaseUrl())
            .buildUpon()
            .appendPath("reactions");

        if (!TextUtils.isEmpty(fields)) {
            uri.appendQueryParameter("fields", fields);
        }

        if (!TextUtils.isEmpty(sort)) {
            uri.appendQueryParameter("sort", sort);
        }

        if (!TextUtils.isEmpty(filter)) {
            uri.appendQueryParameter("filter", filter);
        }

        if (page >= 0) {
            uri.appendQueryParameter("page", String.valueOf(page + 1));
        }

        if (pageSize > 0) {
            uri.appendQueryParameter("per_page", String.valueOf(pageSize));
        }

        return uri.build()
            .toString();
    }

    /**
     * Fixed path base/feedbacks/application with no query parameters.
     */
    public static String getFeedbackApplicationUrl() {
        return Uri.parse(getBaseUrl())
            .buildUpon()
            .appendPath("feedbacks")
            .appendPath("application")
            .build()
            .toString();
    }
}
