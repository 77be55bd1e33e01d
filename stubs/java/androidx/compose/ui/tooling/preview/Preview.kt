// Stand-in for androidx.compose.ui:ui-tooling-preview, which is not served here: the annotation that
// marks a composable for the IDE's preview pane; nothing reads it at run time.
package androidx.compose.ui.tooling.preview

@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.FUNCTION)
annotation class Preview(val showBackground: Boolean = false)
