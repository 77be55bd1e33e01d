package info.obvobex.startrackwebservices.models;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The points of one trip, by point id, in the order the server sent them.
 */
public class Trip {
    /**
     * Insertion-ordered, so iteration follows the server's order. A repeated id keeps its first
     * position but takes the later point's data.
     */
    private final LinkedHashMap<Long, TripPoint> tripPoints = new LinkedHashMap<>();

    /**
     * Reads a `{"success": .., "data": [points]}` answer, or gives null without success.
     */
    public static Trip getTrip(JSONObject root) {
        if (!root.optBoolean("success"))
            return null;
        Trip trip = new Trip();
        JSONArray data = root.optJSONArray("data");
        for (int i = 0; data != null && i < data.length(); ++i) {
            try {
                JSONObject point = data.getJSONObject(i);
                // An entry that is not an object, or has no id, is logged and skipped.
                trip.tripPoints.put(point.getLong("id"), TripPoint.fromJson(point));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return trip;
    }

    /**
     * Returns the live map, still in insertion order, even though it is typed as a plain HashMap.
     * Changes made to it show in this trip.
     */
    public HashMap<Long, TripPoint> getTripPointsHashMap() {
        return tripPoints;
    }
}
