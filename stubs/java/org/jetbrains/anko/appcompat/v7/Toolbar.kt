// Stand-in for Anko's appcompat Toolbar property (org.jetbrains.anko:anko-appcompat-v7 0.10.8), which no registry serves.
package org.jetbrains.anko.appcompat.v7

import androidx.appcompat.widget.Toolbar

/** Write-only, as in Anko. */
var Toolbar.titleResource: Int
    get() = throw UnsupportedOperationException("titleResource has no getter")
    set(value) = setTitle(value)
