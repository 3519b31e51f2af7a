// Stand-in for the app's server: reservations and bookings (list, search options, detail, cancel, check in/out, new booking).
package appserver;

import static appserver.AppServer.fail;
import static appserver.AppServer.money;
import static appserver.AppServer.ok;
import static appserver.AppServer.show;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONObject;

final class Bookings {
    static final String NO_RIGHT = "You are not authorized to access reservations.";
    static final String[][] STATUSES = {{"C", "Confirmed"}, {"M", "Modified"}, {"D", "Cancelled"}, {"P", "Pending"},
            {"R", "Request"}, {"CA", "Trns. Declined"}};
    static final String[][] SEARCH_BY = {{"bookingdate", "Booking Date"}, {"bookingno", "Booking Reference No"},
            {"arrivaldate", "Arrival Date"}, {"departuredate", "Departure Date"}, {"guestname", "Guest Name"},
            {"bookingstatus", "Booking Status"}, {"unmappedroom", "Unmapped Room"}, {"promocode", "Promo Code"}};

    static JSONObject list(JSONObject q, AppServer.Session s) throws Exception {
        if (!s.can("viewBookings")) return fail(NO_RIGHT);
        Store st = AppServer.store;
        boolean search = q.optString("checkbuttonclick").equals("btnsearch");
        String by = q.optString("searchBy"), ref = q.optString("bookingsId").trim(), source = q.optString("source");
        String guest = q.optString("guestName").trim().toLowerCase(), promo = q.optString("promocode"), status = q.optString("status");
        LocalDate from = AppServer.date(q.optString("fromDate")), to = AppServer.date(q.optString("toDate"));
        List<String> rooms = q.optString("roomtypes").isEmpty() ? null : AppServer.list(q.optString("roomtypes"));
        List<JSONObject> hits = new ArrayList<>();
        for (JSONObject b : st.bookings) {
            if (!b.getString("property").equals(q.optString("propertyId"))) continue;
            if (search) {
                String date = by.equals("bookingdate") ? b.getString("created").substring(0, 10)
                        : by.equals("arrivaldate") ? st.checkInOf(b) : by.equals("departuredate") ? st.checkOutOf(b) : null;
                if (date != null && (from != null && date.compareTo(from.toString()) < 0 || to != null && date.compareTo(to.toString()) > 0))
                    continue;
                if (!ref.isEmpty() && !ref.equalsIgnoreCase(b.getString("id")) && !ref.equalsIgnoreCase(b.optString("channelRef")))
                    continue;
                if (!guest.isEmpty() && !guestNames(st, b).contains(guest)) continue;
                if (!source.isEmpty() && !source.equals("All") && !source.equalsIgnoreCase(b.getString("channel"))) continue;
                if (!promo.isEmpty() && !promo.equalsIgnoreCase(b.optString("promo"))) continue;
                if (!status.isEmpty() && !status.equals(b.getString("status"))) continue;
                if (by.equals("unmappedroom") && !b.optBoolean("unmapped")) continue;
                if (rooms != null && st.units(b).stream().noneMatch(u -> rooms.contains(st.base(u.optString("room"))))) continue;
            }
            hits.add(b);
        }
        hits.sort((a, b) -> (b.optString("created") + b.optString("id")).compareTo(a.optString("created") + a.optString("id")));
        int page = Math.max(1, q.optInt("PageNo", 1)), size = Math.max(1, q.optInt("page_size", 20));
        JSONArray rows = new JSONArray();
        for (int i = (page - 1) * size; i < Math.min(page * size, hits.size()); i++) rows.put(row(st, hits.get(i)));
        return ok("Bookings found: " + hits.size() + ".").put("data", new JSONObject().put("pageNo", String.valueOf(page))
                .put("totalRecords", hits.size()).put("bookings", rows));
    }

