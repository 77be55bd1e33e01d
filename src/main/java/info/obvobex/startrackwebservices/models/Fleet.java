package info.obvobex.startrackwebservices.models;

/**
 * A fleet (group of assets) of the user's preferences: `{"id": 3, "name": "North", "color": "#1E88E5"}`.
 * An asset names its fleet by id (AssetModel.fleetId).
 */
public class Fleet {
    private long id;
    private String name;
    private String color;

    /**
     * Values are stored as given. Nothing here parses or checks the colour.
     */
    public Fleet(long id, String name, String color) {
        this.id = id;
        this.name = name;
        this.color = color;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * "#RRGGBB".
     */
    public String getColor() {
        return color;
    }
}
