/*
 * Collects the parts of one REST call through chained setters and then sends it. buildUrl joins
 * the path segments and query parameters onto the base URL. execute passes that URL, the headers
 * and the body to performRequest, which hands them to Tools.fetchDataWithMethod. buildUrl must run
 * before sending, because it is where the bearer token enters the headers, and execute keeps that
 * order. The builder keeps its state after execute, so reusing it sends the same parts again.
 */
package in.bravebex.social.services.network;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import in.bravebex.social.services.JsonUtils;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

public class ApiRequestBuilder {
    protected final String baseUrl;

    /**
     * Segments are appended in insertion order, and each is encoded by Uri.Builder.appendPath, so
     * a base plus "users" and "7" ends in /users/7.
     */
    protected ArrayList<String> pathSegments = new ArrayList<String>(1);
    protected String method = "GET";
    protected String accessToken = null;
    protected String body = null;
    protected Bundle headers = new Bundle(1);
    /**
     * A Hashtable, so a put with a null key or value throws NullPointerException. Keys also come
     * back in no set order, so query parameters may not appear in the URL in the order they were
     * added.
     */
    protected Dictionary<String,String> queryParams = new Hashtable<String, String>(0);

    private Gson gson = null;

    protected ApiRequestBuilder(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public static ApiRequestBuilder create(String baseUrl) {
        return new ApiRequestBuilder(baseUrl);
    }

    public static ApiRequestBuilder createJson(String baseUrl) {
        return new ApiRequestBuilder(baseUrl).setJsonContentType();
    }

    public ApiRequestBuilder addPathSegment(String s) {
        pathSegments.add(s);
        return this;
    }

    public  ApiRequestBuilder setAccessToken(String token) {
        accessToken = token;
        return this;
    }

    public  ApiRequestBuilder setMethod(String method) {
        this.method = method;
        return this;
    }

    public ApiRequestBuilder putQueryParam(String key, String value){
        queryParams.put(key, value);
        return this;
    }

    public ApiRequestBuilder putQueryParamIfPresent(String key, String value){
        // Skips null and empty values, so an optional parameter is left out of the URL instead of
        // being sent as an empty value.
        if(!TextUtils.isEmpty(value) && value != null)
            queryParams.put(key, value);

        return this;
    }

    public ApiRequestBuilder setJsonContentType() {
        headers.putString("Content-type", "application/json");
        return this;
    }

    public ApiRequestBuilder setBodyFromBundle(Bundle parameters) {
        body = JsonUtils.toJson(parameters);
        return this;
    }

    public ApiRequestBuilder setBodyFromJson(Object o) {
        // A null object leaves any earlier body in place.
        if (o != null)
            body = getGson().toJson(o);
        return this;
    }

    /**
     * Also writes the Authorization header when a token is set, so each call changes headers as
     * well as returning the URL.
     */
    public String buildUrl(){
        Uri.Builder uriBuilder = Uri.parse(baseUrl).buildUpon();
        for (String segment : pathSegments) {
            uriBuilder.appendPath(segment);
        }

        if (accessToken != null)
            headers.putString("Authorization", "Bearer " + accessToken);

        Enumeration<String> keys;
        for (keys = queryParams.keys(); keys.hasMoreElements(); ){
            String key = keys.nextElement();
            uriBuilder.appendQueryParameter(key, queryParams.get(key));
        }

        Uri uri = uriBuilder.build();
        return uri.toString();
    }

    public QueryResult execute() {
        String url = buildUrl();
        return performRequest(url, body, headers, method);
    }

    private Gson getGson(){
        if(gson == null)
            gson = new GsonBuilder().create();

        return gson;
    }

    /**
     * Page and per-page are always written and must be non-null, since calling toString on a null
     * Integer throws. Fields, sort and filter are added only when non-null, and a null params
     * object changes nothing.
     */
    public  ApiRequestBuilder setCollectionParameters(ApiCollectionParameters params) {
        if(params != null){
            Integer page = params.getPage();
            this.queryParams.put("page", page.toString());
            Integer per_page = params.getPerPage();
            this.queryParams.put("per_page", per_page.toString());
            String fields =  params.getFields();
            if(fields != null)
                this.queryParams.put("fields", fields);
            String sort = params.getSort();
            if(sort != null)
                this.queryParams.put("sort", sort);
            String filter = params.getFilter();
            if(filter != null)
                this.queryParams.put("filter", filter);
        }

        return this;
    }

    /**
     * Protected and non-final, so a subclass can override it to send the built parts another way.
     */
    protected QueryResult performRequest(String url, String body, Bundle headers, String method){
        return Tools.fetchDataWithMethod(url, body, headers, method);
    }
}
