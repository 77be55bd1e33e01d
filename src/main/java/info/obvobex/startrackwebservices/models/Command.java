package info.obvobex.startrackwebservices.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A command the server can send to a vehicle: its name, which the server knows it by, and a
 * description for the user.
 */
public class Command {
    private String commandName;
    private String description;

    /**
     * Reads a `{"success": .., "data": [commands]}` answer. No success gives an empty list.
     */
    public static ArrayList<Command> getCommandList(JSONObject root) {
        ArrayList<Command> commands = new ArrayList<>();
        // isNull is checked first because it is also true for a missing key, so an absent or JSON
        // null description gives null where getString would throw on a missing key.
        JSONArray data = root.optBoolean("success") ? root.optJSONArray("data") : null;
        for (int i = 0; data != null && i < data.length(); ++i) {
            try {
                // An item that is not an object or has no name throws here. It is logged and left
                // out, and the rest are still read.
                JSONObject item = data.getJSONObject(i);
                Command command = new Command();
                command.commandName = item.getString("name");
                // isNull is also true for a missing key, so an absent or JSON null description
                // gives null instead of an exception.
                command.description = item.isNull("description") ? null : item.getString("description");
                commands.add(command);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return commands;
    }

    public String getCommandName() {
        return commandName;
    }

    public String getDescription() {
        return description;
    }
}
