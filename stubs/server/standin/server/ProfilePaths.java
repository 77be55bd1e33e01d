// Stand-in for the real tracking server's asset-profile endpoints. The real server also commands
// vehicles, so it is not rebuilt; these handlers answer from the seed: an asset's status and picture,
// its trips, their points and its stops, and the commands it takes, sends (kept in its history).
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

/**
 * Seed: "assetStatus" [{vehicle_id, picture, driver}], "assetPictures" {"<picture id without ;n>": "<base64
 * image>"}, "trips" [{id, vehicle_id, driver_id, start_place, end_place, start, end, distance, duration,
 * fuel, type}], "tripPoints" [{id, trip_id, epoch, reason_id, reason, place, alert?}], "stops" [{vehicle_id,
 * vehicle_name, trip_id, trip_point_id, epoch, duration, place}], "commands" [{name, description}] (every
 * vehicle takes them), "commandParams" [{command, name, value, min, max}], "commandHistory" [{vehicle_id,
 * description, user, queued, sent, claimed}]. Times are epoch seconds.
 */
final class ProfilePaths {
    private static final String PICTURES = "/images/attribs/vehicle/";

    private ProfilePaths() { }

    static void install(StandInServer s) {
        s.route("/ajax/trips.php", c -> c.ok(latest(c, "trips", "start",
                c.param("vehId") != null ? is("vehicle_id", c.param("vehId")) : is("driver_id", c.param("driverId")))));
        s.route("/ajax/stops.php", c -> c.ok(latest(c, "stops", "epoch", is("vehicle_id", c.param("vehId")))));
        s.route("/ajax/trip.php", c -> {
            JsonObject trip = c.state.find("trips", "id", c.param("tid"));
            if (trip == null) c.fail(404, "Not found"); else c.ok(trip);
        });
        s.route("/ajax/tripPoints.php", c -> c.ok(where(c.state.list("tripPoints"), is("trip_id", c.param("tripId")))));
        s.route("/ajax/cmdList.php", c -> c.ok(c.state.list("commands")));
        s.route("/ajax/cmdParams.php", c -> c.ok(where(c.state.list("commandParams"), is("command", c.param("cmdName")))));
        s.route("/ajax/cmdSend.php", ProfilePaths::send);
        s.route("/ajax/cmdHist.php", c -> c.ok(latest(c, "commandHistory", "queued", is("vehicle_id", c.param("vehId")))));
        s.route("/ajax/vehicles.php", ProfilePaths::update);
        s.openRoute(PICTURES, ProfilePaths::picture);
    }

    /** /ajax/status.php?vehId=: that asset's status ({} when the seed has none), with the driver "drivers" gives it. */
    static void status(Call c) throws IOException {
        JsonObject status = c.state.find("assetStatus", "vehicle_id", c.param("vehId"));
        status = status == null ? new JsonObject() : status.deepCopy();
        JsonObject driver = c.state.find("drivers", "vehicle_id", c.param("vehId"));
        if (driver != null) status.add("driver", driver.get("name"));
        c.ok(status);
    }

    private static Predicate<JsonObject> is(String key, String value) {
        return o -> Routes.field(o, key).equals(value);
    }

    private static JsonArray where(JsonArray list, Predicate<JsonObject> keep) {
        JsonArray found = new JsonArray();
        for (JsonElement e : list) if (keep.test(e.getAsJsonObject())) found.add(e);
        return found;
    }

    /** The matching items, newest (by the time key) first, at most pLen of them. */
    private static JsonArray latest(Call c, String list, String timeKey, Predicate<JsonObject> keep) {
        List<JsonElement> items = new ArrayList<>(where(c.state.list(list), keep).asList());
        items.sort(Comparator.comparingLong((JsonElement e) -> e.getAsJsonObject().get(timeKey).getAsLong()).reversed());
        JsonArray page = new JsonArray();
        int max = c.param("pLen") == null ? items.size() : Integer.parseInt(c.param("pLen"));
        items.stream().limit(max).forEach(page::add);
        return page;
    }

    /** vehId, cmdName and the command's parameters, each within its range: queued in the vehicle's history. */
    private static void send(Call c) throws IOException {
        JsonObject command = c.state.find("commands", "name", c.param("cmdName"));
        if (command == null || c.state.find("assets", "id", c.param("vehId")) == null) {
            c.fail(404, "Not found");
            return;
        }
        for (JsonElement e : where(c.state.list("commandParams"), is("command", c.param("cmdName")))) {
            JsonObject p = e.getAsJsonObject();
            String value = c.param(Routes.field(p, "name"));
            if (value == null) continue;
            long v = Long.parseLong(value);
            if (v < p.get("min").getAsLong() || v > p.get("max").getAsLong()) {
                c.fail(400, "Value out of range: " + Routes.field(p, "name"));
                return;
            }
        }
        JsonObject sent = new JsonObject();
        sent.addProperty("vehicle_id", Long.parseLong(c.param("vehId")));
        sent.add("description", command.get("description"));
        sent.addProperty("user", Routes.field(c.user, "username"));
        sent.addProperty("queued", System.currentTimeMillis() / 1000);
        sent.addProperty("sent", 0);
        sent.addProperty("claimed", false);
        c.state.list("commandHistory").add(sent);
        c.ok();
    }

    /** update=1&id= with form fields description and picture (base64, an image): the asset's name and picture. */
    private static void update(Call c) throws IOException {
        JsonObject asset = c.state.find("assets", "id", c.param("id"));
        if (!"1".equals(c.param("update")) || asset == null) {
            c.fail(404, "Not found");
            return;
        }
        if (c.form.containsKey("description")) asset.addProperty("de", c.form.get("description"));
        JsonObject answer = new JsonObject();
        answer.addProperty("success", true);
        String picture = c.form.get("picture");
        if (picture != null) {
            if (!isImage(Base64.getDecoder().decode(picture))) {
                c.fail(200, "The file is not an image");
                return;
            }
            String id = "v" + c.param("id") + "_" + System.currentTimeMillis();
            c.state.object("assetPictures").addProperty(id, picture);
            JsonObject status = c.state.find("assetStatus", "vehicle_id", c.param("id"));
            if (status == null) {
                status = new JsonObject();
                status.addProperty("vehicle_id", asset.get("id").getAsLong());
                c.state.list("assetStatus").add(status);
            }
            status.addProperty("picture", id + ";2");
            answer.addProperty("picture", id + ";2");
        }
        c.json(200, answer);
    }

    /** PNG, JPEG or GIF, by the file's first bytes. */
    private static boolean isImage(byte[] b) {
        return b.length > 3 && ((b[0] == (byte) 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G')
                || (b[0] == (byte) 0xFF && b[1] == (byte) 0xD8) || (b[0] == 'G' && b[1] == 'I' && b[2] == 'F'));
    }

    /** picture_<id>[_thumb].<png|jpg|gif>: the stored image. */
    private static void picture(Call c) throws IOException {
        String name = c.path.substring(PICTURES.length());
        int dot = name.lastIndexOf('.');
        String id = (dot < 0 ? name : name.substring(0, dot)).replaceFirst("^picture_", "").replaceFirst("_thumb$", "");
        JsonElement data = c.state.object("assetPictures").get(id);
        if (!name.startsWith("picture_") || data == null) {
            c.fail(404, "Not found");
            return;
        }
        String ext = dot < 0 ? "jpg" : name.substring(dot + 1);
        c.send(200, "image/" + ("jpg".equals(ext) ? "jpeg" : ext), Base64.getDecoder().decode(data.getAsString()));
    }
}
