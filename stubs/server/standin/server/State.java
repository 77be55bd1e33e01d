// Stand-in for the real tracking server's data store. The real server also commands vehicles, so it
// is not rebuilt; this stand-in keeps its state in memory, seeded from a small JSON document.
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The server's data: the seed JSON object, changed in place by the handlers. Top-level arrays are the
 * collections ("users", "assets", "places", "placeGroups", "alerts", ...); top-level objects and
 * strings are single values ("preferences", "versionCheck").
 */
public final class State {
    private final JsonObject root;

    State(String seedJson) {
        root = seedJson == null || seedJson.isBlank() ? new JsonObject() : JsonParser.parseString(seedJson).getAsJsonObject();
    }

    /** The collection under this name, created empty if the seed has none. */
    public JsonArray list(String name) {
        if (!root.has(name) || !root.get(name).isJsonArray()) root.add(name, new JsonArray());
        return root.getAsJsonArray(name);
    }

    /** The object under this name, created empty if the seed has none. */
    public JsonObject object(String name) {
        if (!root.has(name) || !root.get(name).isJsonObject()) root.add(name, new JsonObject());
        return root.getAsJsonObject(name);
    }

    /** The text under this name, or "" if the seed has none. */
    public String text(String name) {
        JsonElement e = root.get(name);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    /** The first object of the collection whose field {@code key} reads as {@code value}, or null. */
    public JsonObject find(String list, String key, String value) {
        for (JsonElement e : list(list)) {
            JsonObject o = e.getAsJsonObject();
            if (o.has(key) && !o.get(key).isJsonNull() && o.get(key).getAsString().equals(value)) return o;
        }
        return null;
    }

    /** One more than the highest numeric "id" in the collection (1 for an empty one). */
    public long nextId(String list) {
        long max = 0;
        for (JsonElement e : list(list)) {
            JsonElement id = e.getAsJsonObject().get("id");
            if (id != null && id.isJsonPrimitive()) {
                try { max = Math.max(max, id.getAsLong()); } catch (NumberFormatException ignored) { }
            }
        }
        return max + 1;
    }
}
