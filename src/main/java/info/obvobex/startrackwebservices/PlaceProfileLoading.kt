package info.obvobex.startrackwebservices

import info.obvobex.lib.pois.models.PoiJsonSchema
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.models.PlaceModel
import info.obvobex.startrackwebservices.models.Stop

// The place profile's server calls. They block: the screen calls them on Dispatchers.IO.

fun readPoiJsonSchema(a: PlaceProfileActivity): PoiJsonSchema? = (a.application as StartrackApp).api.getPoisJsonSchema()

/** Moves the shown place into another group. */
fun saveGroupOfPoi(a: PlaceProfileActivity, groupId: Long): Boolean? {
    // updatePlace takes every field, so the place's current name, contact and use as address are
    // sent unchanged along with the new group.
    val place = a.placeModel
    return (a.application as StartrackApp).api.updatePlace(place.id, place.name, place.contact, place.isUseAsAddress, groupId)
}

/** Loads the whole place into [place] (which may hold only what the fleet update said of it). */
fun findPoi(a: PlaceProfileActivity, place: PlaceModel): PlaceModel? {
    // Null when the server returns no place; [place] is then left as it was.
    val point = (a.application as StartrackApp).api.getReferencePoint(place.id.toString()) ?: return null
    place.setInfo(point)
    return place
}

/**
 * Only the first STOPS_PREVIEW_NUMBER stops are asked for.
 */
fun fetchStops(a: PlaceProfileActivity, placeId: Long): ArrayList<Stop>? =
    (a.application as StartrackApp).api.getStopsInPlaceList(placeId, PlaceProfileActivity.STOPS_PREVIEW_NUMBER)

/** Saves the shown place's name, contact and use as address, then its custom fields. */
fun savePoiInfo(a: PlaceProfileActivity, name: String, contact: String, useAsAddress: Boolean, customFields: Map<String, String>): Boolean? {
    val api = (a.application as StartrackApp).api
    val place = a.placeModel
    val saved = api.updatePlace(place.id, name, contact, useAsAddress, place.groupID)
    // Custom fields go only after the place itself saved; a false or null first save is returned
    // as it is, and the fields are not sent.
    if (saved != true || customFields.isEmpty()) return saved
    return api.updatePoiCustomFields(place.id, customFields, a.jsonSchema)
}
