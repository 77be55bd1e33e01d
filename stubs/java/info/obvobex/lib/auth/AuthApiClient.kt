// Stand-in for the maker's sign-in library (info.obvobex.lib.auth), which is not served: what the jobs
// screens read of the signed-in user from the Application.
package info.obvobex.lib.auth

interface AuthApiClient {
    val stsaPrefs: StsaPrefs
}

/** The signed-in user's preferences on the tracking server: who it is and what it may do with jobs and places. */
class StsaPrefs(val userId: Long?, val jobsEditPermission: Boolean = false, private val refPointCreate: Boolean = false) {
    fun isRefPointCreate() = refPointCreate
}
