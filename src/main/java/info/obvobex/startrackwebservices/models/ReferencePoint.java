/*
 * Builds ReferencePoint objects from the server's JSON. getReferencePoint reads the keys every
 * answer shares, and getReferencePointFromApi reads those and then adds the `custom_fields` map.
 * Both list readers hand their array to one private loop, which picks between the two by a flag.
 * getReferencePointsList unwraps a success-wrapped answer first, while getReferencePointsFromApi
 * takes a bare array. The public constructor and the setters let callers build or edit a point by
 * hand.
 */
package info.obvobex.startrackwebservices.models;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A reference point (place or geofence): a circle around its position, or a polygon when it has
 * vertices.
 */
public class ReferencePoint {
    private long id;
    private String name;
    private int type;
    private double latitude;
    private double longitude;
    /**
     * Metres; 0 for a polygon.
     */
    private double radius;
    private String contact;
    private boolean useAsAddress;
    /**
     * -1 means the point is in no group.
     */
    private long groupID = -1;
    /**
     * Null keeps the point a circle; the JSON readers set it only for a non-empty array.
     */
    private ArrayList<LatLng> vertices;
    /**
     * Starts empty so getReferencePointFromApi can put fields into it; points read by
     * getReferencePoint keep it empty.
     */
    private Map<String, String> customFields = new HashMap<>();

    /**
     * A point built here has id 0, no contact, no vertices, no custom fields and groupID -1 until
     * setters change them.
     */
    public ReferencePoint(LatLng position, String name, int type, double radius) {
        this.latitude = position.latitude;
        this.longitude = position.longitude;
        this.name = name;
        this.type = type;
        this.radius = radius;
    }

    /**
     * Reads one point. `vertices` is an array of {"lat", "lon"} objects; a missing or empty one
     * leaves the point a circle.
     */
    public static ReferencePoint getReferencePoint(JSONObject json) throws JSONException {
        // A missing lat or lon throws; a missing name gives "", type 0 and radius 0.
        ReferencePoint rp = new ReferencePoint(new LatLng(json.getDouble("lat"), json.getDouble("lon")),
                json.optString("name"), json.optInt("type"), json.optDouble("radius", 0));
        // The id is required too, so a point without one is never returned.
        rp.id = json.getLong("id");
        // Both a missing key and a JSON null leave contact null instead of a text.
        rp.contact = json.isNull("contact") ? null : json.getString("contact");
        rp.useAsAddress = json.optBoolean("use_as_address");
        rp.groupID = json.optLong("group_id", -1);
        JSONArray corners = json.optJSONArray("vertices");
        // An empty `vertices` array leaves vertices null, so e.g. [] keeps the point a circle of
        // its radius.
        if (corners != null && corners.length() > 0) {
            rp.vertices = new ArrayList<>(corners.length());
            for (int i = 0; i < corners.length(); ++i) {
                // One corner without lat or lon throws and loses the whole point, not just that
                // corner.
                JSONObject corner = corners.getJSONObject(i);
                rp.vertices.add(new LatLng(corner.getDouble("lat"), corner.getDouble("lon")));
            }
        }

        return rp;
    }

    /**
     * Reads the points of a `{"success": .., "data": [points]}` answer, or gives null without
     * success. A point that cannot be read is logged and skipped.
     */
    public static ArrayList<ReferencePoint> getReferencePointsList(JSONObject root) {
        if (!root.optBoolean("success"))
            return null;
        JSONArray data = root.optJSONArray("data");
        // Null is kept for a failed answer; a successful one without `data` gives an empty list.
        return data == null ? new ArrayList<>() : getReferencePoints(data, false);
    }

    /**
     * Reads one point of the /api/poi answers: the same keys as getReferencePoint plus
     * `custom_fields`, an object of field name to value.
     */
    public static ReferencePoint getReferencePointFromApi(JSONObject json) throws JSONException {
        ReferencePoint rp = getReferencePoint(json);
        // optJSONObject gives null when the key is missing or not an object, which leaves the map
        // empty.
        JSONObject fields = json.optJSONObject("custom_fields");
        if (fields != null) {
            for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
                String key = keys.next();
                rp.customFields.put(key, fields.getString(key));
            }
        }

        return rp;
    }

    public static ArrayList<ReferencePoint> getReferencePointsFromApi(JSONArray data) {
        return getReferencePoints(data, true);
    }

    /**
     * Shared loop for both list readers; fromApi true also reads custom fields.
     */
    private static ArrayList<ReferencePoint> getReferencePoints(JSONArray data, boolean fromApi) {
        ArrayList<ReferencePoint> points = new ArrayList<>(data.length());
        for (int i = 0; i < data.length(); ++i) {
            try {
                JSONObject json = data.getJSONObject(i);
                points.add(fromApi ? getReferencePointFromApi(json) : getReferencePoint(json));
            } catch (JSONException e) {
                // A point that fails is dropped, so the list can be shorter than the array while
                // keeping the array's order.
                e.printStackTrace();
            }
        }

        return points;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public boolean isUseAsAddress() {
        return useAsAddress;
    }

    public void setUseAsAddress(boolean useAsAddress) {
        this.useAsAddress = useAsAddress;
    }

    public long getGroupID() {
        return groupID;
    }

    public void setGroupID(long groupID) {
        this.groupID = groupID;
    }

    public ArrayList<LatLng> getVertices() {
        return vertices;
    }

    public void setVertices(ArrayList<LatLng> vertices) {
        this.vertices = vertices;
    }

    public Map<String, String> getCustomFields() {
        return customFields;
    }

    public void setCustomFields(Map<String, String> customFields) {
        this.customFields = customFields;
    }
}
