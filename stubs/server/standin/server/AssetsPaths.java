// Stand-in for the real tracking server's fleet-map endpoints (statuses, places in view, one place).
// The real server also commands vehicles, so it is not rebuilt; these handlers answer from the seed.
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.io.IOException;
import java.util.Locale;

/**
 * Seed: "vehicleStatuses" and "trackerUserStatuses" [{id, name, color}], "places" [{id, name, type,
 * lat, lon, radius, contact?, use_as_address?, group_id?, vertices?, custom_fields?}]. The assets
 * themselves ("assets", answered by /ajax/fsupdate.php) carry vs = a status id, gi = a fleet id of
 * preferences.fleets [{id, name, color}].
 */
final class AssetsPaths {
    private AssetsPaths() { }

    static void install(StandInServer s) {
        s.route("/ajax/status.php", AssetsPaths::status);
        s.route("/ajax/refpoints.php", AssetsPaths::refPoints);
        s.route("/api/poi/", AssetsPaths::poi);
    }

    /** l=1: the statuses a vehicle (type=vehicle, or a vehId) or a tracked user (type=user) can be given; else one asset's status. */
    private static void status(Call c) throws IOException {
        if ("1".equals(c.param("l"))) {
            c.ok(c.state.list("user".equals(c.param("type")) ? "trackerUserStatuses" : "vehicleStatuses"));
        } else {
            ProfilePaths.status(c);
        }
    }

    /** c=1 with bb=lonSW,latSW,lonNE,latNE: the places inside the box; c=1 with n=text: those whose name has the text. */
    static void refPoints(Call c) throws IOException {
        if (!"1".equals(c.param("c"))) {
            c.fail(404, "Not found");
            return;
        }
        String box = c.param("bb");
        String name = c.param("n");
        JsonArray found = new JsonArray();
        for (JsonElement e : c.state.list("places")) {
            JsonObject p = e.getAsJsonObject();
            if (box != null ? inside(p, box) : name != null && Routes.field(p, "name").toLowerCase(Locale.ROOT)
                    .contains(name.toLowerCase(Locale.ROOT))) found.add(p);
        }
        c.ok(found);
    }

    private static boolean inside(JsonObject place, String box) {
        String[] b = box.split(",");
        double lon = place.get("lon").getAsDouble(), lat = place.get("lat").getAsDouble();
        return b.length == 4 && lon >= Double.parseDouble(b[0]) && lat >= Double.parseDouble(b[1])
                && lon <= Double.parseDouble(b[2]) && lat <= Double.parseDouble(b[3]);
    }

    /** /api/poi/<id>: that place. */
    static void poi(Call c) throws IOException {
        JsonObject place = c.state.find("places", "id", c.path.substring("/api/poi/".length()));
        if (place == null) c.fail(404, "Not found"); else c.ok(place);
    }
}