    static String guestNames(Store st, JSONObject b) {
        StringBuilder names = new StringBuilder(b.optString("first") + " " + b.optString("last"));
        for (JSONObject u : st.units(b)) names.append('|').append(u.optString("first")).append(' ').append(u.optString("last"));
        return names.toString().toLowerCase();
    }

    static JSONObject row(Store st, JSONObject b) throws Exception {
        LocalDateTime created = LocalDateTime.parse(b.getString("created").replace(' ', 'T'));
        return new JSONObject().put("bookingsId", b.getString("id")).put("status", b.getString("status"))
                .put("firstName", b.getString("first")).put("lastName", b.getString("last"))
                .put("totalsrooms", st.units(b).size()).put("checkIn", st.checkInOf(b)).put("checkOut", st.checkOutOf(b))
                .put("groupBookingId", b.optString("group").isEmpty() ? JSONObject.NULL : b.getString("group"))
                .put("channelName", b.getString("channel"))
                .put("createDate1", created.format(DateTimeFormatter.ofPattern("dd-MMM-yyyy hh:mm a", Locale.US)));
    }

    static JSONObject searchOptions(JSONObject q, AppServer.Session s) throws Exception {
        if (!s.can("viewBookings")) return fail(NO_RIGHT);
        Store st = AppServer.store;
        JSONArray channels = new JSONArray(), rooms = new JSONArray(), statuses = new JSONArray(), promos = new JSONArray(),
                searchBy = new JSONArray();
        for (JSONObject c : st.channels) channels.put(new JSONObject().put(String.valueOf(channels.length() + 1), c.getString("name")));
        for (JSONObject rt : st.roomTypes)
            if (rt.getString("property").equals(q.optString("propertyId")) && rt.getString("packageId").equals("0"))
                rooms.put(new JSONObject().put(rt.getString("id"), rt.getString("name")));
        for (String[] p : STATUSES) statuses.put(new JSONObject().put(p[0], p[1]));
        for (java.util.Iterator<String> k = st.promoCodes.keys(); k.hasNext(); ) {
            String code = k.next();
            promos.put(new JSONObject().put(code, st.promoCodes.getString(code)));
        }
        for (String[] p : SEARCH_BY) searchBy.put(new JSONObject().put(p[0], p[1]));
        return ok("Search options.").put("data", new JSONObject().put("channellist", channels).put("Roomtypelist", rooms)
                .put("BookingsStatus", statuses).put("Promocode", promos).put("SearchBy", searchBy));
    }

    /** The booking named by bookingsId in the request's property, or null. */
    static JSONObject find(JSONObject q) {
        JSONObject b = AppServer.store.booking(q.optString("bookingsId"));
        return b != null && b.optString("property").equals(q.optString("propertyId")) ? b : null;
    }

