// Stand-in for the Legend bookings API (and its sign-in page), part of the stub server: classes,
// activity slots with their facilities, contacts with their linked members, guests and debts,
// carts, reservations and waiting lists, all kept in seed.json's "legend" section. Spaces go down
// as members book and up as they cancel; a cancellation less than a day before the start counts
// as a strike.
package stubserver;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class LegendApi {
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxx").withZone(ZoneOffset.UTC);
    private final JSONObject data;
    private final JSONArray contacts;
    private final JSONArray reservations;
    private final JSONArray carts = new JSONArray();

    LegendApi(JSONObject data) throws JSONException {
        this.data = data;
        contacts = data.getJSONArray("contacts");
        reservations = data.getJSONArray("reservations");
        // times in the seed are "startsIn" from the start of this hour, so the timetable is always ahead
        Instant hour = Instant.now().truncatedTo(ChronoUnit.HOURS);
        JSONArray items = data.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            item.put("startDate", DATE.format(hour.plus(Duration.parse((String) item.remove("startsIn")))));
        }
        JSONArray activities = data.getJSONArray("activities");
        for (int i = 0; i < activities.length(); i++) {
            JSONArray slots = activities.getJSONObject(i).getJSONArray("slots");
            for (int j = 0; j < slots.length(); j++) {
                JSONObject slot = slots.getJSONObject(j);
                slot.put("startDate", DATE.format(hour.plus(Duration.parse((String) slot.remove("startsIn")))));
            }
        }
    }

    boolean serves(String providerId) {
        return data.optString("providerId").equals(providerId);
    }

    /** The sign-in page: a form whose answer goes to {@link #token}. */
    String loginPage(JSONObject query) {
        return "<html><body><form action=\"/legend/login/token\">"
                + "<input name=\"code\"><input name=\"password\" type=\"password\">"
                + "<input type=\"hidden\" name=\"redirectUri\" value=\"" + query.optString("redirectUri").replace("\"", "&quot;") + "\">"
                + "<button>Sign in</button></form></body></html>";
    }

    /** Where the sign-in form leads: the app's callback with a new token, or with the error. */
    String token(JSONObject query) throws JSONException {
        JSONObject contact = StubServer.find(contacts, "code", query.optString("code"));
        if (contact == null || !contact.getString("password").equals(query.optString("password"))) {
            return query.optString("redirectUri") + "?ErrorMessage=" + URLEncoder.encode("Wrong member code or password", StandardCharsets.UTF_8);
        }
        String token = UUID.randomUUID().toString();
        contact.put("token", token);
        return query.optString("redirectUri") + "?AuthToken=" + token + "&Code=" + URLEncoder.encode(contact.getString("code"), StandardCharsets.UTF_8);
    }

    /** The SL partner profile of a Legend member: their strikes. */
    JSONObject profile(JSONObject body) throws JSONException, StubServer.ApiError {
        JSONObject contact = StubServer.find(contacts, "code", body.optString("username"));
        if (contact == null || !body.optString("password").equals(contact.optString("token"))) {
            throw new StubServer.ApiError(401, StubServer.error(1013, "Signed out", "Please sign in again."));
        }
        JSONArray strikes = contact.optJSONArray("strikes");
        int count = strikes == null ? 0 : strikes.length();
        int left = Math.max(0, data.getInt("strikeLimit") - count);
        JSONObject summary = new JSONObject().put("activeStrikes", strikes == null ? new JSONArray() : strikes)
                .put("activeStrikesCount", count).put("strikesLeftToBan", left).put("currentlyBanned", left == 0);
        if (left == 0) {
            Instant last = Instant.from(DATE.parse(strikes.getJSONObject(count - 1).getString("date")));
            summary.put("banStartDate", DATE.format(last)).put("banEndDate", DATE.format(last.plus(14, ChronoUnit.DAYS)));
        }
        return new JSONObject().put("firstName", contact.getString("firstName")).put("lastName", contact.getString("lastName"))
                .put("strikes", summary);
    }

    synchronized JSONObject handle(String method, String path, String token, String onBehalfOf, JSONObject body)
            throws JSONException, StubServer.ApiError {
        String[] p = path.substring(1).split("/");
        JSONObject user = StubServer.find(contacts, "token", token == null ? null : token.replaceFirst("^Bearer ", ""));
        JSONObject contact = user == null ? null : actingFor(user, onBehalfOf);
        if (p[0].equals("items") && p.length == 2 || p[0].equals("activity-slots")) {
            JSONObject view = view(item(p[1]), contact);
            return contact != null && String.valueOf(user.optJSONArray("group")).contains("\"" + contact.getString("identifier") + "\"") ? linkedRate(view) : view;
        }
        if (p[0].equals("activities")) {
            return slots(p[1], body);
        }
        if (p[0].equals("createDeepLink") || p[0].equals("createActivitySlotDeepLink")) {
            String id = body.optString("slotIdentifier", body.optString("identifier"));
            return new JSONObject().put("url", "clubpoint://legend/" + (p[0].equals("createDeepLink") ? "" : "activity-slots/") + item(id).getString("identifier"));
        }
        if (user == null) {
            throw new StubServer.ApiError(401, StubServer.error(1013, "Signed out", "Please sign in again."));
        }
        switch (method + " " + p[0] + (p.length > 2 ? "/" + p[2] : "")) {
            case "GET contacts":
                return publicContact(user);
            case "GET contacts/group-members":
            case "GET contacts/guests":
            case "GET contacts/debts":
            case "GET contacts/reservations":
                return contactPart(p[1].equals("current") ? user : actingFor(user, p[1]), p[2], body);
            case "POST carts":
                return cart(user);
            case "POST carts/items":
                return addToCart(user, contact, body);
            case "PUT carts": {
                JSONObject cart = StubServer.find(carts, "identifier", p[1]);
                if (!"Active".equals(body.optString("orderStatus"))) {
                    throw new StubServer.ApiError(400, StubServer.error(1006, "No order", "Only an active order can be placed."));
                }
                if (cart == null || !cart.getString("contact").equals(user.getString("identifier"))) {
                    throw new StubServer.ApiError(404, StubServer.error(1008, "No cart", "This cart is not yours."));
                }
                for (int i = 0; i < reservations.length(); i++) {
                    JSONObject reservation = reservations.getJSONObject(i);
                    if (p[1].equals(reservation.optString("cart")) && "RESERVED".equals(reservation.getString("status"))) {
                        reservation.put("status", "BOOKED").remove("cart");
                    }
                }
                carts.remove(indexOf(carts, cart));
                return new JSONObject().put("identifier", p[1]).put("orderStatus", "Active");
            }
            case "POST items/reservations": {
                JSONObject item = item(p[1]);
                if (item.optDouble("price") > 0) {
                    throw new StubServer.ApiError(402, StubServer.error(1010, "Payment needed", "Add this class to your cart and pay for it there."));
                }
                return new JSONObject().put("identifier", reserve(item, contact, "BOOKED", null).getString("identifier"));
            }
            case "POST items/waiting-list": {
                JSONObject item = item(p[1]);
                if (remaining(item) > 0 || own(item, contact) != null) {
                    throw new StubServer.ApiError(409, StubServer.error(1009, "No waiting list", "There are places left in this class."));
                }
                return new JSONObject().put("identifier", newReservation(item, contact, "WAITING").getString("identifier"));
            }
            case "DELETE items/waiting-list":
                mine(p[3], contact, "WAITING").put("status", "LEFT_WAITING_LIST");
                return new JSONObject();
            case "GET reservations": {
                JSONObject reservation = mine(p[1], contact, null);
                String message = "";
                if (Instant.from(DATE.parse(item(reservation.getString("item")).getString("startDate"))).isBefore(Instant.now().plus(1, ChronoUnit.DAYS))) {
                    message = "it starts in less than 24 hours, so cancelling counts as a strike";
                }
                return view(item(reservation.getString("item")), contact).put("userMessage", message);
            }
            case "PUT reservations": {
                JSONObject reservation = mine(p[1], contact, null);
                JSONObject item = item(reservation.getString("item"));
                if ("Cancelled".equals(body.optString("reservationStatus"))) {
                    reservation.put("status", "CANCELLED");
                    if (Instant.from(DATE.parse(item.getString("startDate"))).isBefore(Instant.now().plus(1, ChronoUnit.DAYS))) {
                        if (!user.has("strikes")) {
                            user.put("strikes", new JSONArray());
                        }
                        user.getJSONArray("strikes").put(new JSONObject().put("date", DATE.format(Instant.now()))
                                .put("reason", "Late cancellation: " + item.getString("title")));
                    }
                }
                return new JSONObject().put("identifier", p[1]).put("reservationStatus", reservation.getString("status"));
            }
            default:
                throw new StubServer.ApiError(404, StubServer.error(1008, "Not found", path));
        }
    }

    /** The member themself, or one of their linked members or guests whom they act for. */
    private JSONObject actingFor(JSONObject user, String contactId) throws JSONException, StubServer.ApiError {
        if (contactId == null || contactId.equals(user.getString("identifier"))) {
            return user;
        }
        if (!user.optJSONArray("group").toString().contains("\"" + contactId + "\"")
                && !user.optJSONArray("guests").toString().contains("\"" + contactId + "\"")) {
            throw new StubServer.ApiError(403, StubServer.error(1007, "Not allowed", "You cannot act for " + contactId + "."));
        }
        return StubServer.find(contacts, "identifier", contactId);
    }

    /** The item as a linked member of the group sees it: each offer at its linked-member rate, where it has one. */
    private static JSONObject linkedRate(JSONObject view) throws JSONException {
        JSONArray offers = view.optJSONArray("offers");
        for (int i = 0; offers != null && i < offers.length(); i++) {
            JSONObject offer = offers.getJSONObject(i);
            if (offer.has("linkedMemberPrice")) {
                offer.put("price", offer.remove("linkedMemberPrice"));
            }
        }
        return view;
    }

    private static JSONObject publicContact(JSONObject contact) throws JSONException {
        JSONObject copy = new JSONObject(contact.toString());
        for (String key : new String[]{"code", "password", "token", "group", "guests", "debts", "strikes"}) {
            copy.remove(key);
        }
        return copy;
    }

    private JSONObject contactPart(JSONObject whose, String part, JSONObject query) throws JSONException, StubServer.ApiError {
        JSONArray list = new JSONArray();
        switch (part) {
            case "group-members":
            case "guests": {
                JSONArray ids = whose.optJSONArray(part.equals("guests") ? "guests" : "group");
                for (int i = 0; ids != null && i < ids.length(); i++) {
                    list.put(publicContact(StubServer.find(contacts, "identifier", ids.getString(i))));
                }
                return new JSONObject().put(part.equals("guests") ? "guests" : "members", list);
            }
            case "debts":
                return new JSONObject().put("debts", whose.optJSONArray("debts") == null ? list : whose.getJSONArray("debts"));
            case "reservations": {
                Instant from = Instant.from(DATE.parse(query.getString("startDateTime")));
                Instant to = Instant.from(DATE.parse(query.getString("endDateTime")));
                for (int i = 0; i < reservations.length(); i++) {
                    JSONObject reservation = reservations.getJSONObject(i);
                    String status = reservation.getString("status");
                    boolean guest = whose.getString("identifier").equals(reservation.optString("bookedBy"))
                            && String.valueOf(whose.optJSONArray("guests")).contains("\"" + reservation.getString("contact") + "\"");
                    if (!reservation.getString("contact").equals(whose.getString("identifier")) && !guest
                            || !status.equals("BOOKED") && !status.equals("RESERVED")) {
                        continue;
                    }
                    JSONObject item = item(reservation.getString("item"));
                    Instant start = Instant.from(DATE.parse(item.getString("startDate")));
                    if (start.isBefore(from) || start.isAfter(to) || item.has("slot") && !query.optBoolean("includeFacilityUse", true)) {
                        continue;
                    }
                    JSONObject booked = StubServer.find(contacts, "identifier", reservation.getString("contact"));
                    list.put(view(item, booked).put("userId", booked.getString("identifier")).put("isGuest", guest)
                            .put("isContactMember", !booked.has("code"))
                            .put("contactMemberName", booked.getString("firstName") + " " + booked.getString("lastName")));
                }
                return new JSONObject().put("reservations", list);
            }
            default:
                throw new StubServer.ApiError(404, StubServer.error(1008, "Not found", part));
        }
    }

    /** A class by its identifier, or an activity slot, as an item. */
    private JSONObject item(String id) throws JSONException, StubServer.ApiError {
        JSONObject item = StubServer.find(data.getJSONArray("items"), "identifier", id);
        if (item != null) {
            return item;
        }
        JSONArray activities = data.getJSONArray("activities");
        for (int i = 0; i < activities.length(); i++) {
            JSONObject activity = activities.getJSONObject(i);
            JSONObject slot = StubServer.find(activity.getJSONArray("slots"), "identifier", id);
            if (slot != null) {
                return slotItem(activity, slot);
            }
        }
        throw new StubServer.ApiError(404, StubServer.error(1008, "Not found", "There is no class or slot " + id + "."));
    }

    private JSONObject slotItem(JSONObject activity, JSONObject slot) throws JSONException {
        JSONObject offer = new JSONObject().put("name", activity.getString("name")).put("price", slot.getDouble("price"))
                .put("priceCurrency", data.getString("currency")).put("ticketTypeId", 0).put("restriction", new JSONObject());
        return new JSONObject().put("identifier", slot.getString("identifier")).put("bookableItemType", "ACTIVITY")
                .put("title", activity.getString("name")).put("site", activity.getJSONObject("site"))
                .put("activity", new JSONObject().put("identifier", activity.getString("identifier")).put("name", activity.getString("name")))
                .put("startDate", slot.getString("startDate")).put("duration", slot.getString("duration"))
                .put("price", slot.getDouble("price")).put("priceCurrency", data.getString("currency"))
                .put("capacity", activity.getJSONArray("facilities").length())
                .put("availableFacilities", activity.getJSONArray("facilities"))
                .put("slot", new JSONObject().put("identifier", slot.getString("identifier")).put("startDate", slot.getString("startDate"))
                        .put("duration", slot.getString("duration")).put("offer", new JSONArray().put(offer)));
    }

    /** The item as this contact (or nobody signed in) sees it: spaces, their status and what they can do. */
    private JSONObject view(JSONObject item, JSONObject contact) throws JSONException {
        JSONObject view = new JSONObject(item.toString());
        view.remove("capacity");
        int remaining = remaining(item);
        JSONObject own = contact == null ? null : own(item, contact);
        int waiting = 0;
        for (int i = 0; i < reservations.length(); i++) {
            JSONObject reservation = reservations.getJSONObject(i);
            waiting += reservation.getString("item").equals(item.getString("identifier")) && reservation.getString("status").equals("WAITING") ? 1 : 0;
        }
        view.put("remainingAttendeeCapacity", remaining).put("waitingListCount", waiting);
        if (view.has("slot")) {
            view.getJSONObject("slot").put("remainingUses", remaining);
        }
        String status = own == null ? null : own.getString("status");
        boolean activity = item.has("slot");
        view.put("showBook", own == null && remaining > 0)
                .put("showBookGuest", own == null && remaining > 0 && item.optBoolean("isTicketed"))
                .put("showAddToWaitingList", own == null && remaining <= 0 && !activity)
                .put("showRemoveFromWaitList", "WAITING".equals(status))
                .put("showCancel", "BOOKED".equals(status))
                .put("showCheckout", "RESERVED".equals(status));
        if (own != null) {
            view.put("bookingStatus", status).put("reservationIdentifier", own.getString("identifier"))
                    .put("statusDescription", status.equals("BOOKED") ? "You have booked this session"
                            : status.equals("RESERVED") ? "Reserved in your cart until you check out"
                            : "You are on the waiting list");
        }
        return view;
    }

    private int remaining(JSONObject item) throws JSONException {
        int taken = 0;
        for (int i = 0; i < reservations.length(); i++) {
            JSONObject reservation = reservations.getJSONObject(i);
            String status = reservation.getString("status");
            taken += reservation.getString("item").equals(item.getString("identifier")) && (status.equals("BOOKED") || status.equals("RESERVED")) ? 1 : 0;
        }
        return item.getInt("capacity") - taken;
    }

    /** The contact's live reservation or waiting-list place on the item, if any. */
    private JSONObject own(JSONObject item, JSONObject contact) throws JSONException {
        for (int i = 0; i < reservations.length(); i++) {
            JSONObject reservation = reservations.getJSONObject(i);
            if (reservation.getString("item").equals(item.getString("identifier")) && reservation.getString("contact").equals(contact.getString("identifier"))
                    && "BOOKED RESERVED WAITING".contains(reservation.getString("status"))) {
                return reservation;
            }
        }
        return null;
    }

    private JSONObject mine(String id, JSONObject contact, String status) throws JSONException, StubServer.ApiError {
        JSONObject reservation = StubServer.find(reservations, "identifier", id);
        if (reservation == null || !reservation.getString("contact").equals(contact.getString("identifier"))
                || status != null && !status.equals(reservation.getString("status"))) {
            throw new StubServer.ApiError(404, StubServer.error(1008, "Not found", "You have no booking " + id + "."));
        }
        return reservation;
    }

    private JSONObject newReservation(JSONObject item, JSONObject contact, String status) throws JSONException {
        JSONObject reservation = new JSONObject().put("identifier", "R-" + (reservations.length() + 1))
                .put("item", item.getString("identifier")).put("contact", contact.getString("identifier")).put("status", status);
        reservations.put(reservation);
        return reservation;
    }

    /** A place on the item for the contact, if one is left and they hold none. */
    private JSONObject reserve(JSONObject item, JSONObject contact, String status, String facility) throws JSONException, StubServer.ApiError {
        if (remaining(item) <= 0) {
            throw new StubServer.ApiError(409, StubServer.error(1009, "Fully booked", "There are no places left."));
        }
        // a member's guest contact stands for every guest they bring, so it may hold several places
        if (own(item, contact) != null && !contact.has("guestOf")) {
            throw new StubServer.ApiError(409, StubServer.error(1009, "Already booked", "This booking is already yours."));
        }
        for (int i = 0; facility != null && i < reservations.length(); i++) {
            JSONObject other = reservations.getJSONObject(i);
            if (facility.equals(other.optString("facility")) && other.getString("item").equals(item.getString("identifier"))
                    && "BOOKED RESERVED".contains(other.getString("status"))) {
                throw new StubServer.ApiError(409, StubServer.error(1009, "Taken", "This facility is taken at that time."));
            }
        }
        return newReservation(item, contact, status).put("facility", facility);
    }

    /** The member's open cart, a new one if they have none. */
    private JSONObject cart(JSONObject user) throws JSONException, StubServer.ApiError {
        JSONObject cart = StubServer.find(carts, "contact", user.getString("identifier"));
        if (cart == null) {
            cart = new JSONObject().put("identifier", "CART-" + UUID.randomUUID().toString().substring(0, 8)).put("contact", user.getString("identifier"));
            carts.put(cart);
        }
        JSONArray items = new JSONArray();
        for (int i = 0; i < reservations.length(); i++) {
            JSONObject reservation = reservations.getJSONObject(i);
            if (cart.getString("identifier").equals(reservation.optString("cart"))) {
                JSONObject item = item(reservation.getString("item"));
                items.put(new JSONObject().put("identifier", reservation.getString("identifier"))
                        .put("title", item.getString("title")).put("vouchers", new JSONArray()));
            }
        }
        return new JSONObject().put("identifier", cart.getString("identifier")).put("items", items).put("creditAvailable", false);
    }

    private JSONObject addToCart(JSONObject user, JSONObject contact, JSONObject body) throws JSONException, StubServer.ApiError {
        JSONObject slot = body.optJSONObject("slot");
        JSONObject item = item(slot != null ? slot.getString("identifier") : body.getString("identifier"));
        JSONArray facilities = slot == null ? null : slot.optJSONArray("facility");
        String facility = null;
        if (facilities != null && facilities.length() > 0) {
            Object first = facilities.get(0);
            facility = first instanceof JSONObject ? ((JSONObject) first).getString("identifier") : first.toString();
        } else if (slot != null) {
            throw new StubServer.ApiError(400, StubServer.error(1006, "Choose a facility", "This activity needs a facility."));
        }
        JSONObject reservation = reserve(item, contact, "RESERVED", facility)
                .put("cart", cart(user).getString("identifier")).put("bookedBy", user.getString("identifier"));
        if (body.has("ticketTypeId")) {
            reservation.put("ticketTypeId", body.getInt("ticketTypeId"));
        }
        return new JSONObject().put("identifier", reservation.getString("identifier")).put("reservationIdentifier", reservation.getString("identifier"));
    }

    private static int indexOf(JSONArray array, Object entry) {
        for (int i = 0; i < array.length(); i++) {
            if (array.opt(i) == entry) {
                return i;
            }
        }
        return -1;
    }

    /** The activity's slots at the site between the two times. */
    private JSONObject slots(String activityId, JSONObject query) throws JSONException, StubServer.ApiError {
        JSONObject activity = StubServer.find(data.getJSONArray("activities"), "identifier", activityId);
        if (activity == null) {
            throw new StubServer.ApiError(404, StubServer.error(1008, "Not found", "There is no activity " + activityId + "."));
        }
        Instant from = Instant.from(DATE.parse(query.getString("startDateTime")));
        Instant to = Instant.from(DATE.parse(query.getString("endDateTime")));
        JSONArray list = new JSONArray();
        JSONArray slots = activity.getJSONArray("slots");
        boolean atSite = !query.has("siteId") || query.getString("siteId").equals(activity.getJSONObject("site").getString("identifier"));
        for (int i = 0; atSite && i < slots.length(); i++) {
            Instant start = Instant.from(DATE.parse(slots.getJSONObject(i).getString("startDate")));
            if (!start.isBefore(from) && !start.isAfter(to)) {
                list.put(view(slotItem(activity, slots.getJSONObject(i)), null).getJSONObject("slot"));
            }
        }
        return new JSONObject().put("slots", list);
    }
}
