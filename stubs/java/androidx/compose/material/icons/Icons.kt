// Stand-in for androidx.compose.material:material-icons-core, which is not served here: the Icons
// holder the app's icons hang from (see filled/Filled.kt for the icons it uses).
package androidx.compose.material.icons

object Icons {
    object Filled

    /** The filled set, as in the library. */
    val Default = Filled
}
