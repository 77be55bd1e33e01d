package info.obvobex.startrackwebservices.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A place (reference point) as the screens pass it around: the point's data, Parcelable for the
 * "place" extra. A place with vertices is a polygon, else a circle of its radius.
 */
public class PlaceModel implements Parcelable {
    /**
     * Mean Earth radius in metres, used to turn a circle's radius in metres into degrees.
     */
    private static final double EARTH_RADIUS_M = 6371009.0;

    private long id;
    private String name;
    private int type;
    private double latitude;
    private double longitude;
    private double radius;
    private String contact;
    private boolean useAsAddress;
    private long groupID;
    private ArrayList<LatLng> vertices;
    /**
     * Never null after any constructor. A place built from an asset keeps this empty map.
     */
    private Map<String, String> customFields = new HashMap<>();
    private boolean infoLoaded;

    public PlaceModel(ReferencePoint point) {
        setInfo(point);
    }

    /**
     * The place an asset is in, known only by what the fleet update says of it (id, name, group); the
     * asset's position stands for the place's until setInfo loads the place.
     */
    public PlaceModel(AssetModel asset) {
        // Radius, contact and vertices stay 0, null and null, and infoLoaded stays false. Until
        // setInfo, generateBounds sees a circle of radius 0 at the asset.
        id = asset.getRefPointId();
        name = asset.getPlaceName();
        type = asset.getRefPointType();
        latitude = asset.getLatitude();
        longitude = asset.getLongitude();
        groupID = asset.refPointGroup;
    }

    /** Takes the whole place as the server gives it. */
    public void setInfo(ReferencePoint point) {
        id = point.getId();
        name = point.getName();
        type = point.getType();
        latitude = point.getLatitude();
        longitude = point.getLongitude();
        radius = point.getRadius();
        contact = point.getContact();
        useAsAddress = point.isUseAsAddress();
        groupID = point.getGroupID();
        // The vertex list and field map are copied, so later changes to the point's own lists do
        // not reach this model.
        vertices = point.getVertices() == null ? null : new ArrayList<>(point.getVertices());
        customFields = new HashMap<>(point.getCustomFields());
        infoLoaded = true;
    }

    /**
     * Reads must follow writeToParcel in exactly the same order and types. A field added to one
     * must be added to the other at the same place.
     */
    private PlaceModel(Parcel in) {
        id = in.readLong();
        name = in.readString();
        type = in.readInt();
        latitude = in.readDouble();
        longitude = in.readDouble();
        radius = in.readDouble();
        contact = in.readString();
        // Booleans travel as one byte, 1 for true.
        useAsAddress = in.readByte() == 1;
        groupID = in.readLong();
        // writeTypedList of null reads back as null here, so a circle stays a circle after the
        // trip through the parcel.
        vertices = in.createTypedArrayList(LatLng.CREATOR);
        // readMap fills an existing map, so one has to be made first.
        customFields = new HashMap<>();
        in.readMap(customFields, String.class.getClassLoader());
        infoLoaded = in.readByte() == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeInt(type);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeDouble(radius);
        dest.writeString(contact);
        dest.writeByte((byte) (useAsAddress ? 1 : 0));
        dest.writeLong(groupID);
        dest.writeTypedList(vertices);
        dest.writeMap(customFields);
        dest.writeByte((byte) (infoLoaded ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PlaceModel> CREATOR = new Creator<PlaceModel>() {
        @Override
        public PlaceModel createFromParcel(Parcel source) {
            return new PlaceModel(source);
        }

        @Override
        public PlaceModel[] newArray(int size) {
            return new PlaceModel[size];
        }
    };

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * Metres; 0 for a polygon.
     */
    public double getRadius() {
        return radius;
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

    /**
     * -1 means the place is in no group.
     */
    public long getGroupID() {
        return groupID;
    }

    public void setGroupID(long groupID) {
        this.groupID = groupID;
    }

    /**
     * The polygon's corners, or null for a circle.
     */
    public ArrayList<LatLng> getVertices() {
        return vertices;
    }

    public Map<String, String> getCustomFields() {
        return customFields;
    }

    public void setCustomFields(Map<String, String> customFields) {
        this.customFields = customFields;
    }

    /** False while only the fleet update's id and name are known (see setInfo). */
    public boolean isInfoLoaded() {
        return infoLoaded;
    }

    /** The polygon's corners, or the square around the circle. */
    public LatLngBounds generateBounds() {
        LatLngBounds.Builder builder = LatLngBounds.builder();
        // An empty vertex list is treated like null, as a circle.
        if (vertices != null && !vertices.isEmpty()) {
            for (LatLng corner : vertices) builder.include(corner);
        } else {
            // Degrees of latitude the radius spans. For 1000 m: 1000 / 6371009 ≈ 0.000157 rad ≈
            // 0.009°.
            double dLat = Math.toDegrees(radius / EARTH_RADIUS_M);
            // A degree of longitude shrinks with cos(latitude). At 60° cos is 0.5, so 0.009° of
            // latitude becomes 0.018°. The 0.01 floor keeps dLon finite near the poles, where cos
            // reaches 0.
            double dLon = dLat / Math.max(Math.cos(Math.toRadians(latitude)), 0.01);
            // With radius 0 both corners are the same point, so the bounds hold only the centre.
            builder.include(new LatLng(latitude - dLat, longitude - dLon)).include(new LatLng(latitude + dLat, longitude + dLon));
        }
        return builder.build();
    }
}