    static JSONObject info(JSONObject q, AppServer.Session s) throws Exception {
        Store st = AppServer.store;
        JSONObject b = find(q), d = new JSONObject();
        if (b == null) return ok("Booking not found.").put("data", d);
        d.put("userpermission", new JSONObject().put("isViewAllowed", s.can("viewBookings") ? "Y" : "N")
                .put("isEditAllowed", s.can("editBookings") ? "Y" : "N"));
        JSONObject rooms = new JSONObject(), addons = new JSONObject(), taxes = new JSONObject();
        d.put("bookroomtypeInfo", rooms);
        if (!s.can("viewBookings")) return ok(NO_RIGHT).put("data", d);
        JSONObject p = st.property(b.getString("property")), channel = findChannel(st, b.getString("channel"));
        double pct = p.optDouble("taxPercent", 0), amount = 0, tax = 0;
        boolean inclusive = p.optBoolean("taxInclusive");
        StringBuilder in = new StringBuilder(), out = new StringBuilder();
        for (JSONObject u : st.units(b)) {
            List<String> nights = Store.nights(u);
            JSONObject total = new JSONObject(), adult = new JSONObject(), child = new JSONObject();
            JSONArray baseRate = new JSONArray(), addonRows = new JSONArray();
            double roomTotal = 0, addonTotal = 0;
            for (String n : nights) {
                double v = u.getJSONObject("stay").getDouble(n);
                roomTotal += v;
                total.put(n, money(v));
                adult.put(n, money(u.optDouble("adultRate", 0)));
                child.put(n, money(u.optDouble("childRate", 0)));
                baseRate.put(money(v));
            }
            JSONArray us = u.optJSONArray("addons");
            for (int i = 0; us != null && i < us.length(); i++) {
                JSONObject a = us.getJSONObject(i);
                double price = a.getDouble("price") * a.getInt("persons") * nights.size();
                addonTotal += price;
                addonRows.put(new JSONObject().put("Name", a.getString("name")).put("Priceperunit", money(a.getDouble("price")))
                        .put("Persons", String.valueOf(a.getInt("persons"))).put("Nights", String.valueOf(nights.size()))
                        .put("Price", money(price)));
            }
            double sum = roomTotal + addonTotal, t = inclusive ? sum - sum / (1 + pct / 100) : sum * pct / 100;
            amount += sum;
            tax += t;
            String uid = u.getString("uid"), key = st.base(u.getString("room"));
            addons.put(uid, addonRows);
            taxes.put(uid, new JSONArray().put(new JSONObject().put("name", p.optString("taxName") + " " + (int) pct + "%")
                    .put("value", Math.round(t * 100) / 100.0)));
            if (u.optBoolean("in")) in.append("::").append(uid).append(":0");
            if (u.optBoolean("out")) out.append("::").append(uid).append(":0");
            if (!rooms.has(key)) rooms.put(key, new JSONArray());
            rooms.getJSONArray(key).put(new JSONObject().put("id", uid).put("roomId", u.getString("room"))
                    .put("roompackageName", u.getString("pkg")).put("noofNights", String.valueOf(nights.size())).put("rooms", 1)
                    .put("checkIn", Store.checkIn(u)).put("checkOut", Store.checkOut(u))
                    .put("firstNames", new JSONArray().put(u.getString("first"))).put("lastNames", new JSONArray().put(u.getString("last")))
                    .put("adults", new JSONArray().put(u.optInt("adults", 1))).put("children", new JSONArray().put(u.optInt("children")))
                    .put("rowtotalarray", new JSONArray().put(total)).put("finalroomwisetotal", new JSONArray().put(money(roomTotal)))
                    .put("adultratearray", new JSONArray().put(adult)).put("childratearray", new JSONArray().put(child))
                    .put("baseRate", baseRate));
        }
        double grand = inclusive ? amount : amount + tax, deposit = b.optDouble("deposit", 0);
        JSONObject fields = new JSONObject().put("37", new JSONObject().put("Addons", addons).put("TaxComponent", taxes)
                .put("Commissionamount", money(grand * channel.optDouble("commission", 0) / 100)).toString());
        if (in.length() > 0) fields.put("9", in + "::");
        if (out.length() > 0) fields.put("10", out + "::");
        String infoText = b.optString("info");
        d.put("channelName", b.getString("channel")).put("status", b.getString("status"))
                .put("firstName", b.getString("first")).put("lastName", b.getString("last"))
                .put("email", b.optString("email").isEmpty() ? JSONObject.NULL : b.getString("email"))
                .put("phoneNo", b.optString("phone").isEmpty() ? JSONObject.NULL : b.getString("phone"))
                .put("misalinRefId", b.optString("misalinRef")).put("channelRefId", b.optString("channelRef"))
                .put(infoText.contains("<") ? "Additional_Information_HTML" : "Additional_Information", infoText)
                .put("currencyName", p.getString("currency"))
                .put(inclusive ? "TotalTaxes(Inclusive)" : "TotalTaxes(Exclusive)", Math.round(tax * 100) / 100.0)
                .put("totalwithouttaxamount", money(inclusive ? amount - tax : amount)).put("totaltax", money(tax))
                .put("displaytotal", money(grand)).put("depositAmount", money(deposit))
                .put("payOnArrival", money(Math.max(0, grand - deposit))).put("fieldmastervalue", fields);
        if (!b.optString("group").isEmpty()) d.put("groupBookingId", b.getString("group"));
        return ok("Booking details.").put("data", d);
    }

