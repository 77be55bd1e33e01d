// Stand-in for the maker's POI library (info.obvobex.lib.pois), which is not served: the POI and group
// types and the repository interfaces the jobs screens take from the Application, with the members they call.
package info.obvobex.lib.pois

import info.obvobex.lib.pois.api.ApiPoiRepository
import info.obvobex.lib.pois.data.PoiGroupRepository
import info.obvobex.lib.pois.data.PoiRepository

/** What the Application supplies to screens that show POIs. */
interface PoisModule {
    val poiRepository: PoiRepository
    val apiPoiRepository: ApiPoiRepository
    val poiGroupRepository: PoiGroupRepository
}
