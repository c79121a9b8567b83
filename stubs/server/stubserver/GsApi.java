// Stand-in for the club's GS API (bookings and check-in at the door), which can't be had here: the
// paths under /gs of the stub server, answering from seed.json's "gs" part and the check-ins made.
package stubserver;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class GsApi {
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").withZone(ZoneOffset.UTC);
    private final JSONObject data;

    GsApi(JSONObject data) throws JSONException {
        this.data = data;
        // class times in the seed are "startsIn" from the start of today (UTC)
        Instant today = Instant.now().truncatedTo(ChronoUnit.DAYS);
        JSONArray classes = data.getJSONArray("classes");
        for (int i = 0; i < classes.length(); i++) {
            JSONObject item = classes.getJSONObject(i);
            Instant start = today.plus(Duration.parse((String) item.remove("startsIn")));
            item.put("startTime", DATE.format(start)).put("endTime", DATE.format(start.plus(Duration.parse((String) item.remove("duration")))));
        }
    }

    /** The member whose id came with the request, or a 401. */
    private JSONObject member(String memberId) throws JSONException, StubServer.ApiError {
        JSONObject member = StubServer.find(data.getJSONArray("members"), "memberId", String.valueOf(memberId));
        if (member == null) {
            throw new StubServer.ApiError(401, StubServer.error(1013, "Signed out", "Please sign in again."));
        }
        return member;
    }

    private JSONObject activity(JSONObject booking) throws JSONException {
        return StubServer.find(data.getJSONArray("classes"), "activityId", booking.getString("activityId"));
    }

    private static boolean contains(JSONArray ids, String id) throws JSONException {
        for (int i = 0; ids != null && i < ids.length(); i++) {
            if (ids.getString(i).equals(id)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isToday(JSONObject activity) throws JSONException {
        return DATE.parse(activity.getString("startTime"), Instant::from).atZone(ZoneOffset.UTC).toLocalDate().equals(LocalDate.now(ZoneOffset.UTC));
    }

    /** GET /gs/api/booking/list: the member's bookings, each with its class. */
    synchronized JSONObject bookingList(String memberId) throws JSONException, StubServer.ApiError {
        member(memberId);
        JSONArray bookings = data.getJSONArray("bookings");
        JSONArray found = new JSONArray();
        for (int i = 0; i < bookings.length(); i++) {
            JSONObject booking = bookings.getJSONObject(i);
            if (booking.getString("memberId").equals(memberId)) {
                found.put(new JSONObject(booking.toString()).put("activity", activity(booking)));
            }
        }
        return new JSONObject().put("bookings", found);
    }

    /** GET /gs/api/familyaccess/bookings: today's bookings not yet checked in of the member and of their linked members. */
    synchronized JSONObject linkedBookings(String memberId) throws JSONException, StubServer.ApiError {
        JSONArray family = new JSONArray().put(memberId);
        JSONArray linked = member(memberId).optJSONArray("linked");
        for (int i = 0; linked != null && i < linked.length(); i++) {
            family.put(linked.get(i));
        }
        JSONArray bookings = data.getJSONArray("bookings");
        JSONArray found = new JSONArray();
        for (int i = 0; i < bookings.length(); i++) {
            JSONObject booking = bookings.getJSONObject(i);
            JSONObject activity = activity(booking);
            if (contains(family, booking.getString("memberId")) && !booking.optBoolean("checkedIn") && isToday(activity)) {
                JSONObject member = member(booking.getString("memberId"));
                found.put(new JSONObject().put("bookingId", booking.getString("bookingId")).put("activityId", activity.getString("activityId"))
                        .put("className", activity.getString("name")).put("startTime", activity.getString("startTime"))
                        .put("memberId", member.getString("memberId")).put("userName", member.getString("name"))
                        .put("userId", member.optString("userId")).put("isGuest", member.optBoolean("isGuest")));
            }
        }
        return new JSONObject().put("linkedMembers", found);
    }

    /**
     * POST /gs/api/checkin: checks in, with a door's code, the member asking or one of their linked
     * members, at the given booking or else the member's first booking today not yet checked in.
     */
    synchronized JSONObject checkIn(String memberId, JSONObject body) throws JSONException, StubServer.ApiError {
        JSONObject requester = member(memberId);
        JSONObject door = StubServer.find(data.getJSONArray("doors"), "code", body.optString("code"));
        if (door == null) {
            throw new StubServer.ApiError(404, StubServer.error(1004, "Unknown code", "This code does not open a door of the club."));
        }
        String who = body.optString("memberId", memberId);
        JSONArray linked = requester.optJSONArray("linked");
        if (!who.equals(memberId) && !contains(linked, who)) {
            throw new StubServer.ApiError(403, StubServer.error(1003, "Not linked", "You can only check in your own family."));
        }
        JSONArray bookings = data.getJSONArray("bookings");
        for (int i = 0; i < bookings.length(); i++) {
            JSONObject booking = bookings.getJSONObject(i);
            if (booking.getString("memberId").equals(who) && body.optString("bookingId", booking.getString("bookingId")).equals(booking.getString("bookingId"))
                    && !booking.optBoolean("checkedIn") && isToday(activity(booking))) {
                booking.put("checkedIn", true).put("door", door.getString("name"));
                return new JSONObject().put("memberId", who).put("bookingId", booking.getString("bookingId")).put("door", door.getString("name"));
            }
        }
        throw new StubServer.ApiError(404, StubServer.error(1004, "No booking", "There is no booking today to check in."));
    }
}
