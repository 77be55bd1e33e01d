// Stand-in for Anko's Fragment intents (org.jetbrains.anko:anko-support-v4-commons 0.10.8), which no registry serves.
package org.jetbrains.anko.support.v4

import android.app.Activity
import android.content.Intent
import androidx.fragment.app.Fragment
import org.jetbrains.anko.intentFor

inline fun <reified T : Activity> Fragment.intentFor(vararg params: Pair<String, Any?>): Intent =
    requireContext().intentFor<T>(*params)
