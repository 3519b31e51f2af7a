// Stand-in for the app's server: its in-memory state, loaded from stubs/server-data.json (dates there are day offsets from today).
package appserver;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Properties, users, room types, per-date room values and bookings. A booking holds one entry in
 * "units" per booked room: its room type, guests, check-in state and "stay" (night date -> amount).
 * A day's "avail" is the number of rooms opened for sale including those booked; what is left to
 * sell is {@link #avail}, so bookings and cancellations take and give back availability.
 */
public final class Store {
    static final String DAY_DEFAULTS = "{\"dripfeed\":0,\"minStay\":1,\"maxStay\":30,\"stopsellLimit\":0,\"stopSell\":\"N\","
            + "\"closeForArrival\":\"N\",\"closeForDeparture\":\"N\",\"choice\":\"N\"}";

    public final LocalDate today = LocalDate.now();
    public final JSONObject group, promoCodes;
    public final List<JSONObject> properties = new ArrayList<>(), users = new ArrayList<>(), roomTypes = new ArrayList<>(),
            channels = new ArrayList<>(), bookings = new ArrayList<>();
    private final Map<String, JSONObject> days = new HashMap<>();
    private int unitNo = 7001;

    static Store load() {
        try {
            Path file = Paths.get("stubs/server-data.json");
            if (!Files.exists(file))
                file = Paths.get(Store.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                        .getParent().getParent().resolve("stubs/server-data.json");
            return new Store(new JSONObject(Files.readString(file)));
        } catch (Exception e) {
            throw new IllegalStateException("appserver: cannot load stubs/server-data.json: " + e, e);
        }
    }

    Store(JSONObject d) throws JSONException {
        group = d.getJSONObject("group");
        promoCodes = d.getJSONObject("promoCodes");
        fill(properties, d.getJSONArray("properties"));
        fill(users, d.getJSONArray("users"));
        fill(roomTypes, d.getJSONArray("roomTypes"));
        fill(channels, d.getJSONArray("channels"));
        JSONArray rs = d.getJSONArray("restrictions");
        for (int i = 0; i < rs.length(); i++) {
            JSONObject r = rs.getJSONObject(i), set = r.getJSONObject("set");
            for (int o = r.getInt("from"); o <= r.getInt("to"); o++)
                for (Iterator<String> k = set.keys(); k.hasNext(); ) {
                    String key = k.next();
                    day(r.getString("room"), today.plusDays(o).toString()).put(key, set.get(key));
                }
        }
        JSONArray bs = d.getJSONArray("bookings");
        for (int i = 0; i < bs.length(); i++) {
            JSONObject b = bs.getJSONObject(i);
            b.put("created", today.plusDays(b.getInt("created")) + " " + b.optString("time", "10:00"));
            JSONArray us = b.getJSONArray("units");
            for (int j = 0; j < us.length(); j++) {
                JSONObject u = us.getJSONObject(j);
                addUnit(b, u, today.plusDays(u.getInt("arrival")), u.getInt("nights"));
            }
            bookings.add(b);
        }
    }

    private static void fill(List<JSONObject> to, JSONArray from) throws JSONException {
        for (int i = 0; i < from.length(); i++) to.add(from.getJSONObject(i));
    }

    /** Gives the unit its id, guest name and nights (priced at its "rate", else the day's rate). */
    JSONObject addUnit(JSONObject b, JSONObject u, LocalDate arrival, int nights) throws JSONException {
        JSONObject stay = new JSONObject();
        for (int n = 0; n < nights; n++) {
            String dt = arrival.plusDays(n).toString();
            stay.put(dt, u.has("rate") ? u.getDouble("rate") : day(u.getString("room"), dt).getDouble("rate"));
        }
        u.put("uid", String.valueOf(unitNo++)).put("stay", stay)
                .put("first", u.optString("first", b.optString("first"))).put("last", u.optString("last", b.optString("last")));
        return u;
    }

    public JSONObject booking(String id) { return find(bookings, "id", id); }
    public JSONObject user(String email) { return find(users, "email", email); }
    public JSONObject property(String id) { return find(properties, "id", id); }
    public JSONObject roomType(String id) { return find(roomTypes, "id", id); }

    private static JSONObject find(List<JSONObject> in, String key, String value) {
        for (JSONObject o : in) if (o.optString(key).equalsIgnoreCase(value)) return o;
        return null;
    }

    /** A room's values on a date: rate, restrictions, and "avail" = rooms opened for sale (booked ones included). */
    public JSONObject day(String room, String date) throws JSONException {
        String key = room + "|" + date;
        JSONObject d = days.get(key);
        if (d == null) {
            JSONObject rt = roomType(room);
            d = new JSONObject(DAY_DEFAULTS).put("avail", rt.optInt("units")).put("rate", rt.getInt("rate"))
                    .put("BEDiscount", rt.optInt("rack", rt.getInt("rate")));
            days.put(key, d);
        }
        return d;
    }

    /** Rooms left to sell on a date (a linked package room shares its master room's inventory). */
    public int avail(String room, String date) throws JSONException {
        String b = base(room);
        return Math.max(0, day(b, date).getInt("avail") - occupied(b, date));
    }

    int occupied(String baseRoom, String date) {
        int n = 0;
        for (JSONObject b : bookings)
            if (occupies(b))
                for (JSONObject u : units(b))
                    if (base(u.optString("room")).equals(baseRoom) && u.optJSONObject("stay").has(date)) n++;
        return n;
    }

    /** The master room type of a linked package room, else the room itself. */
    String base(String room) {
        JSONObject rt = roomType(room);
        return rt == null || rt.optString("parent").isEmpty() ? room : rt.optString("parent");
    }

    static boolean occupies(JSONObject b) {
        String s = b.optString("status");
        return !s.equals("D") && !s.equals("CA");
    }

    /** The booking's rooms that are not cancelled one by one. */
    List<JSONObject> units(JSONObject b) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray us = b.optJSONArray("units");
        for (int i = 0; i < us.length(); i++)
            if (!us.optJSONObject(i).optBoolean("cancelled")) out.add(us.optJSONObject(i));
        return out;
    }

    static List<String> nights(JSONObject u) {
        List<String> out = new ArrayList<>();
        for (Iterator<String> k = u.optJSONObject("stay").keys(); k.hasNext(); ) out.add(k.next());
        Collections.sort(out);
        return out;
    }

    static String checkIn(JSONObject u) { return nights(u).get(0); }

    static String checkOut(JSONObject u) {
        List<String> n = nights(u);
        return LocalDate.parse(n.get(n.size() - 1)).plusDays(1).toString();
    }

    String checkInOf(JSONObject b) {
        String d = "9999";
        for (JSONObject u : units(b)) if (checkIn(u).compareTo(d) < 0) d = checkIn(u);
        return d;
    }

    String checkOutOf(JSONObject b) {
        String d = "";
        for (JSONObject u : units(b)) if (checkOut(u).compareTo(d) > 0) d = checkOut(u);
        return d;
    }

    /** The properties a session opened, as login and the PIN check list them. */
    JSONArray propertyList(List<String> ids) throws JSONException {
        JSONArray out = new JSONArray();
        for (String id : ids) {
            JSONObject p = property(id);
            out.put(new JSONObject().put("id", id).put("name", p.getString("name")).put("email", p.getString("email"))
                    .put("priority", p.optString("priority")).put("propertyDate", today.toString()));
        }
        return out;
    }
}
