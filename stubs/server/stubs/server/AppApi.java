// Stand-in for the app's own API server (api.asia.example:9000 and api.staging.asia.example:9000),
// for tests and runs only, not the real service: users and sign-in tokens, resources with their
// comments, reactions and bookmarks, uploads, recommendations, feedback and the market list, all
// computed from the in-memory state of StandInServer.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static stubs.server.StandInServer.Call;
import static stubs.server.StandInServer.Fail;
import static stubs.server.StandInServer.all;
import static stubs.server.StandInServer.at;
import static stubs.server.StandInServer.collection;
import static stubs.server.StandInServer.escape;
import static stubs.server.StandInServer.find;
import static stubs.server.StandInServer.newId;
import static stubs.server.StandInServer.newToken;
import static stubs.server.StandInServer.nowSeconds;
import static stubs.server.StandInServer.project;
import static stubs.server.StandInServer.search;
import static stubs.server.StandInServer.sortBy;
import static stubs.server.StandInServer.state;
import static stubs.server.StandInServer.str;
import static stubs.server.StandInServer.strings;
import static stubs.server.StandInServer.values;

final class AppApi {
    static void handle(Call c) throws IOException {
        // Filters name the signed-in user "$me", as paths name it "me".
        JsonObject me = user(c);
        c.query.computeIfPresent("filter", (k, filter) -> me == null ? filter : filter.replace("$me", id(me)));
        switch (c.seg(0)) {
            case "users":
                users(c);
                return;
            case "events":
                c.list(events(), null);
                return;
            case "resources":
                resources(c);
                return;
            case "reactions":
                c.list(all("reactions"), null);
                return;
            case "bookmarks":
                bookmarks(c);
                return;
            case "uploads":
                upload(c);
                return;
            case "recommendations":
                recommendations(c);
                return;
            case "feedbacks":
                feedback(c);
                return;
            case "googleplay":
                c.list(all("apps").filter(a -> search(a, c.q("q"), "_id", "title", "developer")), null);
                return;
            case "auth":
            case "register":
                auth(c);
                return;
            default:
                throw new Fail(404, "no such endpoint");
        }
    }

    // ---- users and sign-in ---------------------------------------------------------------------

    /** The user of the request's bearer token, or null. */
    static JsonObject user(Call c) {
        String authorization = c.header("Authorization");
        JsonElement id = authorization == null || !authorization.startsWith("Bearer ")
                ? null : state.getAsJsonObject("sessions").get(authorization.substring(7).trim());
        return id == null ? null : find("users", "_id", id.getAsString());
    }

    static JsonObject requireUser(Call c) {
        JsonObject user = user(c);
        if (user == null) {
            throw new Fail(401, "sign-in required");
        }
        return user;
    }

    static String id(JsonObject o) {
        return str(o, "_id");
    }

    private static JsonObject owner(JsonObject user) {
        return project(user, "username");
    }

    private static void users(Call c) throws IOException {
        if (c.path.size() == 1) {
            requireUser(c);
            c.list(all("users"), null);
            return;
        }
        String id = c.seg(1);
        if (c.seg(2).equals("avatar")) {
            if (find("users", "_id", id) == null) {
                throw new Fail(404, "no such user");
            }
            int size = "small".equals(c.q("type")) ? 50 : "large".equals(c.q("type")) ? 200 : 100;
            c.image(size, size);
            return;
        }
        JsonObject me = id.equals("me") || c.path.size() > 2 ? requireUser(c) : null;
        JsonObject user = id.equals("me") ? me : find("users", "_id", id);
        if (user == null) {
            throw new Fail(404, "no such user");
        }
        List<String> friends = values(user, "friends");
        switch (c.seg(2)) {
            case "":
                c.json(200, project(user, c.q("fields")));
                return;
            case "friends":
                c.list(all("users").filter(u -> friends.contains(id(u))), null);
                return;
            case "events":
                c.list(events().filter(e -> id(user).equals(str(e, "creator._id"))), null);
                return;
            case "friend-events":
                c.list(events().filter(e -> friends.contains(str(e, "creator._id"))), null);
                return;
            default:
                throw new Fail(404, "no such endpoint");
        }
    }

