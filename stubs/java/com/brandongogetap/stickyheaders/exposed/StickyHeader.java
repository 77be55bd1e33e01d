// Stand-in for com.brandongogetap:stickyheaders (0.6.x, published only on JCenter, which no registry serves now):
// the marker of header items.
package com.brandongogetap.stickyheaders.exposed;

/** An adapter item of this type stays pinned at the top while the rows of its section scroll under it. */
public interface StickyHeader {
}
