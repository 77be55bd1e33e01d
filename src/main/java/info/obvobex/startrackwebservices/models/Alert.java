package info.obvobex.startrackwebservices.models;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An alert (red flag) raised by a rule for a vehicle. Serializable, because lists of alerts and
 * single alerts travel between activities as intent extras.
 */
public class Alert implements Serializable {
    /**
     * Fixed, so alerts serialized into extras stay readable while the class changes compatibly.
     */
    private static final long serialVersionUID = 1L;

    private long id;
    private long vehicleId;
    private int ruleId;
    private String message = "";
    /**
     * Seconds since the epoch.
     */
    private long epoch;

    /**
     * Reads the alerts of a `{"success": .., "data": [alerts]}` answer. Returns null when the
     * server reports no success; entries that are not objects are logged and skipped.
     */
    public static ArrayList<Alert> getAlertList(JSONObject root) {
        // null, not an empty list, so callers can tell a refused answer from one with no alerts.
        if (!root.optBoolean("success"))
            return null;
        ArrayList<Alert> alerts = new ArrayList<>();
        JSONArray data = root.optJSONArray("data");
        // A missing `data` gives an empty list.
        for (int i = 0; data != null && i < data.length(); ++i) {
            try {
                JSONObject item = data.getJSONObject(i);
                Alert alert = new Alert();
                // getLong throws when `id` is missing, so that entry is skipped. The other fields
                // fall back to vehicle -1, rule -1, an empty message and epoch 0.
                alert.id = item.getLong("id");
                alert.vehicleId = item.optLong("vehicle_id", -1);
                alert.ruleId = item.optInt("rule_id", -1);
                alert.message = item.optString("message");
                alert.epoch = item.optLong("epoch");
                alerts.add(alert);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return alerts;
    }

    public long getId() {
        return id;
    }

    public long vehicleId() {
        return vehicleId;
    }

    public int getRuleId() {
        return ruleId;
    }

    public String getMessage() {
        return message;
    }

    public long getEpoch() {
        return epoch;
    }

    public long timestampInMillis() {
        // Seconds to milliseconds: epoch 90 gives 90000.
        return epoch * 1000;
    }
}
