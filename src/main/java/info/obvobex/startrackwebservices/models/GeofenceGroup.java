package info.obvobex.startrackwebservices.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A group of places, with its colour ("#RRGGBB") and how many places it holds. Read with Gson,
 * or with fromJsonData, from the same keys as its fields.
 */
public class GeofenceGroup {
    private long id;
    private String name;
    private String color;
    /**
     * Kept as a string as sent. The "0" initializer stays when Gson reads a group with no
     * place_cnt key.
     */
    private String place_cnt = "0";

    public static GeofenceGroup fromJsonData(JSONObject data) throws JSONException {
        GeofenceGroup group = new GeofenceGroup();
        // id and name are required, and missing either throws to the caller. A missing colour
        // becomes an empty string instead.
        group.id = data.getLong("id");
        group.name = data.getString("name");
        group.color = data.optString("color");
        group.place_cnt = data.optString("place_cnt", "0");
        return group;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getPlace_cnt() {
        return place_cnt;
    }
}
