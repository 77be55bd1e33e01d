// Stand-in for the maker's POI library (info.obvobex.lib.pois), which is not served: the POIs of the
// server, which the jobs view model takes (it calls nothing on it).
package info.obvobex.lib.pois.api

interface ApiPoiRepository
