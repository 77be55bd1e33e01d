package info.obvobex.startrackwebservices

import android.util.Base64
import info.obvobex.lib.pois.models.PoiJsonSchema
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.models.GeofenceGroup
import info.obvobex.startrackwebservices.models.ReferencePoint

// The create-a-place screen's server calls. They block: the screen calls them on Dispatchers.IO.

/** A new place group; the name goes in Base64 (UTF-8), as the places tab sends it. Null on failure. */
fun createPoiGroupResult(app: StartrackApp, name: String, color: String): GeofenceGroup? =
    app.api.createGeofenceGroup(Base64.encodeToString(name.toByteArray(Charsets.UTF_8), Base64.NO_WRAP), color)

/** Stores a new place (a polygon when it has vertices, else a circle), then its custom fields. */
fun storePoiResult(activity: CreateReferencePointActivity, rp: ReferencePoint, schema: PoiJsonSchema): Boolean {
    val api = (activity.application as StartrackApp).api
    val vertices = rp.vertices
    // Null or empty vertices make a circle from the centre and radius; toInt() drops the radius's
    // fraction, so 120.9 is sent as 120.
    val stored = (if (vertices.isNullOrEmpty()) {
        api.storeCircularReferencePoint(rp.name, rp.contact, rp.isUseAsAddress, rp.type, rp.radius.toInt(), rp.longitude, rp.latitude, rp.groupID)
    } else {
        api.storePolygonalReferencePoint(rp.name, rp.contact, rp.isUseAsAddress, rp.type, 0, vertices, rp.groupID)
    }) ?: return false
    // The custom fields need the stored place's id, so they go second. No fields counts as
    // success; if they fail, false comes back though the place is stored.
    return rp.customFields.isEmpty() || api.updatePoiCustomFields(stored.id, rp.customFields, schema) == true
}
