// Stand-in for the maker's POI library (info.obvobex.lib.pois), which is not served: what a job's POI
// and its group offer to other libraries.
package info.obvobex.lib.pois.interfaces

interface LibraryPoi {
    val serverId: Long?
    val localId: Long?
    val name: String
    val latitude: Double
    val longitude: Double
}

interface LibraryPoiGroup {
    val name: String
    val color: String?
}
