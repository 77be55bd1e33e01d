package info.obvobex.startrackwebservices.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * The status details of one asset: its picture and its driver. Parcelable, because AssetModel
 * carries it in its parcel.
 */
public class AssetStatus implements Parcelable {
    /**
     * Final, because the id an asset's status belongs to never changes.
     */
    private final long assetID;
    private String imageID;
    /**
     * The driver's name, or null when no driver is assigned.
     */
    private String driver;

    private AssetStatus(long assetID) {
        this.assetID = assetID;
    }

    /**
     * Same order as writeToParcel: id, image, driver.
     */
    private AssetStatus(Parcel source) {
        assetID = source.readLong();
        imageID = source.readString();
        driver = source.readString();
    }

    /**
     * Reads the `data` object of a status answer for the asset with the given id.
     */
    public static AssetStatus getStatus(JSONObject data, long assetID) {
        AssetStatus status = new AssetStatus(assetID);
        // isNull is true for a missing name or a JSON null. optString alone would turn a JSON null
        // into the text "null".
        status.imageID = data.isNull("picture") ? null : data.optString("picture");
        status.driver = data.isNull("driver") ? null : data.optString("driver");
        return status;
    }

    public String getImageID() {
        return imageID;
    }

    public String getDriver() {
        return driver;
    }

    /**
     * null means no driver is assigned.
     */
    public void setDriver(String driver) {
        this.driver = driver;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(assetID);
        dest.writeString(imageID);
        dest.writeString(driver);
    }

    public static final Creator<AssetStatus> CREATOR = new Creator<AssetStatus>() {
        @Override
        public AssetStatus createFromParcel(Parcel source) {
            return new AssetStatus(source);
        }

        @Override
        public AssetStatus[] newArray(int size) {
            return new AssetStatus[size];
        }
    };
}
