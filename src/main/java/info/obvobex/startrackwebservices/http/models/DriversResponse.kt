package info.obvobex.startrackwebservices.http.models

import info.obvobex.startrackwebservices.http.StsaApiResponse
import info.obvobex.startrackwebservices.models.AssetDriver

/** The answer of GET /ajax/drivers.php?l=1: `{"success": true, "errorMsg": null, "data": [drivers]}`. */
class DriversResponse : StsaApiResponse() {
    /**
     * An answer without `data` leaves this empty.
     */
    val data: List<AssetDriver> = emptyList()
}
