// Stand-in for the clockwork library's haystack persistence (not served by any registry).
package com.avast.clockwork.muck;

/**
 * Only passed through to the queue driver; the stand-in driver keeps no haystack.
 */
public interface HayStackPersistence {
}