    static JSONObject findChannel(Store st, String name) {
        for (JSONObject c : st.channels) if (c.optString("name").equalsIgnoreCase(name)) return c;
        return new JSONObject();
    }

    /** The checks every cancel makes; the refusal message, or null when the cancel may go ahead. */
    static String refuseCancel(JSONObject q, AppServer.Session s, JSONObject b) {
        if (b == null) return "Booking not found.";
        if (!s.can("editBookings")) return "You are not authorized to access this action.";
        if (!s.user().optString("password").equals(q.optString("password"))) return "Invalid password.";
        if (b.optString("status").equals("D")) return "This booking is already cancelled.";
        String ch = b.optString("channel").toLowerCase();
        if (!ch.equals("crs") && !ch.equals("website")) return "Only CRS and Website bookings can be cancelled here.";
        return null;
    }

    static JSONObject cancelBooking(JSONObject q, AppServer.Session s) throws Exception {
        JSONObject b = find(q);
        String refusal = refuseCancel(q, s, b);
        if (refusal != null) return fail(refusal);
        for (JSONObject u : AppServer.store.units(b))
            if (u.optBoolean("in") || u.optBoolean("out")) return fail("A booking with a checked in guest cannot be cancelled.");
        b.put("status", "D");
        return ok("Booking " + b.getString("id") + " has been cancelled.");
    }

    static JSONObject unit(Store st, JSONObject b, String uid) {
        for (JSONObject u : st.units(b)) if (u.optString("uid").equals(uid)) return u;
        return null;
    }

    static JSONObject cancelRoom(JSONObject q, AppServer.Session s) throws Exception {
        Store st = AppServer.store;
        JSONObject b = find(q);
        String refusal = refuseCancel(q, s, b), night = q.optString("daydate");
        if (refusal != null) return fail(refusal);
        JSONObject u = unit(st, b, q.optString("bookroomId"));
        if (u == null) return fail("Room not found in this booking.");
        if (u.optBoolean("out")) return fail("The guest has already checked out.");
        if (night.isEmpty()) {
            if (u.optBoolean("in")) return fail("A room cannot be cancelled after check in.");
            if (st.units(b).size() == 1) b.put("status", "D");
            else u.put("cancelled", true);
        } else {
            JSONObject stay = u.getJSONObject("stay");
            if (!stay.has(night)) return fail("That night is not part of this room's stay.");
            if (stay.length() == 1) return fail("A room's only night cannot be cancelled; cancel the room instead.");
            if (u.optBoolean("in") && night.compareTo(st.today.toString()) <= 0)
                return fail("Nights up to today cannot be cancelled after check in.");
            stay.remove(night);
        }
        if (b.getString("status").equals("C")) b.put("status", "M");
        return ok(night.isEmpty() ? "Room " + u.getString("pkg") + " has been cancelled." : "The night of " + show(night) + " has been cancelled.");
    }

