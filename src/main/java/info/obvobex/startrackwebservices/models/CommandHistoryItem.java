package info.obvobex.startrackwebservices.models;

import android.content.Context;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import info.obvobex.startrackwebservices.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A command sent, or queued to be sent, to a vehicle, and whether the vehicle confirmed
 * (claimed) it.
 */
public class CommandHistoryItem {
    private String description;
    private String user;
    /**
     * Seconds since the epoch; 0 while the command is still queued.
     */
    private long sentTimeSeconds;
    private long queuedTimeSeconds;
    private boolean claimed;

    /**
     * Reads the `data` array of a command history answer.
     */
    public static ArrayList<CommandHistoryItem> getCommandHistory(JSONArray data) {
        // The list is sized to the array, but entries that fail to read are left out, so it can
        // end up shorter. data must not be null.
        ArrayList<CommandHistoryItem> items = new ArrayList<>(data.length());
        for (int i = 0; i < data.length(); ++i) {
            try {
                // Only an entry that is not an object throws here. Every key below is read with a
                // default or after an isNull check.
                JSONObject json = data.getJSONObject(i);
                CommandHistoryItem item = new CommandHistoryItem();
                // isNull is true for a missing key as well as for a JSON null, so description and
                // user become null rather than throwing.
                item.description = json.isNull("description") ? null : json.getString("description");
                item.user = json.isNull("user") ? null : json.getString("user");
                // A missing sent time reads as 0, the same value a queued command has.
                item.sentTimeSeconds = json.optLong("sent");
                item.queuedTimeSeconds = json.optLong("queued");
                // A missing claimed reads as false, so the command shows as not claimed.
                item.claimed = json.optBoolean("claimed");
                items.add(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return items;
    }

    /**
     * ARGB colour of the claimed label: green when confirmed, gray while not.
     */
    public static int claimedColor(Context context, boolean claimed) {
        return ContextCompat.getColor(context, claimed ? android.R.color.holo_green_dark : android.R.color.darker_gray);
    }

    /**
     * The text for the claimed label, in step with claimedColor for the same flag.
     */
    public static String claimedMeaning(Context context, boolean claimed) {
        return context.getString(claimed ? R.string.command_claimed : R.string.command_not_claimed);
    }

    public String getDescription() {
        return description;
    }

    public String getUser() {
        return user;
    }

    public long getSentTimeSeconds() {
        return sentTimeSeconds;
    }

    public long getQueuedTimeSeconds() {
        return queuedTimeSeconds;
    }

    public boolean getClaimed() {
        return claimed;
    }
}
