// Stand-in for the maker's POI library (info.obvobex.lib.pois), which is not served: a POI (place) and
// the group it belongs to.
package info.obvobex.lib.pois.models

import info.obvobex.lib.pois.interfaces.LibraryPoi
import info.obvobex.lib.pois.interfaces.LibraryPoiGroup

data class Poi(
    override val serverId: Long?,
    override val name: String,
    override val latitude: Double,
    override val longitude: Double,
    val groupId: Long,
    override val localId: Long? = null,
    /** Metres around the centre; 0 for a polygon or a point. */
    val radius: Double = 0.0,
) : LibraryPoi

data class PoiGroup(val id: Long, override val name: String, override val color: String?) : LibraryPoiGroup