    private static void auth(Call c) throws IOException {
        JsonObject body = c.jsonBody();
        // Digits accounts are keyed on the echo header's oauth_token, not its fresh nonce and timestamp
        String credentials = str(body, "credentials") == null ? null : str(body, "credentials").replaceAll(".*oauth_token=\"([^\"]*)\".*", "$1");
        JsonObject digits = state.getAsJsonObject("digits");
        switch (String.join("/", c.path)) {
            case "auth/digits":
                if (credentials == null) {
                    throw new Fail(400, "credentials required");
                }
                if (!digits.has(credentials)) {
                    throw new Fail(403, "no account for these credentials");
                }
                session(c, digits.get(credentials).getAsString());
                return;
            case "register/digits":
                String username = str(body, "username");
                if (credentials == null || username == null || username.isBlank()) {
                    throw new Fail(400, "username and credentials required");
                }
                if (digits.has(credentials) || find("users", "username", username) != null) {
                    throw new Fail(409, "account exists");
                }
                JsonObject user = new JsonObject();
                user.addProperty("_id", newId("u"));
                user.addProperty("username", username);
                user.addProperty("created_ts", nowSeconds());
                user.add("friends", new JsonArray());
                user.add("followers", new JsonArray());
                collection("users").add(user);
                digits.addProperty(credentials, id(user));
                session(c, id(user));
                return;
            case "auth/facebook":
                // The provider's sign-in page: one link for each user with a Facebook account.
                String scope = c.q("scope_additional") == null ? "" : "&amp;scope_additional=" + escape(c.q("scope_additional"));
                StringBuilder page = new StringBuilder("<html><body><h1>Sign in with Facebook</h1>");
                all("users").filter(u -> u.has("provider")).forEach(u -> page.append("<p><a href=\"/auth/facebook/callback?user=")
                        .append(id(u)).append(scope).append("\">").append(escape(str(u, "username"))).append("</a></p>"));
                c.text(200, "text/html", page.append("</body></html>").toString());
                return;
            case "auth/facebook/callback":
                JsonObject fbUser = find("users", "_id", c.q("user"));
                String base = "http://" + c.header("Host") + "/auth/result?";
                if (fbUser == null || !fbUser.has("provider")) {
                    c.redirect(base + "error=access_denied");
                    return;
                }
                JsonArray scopes = at(fbUser, "provider.facebookToken.scopes").getAsJsonArray();
                for (String extra : c.q("scope_additional") == null ? new String[0] : c.q("scope_additional").split(",")) {
                    if (!values(fbUser, "provider.facebookToken.scopes").contains(extra)) {
                        scopes.add(extra);
                    }
                }
                String token = newToken();
                state.getAsJsonObject("sessions").addProperty(token, id(fbUser));
                c.redirect(base + "success=" + token);
                return;
            case "auth/result":
                c.text(200, "text/html", "<html><body>" + (c.q("success") != null ? "Signed in" : "Sign-in failed") + "</body></html>");
                return;
            default:
                throw new Fail(404, "no such endpoint");
        }
    }

    private static void session(Call c, String userId) throws IOException {
        String token = newToken();
        state.getAsJsonObject("sessions").addProperty(token, userId);
        JsonObject reply = new JsonObject();
        reply.addProperty("session_token", token);
        c.json(200, reply);
    }

    // ---- resources, comments, reactions, events ---------------------------------------------

    /** Comments and reactions as the activity feed shows them. */
    private static Stream<JsonObject> events() {
        return Stream.concat(
                all("reactions").map(r -> {
                    JsonObject payload = object(r, "payload").deepCopy();
                    payload.addProperty("type", str(r, "type"));
                    return event("reaction", r, payload);
                }),
                all("items").filter(i -> "comments".equals(str(i, "kind"))).map(i -> event("comment", i, object(i, "payload"))));
    }

    private static JsonObject event(String type, JsonObject from, JsonObject payload) {
        JsonObject event = new JsonObject();
        event.addProperty("type", type);
        event.add("creator", from.get("user"));
        event.add("created_ts", from.get("created_ts"));
        event.add("payload", payload);
        return event;
    }

    private static JsonObject object(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonObject() ? o.getAsJsonObject(key) : new JsonObject();
    }

    private static Stream<JsonObject> reactionsOn(String resourceId) {
        return all("reactions").filter(r -> resourceId.equals(str(r, "resourceId")));
    }

    private static Stream<JsonObject> itemsOf(String resourceId, String kind) {
        return all("items").filter(i -> resourceId.equals(str(i, "resourceId")) && kind.equals(str(i, "kind")));
    }

