// Stand-in for the app's HTTP server (the real one can't be had): POST /api on 127.0.0.1:18080, dispatch on "action".
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import org.json.JSONException;
import org.json.JSONObject;

public final class AppServer {
    static HttpServer http;
    static Store store;
    static final Map<String, Session> tokens = new HashMap<>();

    /** A signed-in user: the properties the login opened (several for a group login) and the user's rights. */
    record Session(JSONObject user, boolean group, List<String> props) {
        boolean can(String right) { return ("," + user.optString("rights") + ",").contains("," + right + ","); }
    }

    /** Starts the server once per JVM; a second call reuses the running one. */
    public static synchronized void start() {
        if (http != null) return;
        store();
        try {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        http.createContext("/api", AppServer::handle);
        http.start();
    }

    /** Reloads the state from the data file and drops every token. */
    public static synchronized void reset() {
        store = Store.load();
        tokens.clear();
    }

    public static synchronized void stop() {
        if (http != null) http.stop(0);
        http = null;
    }

    public static synchronized Store store() {
        if (store == null) store = Store.load();
        return store;
    }

    static void handle(HttpExchange ex) throws IOException {
        String out;
        try {
            out = answer(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).toString();
        } catch (Exception e) {
            System.err.println("appserver: " + e);
            out = "{\"status\":\"false\",\"message\":" + JSONObject.quote("Server error: " + e.getMessage()) + "}";
        }
        byte[] body = out.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    static synchronized JSONObject answer(String body) throws Exception {
        JSONObject q = new JSONObject(body);
        String action = q.optString("action");
        if (action.equals("login")) return Auth.login(q);
        if (action.equals("forgotpassword")) return Auth.forgotPassword(q);
        Session s = tokens.get(q.optString("token"));
        if (s == null) return fail("token does not exist.");
        String prop = q.optString("propertyId");
        if (!prop.isEmpty() && !s.props().contains(prop)) return fail("You are not authorized to access this property.");
        switch (action) {
            case "pin": return Auth.pin(q, s);
            case "logout": tokens.remove(q.optString("token")); return ok("You have been logged out.");
            case "changepassword": return Auth.changePassword(q, s);
            case "bookinglist": return Bookings.list(q, s);
            case "bookingsearchlist": return Bookings.searchOptions(q, s);
            case "stayviewbookinginfo": return Bookings.info(q, s);
            case "cancelbooking": return Bookings.cancelBooking(q, s);
            case "cancelroom": return Bookings.cancelRoom(q, s);
            case "checkguest": return Bookings.checkGuest(q, s);
            case "booking": return Bookings.create(q, s);
            case "roomtype": return Rooms.roomTypes(q);
            case "stayviewreservation": return Rooms.stayView(q, s);
            case "stayviewavailablity": return Rooms.calendar(q, s);
            case "stayviewmangeavailablity": return Rooms.values(q, s);
            case "updateavailablity": return Rooms.update(q, s);
            default: return fail("Unknown action " + action + ".");
        }
    }

    static String newToken(Session s) {
        String t = UUID.randomUUID().toString().replace("-", "");
        tokens.put(t, s);
        return t;
    }

    static void dropTokens(JSONObject user) {
        tokens.values().removeIf(s -> s.user() == user);
    }

    static JSONObject ok(String message) throws JSONException {
        return new JSONObject().put("status", "true").put("message", message);
    }

    static JSONObject fail(String message) throws JSONException {
        return new JSONObject().put("status", "false").put("message", message);
    }

    static List<String> list(String commaList) {
        return Arrays.asList(commaList.split(","));
    }

    /** Dates as the app sends them: "yyyy-MM-dd", "dd-MMM-yyyy" or "dd MMM yyyy"; null when empty or unreadable. */
    static LocalDate date(String text) {
        for (String p : new String[] {"yyyy-MM-dd", "dd-MMM-yyyy", "dd MMM yyyy"})
            try {
                return LocalDate.parse(text.trim(), DateTimeFormatter.ofPattern(p, Locale.US));
            } catch (Exception e) {
                // next form
            }
        return null;
    }

    static String show(String isoDate) {
        return LocalDate.parse(isoDate).format(DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.US));
    }

    static String money(double v) {
        return String.format(Locale.US, "%.2f", v);
    }

    /** A number typed in the app ("1,234.50", "USD 360.00"); -1 when there is none. */
    static double number(String text) {
        try {
            return Double.parseDouble(text.replaceAll("[^0-9.\\-]", ""));
        } catch (Exception e) {
            return -1;
        }
    }
}
