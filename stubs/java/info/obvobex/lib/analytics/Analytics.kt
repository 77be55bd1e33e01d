// Stand-in for the maker's analytics library (info.obvobex.lib.analytics), which is not served: what a
// screen logs to, when the Application offers it.
package info.obvobex.lib.analytics

interface AnalyticsModule {
    val analyticsRepository: AnalyticsRepository
}

interface AnalyticsRepository {
    fun logEvent(event: Enum<*>)
}
