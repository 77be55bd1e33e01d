// Stand-in for the real tracking server's jobs endpoints. The real server also commands vehicles, so it
// is not rebuilt; these handlers keep the seed's jobs in memory, list them to the user they are
// assigned to, and keep the jobs the app creates or updates and the form answers it sends.
package standin.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import java.io.IOException;
import java.util.Map;

/**
 * Seed: "jobs" [job keys as the app's ApiJob: id, objective, status, user_ids, start_time (epoch s), ...],
 * "jobStatuses" [{id, name, color, workflow_role, index, job_type_ids, user_group_ids}], "jobTypes"
 * [{id, name}], "jobPreferences" (the "fields" object), "jobCustomFieldsSchema", "products" and "forms"
 * [{id, name, questions: [{id, text, type, required}]}] (ajax/surveys.php?cmd=list). A user's
 * jobs are those whose user_ids hold the user's "id". A filled form's answers the app sends
 * (ajax/surveyResponses.php?cmd=respond: id, json, vehicle_id) are kept in "formResponses".
 */
final class JobsPaths {
    private JobsPaths() { }

    static void install(StandInServer s) {
        s.route("/ajax/app/jobs.php", JobsPaths::jobs);
        s.route("/internal/api/module/jobs/preferences-v1", c -> {
            JsonObject o = new JsonObject();
            o.add("fields", c.state.object("jobPreferences"));
            c.json(200, o);
        });
        s.route("/api/job/custom-fields-schema", c -> c.ok(c.state.object("jobCustomFieldsSchema")));
        s.route("/api/job/status", c -> c.ok(c.state.list("jobStatuses")));
        s.route("/api/job/type", c -> c.ok(c.state.list("jobTypes")));
        s.route("/internal/api/product-v1", c -> c.json(200, c.state.list("products")));
        s.route("/ajax/surveys.php", c -> c.ok(c.state.list("forms")));
        s.route("/ajax/surveyResponses.php", c -> c.state.list("formResponses").add(Call.GSON.toJsonTree(c.form)));
    }

    /** cmd=list&start_epoch&end_epoch, cmd=detail&id, cmd=create (form), cmd=update (form with id). */
    private static void jobs(Call c) throws IOException {
        String cmd = c.query.get("cmd");
        if ("list".equals(cmd)) {
            long start = Long.parseLong(c.param("start_epoch"));
            long end = Long.parseLong(c.param("end_epoch"));
            com.google.gson.JsonArray mine = new com.google.gson.JsonArray();
            for (JsonElement e : c.state.list("jobs")) {
                JsonObject job = e.getAsJsonObject();
                JsonElement time = job.get("start_time");
                boolean inRange = time == null || time.isJsonNull() || (time.getAsLong() >= start && time.getAsLong() <= end);
                if (inRange && assignedTo(job, Routes.field(c.user, "id"))) mine.add(job);
            }
            c.ok(mine);
        } else if ("detail".equals(cmd)) {
            JsonObject job = c.state.find("jobs", "id", c.param("id"));
            if (job == null) c.fail(404, "Job not found");
            else c.ok(job);
        } else if ("create".equals(cmd) && "POST".equals(c.method)) {
            JsonObject job = new JsonObject();
            job.addProperty("id", c.state.nextId("jobs"));
            copyFields(c, job);
            c.state.list("jobs").add(job);
            JsonObject o = new JsonObject();
            o.addProperty("success", true);
            o.add("id", job.get("id"));
            c.json(200, o);
        } else if ("update".equals(cmd) && "POST".equals(c.method)) {
            JsonObject job = c.state.find("jobs", "id", c.form.get("id"));
            if (job == null) {
                c.fail(404, "Job not found");
                return;
            }
            copyFields(c, job);
            JsonObject data = new JsonObject();
            data.add("id", job.get("id"));
            c.ok(data);
        } else {
            c.fail(400, "Unknown command");
        }
    }

    private static boolean assignedTo(JsonObject job, String userId) {
        JsonElement ids = job.get("user_ids");
        if (ids == null || !ids.isJsonArray()) return false;
        for (JsonElement id : ids.getAsJsonArray()) if (id.getAsString().equals(userId)) return true;
        return false;
    }

    /** Each form field but id, as JSON when it reads as an array, object, number or boolean, else as text. */
    private static void copyFields(Call c, JsonObject job) {
        for (Map.Entry<String, String> field : c.form.entrySet()) {
            if (field.getKey().equals("id")) continue;
            String value = field.getValue();
            JsonElement parsed;
            try {
                parsed = JsonParser.parseString(value);
                if (parsed.isJsonPrimitive() && parsed.getAsJsonPrimitive().isString()) parsed = new JsonPrimitive(value);
            } catch (RuntimeException notJson) {
                parsed = new JsonPrimitive(value);
            }
            job.add(field.getKey(), parsed);
        }
    }
}
