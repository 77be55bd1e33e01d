/*
 * Holds one driver as Gson reads it from the drivers answer; the snake_case keys are mapped
 * through @SerializedName. It crosses between components as a Parcel. writeToParcel and the Parcel
 * constructor must write and read the fields in exactly the same order, so a new field must go
 * into both at the same place. vehicleId and vehicleDescription are the only fields with setters.
 */
package info.obvobex.startrackwebservices.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A driver and the vehicle assigned to them, if any. Read with Gson; Parcelable, because it is
 * passed between activities as an intent extra.
 */
public class AssetDriver implements Parcelable {
    private long id;
    private String name = "";
    @SerializedName("first_name")
    private String firstName = "";
    @SerializedName("last_name")
    private String lastName = "";
    /**
     * Not 0 for a driver who was deactivated.
     */
    private int deactivated;
    /**
     * null when the driver has no vehicle.
     */
    @SerializedName("vehicle_id")
    private Long vehicleId;
    @SerializedName("vehicle_description")
    private String vehicleDescription;
    @SerializedName("picture")
    private String pictureId;

    /**
     * Gson can build instances through this no-argument constructor. Keys missing from the JSON
     * then keep the empty-string defaults above.
     */
    private AssetDriver() {
    }

    private AssetDriver(Parcel source) {
        id = source.readLong();
        name = source.readString();
        firstName = source.readString();
        lastName = source.readString();
        deactivated = source.readInt();
        // readValue and writeValue keep a null vehicleId as null, which readLong and writeLong
        // could not.
        vehicleId = (Long) source.readValue(Long.class.getClassLoader());
        vehicleDescription = source.readString();
        pictureId = source.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeInt(deactivated);
        dest.writeValue(vehicleId);
        dest.writeString(vehicleDescription);
        dest.writeString(pictureId);
    }

    @Override
    public int describeContents() {
        // Returns 0: the parcel holds no file descriptors.
        return 0;
    }

    /**
     * Android finds this field by the name CREATOR when rebuilding the object from a Parcel.
     */
    public static final Creator<AssetDriver> CREATOR = new Creator<AssetDriver>() {
        @Override
        public AssetDriver createFromParcel(Parcel source) {
            return new AssetDriver(source);
        }

        @Override
        public AssetDriver[] newArray(int size) {
            return new AssetDriver[size];
        }
    };

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public int getDeactivated() {
        return deactivated;
    }

    public Long getVehicleId() {
        return vehicleId;
    }

    public void setVehicleId(Long vehicleId) {
        this.vehicleId = vehicleId;
    }

    public String getVehicleDescription() {
        return vehicleDescription;
    }

    public void setVehicleDescription(String vehicleDescription) {
        this.vehicleDescription = vehicleDescription;
    }

    public String getPictureId() {
        return pictureId;
    }
}
