// Stand-in for the maker's log library (info.obvobex.lib.log), which is not served: where a screen
// reports what went wrong, when the Application offers it.
package info.obvobex.lib.log

interface LogModule {
    val logger: Logger?
}

interface Logger {
    fun w(message: String, t: Throwable)
}
