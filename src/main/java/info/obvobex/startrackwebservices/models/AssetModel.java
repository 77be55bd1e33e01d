/*
 * Turns feed JSON objects into asset records, picks a colour filter and an image for each asset,
 * and builds a rotated map marker from them. getFSUpdateArray runs getFSUpdateItem over each array
 * entry. getMarkerOptions calls getFilter, whose result feeds getDrawable, then rotates or flips
 * the bitmap by heading. The record also travels between Android components as a Parcelable, so
 * writeToParcel and the parcel constructor must read and write the same fields in the same order.
 * equals matches by asset id, and compareTo sorts by description.
 */
package info.obvobex.startrackwebservices.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import info.obvobex.mapskit.model.CommonMarkerOptions;
import info.obvobex.startrackwebservices.R;
import info.obvobex.startrackwebservices.assetslist.AssetsListAdapter;
import info.obvobex.startrackwebservices.util.images.ImageHelper;

import java.util.ArrayList;

import kotlin.Pair;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Comparable is implemented raw, so compareTo takes an Object and must check the type itself.
 */
@SuppressWarnings("rawtypes")
public class AssetModel implements Parcelable, Comparable {
    /**
     * Type codes from the feed's "t" key are stored in typeOfVehicle, and getDrawable, isVehicle,
     * isHorizontal and getMarkerOptions switch on them. Codes with no case in getDrawable, such as
     * COLD_ROOM or SEMI_TRAILER, end up with the car image for the chosen filter.
     */
    public static final int TRUCK = 1;
    public static final int CAR = 2;
    public static final int BUS = 3;
    public static final int MOTORCYCLE = 4;
    public static final int PERSON = 5;
    public static final int TOW_TRUCK = 6;
    public static final int BUILDING = 7;
    public static final int LIFT_TRUCK = 8;
    public static final int TAXI = 9;
    public static final int PICK_UP = 10;
    public static final int TRACTOR = 11;
    public static final int EXCAVATOR = 12;
    public static final int PATROL = 13;
    public static final int CELLPHONE = 14;
    public static final int TRAILER = 15;
    public static final int AIRPLANE = 16;
    public static final int HELICOPTER = 17;
    public static final int SHIP = 18;
    public static final int HANDHELD_RADIO = 19;
    public static final int TANK_TRUCK = 20;
    public static final int PLATFORM_TRAILER = 21;
    public static final int TRAILER_TWO_AXLE = 22;
    public static final int DUMP_TRUCK = 23;
    public static final int VAN = 24;
    public static final int SUV = 25;
    public static final int COLD_ROOM = 26;
    public static final int MIXER_TRUCK = 27;
    public static final int AMBULANCE = 28;
    public static final int FLATBED_TRAILER = 29;
    public static final int IRRIGATION_PUMP = 30;
    public static final int USER = 31;
    public static final int SEMI_TRAILER = 32;
    public static final int CARGO_TRAILER = 33;

    /**
     * This is filled from "id" through getInt, so only values that fit an int arrive from the
     * feed, even though the field is a long. equals and the "v-" marker string are built from it.
     */
    private long vehicleID;
    private int typeOfVehicle;
    /**
     * Only getFilterFromReason reads this value, and only when ignition is -1.
     */
    private int reason;
    private String description;
    private String date;
    /**
     * This holds the same "sr" string that getFSUpdateItem also stores in sensorReading.
     */
    public String sensorsString;
    /**
     * The age of the last communication in seconds; null when the feed gave none
     */
    private Integer comsAgeSeconds;
    /**
     * It is null when the feed gives no number, an empty string or the text "null".
     */
    private String micPhoneNumber;
    private String placeName;
    private double longitude;
    private double latitude;
    /**
     * It stays -1 until the feed supplies "s". getMarkerOptions only checks for exactly 0.
     */
    private int speed = -1;
    private double heading;
    /**
     * It stays -1 when "stop" is missing. getFilter treats any negative value as its "stopped"
     * case.
     */
    private long stopId = -1;
    /**
     * Read from the "gi" key.
     */
    public int fleetId;
    private String sensorReading;
    /**
     * It starts as "", and optString("rl") also yields "" when the key is missing, so this field
     * is not null after parsing.
     */
    private String reasonLabel = "";

    /**
     * RefPoint information
     */
    private long refPointId = 0;
    /**
     * Read from "rpt". It keeps 0 when the key is absent.
     */
    private int refPointType = 0;
    /**
     * Read from "rpg". It keeps -1 when the key is absent.
     */
    public long refPointGroup = -1;
    /**
     * It stays -1 when "bp" is absent, so callers can tell "unknown" apart from 0%.
     */
    private int batteryPercentage = -1;

