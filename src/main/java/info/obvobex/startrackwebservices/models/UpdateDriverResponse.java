package info.obvobex.startrackwebservices.models;

/**
 * The outcome of a driver or asset update: whether it worked, the raw answer, and the id of the
 * picture the server now holds.
 */
public class UpdateDriverResponse {
    /**
     * A Boolean, so it is null until setResult is called. Unboxing it before then throws.
     */
    private Boolean result;
    private String jsonResponse;
    private String imageID;

    public Boolean getResult() {
        return result;
    }

    public void setResult(Boolean result) {
        this.result = result;
    }

    public String getJsonResponse() {
        return jsonResponse;
    }

    public void setJsonResponse(String jsonResponse) {
        this.jsonResponse = jsonResponse;
    }

    public String getImageID() {
        return imageID;
    }

    public void setImageID(String imageID) {
        this.imageID = imageID;
    }
}
