/*
 * Turns a server answer that lists a vehicle's stops into Stop objects, one for each readable
 * entry. Each holds the vehicle, the place, the trip and trip point the stop ended, its timestamp
 * and its duration.
 */
package info.obvobex.startrackwebservices.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A stop a vehicle made, and the trip and trip point it ended.
 */
public class Stop {
    private long vehicleID;
    private String vehicleName;
    private String placeName;
    private long tripID;
    private long tripPointID;
    /**
     * Seconds since the epoch.
     */
    private long timeStamp;
    /**
     * Seconds.
     */
    private long duration;

    /**
     * Reads a `{"success": .., "data": [stops]}` answer, or gives null without success.
     */
    public static ArrayList<Stop> getStopsList(JSONObject root) {
        if (!root.optBoolean("success"))
            return null;
        ArrayList<Stop> stops = new ArrayList<>();
        JSONArray data = root.optJSONArray("data");
        // A successful answer without a `data` array gives an empty list.
        for (int i = 0; data != null && i < data.length(); ++i) {
            try {
                JSONObject json = data.getJSONObject(i);
                Stop stop = new Stop();
                // vehicle_id is the only key whose absence throws; without it the stop is logged
                // and skipped.
                stop.vehicleID = json.getLong("vehicle_id");
                stop.vehicleName = json.optString("vehicle_name");
                stop.placeName = json.optString("place");
                // Stops with no trip or trip point keep -1 for them.
                stop.tripID = json.optLong("trip_id", -1);
                stop.tripPointID = json.optLong("trip_point_id", -1);
                // The `epoch` key fills timeStamp; an absent epoch or duration reads as 0.
                stop.timeStamp = json.optLong("epoch");
                stop.duration = json.optLong("duration");
                stops.add(stop);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return stops;
    }

    public long getVehicleID() {
        return vehicleID;
    }

    public String getVehicleName() {
        return vehicleName;
    }

    public String getPlaceName() {
        return placeName;
    }

    public long getTripID() {
        return tripID;
    }

    public long getTripPointID() {
        return tripPointID;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public long getDuration() {
        return duration;
    }
}
