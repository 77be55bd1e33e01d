// Stand-in for the maker's POI library (info.obvobex.lib.pois), which is not served: the look-ups the
// jobs screens make; the Application supplies them.
package info.obvobex.lib.pois.data

import info.obvobex.lib.pois.models.Poi
import info.obvobex.lib.pois.models.PoiGroup

interface PoiRepository {
    fun getPoiById(id: Long?): Poi?

    /** The POIs whose name holds the text. */
    fun searchPois(text: String): List<Poi>
}

interface PoiGroupRepository {
    fun getPoiGroupById(id: Long): PoiGroup?
}
