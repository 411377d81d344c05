/*
 * Builds the two kinds of request urls the market code uses: paged list queries against the app's
 * API, and Google Play details pages.
 */
package com.bravebex.market.data;

import android.net.Uri;
import android.text.TextUtils;

import in.bravebex.common.utils.Constants;

import java.util.Locale;

public class MarketConstants {

    public static String buildListUrl(String sort, String fields, String filters, String query, int page, int perPage) {
        Uri.Builder uriBuilder = Uri.parse(Constants.getApiUrl()).buildUpon().appendPath("googleplay");

        if (!TextUtils.isEmpty(fields)) {
            uriBuilder.appendQueryParameter("fields", fields);
        }
        if (!TextUtils.isEmpty(sort)) {
            uriBuilder.appendQueryParameter("sort", sort);
        }
        if (!TextUtils.isEmpty(filters)) {
            uriBuilder.appendQueryParameter("filter", filters);
        }
        if (!TextUtils.isEmpty(query)) {
            uriBuilder.appendQueryParameter("q", query);
        }
        // page is zero-based and is sent one-based, so page 0 becomes page=1. A negative page
        // omits the parameter, as does a perPage of zero or less.
        if (page >= 0) {
            uriBuilder.appendQueryParameter("page", String.valueOf(page + 1));
        }
        if (perPage > 0) {
            uriBuilder.appendQueryParameter("per_page", String.valueOf(perPage));
        }

        return uriBuilder.build().toString();
    }

    public static String buildDetailsUrl(String packageName, String locale) {
        // packageName and locale are inserted as given, with no encoding. An empty locale drops
        // the hl parameter.
        return TextUtils.isEmpty(locale)
                ? String.format(Locale.ENGLISH, "https://play.google.com/store/apps/details?id=%s", packageName)
                : String.format(Locale.ENGLISH, "https://play.google.com/store/apps/details?id=%s&hl=%s",
                    packageName, locale);
    }
}
