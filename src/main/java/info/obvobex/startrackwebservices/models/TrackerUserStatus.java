package info.obvobex.startrackwebservices.models;

/**
 * A status a tracked user (cellphone asset) can be given, shown with its name and colour
 * ("#RRGGBB"). Read with Gson, from the same keys as its fields.
 */
public class TrackerUserStatus {
    /**
     * Only Gson fills these fields. There is no constructor or setter.
     */
    private long id;
    private String name;
    private String color;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getColor() {
        return color;
    }
}
