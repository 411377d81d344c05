package in.bravebex.social.services.network;

import java.util.List;
import java.util.Map;

/**
 * One HTTP answer: the status code, the body (null unless the code is 2xx) and the response
 * headers.
 */
public class QueryResult {
    public final int code;
    public final String body;
    private final Map<String, List<String>> headers;

    public QueryResult(int code, String body, Map<String, List<String>> headers) {
        this.code = code;
        this.body = body;
        this.headers = headers;
    }

    /**
     * First value of the named header, matched in any letter case, or null when it is absent. The
     * status line, kept under the null key, never matches.
     */
    public String getHeader(String name) {
        if (headers != null) {
            for (Map.Entry<String, List<String>> header : headers.entrySet()) {
                if (name.equalsIgnoreCase(header.getKey()) && header.getValue() != null && !header.getValue().isEmpty()) {
                    return header.getValue().get(0);
                }
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "QueryResult{code=" + code + ", body=" + body + "}";
    }
}
