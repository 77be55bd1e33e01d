package info.obvobex.startrackwebservices.models;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A person who was notified of an event, and where (e-mail address or phone number).
 */
public class EventReceiver {
    private String name;
    private String contact;

    /**
     * Reads the `data` array of an event's receivers answer.
     */
    public static LinkedList<EventReceiver> getPersonsList(JSONArray data) {
        // Never null. data itself must not be null, and an empty array gives an empty list.
        LinkedList<EventReceiver> persons = new LinkedList<>();
        for (int i = 0; i < data.length(); ++i) {
            try {
                JSONObject json = data.getJSONObject(i);
                EventReceiver person = new EventReceiver();
                // A receiver without a name throws. It is logged and skipped, and the rest are
                // still read.
                person.name = json.getString("name");
                // isNull also covers a missing key, so an absent or JSON null contact gives null.
                person.contact = json.isNull("contact") ? null : json.getString("contact");
                persons.add(person);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return persons;
    }

    public String getName() {
        return name;
    }

    public String getContact() {
        return contact;
    }
}
