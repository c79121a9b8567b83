// Stand-in for the app's own servers (the SL API with club configuration and home, the messages
// API, the Legend bookings API in LegendApi, and the GS API in GsApi), which can't be had here: one
// small HTTP server on this machine that answers from seed.json and from what earlier requests
// changed. Its licence check always refuses.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves every request path through one handler on the loopback address, which parses the body as
 * JSON, adds the query parameters to it and picks an answer by path: Legend paths go to LegendApi,
 * GS paths to GsApi, and the rest are answered here from the seed. The seed is read once when the
 * server is made and then changed in memory by later requests, such as a locker's extended date, a
 * message's read time or a member's unread count, so tests see those changes on the next call.
 * Received events and consents are kept in order under their own locks. An ApiError becomes its
 * status and body, and malformed JSON gives 400 with an empty object.
 */
public class StubServer {
    private final HttpServer server;
    private final JSONObject seed;
    private final LegendApi legend;
    private final GsApi gs;
    /** Event-log entries received, in order. */
    public final JSONArray events = new JSONArray();
    /** Notification consent answers received, in order. */
    public final JSONArray consents = new JSONArray();

    private StubServer(int port) throws IOException, JSONException {
        try (InputStream in = StubServer.class.getResourceAsStream("/seed.json")) {
            seed = new JSONObject(read(in));
        }
        legend = new LegendApi(seed.getJSONObject("legend"));
        gs = new GsApi(seed.getJSONObject("gs"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    /** Starts a server on this port of the loopback address (0: any free port). */
    public static StubServer start(int port) throws IOException, JSONException {
        StubServer stub = new StubServer(port);
        stub.server.start();
        return stub;
    }

    /** The event log as text, read while requests may add to it. */
    public String eventLog() {
        synchronized (events) {
            return events.toString();
        }
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public JSONObject seed() {
        return seed;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        // no kept-alive connections: a later server on the same port must not get a client's stale one
        exchange.getResponseHeaders().set("Connection", "close");
        int status = 200;
        JSONObject reply;
        try {
            String text = read(exchange.getRequestBody());
            JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                String[] parts = pair.split("=", 2);
                body.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/legend/login")) {
                boolean page = path.equals("/legend/login");
                byte[] html = (page ? legend.loginPage(body) : "").getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set(page ? "Content-Type" : "Location", page ? "text/html" : legend.token(body));
                exchange.sendResponseHeaders(page ? 200 : 302, page ? html.length : -1);
                exchange.getResponseBody().write(html);
                exchange.close();
                return;
            }
            switch (path.startsWith("/legend/") ? "/legend/" : path) {
                case "/legend/":
                    reply = legend.handle(exchange.getRequestMethod(), path.substring(7), exchange.getRequestHeaders().getFirst("Authorization"),
                            exchange.getRequestHeaders().getFirst("X-On-Behalf-Of"), body);
                    break;
                case "/gs/api/booking/list":
                    reply = gs.bookingList(exchange.getRequestHeaders().getFirst("memberId"));
                    break;
                case "/gs/api/familyaccess/bookings":
                    reply = gs.linkedBookings(exchange.getRequestHeaders().getFirst("memberId"));
                    break;
                case "/gs/api/checkin":
                    reply = gs.checkIn(exchange.getRequestHeaders().getFirst("memberId"), body);
                    break;
                case "/sl/partner/profile":
                    reply = legend.serves(body.optString("providerId")) ? legend.profile(body) : partnerProfile(body);
                    break;
                case "/sl/licence/check":
                    reply = new JSONObject().put("status", "DENIED")
                            .put("title", seed.getJSONObject("licence").getString("title"))
                            .put("message", seed.getJSONObject("licence").getString("message"));
                    break;
                case "/sl/log/events":
                    JSONArray received = body.getJSONArray("events");
                    synchronized (events) {
                        for (int i = 0; i < received.length(); i++) {
                            events.put(received.get(i));
                        }
                    }
                    reply = new JSONObject().put("received", received.length());
                    break;
                case "/sl/club/config":
                    if (seed.getJSONObject("club").getInt("id") != body.optInt("clubId", -1)) {
                        throw new ApiError(404, error(1008, "Unknown club", "No club " + body.optString("clubId")));
                    }
                    reply = seed.getJSONObject("club");
                    break;
                case "/sl/home":
                    reply = home(body);
                    break;
                case "/sl/locations":
                    reply = new JSONObject().put("locations", locations(body.optInt("clubId", -1)));
                    break;
                case "/sl/user/consent":
                    synchronized (consents) {
                        consents.put(body);
                    }
                    reply = new JSONObject().put("success", true);
                    break;
                case "/sl/shopfront/sections":
                    reply = shopFrontSections(body.optString("shopFrontId"));
                    break;
                case "/sl/shopfront/collection":
                    reply = collection(body.optString("collectionId"), false);
                    break;
                case "/sl/shopfront/tag":
                    reply = tag(body.optString("tagId"), body.optString("filterConfigId", null));
                    break;
                case "/sl/shopfront/filter":
                    reply = filterResults(body);
                    break;
                case "/graphql":
                    reply = graphql(body.getString("operationName"), body.getJSONObject("variables"));
                    break;
                case "/sl/deepAction":
                    reply = deepAction(body);
                    break;
                case "/sl/user/logout":
                    if (find(seed.getJSONArray("providers"), "providerId", body.optString("providerId")) == null) {
                        throw new ApiError(404, error(1004, "Unknown provider", body.optString("providerId")));
                    }
                    reply = new JSONObject().put("success", true);
                    break;
                default:
                    status = 404;
                    reply = error(1004, "Not found", exchange.getRequestURI().getPath());
            }
        } catch (ApiError e) {
            status = e.status;
            reply = e.body;
        } catch (JSONException e) {
            status = 400;
            reply = new JSONObject();
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The card of the member whose credentials came with the request, at the club asked for. */
    private JSONObject partnerProfile(JSONObject body) throws JSONException, ApiError {
        JSONObject provider = find(seed.getJSONArray("providers"), "providerId", body.optString("providerId"));
        if (provider == null) {
            throw new ApiError(404, error(1008, "No membership card", "This provider has no membership cards."));
        }
        JSONObject member = find(provider.getJSONArray("members"), "username", body.optString("username"));
        if (member == null || !member.getString("password").equals(body.optString("password"))) {
            throw new ApiError(401, error(1013, "Signed out", "Please sign in again."));
        }
        if (member.optBoolean("suspended")) {
            throw new ApiError(403, error(1007, "Account suspended", "Please contact your club."));
        }
        JSONArray clubs = member.getJSONArray("clubs");
        boolean inClub = false;
        for (int i = 0; i < clubs.length(); i++) {
            inClub |= clubs.getInt(i) == body.optInt("clubId", -1);
        }
        if (!inClub) {
            throw new ApiError(404, error(1008, "No membership card", "You are not a member of this club."));
        }
        boolean active = !LocalDate.parse(member.getString("expires")).isBefore(LocalDate.now());
        JSONObject profile = new JSONObject();
        for (String key : new String[]{"firstName", "lastName", "memberNo", "barcode", "cardName", "codeType", "userImage"}) {
            profile.put(key, member.get(key));
        }
        return profile.put("statusText", active ? "Active" : "Expired until renewed")
                .put("updateApiFrequency", provider.getString("updateApiFrequency"));
    }

    /** The club's home screen: its tiles and their order, or a home API error with its errorId. */
    private JSONObject home(JSONObject body) throws JSONException {
        if (seed.getJSONObject("club").getInt("id") != body.optInt("clubId", -1)) {
            return new JSONObject().put("responseStatus", "ERROR").put("errorId", 3);
        }
        if (!seed.has("home")) {
            return new JSONObject().put("responseStatus", "ERROR").put("errorId", 5);
        }
        return new JSONObject(seed.getJSONObject("home").toString()).put("responseStatus", "OK")
                .put("homeTiles", seed.getJSONArray("modules"));
    }

    /** The locations of this club, or an error for a club that the server doesn't know. */
    private JSONArray locations(int clubId) throws JSONException, ApiError {
        if (seed.getJSONObject("club").getInt("id") != clubId) {
            throw new ApiError(404, error(1008, "Unknown club", "No club " + clubId));
        }
        JSONArray all = seed.getJSONArray("locations");
        JSONArray found = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getInt("clubId") == clubId) {
                found.put(all.getJSONObject(i));
            }
        }
        return found;
    }

    /** A shop front's collections (tags first, then items) and its history flags. */
    private JSONObject shopFrontSections(String shopFrontId) throws JSONException, ApiError {
        JSONObject shopFront = seed.getJSONObject("shopFront");
        JSONObject front = find(shopFront.getJSONArray("fronts"), "id", shopFrontId);
        if (front == null) {
            throw new ApiError(404, error(1004, "Shop front not found", "No shop front " + shopFrontId));
        }
        JSONArray sections = new JSONArray();
        for (int i = 0; i < front.getJSONArray("sections").length(); i++) {
            sections.put(collection(front.getJSONArray("sections").getString(i), true));
        }
        return new JSONObject(front.toString()).put("sections", sections);
    }

    /** A collection: its header and items, with its tags before them in a shop front's section. */
    private JSONObject collection(String collectionId, boolean withTags) throws JSONException, ApiError {
        JSONObject shopFront = seed.getJSONObject("shopFront");
        JSONObject collection = find(shopFront.getJSONArray("collections"), "id", collectionId);
        if (collection == null) {
            throw new ApiError(404, error(1004, "Collection not found", "No collection " + collectionId));
        }
        JSONArray rows = new JSONArray();
        for (int i = 0; withTags && i < collection.getJSONArray("tags").length(); i++) {
            rows.put(new JSONObject(find(shopFront.getJSONArray("tags"), "id", collection.getJSONArray("tags").getString(i)).toString()).put("type", "tag"));
        }
        for (int i = 0; i < collection.getJSONArray("items").length(); i++) {
            rows.put(find(shopFront.getJSONArray("items"), "id", collection.getJSONArray("items").getString(i)));
        }
        return new JSONObject().put("header", collection).put("rows", rows).put("filterConfigId", collection.opt("filterConfigId"));
    }

    /** A tag, the items that carry it, and the tag groups of the filter configuration asked for. */
    private JSONObject tag(String tagId, String filterConfigId) throws JSONException, ApiError {
        JSONObject shopFront = seed.getJSONObject("shopFront");
        JSONObject tag = find(shopFront.getJSONArray("tags"), "id", tagId);
        if (tag == null) {
            throw new ApiError(404, error(1004, "Tag not found", "No tag " + tagId));
        }
        JSONArray items = new JSONArray();
        for (int i = 0; i < shopFront.getJSONArray("items").length(); i++) {
            JSONObject item = shopFront.getJSONArray("items").getJSONObject(i);
            if (strings(item.getJSONArray("tags")).contains(tagId)) {
                items.put(item);
            }
        }
        JSONArray groups = new JSONArray();
        JSONObject config = find(shopFront.getJSONArray("filterConfigs"), "id", filterConfigId);
        for (int i = 0; config != null && i < config.getJSONArray("tagGroups").length(); i++) {
            String groupId = config.getJSONArray("tagGroups").getString(i);
            JSONArray tags = new JSONArray();
            for (int j = 0; j < shopFront.getJSONArray("tags").length(); j++) {
                if (groupId.equals(shopFront.getJSONArray("tags").getJSONObject(j).getString("tagGroupId"))) {
                    tags.put(shopFront.getJSONArray("tags").getJSONObject(j));
                }
            }
            groups.put(new JSONObject(find(shopFront.getJSONArray("tagGroups"), "id", groupId).toString()).put("items", tags));
        }
        return new JSONObject(tag.toString()).put("items", items).put("tagGroups", groups);
    }

    /** The items of the collection that carry every tag listed under a tag group's id in the body. */
    private JSONObject filterResults(JSONObject body) throws JSONException, ApiError {
        JSONObject shopFront = seed.getJSONObject("shopFront");
        JSONObject collection = find(shopFront.getJSONArray("collections"), "id", body.optString("collectionId"));
        if (collection == null) {
            throw new ApiError(404, error(1004, "Collection not found", "No collection " + body.optString("collectionId")));
        }
        List<String> chosen = new ArrayList<>();
        for (Iterator<String> keys = body.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (find(shopFront.getJSONArray("tagGroups"), "id", key) != null) {
                chosen.addAll(strings(body.getJSONArray(key)));
            }
        }
        JSONArray items = new JSONArray();
        for (int i = 0; i < collection.getJSONArray("items").length(); i++) {
            JSONObject item = find(shopFront.getJSONArray("items"), "id", collection.getJSONArray("items").getString(i));
            if (strings(item.getJSONArray("tags")).containsAll(chosen)) {
                items.put(item);
            }
        }
        return new JSONObject().put("items", items);
    }

    /**
     * Runs the action that a message's ActionButton names on this server's data, and answers with
     * message parts made from the message's templates ("{key}" takes the entry's value).
     */
    private JSONObject deepAction(JSONObject body) throws JSONException, ApiError {
        JSONObject params = body.optJSONObject("params");
        JSONObject entry;
        switch (body.optString("action")) {
            case "extendLocker":
                entry = params == null ? null : find(seed.getJSONArray("lockers"), "id", params.optString("lockerId"));
                if (entry == null) {
                    throw new ApiError(404, error(1008, "Unknown locker", String.valueOf(params)));
                }
                synchronized (entry) {
                    entry.put("paidUntil", LocalDate.parse(entry.getString("paidUntil")).plusMonths(1).toString());
                }
                break;
            default:
                throw new ApiError(400, error(1004, "Unknown action", body.optString("action")));
        }
        JSONObject templates = body.optJSONObject("messageTemplates");
        String text = templates == null ? "Done" : templates.optString("success", "Done");
        for (Iterator<String> keys = entry.keys(); keys.hasNext(); ) {
            String key = keys.next();
            text = text.replace("{" + key + "}", entry.getString(key));
        }
        return new JSONObject().put("actionResponseType", "BOOLEAN_STATUS").put("actionResponse", new JSONObject()
                .put("status", true).put("messageParts", new JSONArray()
                        .put(new JSONObject().put("type", "Status").put("value", "success"))
                        .put(new JSONObject().put("type", "Text").put("text", text))));
    }

    /**
     * The messages API: conversations (who takes part, each member's unread count and notification
     * choice) and messages (one copy for each member, with its parts and received and read times).
     */
    private JSONObject graphql(String operation, JSONObject variables) throws JSONException {
        JSONObject messaging = seed.getJSONObject("messaging");
        JSONArray conversations = messaging.getJSONArray("conversations");
        JSONArray messages = messaging.getJSONArray("messages");
        JSONObject data = new JSONObject();
        synchronized (messaging) {
            switch (operation) {
                case "GetUserConversations": {
                    String userId = variables.getString("userId");
                    JSONArray items = new JSONArray();
                    for (int i = 0; i < conversations.length(); i++) {
                        JSONObject conversation = conversations.getJSONObject(i);
                        JSONObject member = find(conversation.getJSONArray("members"), "userId", userId);
                        if (member != null) {
                            items.put(new JSONObject(member.toString())
                                    .put("conversationId", conversation.getString("id"))
                                    .put("conversation", new JSONObject()
                                            .put("name", conversation.getString("name"))
                                            .put("displayPictureUrl", conversation.getString("displayPictureUrl"))
                                            .put("deleted", conversation.optBoolean("deleted"))));
                        }
                    }
                    return new JSONObject().put("data", data.put("getUserConversations", new JSONObject().put("items", items)));
                }
                case "ListNewMessagesByTime": {
                    String convUserId = variables.getString("convUserId");
                    String conversationId = convUserId.substring(0, convUserId.lastIndexOf('_'));
                    String userId = convUserId.substring(convUserId.lastIndexOf('_') + 1);
                    JSONObject conversation = find(conversations, "id", conversationId);
                    if (conversation == null || find(conversation.getJSONArray("members"), "userId", userId) == null) {
                        return graphqlError("Not authorized to access messages of " + convUserId);
                    }
                    Instant after = Instant.parse(variables.getString("createdTime"));
                    List<JSONObject> found = new ArrayList<>();
                    for (int i = 0; i < messages.length(); i++) {
                        JSONObject message = messages.getJSONObject(i);
                        if (convUserId.equals(message.getString("conversationId") + "_" + message.getString("to"))
                                && Instant.parse(message.getString("createdTime")).isAfter(after)) {
                            found.add(new JSONObject(message.toString())
                                    .put("messageParts", message.getJSONArray("messageParts").toString()));
                        }
                    }
                    found.sort((a, b) -> a.optString("createdTime").compareTo(b.optString("createdTime")));
                    return new JSONObject().put("data", data.put("listNewMessagesByTime", new JSONObject().put("items", new JSONArray(found))));
                }
                case "UpdateReceivedAndReadTimeInMessage": {
                    JSONObject message = find(messages, "id", variables.getString("id"));
                    if (message == null || !variables.getString("conversationIdUserId")
                            .equals(message.getString("conversationId") + "_" + message.getString("to"))) {
                        return graphqlError("No message " + variables.getString("id"));
                    }
                    message.put("readTime", variables.getString("readTime"));
                    message.put("receivedTime", variables.optString("receivedTime", message.optString("receivedTime", variables.getString("readTime"))));
                    return new JSONObject().put("data", data.put("updateReceivedAndReadTimeInMessage", new JSONObject().put("id", message.getString("id"))));
                }
                case "UpdateUnreadCount": {
                    JSONObject conversation = find(conversations, "id", variables.getString("conversationId"));
                    JSONObject member = conversation == null ? null : find(conversation.getJSONArray("members"), "userId", variables.getString("userId"));
                    if (member == null) {
                        return graphqlError("Not a member of " + variables.getString("conversationId"));
                    }
                    member.put("unreadCount", variables.getInt("unreadCount"));
                    return new JSONObject().put("data", data.put("updateUnreadCount", new JSONObject(member.toString())));
                }
                default:
                    return graphqlError("Unknown operation " + operation);
            }
        }
    }

    /** A new message from the club to a member of the conversation, which counts as unread. */
    public void deliverMessage(String conversationId, String userId, JSONArray parts) throws JSONException {
        JSONObject messaging = seed.getJSONObject("messaging");
        synchronized (messaging) {
            JSONArray messages = messaging.getJSONArray("messages");
            messages.put(new JSONObject().put("id", "m-" + (messages.length() + 1)).put("conversationId", conversationId)
                    .put("from", "club").put("to", userId).put("createdTime", DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC).format(Instant.now()))
                    .put("messageParts", parts));
            JSONObject member = find(find(messaging.getJSONArray("conversations"), "id", conversationId)
                    .getJSONArray("members"), "userId", userId);
            member.put("unreadCount", member.getInt("unreadCount") + 1);
        }
    }

    private static JSONObject graphqlError(String message) throws JSONException {
        return new JSONObject().put("data", JSONObject.NULL)
                .put("errors", new JSONArray().put(new JSONObject().put("message", message)));
    }

    private static List<String> strings(JSONArray array) throws JSONException {
        List<String> strings = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            strings.add(array.getString(i));
        }
        return strings;
    }

    /** The first entry whose key reads as this value. */
    static JSONObject find(JSONArray array, String key, String value) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            JSONObject entry = array.getJSONObject(i);
            if (String.valueOf(entry.opt(key)).equals(value)) {
                return entry;
            }
        }
        return null;
    }

    static JSONObject error(int code, String title, String description) {
        try {
            return new JSONObject().put("errorCode", code).put("title", title).put("description", description);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    static class ApiError extends Exception {
        final int status;
        final JSONObject body;

        ApiError(int status, JSONObject body) {
            this.status = status;
            this.body = body;
        }
    }
}