    static JSONObject checkGuest(JSONObject q, AppServer.Session s) throws Exception {
        Store st = AppServer.store;
        JSONObject b = find(q);
        if (b == null) return fail("Booking not found.");
        if (!s.can("editBookings")) return fail("You are not authorized to access this action.");
        if (!Store.occupies(b)) return fail("This booking is cancelled.");
        JSONObject u = unit(st, b, q.optString("bookroomId"));
        if (u == null) return fail("Room not found in this booking.");
        String today = st.today.toString(), in = Store.checkIn(u), out = Store.checkOut(u);
        if (q.optString("operation").equals("Check In")) {
            if (u.optBoolean("in")) return fail("The guest is already checked in.");
            if (today.compareTo(in) < 0) return fail("Check In opens on the arrival date, " + show(in) + ".");
            if (today.compareTo(out) > 0) return fail("The stay ended on " + show(out) + ".");
            u.put("in", true);
            return ok("Guest checked in successfully.");
        }
        if (q.optString("operation").equals("Check Out")) {
            if (!u.optBoolean("in")) return fail("The guest is not checked in.");
            if (u.optBoolean("out")) return fail("The guest is already checked out.");
            if (today.compareTo(out) < 0) return fail("Check Out opens on the departure date, " + show(out) + ".");
            u.put("out", true);
            return ok("Guest checked out successfully.");
        }
        return fail("Unknown operation.");
    }

    static JSONObject create(JSONObject q, AppServer.Session s) throws Exception {
        Store st = AppServer.store;
        if (!s.can("editBookings")) return fail("You are not authorized to access this action.");
        String room = q.optString("roomId"), first = q.optString("firstName").trim(), last = q.optString("LastName").trim();
        JSONObject rt = st.roomType(room);
        if (rt == null || !rt.getString("property").equals(q.optString("propertyId"))) return fail("Room type not found.");
        LocalDate in = AppServer.date(q.optString("checkIn")), out = AppServer.date(q.optString("checkOut"));
        if (in == null || out == null || !out.isAfter(in)) return fail("Invalid stay dates.");
        if (in.isBefore(st.today)) return fail("The arrival date is in the past.");
        int rooms = q.optInt("noOfrooms", 0);
        if (rooms < 1) return fail("At least one room is required.");
        if (first.isEmpty() || last.isEmpty()) return fail("Guest first and last name are required.");
        for (LocalDate d = in; d.isBefore(out); d = d.plusDays(1))
            if (st.avail(room, d.toString()) < rooms || st.day(room, d.toString()).optString("stopSell").equals("Y"))
                return fail("Room not available on " + show(d.toString()) + ".");
        double total = AppServer.number(q.optString("Total")), deposit = Math.max(0, AppServer.number(q.optString("depositamount")));
        if (total >= 0 && deposit > total + 0.005) return fail("Deposit amount cannot be more than the total amount.");
        int next = 0;
        for (JSONObject b : st.bookings) next = Math.max(next, (int) AppServer.number(b.getString("id")));
        JSONObject b = new JSONObject().put("id", "MX" + (next + 1)).put("property", rt.getString("property")).put("status", "C")
                .put("channel", "CRS").put("first", first).put("last", last).put("email", q.optString("Email").trim())
                .put("phone", q.optString("phoneNo").trim()).put("deposit", deposit).put("info", q.optString("bookingcomments"))
                .put("payment", q.optString("paymentchoice")).put("country", q.optString("countryId"))
                .put("created", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")));
        JSONArray units = new JSONArray();
        for (int i = 1; i <= rooms; i++) {
            int adults = q.optInt("noOfAdult" + i, 1), children = q.optInt("noOfChildren" + i, 0);
            if (adults < 1 || adults + children > rt.getInt("maxGuest"))
                return fail("Room " + i + ": 1 to " + rt.getInt("maxGuest") + " guests are allowed.");
            JSONObject u = new JSONObject().put("room", room).put("adults", adults).put("children", children)
                    .put("pkg", q.optString("packagename").isEmpty() ? rt.getString("name") : q.optString("packagename"));
            if (!q.optString("firstName" + i).trim().isEmpty()) u.put("first", q.optString("firstName" + i).trim());
            if (!q.optString("LastName" + i).trim().isEmpty()) u.put("last", q.optString("LastName" + i).trim());
            units.put(st.addUnit(b, u, in, (int) (out.toEpochDay() - in.toEpochDay())));
        }
        st.bookings.add(b.put("units", units));
        return ok("Booking " + b.getString("id") + " has been created.").put("bookingsId", b.getString("id"));
    }
}
