// Stand-in for the real tracking server's places (reference points) and place-group endpoints. The
// real server also commands vehicles, so it is not rebuilt; these handlers keep the places and groups
// in memory: a created place is then found by search and listed in its group, a deleted one is gone,
// and each group's place count follows its places.
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;

/**
 * Seed: "places" (see AssetsPaths), "placeGroups" [{id, name, color}], "poiSchema" {properties:
 * {name: {type}}}, the JSON schema of the places' custom fields, and "stops" [{vehicle_id, vehicle_name,
 * trip_id, trip_point_id, epoch, duration, ref_point_id}]. Group names arrive in Base64 (UTF-8).
 */
final class PlacesPaths {
    private PlacesPaths() { }

    static void install(StandInServer s) {
        s.route("/ajax/refpoints.php", PlacesPaths::refPoints);
        s.route("/ajax/namedPlaceGroups.php", PlacesPaths::groups);
        s.route("/api/pois", PlacesPaths::placesOfGroup);
        s.route("/api/poi/", PlacesPaths::poi);
        s.route("/api/poi/custom-fields-schema", c -> c.ok(c.state.object("poiSchema")));
        s.route("/ajax/stopsAtRef.php", PlacesPaths::stopsAtPlace);
    }

    /** rpid, pLen: the last pLen "stops" whose ref_point_id is rpid, newest first. */
    private static void stopsAtPlace(Call c) throws IOException {
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : c.state.list("stops")) {
            if (Routes.field(e.getAsJsonObject(), "ref_point_id").equals(c.param("rpid"))) found.add(e.getAsJsonObject());
        }
        found.sort(Comparator.comparingLong((JsonObject o) -> o.get("epoch").getAsLong()).reversed());
        JsonArray data = new JsonArray();
        found.stream().limit(Long.parseLong(c.param("pLen"))).forEach(data::add);
        c.ok(data);
    }

    /** s=1 without id: create; s=1 with id: update; d=1: delete; else the look-ups of AssetsPaths. */
    private static void refPoints(Call c) throws IOException {
        if ("1".equals(c.param("d"))) {
            if (!c.state.list("places").remove(c.state.find("places", "id", c.param("id")))) c.fail(404, "Not found");
        } else if ("1".equals(c.param("s")) && c.param("id") != null) {
            JsonObject place = c.state.find("places", "id", c.param("id"));
            if (place == null) {
                c.fail(404, "Not found");
                return;
            }
            place.addProperty("name", c.param("name"));
            place.addProperty("contact", c.param("contact"));
            place.addProperty("use_as_address", "1".equals(c.param("use_as_address")));
            place.addProperty("group_id", Long.parseLong(c.param("group_id")));
        } else if ("1".equals(c.param("s"))) {
            create(c);
        } else {
            AssetsPaths.refPoints(c);
        }
    }

    /** A circle at x (lon), y (lat), or a polygon of corners "lon lat,lon lat,..." centred on their bounds. */
    private static void create(Call c) throws IOException {
        if (c.param("name") == null || c.param("name").isBlank()) {
            c.fail(400, "No name");
            return;
        }
        JsonObject place = new JsonObject();
        place.addProperty("id", c.state.nextId("places"));
        place.addProperty("name", c.param("name"));
        place.addProperty("type", Integer.parseInt(c.param("type")));
        place.addProperty("contact", c.param("contact"));
        place.addProperty("use_as_address", "1".equals(c.param("use_as_address")));
        place.addProperty("group_id", c.param("group_id") == null ? -1 : Long.parseLong(c.param("group_id")));
        place.addProperty("radius", Double.parseDouble(c.param("radius")));
        if (c.param("corners") != null) {
            JsonArray vertices = new JsonArray();
            double minLat = 90, maxLat = -90, minLon = 180, maxLon = -180;
            for (String corner : c.param("corners").split(",")) {
                String[] lonLat = corner.trim().split("\\s+");
                double lon = Double.parseDouble(lonLat[0]), lat = Double.parseDouble(lonLat[1]);
                JsonObject v = new JsonObject();
                v.addProperty("lat", lat);
                v.addProperty("lon", lon);
                vertices.add(v);
                minLat = Math.min(minLat, lat);
                maxLat = Math.max(maxLat, lat);
                minLon = Math.min(minLon, lon);
                maxLon = Math.max(maxLon, lon);
            }
            if (vertices.size() < 3) {
                c.fail(400, "A polygon needs three corners");
                return;
            }
            place.addProperty("lat", (minLat + maxLat) / 2);
            place.addProperty("lon", (minLon + maxLon) / 2);
            place.add("vertices", vertices);
        } else {
            place.addProperty("lat", Double.parseDouble(c.param("y")));
            place.addProperty("lon", Double.parseDouble(c.param("x")));
        }
        c.state.list("places").add(place);
        JsonArray data = new JsonArray();
        data.add(place);
        c.ok(data);
    }

    /** cmd=list|create|update|delete. */
    private static void groups(Call c) throws IOException {
        JsonArray groups = c.state.list("placeGroups");
        switch (String.valueOf(c.param("cmd"))) {
            case "list":
                for (JsonElement g : groups) counted(c.state, g.getAsJsonObject());
                c.ok(groups);
                break;
            case "create": {
                String name = decodedName(c);
                if (name == null || name.isBlank() || c.state.find("placeGroups", "name", name) != null) {
                    c.fail(400, "Invalid or duplicated name");
                    return;
                }
                JsonObject group = new JsonObject();
                group.addProperty("id", c.state.nextId("placeGroups"));
                group.addProperty("name", name);
                group.addProperty("color", c.param("color"));
                groups.add(group);
                c.ok(counted(c.state, group));
                break;
            }
            case "update": {
                JsonObject group = c.state.find("placeGroups", "id", c.param("id"));
                if (group == null) {
                    c.fail(404, "Not found");
                    return;
                }
                String name = decodedName(c);
                if (name != null) group.addProperty("name", name);
                if (c.param("color") != null) group.addProperty("color", c.param("color"));
                break;
            }
            case "delete": {
                JsonObject group = c.state.find("placeGroups", "id", c.param("id"));
                if (group == null) {
                    c.fail(404, "Not found");
                } else if (placesOf(c.state, group.get("id").getAsString()).size() > 0) {
                    c.fail(409, "The group has places");
                } else {
                    groups.remove(group);
                }
                break;
            }
            default:
                c.fail(404, "Not found");
        }
    }

    /** The form's Base64 name, decoded; null when absent, "" when not Base64. */
    private static String decodedName(Call c) {
        String name = c.param("name");
        if (name == null) return null;
        try {
            return new String(Base64.getDecoder().decode(name), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    private static JsonObject counted(State state, JsonObject group) {
        group.addProperty("place_cnt", String.valueOf(placesOf(state, group.get("id").getAsString()).size()));
        return group;
    }

    private static JsonArray placesOf(State state, String groupId) {
        JsonArray found = new JsonArray();
        for (JsonElement e : state.list("places")) {
            if (Routes.field(e.getAsJsonObject(), "group_id").equals(groupId)) found.add(e);
        }
        return found;
    }

    /** filter_by=group_id&filter_values=id[,id...]: the places of those groups. */
    private static void placesOfGroup(Call c) throws IOException {
        if (!"group_id".equals(c.param("filter_by")) || c.param("filter_values") == null) {
            c.fail(400, "Unknown filter");
            return;
        }
        JsonArray found = new JsonArray();
        for (String id : c.param("filter_values").split(",")) found.addAll(placesOf(c.state, id.trim()));
        c.ok(found);
    }

    /**
     * GET /api/poi/id: the place (AssetsPaths). POST /api/poi/id with the form field custom_fields (a
     * JSON object): replaces the place's custom fields, kept as strings as the GET gives them.
     */
    private static void poi(Call c) throws IOException {
        if (!"POST".equals(c.method)) {
            AssetsPaths.poi(c);
            return;
        }
        JsonObject place = c.state.find("places", "id", c.path.substring("/api/poi/".length()));
        if (place == null) {
            c.fail(404, "Not found");
            return;
        }
        JsonObject fields = new JsonObject();
        for (var e : JsonParser.parseString(String.valueOf(c.param("custom_fields"))).getAsJsonObject().entrySet()) {
            fields.addProperty(e.getKey(), e.getValue().isJsonNull() ? null : e.getValue().getAsString());
        }
        place.add("custom_fields", fields);
    }
}
