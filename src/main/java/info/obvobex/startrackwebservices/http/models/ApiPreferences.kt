package info.obvobex.startrackwebservices.http.models

import info.obvobex.startrackwebservices.models.Fleet

/**
 * The signed-in user's preferences: the `data` of GET ajax/prefs.php?mobile=1. Gson reads these
 * JSON names, each optional:
 * `{"clientId": 7, "userName": "ana", "userId": 12, "poiGroupsPermission": true, "jobsAccess": true, "fuelUnits": "L",
 *   "rules": {"<rule id>": "<rule name>"}, "driversList": {"<driver id>": "<driver name>"},
 *   "tutorials": {"url": "<page address>"},
 *   "fleets": [{"id": 3, "name": "North", "color": "#1E88E5"}]}`
 */
class ApiPreferences(
    val clientId: Long? = null,
    val userName: String? = null,
    val userId: Long? = null,
    val poiGroupsPermission: Boolean = false,
    val jobsAccess: Boolean = false,
    val fuelUnits: String? = null,
    val rules: Map<Long, String>? = null,
    val driversList: Map<Long, String>? = null,
    val tutorials: Link? = null,
    val fleets: List<Fleet>? = null,
) {
    /**
     * Every parameter here and in the outer class has a default, so Kotlin gives a no-arg
     * constructor. Gson then leaves absent names at these defaults.
     */
    class Link(val url: String? = null)
}
