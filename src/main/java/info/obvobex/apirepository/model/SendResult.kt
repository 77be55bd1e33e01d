package info.obvobex.apirepository.model

/**
 * What became of sending something to the server: SUCCESS (the message is the server's id for it,
 * when it gave one), FAIL_BACKOFF (try again later) or FAIL_MANUAL (refused; retrying won't help).
 */
data class SendResult(val type: Type, val message: String = "") {
    /**
     * Only FAIL_BACKOFF is worth retrying. FAIL_MANUAL needs someone to act first.
     */
    enum class Type { SUCCESS, FAIL_BACKOFF, FAIL_MANUAL }
}
