// Stand-in for androidx.compose.material (Compose Material 1.x), which is not served here: the window
// DropdownMenu shows its items in (a plain dialog), since the served compose ui's Popup and Dialog
// need newer libraries than this build has.
package androidx.compose.material;

import android.app.Dialog;
import android.view.View;
import android.view.Window;
import androidx.lifecycle.ViewTreeLifecycleOwner;
import androidx.savedstate.ViewTreeSavedStateRegistryOwner;

final class MenuWindow {
    private MenuWindow() { }

    /** Shows content in a dialog over anchor's screen; back or a tap outside calls onDismiss. */
    static Dialog show(View anchor, View content, Runnable onDismiss) {
        ViewTreeLifecycleOwner.set(content, ViewTreeLifecycleOwner.get(anchor));
        ViewTreeSavedStateRegistryOwner.set(content, ViewTreeSavedStateRegistryOwner.get(anchor));
        Dialog dialog = new Dialog(anchor.getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(content);
        dialog.setOnCancelListener(d -> onDismiss.run());
        dialog.show();
        return dialog;
    }
}
