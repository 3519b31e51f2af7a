// Stand-in for the app's server: sign-in actions (login, forgotpassword, pin, changepassword).
package appserver;

import static appserver.AppServer.fail;
import static appserver.AppServer.ok;

import java.util.Collections;
import java.util.List;
import org.json.JSONObject;

final class Auth {
    static final String PASSWORD_RULE = "^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z])(?=.*[@#$%^&+=])(?=\\S+$).{8,16}$";

    /** The properties a property id opens for a user: all of theirs for the group id, else that one; null if none. */
    static List<String> opens(JSONObject user, String propertyId) {
        List<String> mine = AppServer.list(user.optString("properties"));
        if (propertyId.equals(AppServer.store.group.optString("id"))) return mine;
        return mine.contains(propertyId) ? Collections.singletonList(propertyId) : null;
    }

    static JSONObject login(JSONObject q) throws Exception {
        Store st = AppServer.store;
        JSONObject u = st.user(q.optString("email").trim());
        if (u == null || !u.getString("password").equals(q.optString("password")))
            return fail("Invalid email or password.");
        String pid = q.optString("propertyId").trim();
        List<String> props = opens(u, pid);
        if (props == null) return fail("Invalid Property ID.");
        AppServer.Session s = new AppServer.Session(u, pid.equals(st.group.getString("id")), props);
        JSONObject data = new JSONObject()
                .put("token", AppServer.newToken(s))
                .put("user_type", u.getString("type"))
                .put("isGroupProperty", String.valueOf(s.group()))
                .put("groupPropertyDetail", new JSONObject().put("group_property_id", st.group.getString("id"))
                        .put("group_property", st.group.getString("name")))
                .put("arryProperties", st.propertyList(props))
                .put("user_details", new JSONObject().put("id", u.getString("id")).put("name", u.getString("name"))
                        .put("email", u.getString("email")))
                .put("pin", String.valueOf(!u.optString("pin").isEmpty()));
        return ok("Login successful.").put("data", data);
    }

    static JSONObject forgotPassword(JSONObject q) throws Exception {
        JSONObject u = AppServer.store.user(q.optString("email").trim());
        if (u == null || opens(u, q.optString("propertyId").trim()) == null) return fail("Invalid Property ID or email.");
        return ok("A link to reset your password has been sent to " + u.getString("email") + ".");
    }

    static JSONObject pin(JSONObject q, AppServer.Session s) throws Exception {
        JSONObject u = s.user();
        String pin = q.optString("pin"), old = u.optString("pin");
        switch (q.optString("operation")) {
            case "CHECK":
                if (old.isEmpty() || !old.equals(pin)) return fail("invalid pin.");
                return ok("PIN verified.").put("propertyDate", AppServer.store.today.toString())
                        .put("arryProperties", AppServer.store.propertyList(s.props()))
                        .put("userdetails", new JSONObject().put("Name", u.getString("name")))
                        .put("password_expire", u.optBoolean("passwordExpired"));
            case "SET":
            case "UPDATE":
                if (!pin.matches("\\d{4}")) return fail("PIN must be 4 digits.");
                if (pin.equals(old)) return fail("New PIN must be different from the old PIN.");
                u.put("pin", pin);
                if (q.optString("operation").equals("UPDATE")) return ok("PIN updated successfully.");
                return ok("PIN created successfully.").put("propertyDate", AppServer.store.today.toString())
                        .put("password_expire", u.optBoolean("passwordExpired"));
            case "DELETE":
                u.put("pin", "");
                AppServer.tokens.remove(q.optString("token"));
                return ok("PIN deleted. Please login again.");
            default:
                return fail("Unknown PIN operation.");
        }
    }

    static JSONObject changePassword(JSONObject q, AppServer.Session s) throws Exception {
        JSONObject u = s.user();
        String newPassword = q.optString("newpassword");
        if (!u.getString("password").equals(q.optString("oldpassword"))) return fail("Old password is incorrect.");
        if (!newPassword.matches(PASSWORD_RULE))
            return fail("Password must be 8-16 characters with a digit, a lower and an upper case letter and one of @#$%^&+=.");
        if (!newPassword.equals(q.optString("confirmpassword"))) return fail("New password and confirm password do not match.");
        if (newPassword.equals(u.getString("password"))) return fail("New password must be different from the old password.");
        u.put("password", newPassword);
        AppServer.dropTokens(u);
        return ok("Your password has been changed. Please login with the new password.");
    }
}