    /**
     * User information
     */
    public Long userId;

    /**
     * Raw string from the "di" key. writeToParcel does not carry it.
     */
    private String di;

    private float fuel;
    /**
     * Read from "odo", and from "rpm" for the next field, which is narrowed to float.
     */
    private double odometer;
    private float rpm;

    /**
     * Raw string from the "rt" key. The same key also fills routeName.
     */
    private String rt;

    private String td;

    /**
     * Temperature sensor readings
     */
    private static final int MAX_TEMPERATURES = 3;
    /**
     * There is one slot per key: temp1 goes to 0, temp2 to 1 and temp3 to 2. A slot whose key was
     * absent stays 0.0f.
     */
    private float[] temperatures = new float[MAX_TEMPERATURES];

    private String tp;

    /**
     * Read from "vs". writeToParcel does not carry it.
     */
    private long vehicleStatus;
    /**
     * It stays -1 when "did" is absent.
     */
    private long driverID = -1;
    /**
     * Read from "rtp" with optInt, so a missing key gives 0.
     */
    public int routePercentage;
    /**
     * -1 means unknown, 1 means on, and in getFilter any other value counts as off for vehicles.
     */
    private int ignition = -1;

    /**
     * Marker size
     */
    public static final int VEHICLE_MARKER_WIDTH = 54;
    /**
     * These width and height values are passed to ImageHelper.getThumbnailBitmap for every marker.
     */
    public static final int VEHICLE_MARKER_HEIGHT = 98;

    /**
     * Filters
     */
    public static final int RED_FILTER = Color.argb(255, 229, 23, 25);
    /**
     * getDrawable compares filters by int equality, so these four values also act as keys that
     * pick an image set. NO_FILTER is a fully transparent argb, which equals 0.
     */
    public static final int GREEN_FILTER = Color.argb(255, 81, 162, 23);
    public static final int NO_FILTER = Color.argb(0, 0, 0, 0);
    public static final int GRAY_FILTER = Color.argb(255, 163, 166, 174);  // #A3A6AE

    /**
     * Route name
     */
    public String routeName;

    /**
     * VTI IDs
     */
    public ArrayList<Long> vehicleTagIds = new ArrayList<>();

    /**
     * Fields are read in exactly the order writeToParcel writes them. Any shift in order makes
     * every later read take the wrong bytes.
     */
    private AssetModel(Parcel source) {
        vehicleID = source.readLong();
        typeOfVehicle = source.readInt();
        reason = source.readInt();
        description = source.readString();
        date = source.readString();
        placeName = source.readString();
        speed = source.readInt();
        sensorReading = source.readString();
        heading = source.readDouble();
        longitude = source.readDouble();
        latitude = source.readDouble();
        stopId = source.readLong();
        refPointId = source.readLong();
        refPointType = source.readInt();
        refPointGroup = source.readLong();
        batteryPercentage = source.readInt();
        ignition = source.readInt();
        // A 1 byte means writeToParcel found a non-null status and wrote it next. Otherwise status
        // keeps its default null.
        if (source.readByte() == 1) {
            status = source.readParcelable(AssetStatus.class.getClassLoader());
        }
        sensorsString = source.readString();
        micPhoneNumber = source.readString();
        fleetId = source.readInt();
        // This replaces the list created at field declaration with the list read back from the
        // parcel.
        vehicleTagIds = source.readArrayList(Long.class.getClassLoader());
        routeName = source.readString();
        routePercentage = source.readInt();
        reasonLabel = source.readString();
        // readValue pairs with writeValue, so a null age survives the round trip as null instead
        // of becoming 0.
        comsAgeSeconds = (Integer) source.readValue(Integer.class.getClassLoader());
    }

    /**
     * Leaves every field at its declared default: speed, stopId, driverID, ignition,
     * batteryPercentage and refPointGroup at -1, comsAgeSeconds and userId null, and an empty tag
     * id list.
     */
    public AssetModel() {

    }

