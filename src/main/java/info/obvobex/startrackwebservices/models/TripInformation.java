package info.obvobex.startrackwebservices.models;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The summary of one trip of a vehicle. Serializable, because it is passed to the trip profile
 * as an intent extra.
 */
public class TripInformation implements Serializable {
    /**
     * Kept fixed so an extra written by this class can still be read after compatible changes to
     * it.
     */
    private static final long serialVersionUID = 1L;

    private long id;
    private long vehicleId;
    private String startPoint;
    private String endPoint;
    /**
     * Seconds since the epoch.
     */
    private long startPointDate;
    private long endPointDate;
    /**
     * Kilometres.
     */
    private double distance;
    /**
     * Seconds.
     */
    private long duration;
    /**
     * -1 means the fuel used is not known.
     */
    private double fuelConsumption = -1;
    /**
     * 1 marks a trip reported by the antenna network rather than GPS.
     */
    private int tripType;
    /**
     * The trip's points once loaded (see Api.getTrip), else null; not part of the extra.
     */
    private transient Trip trip;

    private static TripInformation fromJson(JSONObject trip) {
        TripInformation info = new TripInformation();
        // Every key has a default, so fromJson never throws. A missing id or vehicle_id reads as
        // -1.
        info.id = trip.optLong("id", -1);
        info.vehicleId = trip.optLong("vehicle_id", -1);
        info.startPoint = trip.optString("start_place");
        info.endPoint = trip.optString("end_place");
        info.startPointDate = trip.optLong("start");
        info.endPointDate = trip.optLong("end");
        // A missing distance reads as 0 km, and missing fuel as -1 (not known).
        info.distance = trip.optDouble("distance", 0);
        info.duration = trip.optLong("duration");
        info.fuelConsumption = trip.optDouble("fuel", -1);
        // A missing type reads as 0, which is not the antenna-network value 1.
        info.tripType = trip.optInt("type");
        return info;
    }

    /**
     * Reads the trips of a `{"success": .., "data": [trips]}` answer, newest first as sent. No
     * success gives an empty list.
     */
    public static ArrayList<TripInformation> getTripsList(JSONObject root) {
        ArrayList<TripInformation> trips = new ArrayList<>();
        JSONArray data = root.optBoolean("success") ? root.optJSONArray("data") : null;
        for (int i = 0; data != null && i < data.length(); ++i) {
            try {
                // Only an entry that is not an object throws here, and it is logged and skipped.
                trips.add(fromJson(data.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return trips;
    }

    /**
     * Reads the single trip of a `{"success": .., "data": {trip}}` answer, or null without one.
     */
    public static TripInformation getTripInformation(JSONObject root) {
        // A data value that is not an object also gives null.
        JSONObject data = root.optBoolean("success") ? root.optJSONObject("data") : null;
        return data == null ? null : fromJson(data);
    }

    public long getId() {
        return id;
    }

    public long getVehicleId() {
        return vehicleId;
    }

    public String getStartPoint() {
        return startPoint;
    }

    public String getEndPoint() {
        return endPoint;
    }

    public long getStartPointDate() {
        return startPointDate;
    }

    public long getEndPointDate() {
        return endPointDate;
    }

    public double getDistance() {
        return distance;
    }

    public long getDuration() {
        return duration;
    }

    public double getFuelConsumption() {
        return fuelConsumption;
    }

    public int getTripType() {
        return tripType;
    }

    public Trip getTrip() {
        return trip;
    }

    public void setTrip(Trip trip) {
        this.trip = trip;
    }
}
