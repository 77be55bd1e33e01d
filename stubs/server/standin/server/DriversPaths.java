// Stand-in for the real tracking server's driver endpoints. The real server also commands vehicles, so
// it is not rebuilt; these handlers keep the seed's drivers in memory, list them, give them a vehicle or
// take it back, update them, and serve their pictures.
package standin.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import java.io.IOException;
import java.util.Base64;

/**
 * Seed: "drivers" [{id, name, first_name, last_name, deactivated, vehicle_id, vehicle_description,
 * picture}] and "driverPictures" {"<picture id without ;n>": "<base64 image>"}. A driver's vehicle is
 * one of "assets" (fsupdate items); giving it a driver also sets the asset's "did".
 */
final class DriversPaths {
    private static final String PICTURES = "/images/attribs/driver/";

    private DriversPaths() { }

    static void install(StandInServer s) {
        s.route("/ajax/drivers.php", DriversPaths::drivers);
        s.openRoute(PICTURES, DriversPaths::picture);
    }

    /** l=1 list; s=1&vehId&objId assign; d=1&vehId release; update=1&driver_id (POST form) update. */
    private static void drivers(Call c) throws IOException {
        if ("1".equals(c.param("l"))) {
            c.ok(c.state.list("drivers"));
        } else if ("1".equals(c.param("s"))) {
            JsonObject driver = c.state.find("drivers", "id", c.param("objId"));
            JsonObject asset = c.state.find("assets", "id", c.param("vehId"));
            if (driver == null || asset == null) {
                c.fail(404, "Not found");
                return;
            }
            release(c.state, Routes.field(asset, "id"));
            if (driver.has("vehicle_id") && !driver.get("vehicle_id").isJsonNull()) release(c.state, Routes.field(driver, "vehicle_id"));
            driver.add("vehicle_id", asset.get("id"));
            driver.add("vehicle_description", asset.get("de"));
            asset.add("did", driver.get("id"));
            c.ok();
        } else if ("1".equals(c.param("d"))) {
            release(c.state, c.param("vehId"));
            c.ok();
        } else if ("1".equals(c.param("update"))) {
            update(c);
        } else {
            c.fail(404, "Not found");
        }
    }

    /** The vehicle is no one's any more: its driver is free and the asset has no "did". */
    private static void release(State state, String vehicleId) {
        for (JsonElement e : state.list("drivers")) {
            JsonObject d = e.getAsJsonObject();
            if (Routes.field(d, "vehicle_id").equals(vehicleId)) {
                d.add("vehicle_id", JsonNull.INSTANCE);
                d.add("vehicle_description", JsonNull.INSTANCE);
            }
        }
        JsonObject asset = state.find("assets", "id", vehicleId);
        if (asset != null) asset.remove("did");
    }

    /** Form fields first_name, last_name, mobile_number, license, license_expiration, or picture (base64). */
    private static void update(Call c) throws IOException {
        JsonObject driver = c.state.find("drivers", "id", c.param("driver_id"));
        if (driver == null) {
            c.fail(404, "Not found");
            return;
        }
        for (String key : new String[] {"first_name", "last_name", "mobile_number", "license", "license_expiration"}) {
            if (c.form.containsKey(key)) driver.addProperty(key, c.form.get(key));
        }
        driver.addProperty("name", (Routes.field(driver, "first_name") + " " + Routes.field(driver, "last_name")).trim());
        JsonObject answer = new JsonObject();
        answer.addProperty("success", true);
        String picture = c.form.get("picture");
        if (picture != null) {
            String id = "d" + driver.get("id").getAsString() + "_" + System.currentTimeMillis();
            c.state.object("driverPictures").addProperty(id, picture);
            driver.addProperty("picture", id + ";2");
            answer.addProperty("picture", id + ";2");
        } else {
            answer.add("picture", JsonNull.INSTANCE);
        }
        c.json(200, answer);
    }

    /** picture_<id>[_thumb].<png|jpg|gif>: the stored image (the same bytes for the thumbnail). */
    private static void picture(Call c) throws IOException {
        String name = c.path.substring(PICTURES.length());
        int dot = name.lastIndexOf('.');
        String id = (dot < 0 ? name : name.substring(0, dot)).replaceFirst("^picture_", "").replaceFirst("_thumb$", "");
        JsonElement data = c.state.object("driverPictures").get(id);
        if (!name.startsWith("picture_") || data == null) {
            c.fail(404, "Not found");
            return;
        }
        String ext = dot < 0 ? "jpg" : name.substring(dot + 1);
        c.send(200, "image/" + ("jpg".equals(ext) ? "jpeg" : ext), Base64.getDecoder().decode(data.getAsString()));
    }
}
