// Stand-in for com.brandongogetap:stickyheaders (0.6.x, published only on JCenter, which no registry serves now):
// the adapter side of the sticky-header contract, with the one member the app calls.
package com.brandongogetap.stickyheaders.exposed;

import java.util.List;

/** Gives the layout manager the adapter's items, so it can tell which of them are headers. */
public interface StickyHeaderHandler {
    List<?> getAdapterData();
}
