/*
 * Shows the command history of the AssetModel passed in the "asset" extra, and finishes at once if
 * there is none. It gets a CommandListViewModel for that asset's id and hosts CommandListScreen in
 * Compose, whose close action finishes the activity.
 */
package info.obvobex.startrackwebservices.commands

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.models.AssetModel
import info.obvobex.startrackwebservices.ui.theme.SupervisorTheme

/** The command history of the vehicle in the extra "asset": hosts [CommandListScreen]. */
class CommandListActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val asset = intent.getParcelableExtra<AssetModel>("asset")
        if (asset == null) {
            finish()
            return
        }
        val app = applicationContext as StartrackApp
        // A factory is needed because the model takes the app and the asset id. It runs only when
        // no model is kept for this activity, so a rotation reuses the already loaded history
        // instead of fetching it again.
        val viewModel = ViewModelProvider(this, object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = CommandListViewModel(app, asset.id) as T
        })[CommandListViewModel::class.java]
        setContentView(ComposeView(this).apply {
            setContent {
                SupervisorTheme {
                    // The trailing lambda is the screen's close action.
                    CommandListScreen(viewModel, asset.description) { finish() }
                }
            }
        })
    }
}
