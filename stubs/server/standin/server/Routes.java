// Stand-in for the real tracking server's endpoints. The real server also commands vehicles, so it is
// not rebuilt; these handlers answer the paths the app calls, in the JSON shape its parsers read.
package standin.server;

import com.google.gson.JsonObject;
import java.io.IOException;

/** The handlers, one per path. ProfilePaths and TicketsPaths add theirs in {@link #install}, the other collections in StandInServer. */
final class Routes {
    private Routes() { }

    static void install(StandInServer s) {
        ProfilePaths.install(s);
        s.openRoute("/login.php", Routes::login);
        s.openRoute("/logout.php", Routes::logout);
        s.route("/ajax/prefs.php", c -> c.ok(c.state.object("preferences")));
        s.openRoute("/ajax/app/versionCheck.php", c -> c.text(200, c.state.text("versionCheck")));
        s.route("/ajax/fsupdate.php", c -> c.ok(c.state.list("assets")));
        TicketsPaths.install(s);
    }

    /** Form fields client, username, password (or token, refresh_token); rememberMe and retcode are not read. */
    private static void login(Call c) throws IOException {
        JsonObject user = null;
        String token = c.param("token");
        if (token != null) {
            user = c.state.find("users", "token", token);
        } else {
            for (var e : c.state.list("users")) {
                JsonObject u = e.getAsJsonObject();
                if (field(u, "client").equals(c.param("client")) && field(u, "username").equals(c.param("username"))
                        && field(u, "password").equals(c.param("password"))) user = u;
            }
        }
        if (user == null) {
            c.fail(401, "Wrong credentials");
        } else if (user.has("blocked") && user.get("blocked").getAsBoolean()) {
            c.fail(403, "Client Blocked");
        } else {
            c.header("Set-Cookie", StandInServer.SESSION_COOKIE + "=" + c.server.newSession(user) + "; path=/; HttpOnly");
            c.ok();
        }
    }

    private static void logout(Call c) throws IOException {
        c.server.endSession(c.cookie(StandInServer.SESSION_COOKIE));
        c.header("Set-Cookie", StandInServer.SESSION_COOKIE + "=deleted; path=/; Max-Age=0");
        c.ok();
    }

    static String field(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }
}