    private static void resources(Call c) throws IOException {
        String id = c.seg(1);
        String kind = c.seg(2);
        int size = c.path.size();
        if (size == 1) {
            Set<String> wanted = c.q("reactions") == null ? null : Set.of(c.q("reactions").split(","));
            c.list(all("resources")
                            .filter(r -> search(r, c.q("q"), "title", "metaTags"))
                            .filter(r -> wanted == null || reactionsOn(id(r)).anyMatch(x -> wanted.contains(str(x, "type")))),
                    "true".equals(c.q("trending")) ? Comparator.comparingLong(r -> -reactionsOn(id(r)).count()) : null);
        } else if (size == 3 && kind.equals("summary")) {
            summary(c, id);
        } else if (size == 4 && kind.equals("type")) {
            react(c, id, c.seg(3));
        } else if (size == 4 && c.seg(3).equals("timeline")) {
            timeline(c, id, kind);
        } else if (size == 3 && c.method.equals("POST")) {
            JsonObject me = kind.equals("stop-watch") ? user(c) : requireUser(c);
            JsonObject item = record(me, id, c.jsonBody());
            item.addProperty("kind", kind);
            item.addProperty("type", kind.equals("comments") ? "comment" : kind);
            collection("items").add(item);
            success(c, item);
        } else if (size == 3) {
            c.list(itemsOf(id, kind).filter(i -> search(i, c.q("q"), "payload.message")), null);
        } else {
            throw new Fail(404, "no such endpoint");
        }
    }

    private static void summary(Call c, String resourceId) throws IOException {
        JsonObject me = user(c);
        TreeMap<String, List<JsonObject>> byType = reactionsOn(resourceId)
                .collect(Collectors.groupingBy(r -> str(r, "type"), TreeMap::new, Collectors.toList()));
        JsonArray result = new JsonArray();
        byType.entrySet().stream().sorted((a, b) -> b.getValue().size() - a.getValue().size()).forEach(entry -> {
            JsonObject line = new JsonObject();
            line.addProperty("type", entry.getKey());
            line.addProperty("count", entry.getValue().size());
            line.addProperty("isUserReacted", me != null && entry.getValue().stream().anyMatch(r -> id(me).equals(str(r, "user._id"))));
            result.add(line);
        });
        c.json(200, result);
    }

    private static void react(Call c, String resourceId, String type) throws IOException {
        JsonObject me = requireUser(c);
        JsonObject mine = reactionsOn(resourceId)
                .filter(r -> type.equals(str(r, "type")) && id(me).equals(str(r, "user._id"))).findFirst().orElse(null);
        if (c.method.equals("POST")) {
            if (mine == null) {
                mine = record(me, resourceId, c.jsonBody());
                mine.addProperty("type", type);
                collection("reactions").add(mine);
            }
        } else if (c.method.equals("DELETE")) {
            if (mine == null || !collection("reactions").remove(mine)) {
                throw new Fail(404, "no such reaction");
            }
        } else {
            throw new Fail(405, "POST or DELETE");
        }
        success(c, mine);
    }

    /** Comments grouped by playback position: interval index, count, items. */
    private static void timeline(Call c, String resourceId, String kind) throws IOException {
        int interval = Math.max(1, c.qi("interval", 500));
        TreeMap<Long, JsonArray> groups = new TreeMap<>();
        itemsOf(resourceId, kind).filter(i -> StandInServer.matches(i, c.q("filter"))).forEach(i -> {
            JsonElement position = at(i, "payload.position");
            groups.computeIfAbsent(position == null ? 0 : position.getAsLong() / interval, k -> new JsonArray()).add(i);
        });
        c.query.remove("filter");
        c.query.remove("fields");
        c.list(groups.entrySet().stream().map(entry -> {
            JsonObject group = new JsonObject();
            group.addProperty("index", entry.getKey());
            group.addProperty("count", entry.getValue().size());
            group.add("items", entry.getValue());
            return group;
        }), null);
    }

    /** A stored comment, reaction or view of a resource, which the resource list then knows too. */
    private static JsonObject record(JsonObject user, String resourceId, JsonObject payload) {
        ensureResource(resourceId, payload);
        JsonObject record = new JsonObject();
        record.addProperty("_id", newId("r"));
        record.addProperty("resourceId", resourceId);
        record.addProperty("created_ts", nowSeconds());
        if (user != null) {
            record.add("user", owner(user));
        }
        record.add("payload", payload);
        return record;
    }

    private static JsonObject ensureResource(String id, JsonObject payload) {
        JsonObject resource = find("resources", "_id", id);
        if (resource == null) {
            resource = new JsonObject();
            resource.addProperty("_id", id);
            resource.addProperty("source", id.contains(":") ? id.substring(0, id.indexOf(':')) : "unknown");
            resource.addProperty("title", str(payload, "title") != null ? str(payload, "title") : id);
            resource.addProperty("icon", str(payload, "icon") != null ? str(payload, "icon")
                    : str(payload, "thumbnailUrl") != null ? str(payload, "thumbnailUrl") : "");
            resource.add("metaTags", strings(values(payload, "metaTags")));
            resource.addProperty("score", 0);
            resource.addProperty("created_ts", nowSeconds());
            collection("resources").add(resource);
        }
        return resource;
    }

