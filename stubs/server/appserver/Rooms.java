// Stand-in for the app's server: room types, stay view, availability calendar, room values and their updates.
package appserver;

import static appserver.AppServer.fail;
import static appserver.AppServer.ok;
import static appserver.AppServer.show;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

final class Rooms {
    static final String[] CALENDAR_FIELDS = {"rate", "dripfeed", "minStay", "maxStay", "stopsellLimit", "stopSell",
            "closeForArrival", "closeForDeparture"};
    static final String[] VALUE_FIELDS = {"dripfeed", "rate", "BEDiscount", "minStay", "maxStay", "stopSell", "stopsellLimit",
            "closeForArrival", "closeForDeparture", "choice"};

    static JSONObject roomTypes(JSONObject q) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject rt : AppServer.store.roomTypes)
            if (rt.getString("property").equals(q.optString("propertyId")))
                out.put(new JSONObject().put("roomTypeName", rt.getString("name")).put("roomId", rt.getString("id"))
                        .put("maxGuest", String.valueOf(rt.getInt("maxGuest"))).put("priority", rt.optString("priority"))
                        .put("packageId", rt.getString("packageId")));
        return ok("Room types.").put("data", out);
    }

    /** Each unit of the room type gets a row; its bookings over the start date's month and the next are keyed by room-night run. */
    static JSONObject stayView(JSONObject q, AppServer.Session s) throws Exception {
        if (!s.can("viewBookings")) return fail(Bookings.NO_RIGHT);
        Store st = AppServer.store;
        String room = q.optString("roomId");
        JSONObject rt = st.roomType(room);
        LocalDate start = AppServer.date(q.optString("startdate"));
        if (rt == null || start == null) return fail("Room type or start date not found.");
        String from = start.withDayOfMonth(1).minusDays(7).toString(), to = start.withDayOfMonth(1).plusMonths(2).plusDays(7).toString();
        List<JSONObject[]> stays = new ArrayList<>();
        for (JSONObject b : st.bookings)
            if (Store.occupies(b))
                for (JSONObject u : st.units(b))
                    if (st.base(u.optString("room")).equals(room)) stays.add(new JSONObject[] {b, u});
        stays.sort(Comparator.comparing((JSONObject[] x) -> Store.checkIn(x[1])).thenComparing(x -> x[0].optString("id"))
                .thenComparing(x -> x[1].optString("uid")));
        List<JSONObject> rows = new ArrayList<>();
        List<String> freeFrom = new ArrayList<>();
        for (int i = 0; i < rt.optInt("units"); i++) {
            rows.add(new JSONObject());
            freeFrom.add("");
        }
        boolean any = false;
        for (JSONObject[] x : stays) {
            JSONObject b = x[0], u = x[1];
            int r = 0;
            while (r < rows.size() && freeFrom.get(r).compareTo(Store.checkIn(u)) > 0) r++;
            if (r == rows.size()) {
                rows.add(new JSONObject());
                freeFrom.add("");
            }
            freeFrom.set(r, Store.checkOut(u));
            JSONObject sub = new JSONObject();
            if (u.optBoolean("in")) sub.put("9", "::" + u.getString("uid") + ":0::");
            if (u.optBoolean("out")) sub.put("10", "::" + u.getString("uid") + ":0::");
            List<String> nights = Store.nights(u);
            for (int i = 0, run = 0; i < nights.size(); run++) {
                int j = i;
                while (j + 1 < nights.size() && LocalDate.parse(nights.get(j)).plusDays(1).toString().equals(nights.get(j + 1))) j++;
                String in = nights.get(i), out = LocalDate.parse(nights.get(j)).plusDays(1).toString();
                i = j + 1;
                if (out.compareTo(from) < 0 || in.compareTo(to) > 0) continue;
                any = true;
                rows.get(r).put(u.getString("uid") + "_" + run, new JSONObject().put("checkIn", in).put("checkOut", out)
                        .put("status", b.getString("status")).put("bookingsId", b.getString("id"))
                        .put("firstNames", u.getString("first")).put("lastNames", u.getString("last"))
                        .put("channelName", b.getString("channel")).put("id", u.getString("uid")).put("SubField", "0")
                        .put("bookingsSubfield", sub));
            }
        }
        return ok(any ? "Reservations." : "No reservation found.").put("data", any ? new JSONArray(rows) : new JSONArray());
    }

    /** The dates from "from" to "to" inclusive, at most 400 of them. */
    static List<String> dates(LocalDate from, LocalDate to) {
        List<String> out = new ArrayList<>();
        for (LocalDate d = from; !d.isAfter(to) && out.size() < 400; d = d.plusDays(1)) out.add(d.toString());
        return out;
    }

    static JSONObject calendar(JSONObject q, AppServer.Session s) throws Exception {
        if (!s.can("viewRooms")) return fail("You are not authorized to access room availability.");
        Store st = AppServer.store;
        String room = q.optString("roomId");
        LocalDate from = AppServer.date(q.optString("startdate")), to = AppServer.date(q.optString("endDate"));
        if (st.roomType(room) == null || from == null) return fail("Room type or start date not found.");
        JSONArray rooms = new JSONArray();
        for (JSONObject rt : st.roomTypes) {
            String id = rt.getString("id");
            if (!id.equals(room) && !rt.optString("parent").equals(room)) continue;
            JSONObject days = new JSONObject();
            for (String d : dates(from, to == null ? from.plusDays(41) : to))
                days.put(d, new JSONObject(st.day(id, d), CALENDAR_FIELDS).put("avail", st.avail(id, d)));
            rooms.put(new JSONObject().put(id, days));
        }
        return ok("Availability.").put("data", new JSONObject().put("rooms", rooms)
                .put("PermissionsForUser", new JSONObject().put("isEditAllowed", s.can("editRooms") ? "Y" : "N")));
    }

    static JSONObject values(JSONObject q, AppServer.Session s) throws Exception {
        if (!s.can("viewRooms")) return fail("You are not authorized to access room availability.");
        Store st = AppServer.store;
        String room = q.optString("roomId");
        JSONObject rt = st.roomType(room);
        LocalDate from = AppServer.date(q.optString("checkIn")), to = AppServer.date(q.optString("checkOut"));
        if (rt == null || from == null) return fail("Room type or dates not found.");
        JSONObject p = st.property(rt.getString("property")), days = new JSONObject();
        int total = st.roomType(st.base(room)).optInt("units");
        for (String d : dates(from, to == null || to.isBefore(from) ? from : to))
            days.put(d, new JSONObject(st.day(room, d), VALUE_FIELDS).put("avail", st.avail(room, d)).put("totalRooms", total)
                    .put("minimumRate", rt.getInt("minimumRate")));
        String edit = s.can("editRooms") ? "Y" : "N";
        JSONObject deals = new JSONObject().put("_" + room, days)
                .put("AllowEditInv", rt.getString("packageId").equals("0") ? edit : "N").put("AllowEditRate", edit)
                .put("AllowViewInv", "Y").put("AllowViewRate", "Y")
                .put("propertyPermission", new JSONObject().put("dripFeed", p.optString("dripFeed", "Y"))
                        .put("isDynamic", p.optString("isDynamic", "Y")).put("BEDiscount", p.optString("BEDiscount", "Y")));
        return ok("Room values.").put("data", new JSONObject().put("dealsdata", deals).put("currency", p.getString("currency"))
                .put("currencyId", p.optString("currencyId")).put("maxGuest", rt.getInt("maxGuest"))
                .put("collectCC", p.optString("collectCC", "Y")).put("paymentviacc", p.optString("paymentviacc", "Y")));
    }

    /** Checks every changed value of every date first, then writes them all; nothing is written if one is refused. */
    static JSONObject update(JSONObject q, AppServer.Session s) throws Exception {
        if (!s.can("editRooms")) return fail("You are not authorized to access this action.");
        Store st = AppServer.store;
        String room = q.optString("roomId");
        JSONObject rt = st.roomType(room), all = q.optJSONObject("data") == null ? null : q.getJSONObject("data").optJSONObject(room);
        if (rt == null || !rt.getString("property").equals(q.optString("propertyId")) || all == null || all.length() == 0)
            return fail("Nothing to update.");
        String base = st.base(room);
        int total = st.roomType(base).optInt("units"), minRate = rt.getInt("minimumRate");
        List<Object[]> writes = new ArrayList<>();
        for (Iterator<String> ds = all.keys(); ds.hasNext(); ) {
            String date = ds.next();
            JSONObject change = all.getJSONObject(date), merged = new JSONObject(st.day(room, date).toString());
            if (AppServer.date(date) == null) return fail("Invalid date " + date + ".");
            for (Iterator<String> ks = change.keys(); ks.hasNext(); ) {
                String key = ks.next(), v = change.getString(key).trim();
                if (v.isEmpty()) continue;
                int n = (int) AppServer.number(v);
                String on = " on " + show(date) + ".";
                switch (key) {
                    case "avail":
                        if (!base.equals(room)) return fail("Availability of a linked room follows its master room.");
                        int free = total - st.occupied(base, date);
                        if (n < 0 || n > free) return fail("More than " + free + " rooms are not allowed for " + rt.getString("name") + on);
                        merged.put(key, n + st.occupied(base, date));
                        break;
                    case "dripfeed":
                    case "stopsellLimit":
                        if (n < 0 || n > total) return fail("More than " + total + " rooms are not allowed for " + rt.getString("name") + on);
                        merged.put(key, n);
                        break;
                    case "rate":
                    case "BEDiscount":
                        if (n < minRate || n > 9999999) return fail("Minimum allowed Rate is " + minRate + on);
                        merged.put(key, n);
                        break;
                    case "minStay":
                    case "maxStay":
                        if (n < 0 || n > 998) return fail(key + " must be from 0 to 998" + on);
                        merged.put(key, n);
                        break;
                    case "stopSell":
                    case "closeForArrival":
                    case "closeForDeparture":
                    case "choice":
                        String yn = key.equals("choice") && v.equals("Y") ? "M" : v;
                        if (!yn.equals("N") && !yn.equals(key.equals("choice") ? "M" : "Y")) return fail("Invalid value for " + key + on);
                        merged.put(key, yn);
                        break;
                    default:
                        return fail("Unknown field " + key + ".");
                }
            }
            if (merged.getInt("maxStay") > 0 && merged.getInt("minStay") > merged.getInt("maxStay"))
                return fail("Min Stay cannot be more than Max Stay on " + show(date) + ".");
            writes.add(new Object[] {date, merged});
        }
        for (Object[] w : writes) {
            JSONObject day = st.day(room, (String) w[0]), merged = (JSONObject) w[1];
            for (Iterator<String> ks = merged.keys(); ks.hasNext(); ) {
                String key = ks.next();
                day.put(key, merged.get(key));
            }
        }
        return ok(rt.getString("name") + " updated for " + writes.size() + (writes.size() == 1 ? " date." : " dates."));
    }
}
