// Stand-in for the clockwork library's mucker (not served by any registry).
package com.avast.clockwork.muck;

/**
 * Only passed through to the queue driver; the stand-in driver does not muck.
 */
public abstract class AbstractMucker {
}
