// Stand-in for the maker's location library (info.obvobex.locationrepository), which is not served: a
// position picked on a map.
package info.obvobex.locationrepository

data class PlainLocation(val latitude: Double, val longitude: Double)