    private static void success(Call c, JsonObject record) throws IOException {
        JsonObject reply = new JsonObject();
        reply.addProperty("result", "success");
        reply.add("id", record.get("_id"));
        c.json(200, reply);
    }

    // ---- bookmarks, uploads, recommendations, feedback --------------------------------------

    private static void bookmarks(Call c) throws IOException {
        JsonObject me = requireUser(c);
        if (!"resource".equals(c.q("type"))) {
            throw new Fail(400, "type must be resource");
        }
        String id = c.q("id");
        if (c.method.equals("GET")) {
            c.list(all("bookmarks").filter(b -> id(me).equals(str(b, "user"))).map(b -> {
                JsonObject view = project(find("resources", "_id", str(b, "id")), "score,title,icon,metaTags").deepCopy();
                view.add("created_ts", b.get("created_ts"));
                return view;
            }), null);
            return;
        }
        if (id == null) {
            throw new Fail(400, "id required");
        }
        JsonObject mark = all("bookmarks").filter(b -> id(me).equals(str(b, "user")) && id.equals(str(b, "id"))).findFirst().orElse(null);
        switch (c.method) {
            case "HEAD":
                c.send(mark == null ? 404 : 200, null, new byte[0]);
                return;
            case "POST":
                if (mark == null) {
                    ensureResource(id, c.jsonBody());
                    mark = new JsonObject();
                    mark.addProperty("_id", newId("b"));
                    mark.addProperty("user", id(me));
                    mark.addProperty("id", id);
                    mark.addProperty("created_ts", nowSeconds());
                    collection("bookmarks").add(mark);
                }
                success(c, mark);
                return;
            case "DELETE":
                if (mark == null) {
                    throw new Fail(404, "no such bookmark");
                }
                collection("bookmarks").remove(mark);
                success(c, mark);
                return;
            default:
                throw new Fail(405, "HEAD, GET, POST or DELETE");
        }
    }

    /** POST /uploads/resource: the uploaded video becomes a resource owned by the user. */
    private static void upload(Call c) throws IOException {
        JsonObject me = requireUser(c);
        JsonObject resource = c.jsonBody();
        String id = str(resource, "resourceId");
        if (!c.seg(1).equals("resource") || !c.method.equals("POST") || id == null) {
            throw new Fail(400, "POST /uploads/resource with a resourceId");
        }
        JsonObject old = find("resources", "_id", id);
        if (old != null && !id(me).equals(str(old, "user._id"))) {
            throw new Fail(409, "resource exists");
        }
        collection("resources").remove(old);
        resource.remove("resourceId");
        resource.addProperty("_id", id);
        resource.add("user", owner(me));
        resource.addProperty("score", 0);
        resource.addProperty("created_ts", nowSeconds());
        resource.addProperty("uploadId", newId("upload"));
        collection("resources").add(resource);
        JsonObject reply = new JsonObject();
        reply.add("id", resource.get("uploadId"));
        c.json(200, reply);
    }

    /** Resources sharing most tags with the current one, then by score. */
    private static void recommendations(Call c) throws IOException {
        if (!"resources".equals(c.q("type"))) {
            throw new Fail(400, "type must be resources");
        }
        JsonObject current = find("resources", "_id", c.q("currentVideoId"));
        List<String> tags = current == null ? List.of() : values(current, "metaTags");
        c.query.putIfAbsent("per_page", String.valueOf(c.qi("number", 10)));
        c.list(all("resources").filter(r -> r != current), Comparator.<JsonObject>comparingLong(r -> -values(r, "metaTags").stream().filter(tags::contains).count())
                .thenComparing(sortBy("-score")));
    }

    private static void feedback(Call c) throws IOException {
        JsonObject feedback = c.jsonBody();
        if (!c.seg(1).equals("application") || !c.method.equals("POST") || !feedback.has("rating") && !feedback.has("message")) {
            throw new Fail(400, "POST /feedbacks/application with a rating or a message");
        }
        JsonObject me = user(c);
        feedback.addProperty("_id", newId("f"));
        feedback.addProperty("user", me == null ? null : id(me));
        feedback.addProperty("created_ts", nowSeconds());
        collection("feedbacks").add(feedback);
        success(c, feedback);
    }
}
