// Stand-in for the real tracking server's user-profile and push-registration endpoints. The real
// server also commands vehicles, so it is not rebuilt; these handlers answer the signed-in user's
// profile, keep an uploaded profile photo in memory and serve it, and keep push registrations.
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.io.IOException;
import java.util.Base64;

/**
 * Seed: the profile fields of each "users" entry: id, clientId, firstName, lastName, username, email,
 * phone, mobile, name, pictureUrl (all optional). Push registrations land in "pushRegistrations"
 * [{client, user, player_id}]; uploaded photos in "userPhotos" {name: base64}.
 */
final class UsersPaths {
    static final String PICTURES = "/images/attribs/user/";
    private static final String[] PROFILE = {
        "id", "clientId", "firstName", "lastName", "username", "email", "phone", "mobile", "name", "pictureUrl"
    };

    private UsersPaths() { }

    static void install(StandInServer s) {
        s.route("/ajax/user.php", UsersPaths::user);
        s.openRoute(PICTURES, UsersPaths::picture);
        s.openRoute("/ajax/notifications.php", UsersPaths::notifications);
    }

    /**
     * GET: the session's user, {"success":true,"data":{profile}}. POST update=1 with the form field
     * picture (base64 image): stores it as the user's new photo, {"success":true,"picture":url}.
     */
    private static void user(Call c) throws IOException {
        JsonObject user = c.user;
        if ("1".equals(c.param("update"))) {
            byte[] image;
            try {
                image = Base64.getMimeDecoder().decode(String.valueOf(c.param("picture")));
            } catch (IllegalArgumentException e) {
                image = new byte[0];
            }
            if (image.length == 0) {
                c.fail(400, "No picture");
                return;
            }
            JsonObject stored = c.state.object("userPhotos");
            // a new name for each upload, so a client that caches by address loads the new photo
            String name = "picture_" + Routes.field(user, "id") + "_" + (stored.size() + 1) + ".png";
            stored.addProperty(name, Base64.getEncoder().encodeToString(image));
            String url = "https://" + c.server.address() + PICTURES + name;
            user.addProperty("pictureUrl", url);
            JsonObject o = new JsonObject();
            o.addProperty("success", true);
            o.addProperty("picture", url);
            c.json(200, o);
            return;
        }
        JsonObject profile = new JsonObject();
        for (String key : PROFILE) {
            if (user.has(key)) profile.add(key, user.get(key));
        }
        c.ok(profile);
    }

    private static void picture(Call c) throws IOException {
        String image = Routes.field(c.state.object("userPhotos"), c.path.substring(PICTURES.length()));
        if (image.isEmpty()) {
            c.fail(404, "Not found");
        } else {
            c.send(200, "image/png", Base64.getDecoder().decode(image));
        }
    }

    /** cmd=register|unregister with client, user and player_id: adds or removes that registration. */
    private static void notifications(Call c) throws IOException {
        JsonArray registrations = c.state.list("pushRegistrations");
        for (int i = registrations.size() - 1; i >= 0; i--) {
            if (Routes.field(registrations.get(i).getAsJsonObject(), "player_id").equals(c.param("player_id"))) {
                registrations.remove(i);
            }
        }
        if ("register".equals(c.param("cmd"))) {
            JsonObject r = new JsonObject();
            r.addProperty("client", c.param("client"));
            r.addProperty("user", c.param("user"));
            r.addProperty("player_id", c.param("player_id"));
            registrations.add(r);
        }
        c.ok();
    }
}
