/*
 * Turns a server answer that lists a command's parameters into CommandParameter objects, each with
 * a name, a current value and the lowest and highest value the server accepts. The fields are set
 * only while reading and are then read through the getters.
 */
package info.obvobex.startrackwebservices.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A parameter of a command, with its current value and the range the server accepts.
 */
public class CommandParameter {
    private String name;
    private long value;
    private long minv;
    private long maxv;

    /**
     * Reads a `{"success": .., "data": [parameters]}` answer, or gives null without success.
     */
    public static ArrayList<CommandParameter> getCommandParameters(JSONObject root) {
        if (!root.optBoolean("success"))
            return null;
        ArrayList<CommandParameter> parameters = new ArrayList<>();
        JSONArray data = root.optJSONArray("data");
        // A missing or non-array `data` ends the loop at once, so a successful answer without it
        // gives an empty list rather than null.
        for (int i = 0; data != null && i < data.length(); ++i) {
            try {
                JSONObject item = data.getJSONObject(i);
                CommandParameter parameter = new CommandParameter();
                // A missing name throws, and that item is logged and skipped.
                parameter.name = item.getString("name");
                // Absent value, min or max read as -1; e.g. {"name":"speed"} gives value -1 and
                // range -1..-1.
                parameter.value = item.optLong("value", -1);
                parameter.minv = item.optLong("min", -1);
                parameter.maxv = item.optLong("max", -1);
                parameters.add(parameter);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return parameters;
    }

    public String getName() {
        return name;
    }

    public long getValue() {
        return value;
    }

    public long getMinv() {
        return minv;
    }

    public long getMaxv() {
        return maxv;
    }
}