    /**
     * Every key is optional. isNull is true for both missing keys and JSON nulls, so those fields
     * keep their defaults. A value of the wrong type throws JSONException, which is printed; that
     * field stays at its default and parsing continues with the next key.
     */
    private static AssetModel getFSUpdateItem(JSONObject asset) {
        AssetModel assetModel = new AssetModel();
        if (!asset.isNull("id")) {
            try {
                // The id is read with getInt, not getLong.
                assetModel.setId(asset.getInt("id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (!asset.isNull("de")) {
            try {
                assetModel.setDescription(asset.getString("de"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (!asset.isNull("t")) {
            try {
                assetModel.setTypeOfVehicle(asset.getInt("t"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (!asset.isNull("uid")) {
            try {
                assetModel.setUserId(asset.getLong("uid"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (!asset.isNull("d")) {
            try {
                assetModel.setDate(asset.getString("d"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // When this key is absent, comsAgeSeconds stays null, and getFilter then picks
        // GRAY_FILTER.
        if (!asset.isNull("coms_age_seconds")) {
            try {
                assetModel.setCommunicationAgeSeconds(asset.getInt("coms_age_seconds"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (!asset.isNull("p")) {
            try {
                assetModel.setPlaceName(asset.getString("p"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The "y" key holds the latitude and the "x" key below holds the longitude.
        if (!asset.isNull("y")) {
            try {
                assetModel.setLatitude(asset.getDouble("y"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (!asset.isNull("x")) {
            try {
                assetModel.setLongitude(asset.getDouble("x"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (!asset.isNull("r")) {
            try {
                assetModel.setReason(asset.getInt("r"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (!asset.isNull("s")) {
            try {
                assetModel.setSpeed(asset.getInt("s"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (!asset.isNull("sr")) {
            try {
                assetModel.setSensorReading(asset.getString("sr"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // optLong with -1 keeps the "no stop" default when "stop" is missing or not a number.
        assetModel.setStopId(asset.optLong("stop", -1));
        // Unlike the other keys, heading gets a fallback of 90 degrees both when the key is absent
        // and when it cannot be read as a double.
        if (!asset.isNull("h")) {
            try {
                assetModel.setHeading(asset.getDouble("h"));
            } catch (JSONException e) {
                assetModel.setHeading(90d);
                e.printStackTrace();
            }
        } else {
            assetModel.setHeading(90d);
        }
        if (!asset.isNull("rp")) {
            try {
                assetModel.setRefPointId(asset.getLong("rp"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (!asset.isNull("di")) {
            try {
                assetModel.setDi(asset.getString("di"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (!asset.isNull("odo")) {
            try {
                assetModel.setOdometer(asset.getDouble("odo"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (!asset.isNull("rpm")) {
            try {
                assetModel.setRpm((float) asset.getDouble("rpm"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (!asset.isNull("rt")) {
            try {
                assetModel.setRt(asset.getString("rt"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (!asset.isNull("td")) {
            try {
                assetModel.setTd(asset.getString("td"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The temperature keys map to fixed slots 0 to 2. setTemperature ignores any index outside
        // 0 to MAX_TEMPERATURES - 1.
        if (!asset.isNull("temp1")) {
            try {
                assetModel.setTemperature((float) asset.getDouble("temp1"), 0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (!asset.isNull("temp2")) {
            try {
                assetModel.setTemperature((float) asset.getDouble("temp2"), 1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (!asset.isNull("temp3")) {
            try {
                assetModel.setTemperature((float) asset.getDouble("temp3"), 2);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (!asset.isNull("tp")) {
            try {
                assetModel.setTp(asset.getString("tp"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (!asset.isNull("vs")) {
            try {
                assetModel.setVehicleStatus(asset.getLong("vs"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (!asset.isNull("rpt")) {
            try {
                assetModel.setRefPointType(asset.getInt("rpt"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // refPointGroup has no setter, so the public field is assigned directly. The same happens
        // for fleetId and sensorsString below.
        if (!asset.isNull("rpg")) {
            try {
                assetModel.refPointGroup = asset.getLong("rpg");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (!asset.isNull("did")) {
            try {
                assetModel.setDriverID(asset.getLong("did"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (!asset.isNull("bp")) {
            try {
                assetModel.setBatteryPercentage(asset.getInt("bp"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (!asset.isNull("gi")) {
            try {
                assetModel.fleetId = asset.getInt("gi");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // "sr" is read a second time here, so sensorReading and sensorsString end up with the same
        // string.
        if (!asset.isNull("sr")) {
            try {
                assetModel.sensorsString = asset.getString("sr");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // A missing or non-numeric "ign" gives -1, which makes getFilter fall back to the reason
        // code.
        assetModel.ignition = asset.optInt("ign", -1);

        // The empty-string default and the literal "null" text are both mapped to null, so callers
        // only need a null check.
        String microphone = asset.optString("mic_phone_number", "");
        if (microphone.isEmpty() || microphone.equals("null")) {
            microphone = null;
        }
        assetModel.micPhoneNumber = microphone;

        if (!asset.isNull("vti")) {
            try {
                JSONArray vtiArray = asset.getJSONArray("vti");
                // Each element is read with getLong. A JSONException from one element leaves the
                // loop through the outer catch, keeping the ids added before it.
                for (int i = 0; i < vtiArray.length(); ++i) {
                    try {
                        assetModel.vehicleTagIds.add(vtiArray.getLong(i));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // optString returns "" when "rt" is missing, so routeName is "" rather than null after
        // parsing.
        assetModel.routeName = asset.optString("rt");
        assetModel.routePercentage = asset.optInt("rtp");

        assetModel.reasonLabel = asset.optString("rl");

        return assetModel;
    }

    /**
     * Maps a reason code to a filter. For example, 1 gives RED_FILTER; 0, 3 and 103 give
     * GREEN_FILTER; 2 or any other code gives NO_FILTER.
     */
    private static int getFilterFromReason(int reason) {
        int filter;
        switch (reason) {
            case 1:
                filter = RED_FILTER;
                break;
            case 3:
            case 103:
            case 0:
                filter = GREEN_FILTER;
                break;
            default:
                filter = NO_FILTER;
                break;
        }

        return filter;
    }

    /**
     * Decides in this order: a null or over-threshold communication age gives GRAY_FILTER first,
     * then ignition -1 defers to the reason code, and then the stop state and ignition decide. For
     * example, a vehicle with a recent age, ignition 1 and stopId -1 gets GREEN_FILTER; the same
     * vehicle with stopId 5 gets RED_FILTER; with ignition 0 it gets NO_FILTER.
     */
    public static int getFilter(AssetModel asset) {
        Integer comsAgeSeconds = asset.getCommunicationAgeSeconds();
        // Vehicles with no ignition information get their filter from the reason
        // And vehicles with over 3 hours of lack of communication will have a gray filter
        int filter;
        if (comsAgeSeconds == null || comsAgeSeconds > AssetsListAdapter.DISCONNECTED_THRESHOLD_SECONDS) { // 3 hours
            filter = GRAY_FILTER;
        } else {
            if (asset.ignition == -1) {
                filter = getFilterFromReason(asset.reason);
            } else {
                // A negative stopId, which is also the default when "stop" is missing, counts as
                // stopped here.
                boolean stopped = asset.stopId < 0;
                if (asset.isVehicle()) {
                    boolean ignitionOn = asset.ignition == 1;
                    if (ignitionOn && stopped) {
                        filter = GREEN_FILTER;
                    } else if (ignitionOn) {
                        filter = RED_FILTER;
                    } else {
                        filter = NO_FILTER;
                    }
                } else {
                    if (stopped) {
                        filter = GREEN_FILTER;
                    } else {
                        filter = NO_FILTER;
                    }
                }
            }
        }

        return filter;
    }

    /**
     * Returns the image id for a type under a filter. BUILDING is checked before the filter, so it
     * gets one image under every filter. The filter is matched by exact value against the four
     * constants, and any other int uses the last set. The numeric suffixes are not uniform across
     * types; for example GREEN_FILTER gives bus0 but car2, so each case must be edited on its own.
     */
    public static int getDrawable(int type, int filter) {
        if (type == BUILDING)
            return R.drawable.building;

        if (filter == GREEN_FILTER) {
            switch (type) {
                case TRUCK:
                    return R.drawable.truck2;
                case CAR:
                    return R.drawable.car2;
                case BUS:
                    return R.drawable.bus0;
                case MOTORCYCLE:
                    return R.drawable.moto2;
                case PERSON:
                case USER:
                    return R.drawable.user2;
                case TOW_TRUCK:
                    return R.drawable.toll_truck2;
                case LIFT_TRUCK:
                    return R.drawable.lift_truck2;
                case TAXI:
                    return R.drawable.taxi2;
                case PICK_UP:
                    return R.drawable.pick_up2;
                case TRACTOR:
                    return R.drawable.tracktor2;
                case EXCAVATOR:
                    return R.drawable.excavator1;
                case PATROL:
                    return R.drawable.patrol2;
                case CELLPHONE:
                    return R.drawable.cellphone2;
                case TRAILER:
                    return R.drawable.trailer2;
                case AIRPLANE:
                    return R.drawable.airplane3;
                case HELICOPTER:
                    return R.drawable.helicopter2;
                case SHIP:
                    return R.drawable.ship2;
                case HANDHELD_RADIO:
                    return R.drawable.radio2;
                case TANK_TRUCK:
                    return R.drawable.fuel2;
                case PLATFORM_TRAILER:
                    return R.drawable.platform2;
                case TRAILER_TWO_AXLE:
                    return R.drawable.trailer2axle2;
                case DUMP_TRUCK:
                    return R.drawable.tipper2;
                case VAN:
                    return R.drawable.panel2;
                default:
                    return R.drawable.car2;
            }
        } else if (filter == RED_FILTER) {
            switch (type) {
                case TRUCK:
                    return R.drawable.truck1;
                case CAR:
                    return R.drawable.car1;
                case BUS:
                    return R.drawable.bus1;
                case MOTORCYCLE:
                    return R.drawable.moto1;
                case PERSON:
                case USER:
                    return R.drawable.user1;
                case TOW_TRUCK:
                    return R.drawable.toll_truck1;
                case LIFT_TRUCK:
                    return R.drawable.lift_truck1;
                case TAXI:
                    return R.drawable.taxi1;
                case PICK_UP:
                    return R.drawable.pick_up1;
                case TRACTOR:
                    return R.drawable.tracktor1;
                case EXCAVATOR:
                    return R.drawable.excavator2;
                case PATROL:
                    return R.drawable.patrol1;
                case CELLPHONE:
                    return R.drawable.cellphone1;
                case TRAILER:
                    return R.drawable.trailer1;
                case AIRPLANE:
                    return R.drawable.airplane2;
                case HELICOPTER:
                    return R.drawable.helicopter1;
                case SHIP:
                    return R.drawable.ship1;
                case HANDHELD_RADIO:
                    return R.drawable.radio1;
                case TANK_TRUCK:
                    return R.drawable.fuel1;
                case PLATFORM_TRAILER:
                    return R.drawable.platform1;
                case TRAILER_TWO_AXLE:
                    return R.drawable.trailer2axle1;
                case DUMP_TRUCK:
                    return R.drawable.tipper1;
                case VAN:
                    return R.drawable.panel1;
                default:
                    return R.drawable.car1;
            }
        } else if (filter == GRAY_FILTER) {
            switch (type) {
                case TRUCK:
                    return R.drawable.truck3;
                case CAR:
                    return R.drawable.car3;
                case BUS:
                    return R.drawable.bus3;
                case MOTORCYCLE:
                    return R.drawable.moto3;
                case PERSON:
                case USER:
                    return R.drawable.user3;
                case TOW_TRUCK:
                    return R.drawable.toll_truck3;
                case LIFT_TRUCK:
                    return R.drawable.lift_truck3;
                case TAXI:
                    return R.drawable.taxi3;
                case PICK_UP:
                    return R.drawable.pick_up3;
                case TRACTOR:
                    return R.drawable.tracktor3;
                case EXCAVATOR:
                    return R.drawable.excavator0;
                case PATROL:
                    return R.drawable.patrol3;
                case CELLPHONE:
                    return R.drawable.cellphone3;
                case TRAILER:
                    return R.drawable.trailer3;
                case AIRPLANE:
                    return R.drawable.airplane4;
                case HELICOPTER:
                    return R.drawable.helicopter3;
                case SHIP:
                    return R.drawable.ship3;
                case HANDHELD_RADIO:
                    return R.drawable.radio3;
                case TANK_TRUCK:
                    return R.drawable.fuel3;
                case PLATFORM_TRAILER:
                    return R.drawable.platform3;
                case TRAILER_TWO_AXLE:
                    return R.drawable.trailer2axle3;
                case DUMP_TRUCK:
                    return R.drawable.tipper3;
                case VAN:
                    return R.drawable.panel3;
                default:
                    return R.drawable.car3;
            }
        } else {
            switch (type) {
                case TRUCK:
                    return R.drawable.truck0;
                case CAR:
                    return R.drawable.car0;
                case BUS:
                    return R.drawable.bus2;
                case MOTORCYCLE:
                    return R.drawable.moto0;
                case PERSON:
                case USER:
                    return R.drawable.user0;
                case TOW_TRUCK:
                    return R.drawable.toll_truck0;
                case LIFT_TRUCK:
                    return R.drawable.lift_truck0;
                case TAXI:
                    return R.drawable.taxi0;
                case PICK_UP:
                    return R.drawable.pick_up0;
                case TRACTOR:
                    return R.drawable.tracktor0;
                case EXCAVATOR:
                    return R.drawable.excavator3;
                case PATROL:
                    return R.drawable.patrol0;
                case CELLPHONE:
                    return R.drawable.cellphone0;
                case TRAILER:
                    return R.drawable.trailer0;
                case AIRPLANE:
                    return R.drawable.airplane1;
                case HELICOPTER:
                    return R.drawable.helicopter0;
                case SHIP:
                    return R.drawable.ship0;
                case HANDHELD_RADIO:
                    return R.drawable.radio0;
                case TANK_TRUCK:
                    return R.drawable.fuel0;
                case PLATFORM_TRAILER:
                    return R.drawable.platform0;
                case TRAILER_TWO_AXLE:
                    return R.drawable.trailer2axle0;
                case DUMP_TRUCK:
                    return R.drawable.tipper0;
                case VAN:
                    return R.drawable.panel0;
            }
        }

        return R.drawable.car0;
    }

    /**
     * Returns 0 because the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The list is pre-sized to the input length. An entry that is not a JSON object is printed and
     * skipped, so the result can be shorter, and its indexes then no longer line up with the
     * input's.
     */
    public static ArrayList<AssetModel> getFSUpdateArray(JSONArray assets) {
        ArrayList<AssetModel> res = new ArrayList<>(assets.length());
        for (int i = 0; i < assets.length(); ++i) {
            try {
                res.add(getFSUpdateItem(assets.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return res;
    }

    public long getId() {
        return vehicleID;
    }

    public void setId(long id) {
        vehicleID = id;
    }

    public int getType() {
        return typeOfVehicle;
    }

    private void setTypeOfVehicle(int typeOfVehicle) {
        this.typeOfVehicle = typeOfVehicle;
    }

    public int getReason() {
        return reason;
    }

    public String getReasonLabel() {
        return reasonLabel;
    }

    private void setReason(int reason) {
        this.reason = reason;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDate() {
        return date;
    }

    /**
     * null means the feed gave no age. getFilter treats that the same as a long disconnection.
     */
    public Integer getCommunicationAgeSeconds() {
        return comsAgeSeconds;
    }

    public void setDate(String date) {
        this.date = date;
    }

    private void setCommunicationAgeSeconds(int comsAgeSeconds) {
        this.comsAgeSeconds = comsAgeSeconds;
    }

    public String getPlaceName() {
        return placeName;
    }

    public void setPlaceName(String placeName) {
        this.placeName = placeName;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public int getSpeed() {
        return speed;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public double getHeading() {
        return heading;
    }

    /**
     * The parameter is a boxed Double, and the value is unboxed into the primitive field.
     */
    private void setHeading(Double heading) {
        this.heading = heading;

    }

    public String getMicPhoneNumber() {
        return micPhoneNumber;
    }

    /**
     * Two records are equal when their ids match, whatever else differs. A TripInformation also
     * matches when its vehicle id equals this id. Other objects fall back to identity through
     * Object.equals.
     */
    @Override
    public boolean equals(Object obj) {
        boolean result;
        if (obj instanceof AssetModel) {
            result = ((AssetModel) obj).getId() == getId();
        } else if (obj instanceof TripInformation) {
            result = ((TripInformation) obj).getVehicleId() == getId();
        } else {
            result = super.equals(obj);
        }

        return result;
    }

    private long getStopId() {
        return stopId;
    }

    private void setStopId(long stopId) {
        this.stopId = stopId;
    }

    /**
     * The write order must mirror the parcel constructor field for field. Fields not written here,
     * such as di, odometer, rpm, rt, td, tp, temperatures, vehicleStatus, driverID and userId,
     * come back with their declared defaults.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(vehicleID);
        dest.writeInt(typeOfVehicle);
        dest.writeInt(reason);
        dest.writeString(description);
        dest.writeString(date);
        dest.writeString(placeName);
        dest.writeInt(speed);
        dest.writeString(sensorReading);
        dest.writeDouble(heading);
        dest.writeDouble(longitude);
        dest.writeDouble(latitude);
        dest.writeLong(stopId);
        dest.writeLong(refPointId);
        dest.writeInt(refPointType);
        dest.writeLong(refPointGroup);
        dest.writeInt(batteryPercentage);
        dest.writeInt(ignition);
        // A presence byte comes before the optional status so the reader knows whether a
        // Parcelable follows.
        if (status != null) {
            dest.writeByte((byte) 1);
            dest.writeParcelable(status, 0);
        } else {
            dest.writeByte((byte) 0);
        }
        dest.writeString(sensorsString);
        dest.writeString(micPhoneNumber);
        dest.writeInt(fleetId);
        // Written with writeList and read back with readArrayList using Long's class loader.
        dest.writeList(vehicleTagIds);
        dest.writeString(routeName);
        dest.writeInt(routePercentage);
        dest.writeString(reasonLabel);
        // writeValue records a type marker, so a null Integer is written and restored as null.
        dest.writeValue(comsAgeSeconds);
    }

    /**
     * Android uses this creator to rebuild records and arrays from a parcel through the private
     * parcel constructor.
     */
    public static final Creator<AssetModel> CREATOR = new Creator<AssetModel>() {
        @Override
        public AssetModel createFromParcel(Parcel source) {
            return new AssetModel(source);
        }

        @Override
        public AssetModel[] newArray(int size) {
            return new AssetModel[size];
        }
    };

    public long getRefPointId() {
        return refPointId;
    }

    private void setRefPointId(long refPointId) {
        this.refPointId = refPointId;
    }

    private String getDi() {
        return di;
    }

    private void setDi(String di) {
        this.di = di;
    }

    private float getFuel() {
        return fuel;
    }

    private void setFuel(float fuel) {
        this.fuel = fuel;
    }

    private double getOdometer() {
        return odometer;
    }

    private void setOdometer(double odometer) {
        this.odometer = odometer;
    }

    private float getRpm() {
        return rpm;
    }

    private void setRpm(float rpm) {
        this.rpm = rpm;
    }

    private String getRt() {
        return rt;
    }

    private void setRt(String rt) {
        this.rt = rt;
    }

    private String getTd() {
        return td;
    }

    private void setTd(String td) {
        this.td = td;
    }

    /**
     * An out-of-range sensor index returns -1 instead of throwing. For example, sensor 3 gives -1,
     * and sensor 0 gives slot 0, or 0.0f if temp1 never arrived.
     */
    private float getTemperature(int sensor) {
        return (sensor >= 0 && sensor < MAX_TEMPERATURES) ? temperatures[sensor] : -1;
    }

    /**
     * An index outside 0 to 2 is ignored without any error.
     */
    private void setTemperature(float temperature, int sensor) {
        if (sensor >= 0 && sensor < MAX_TEMPERATURES) {
            temperatures[sensor] = temperature;
        }
    }

    private String getTp() {
        return tp;
    }

    private void setTp(String tp) {
        this.tp = tp;
    }

    private void setSensorReading(String sensorReading) {
        this.sensorReading = sensorReading;
    }

    private String getSensorReading() {
        return sensorReading;
    }

    public long getVehicleStatus() {
        return vehicleStatus;
    }

    public void setVehicleStatus(long vehicleStatus) {
        this.vehicleStatus = vehicleStatus;
    }

    public int getBatteryPercentage() {
        return batteryPercentage;
    }

    private void setBatteryPercentage(int batteryPercentage) {
        this.batteryPercentage = batteryPercentage;
    }

    public int getRefPointType() {
        return refPointType;
    }

    private void setRefPointType(int refPointType) {
        this.refPointType = refPointType;
    }

    /**
     * For example, id 42 with description "Unit A" and no ref point gives "42:Unit A, 0: 0".
     */
    @Override
    public String toString() {
        return vehicleID + ":" + description + ", " + refPointId + ": " + refPointType;
    }

    public AssetStatus getStatus() {
        return status;
    }

    public void setStatus(AssetStatus status) {
        this.status = status;
    }

    public long getDriverID() {
        return driverID;
    }

    public void setDriverID(long driverID) {
        this.driverID = driverID;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    /**
     * Chooses the image from getFilter and getDrawable, then settles the rotation and whether the
     * image stays upright, then loads the bitmap and rotates or flips it. The result is placed at
     * the asset's latitude and longitude.
     */
    public static CommonMarkerOptions getMarkerOptions(Context context, AssetModel asset) {
        boolean isHorizontal;
        float rotation = (float) asset.getHeading();
        int drawableIdVehicle = getDrawable(asset.getType(), getFilter(asset));

        switch (asset.getType()) {
            // A cellphone drops its heading and then falls through to BUILDING, so it is kept
            // upright with no rotation.
            case CELLPHONE:
                rotation = 0;
                //no break
            case BUILDING:
                isHorizontal = true;
                break;
            // A person ignores the feed heading and always uses 90 degrees.
            case PERSON:
                isHorizontal = false;
                rotation = 90f;
                break;
            default:
                isHorizontal = false;
                break;
        }
        // A heading of exactly 0 on a stationary asset is replaced with 90. For example, heading 0
        // with speed 0 becomes 90, while heading 0 with speed 30 stays 0.
        if (!isHorizontal && rotation == 0) {
            try {
                if (asset.getSpeed() == 0) {
                    rotation = 90;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The bitmap is requested at VEHICLE_MARKER_WIDTH by VEHICLE_MARKER_HEIGHT from the chosen
        // image id.
        Bitmap thumbnailBitmapVehicle = ImageHelper.getThumbnailBitmap(false, VEHICLE_MARKER_WIDTH, VEHICLE_MARKER_HEIGHT,
                0, 0, context.getResources(), drawableIdVehicle, false, 0);
        if (!isHorizontal) {
            // Java's % keeps the sign of its left side, so 450 becomes 90, but -90 stays -90 and
            // goes to the else branches.
            float normalizedRotation = rotation % 360;
            // For helicopters and ships, heading 45 is rotated by -45. Heading 200 is flipped
            // first and then rotated by 200 - 270 = -70.
            if (asset.getType() == HELICOPTER || asset.getType() == SHIP) {
                if (normalizedRotation >= 0 && normalizedRotation < 180) {
                    thumbnailBitmapVehicle = rotateImage(thumbnailBitmapVehicle, rotation - 90.0f);
                } else {
                    thumbnailBitmapVehicle = rotateImage(horizontalFlip(thumbnailBitmapVehicle), rotation - 270.0f);
                }
            } else {
                // For other types, heading 45 is rotated by -45 and then mirrored. Heading 200 is
                // rotated by 200 - 360 = -160 with no mirroring.
                if (normalizedRotation >= 0 && normalizedRotation < 180) {
                    thumbnailBitmapVehicle = rotateImage(thumbnailBitmapVehicle, -rotation);
                    thumbnailBitmapVehicle = horizontalFlip(thumbnailBitmapVehicle);
                } else {
                    thumbnailBitmapVehicle = rotateImage(thumbnailBitmapVehicle, rotation - 360.0f);
                }
            }
        }

        // The description and an id string such as "v-42" for asset 42 are passed along with the
        // bitmap and the (0.5f, 0.5f) pair.
        return new CommonMarkerOptions(new LatLng(asset.getLatitude(), asset.getLongitude()), asset.getDescription(),
                thumbnailBitmapVehicle, 1, true, new Pair<>(0.5f, 0.5f), "v-" + asset.getId(), false);
    }

    /**
     * Returns a new bitmap rather than changing the input. For angles that are not multiples of
     * 90, Bitmap.createBitmap makes the result larger to fit the rotated bounds. The true argument
     * turns on filtering.
     */
    private static Bitmap rotateImage(Bitmap image, float angleDegrees) {
        Matrix rotateMatrix = new Matrix();
        rotateMatrix.setRotate(angleDegrees);
        return Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), rotateMatrix, true);
    }

    /**
     * A -1 x-scale mirrors the image left to right into a new bitmap of the same size.
     */
    private static Bitmap horizontalFlip(Bitmap image) {
        Matrix matrix = new Matrix();
        matrix.preScale(-1.0f, 1.0f);
        return Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
    }

    /**
     * It marks SHIP, HELICOPTER and HANDHELD_RADIO as horizontal as well, while getMarkerOptions
     * uses its own local rule that only keeps CELLPHONE and BUILDING upright.
     */
    public boolean isHorizontal() {
        boolean isHorizontal;
        switch (typeOfVehicle) {
            case CELLPHONE:
            case SHIP:
            case HELICOPTER:
            case HANDHELD_RADIO:
            case BUILDING:
                isHorizontal = true;
                break;
            default:
                isHorizontal = false;
                break;
        }

        return isHorizontal;
    }

    /**
     * Orders by description only, using case-sensitive String.compareTo. Any object that is not an
     * AssetModel compares as 0.
     */
    @Override
    public int compareTo(Object another) {
        int comp = 0;
        if (another instanceof AssetModel) {
            AssetModel anotherVehicle = (AssetModel) another;
            // A missing description sorts as an empty one.
            comp = (description != null ? description : "").compareTo(anotherVehicle.description != null ? anotherVehicle.description : "");
        }

        return comp;
    }

    /**
     * Only CELLPHONE, PERSON, BUILDING and HANDHELD_RADIO are non-vehicles. Every other code,
     * including unknown ones such as 0, counts as a vehicle.
     */
    public boolean isVehicle() {
        boolean res;
        if (typeOfVehicle == AssetModel.CELLPHONE || typeOfVehicle == AssetModel.PERSON ||
                typeOfVehicle == AssetModel.BUILDING || typeOfVehicle == AssetModel.HANDHELD_RADIO) {
            res = false;
        } else {
            res = true;
        }

        return res;
    }

    public boolean isCellphone() {
        return typeOfVehicle == AssetModel.CELLPHONE;
    }

    /**
     * The JSON parser never fills this field, so it is set only through setStatus or restored from
     * a parcel when the presence byte is 1.
     */
    private AssetStatus status;
}
