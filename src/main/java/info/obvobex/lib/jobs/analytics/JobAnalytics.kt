package info.obvobex.lib.jobs.analytics

/** What the jobs screens report to the analytics module, when the Application has one. */
object JobAnalytics {
    /**
     * One per reported action. Status changes are split into completing, cancelling and any other
     * change.
     */
    enum class Event {
        JOB_OPENED, JOB_GET_DIRECTIONS_PRESSED, JOB_EDITED, JOB_FORM_FILLED,
        JOB_STATUS_COMPLETED, JOB_STATUS_CANCELLED, JOB_STATUS_CHANGED, JOB_CREATED
    }
}
