package info.obvobex.startrackwebservices.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A status a vehicle can be given, shown with its name and colour ("#RRGGBB"). Read with Gson
 * too, from the same keys as its fields.
 */
public class VehicleStatus {
    private long id;
    private String name;
    private String color;

    /**
     * Gives one status per array element. An element that is not an object or has no numeric id is
     * logged and skipped, so the list can be shorter than the array. A missing name or colour
     * becomes "".
     */
    public static ArrayList<VehicleStatus> getVehicleStatuses(JSONArray data) {
        ArrayList<VehicleStatus> statuses = new ArrayList<>(data.length());
        for (int i = 0; i < data.length(); ++i) {
            try {
                JSONObject json = data.getJSONObject(i);
                VehicleStatus status = new VehicleStatus();
                status.id = json.getLong("id");
                status.name = json.optString("name");
                status.color = json.optString("color");
                statuses.add(status);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return statuses;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getColor() {
        return color;
    }
}
