package info.obvobex.startrackwebservices.models;

/**
 * A tracked user (the person behind an asset of type USER, see AssetModel.userId), or the signed-in
 * user (settings' user card, read by Gson from the JSON keys named as these fields).
 */
public class User {
    private long id;
    private long clientId;
    private String firstName;
    private String lastName;
    private String username;
    /**
     * email and name default to "" for a Gson read whose JSON lacks those keys, and for the
     * two-argument constructor. The full constructor stores whatever it gets, null included.
     */
    private String email = "";
    private String phone;
    private String mobile;
    private String name = "";
    private String pictureUrl;

    /** For Gson, which runs the field initialisers only through a no-argument constructor. */
    private User() { }

    public User(long id, String pictureUrl) {
        this.id = id;
        this.pictureUrl = pictureUrl;
    }

    public User(long id, long clientId, String firstName, String lastName, String username, String email,
                String phone, String mobile, String name, String pictureUrl) {
        // Chaining here means id and pictureUrl are set in one place for both public constructors.
        this(id, pictureUrl);
        this.clientId = clientId;
        this.firstName = firstName;
        this.lastName = lastName;
        this.username = username;
        this.email = email;
        this.phone = phone;
        this.mobile = mobile;
        this.name = name;
    }

    /** The full name shown on the user card. */
    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public long getId() {
        return id;
    }

    /**
     * The address of the user's picture, or null when there is none.
     */
    public String getPictureUrl() {
        return pictureUrl;
    }
}
