// Stand-in for the real tracking server's alert (red flag) endpoints. The real server also commands
// vehicles, so it is not rebuilt; these handlers keep the seed's alerts in memory, list them and delete
// them by id.
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * Seed: "alerts" [{id, vehicle_id, rule_id, message, epoch, point_id?}] and "alertPersons"
 * [{alert_id, name, contact}] (who each alert was sent to).
 */
final class AlertsPaths {
    private AlertsPaths() { }

    static void install(StandInServer s) {
        s.route("/ajax/redflags.php", AlertsPaths::redFlags);
        s.route("/ajax/alerts.php", AlertsPaths::alerts);
    }

    /** The alerts; with act=d&ids=1,2 those are deleted first and the remaining ones answered. */
    private static void redFlags(Call c) throws IOException {
        JsonArray alerts = c.state.list("alerts");
        if ("d".equals(c.param("act"))) {
            Set<String> ids = new HashSet<>();
            for (String id : String.valueOf(c.param("ids")).split(",")) ids.add(id.trim());
            for (int i = alerts.size() - 1; i >= 0; i--) {
                if (ids.contains(Routes.field(alerts.get(i).getAsJsonObject(), "id"))) alerts.remove(i);
            }
        }
        c.ok(alerts);
    }

    /** eId=<alert id>: the people it was sent to; pId=<trip point id>: the alerts raised there. */
    private static void alerts(Call c) throws IOException {
        String event = c.param("eId");
        JsonArray found = new JsonArray();
        for (JsonElement e : c.state.list(event != null ? "alertPersons" : "alerts")) {
            JsonObject o = e.getAsJsonObject();
            if (event != null ? Routes.field(o, "alert_id").equals(event)
                    : Routes.field(o, "point_id").equals(String.valueOf(c.param("pId")))) found.add(o);
        }
        c.ok(found);
    }
}
