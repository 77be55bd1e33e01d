package info.obvobex.startrackwebservices.models;

import org.json.JSONObject;

/**
 * One reported position of a trip.
 */
public class TripPoint {
    private long id;
    /**
     * Seconds since the epoch.
     */
    private long epoch;
    private int reasonId;
    private String reasonLabel;
    private String placeName;
    /**
     * The message of the alert raised at this point, or null when there was none.
     */
    private String alertMessage;

    /**
     * Every key is optional. A missing number reads as 0 and a missing place as an empty string.
     */
    static TripPoint fromJson(JSONObject point) {
        TripPoint tripPoint = new TripPoint();
        tripPoint.id = point.optLong("id");
        tripPoint.epoch = point.optLong("epoch");
        tripPoint.reasonId = point.optInt("reason_id");
        tripPoint.placeName = point.optString("place");
        // The label is never null, so getPrettyReasonLabel can call isEmpty on it without a check.
        tripPoint.reasonLabel = point.isNull("reason") ? "" : point.optString("reason");
        // isNull is checked first because optString would turn a missing or null alert into an
        // empty string rather than null.
        tripPoint.alertMessage = point.isNull("alert") ? null : point.optString("alert");
        return tripPoint;
    }

    /**
     * The label the server gave the asset's last report reason; empty when it sent none.
     */
    public static String getReasonLabel(AssetModel asset) {
        String label = asset.getReasonLabel();
        return label == null ? "" : label;
    }

    public long getId() {
        return id;
    }

    public long getEpoch() {
        return epoch;
    }

    public int getReasonId() {
        return reasonId;
    }

    public String getPlaceName() {
        return placeName;
    }

    public String getAlertMessage() {
        return alertMessage;
    }

    /**
     * The reason label with its first letter in upper case.
     */
    public String getPrettyReasonLabel() {
        // For example, "ignition on" becomes "Ignition on". An empty label is returned as it is.
        return reasonLabel.isEmpty() ? reasonLabel : Character.toUpperCase(reasonLabel.charAt(0)) + reasonLabel.substring(1);
    }
}
